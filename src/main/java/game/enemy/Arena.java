/*
 * Runs the whole game on one full-screen canvas as a state machine: a background thread asks for a
 * repaint about every 80 ms, and paint switches on the static screenState to draw the intro, menu,
 * hero carousel, multi-frame stage loading, live play, stage tally, game over, scrolling story and
 * help screens. Key events only store a bit mask in pressedKeys, which the next paint reads and
 * usually clears, so input is handled at frame rate. Progress lives in the 16-byte saveData
 * record, copied into the stats array before a stage loads and persisted by access. The play scene
 * calls back into the camera, draw-order and player-reset helpers.
 */
package game.enemy;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Owns the repaint thread and every screen; instance points at the most recently built canvas so
 * static callers can reach its scene and player.
 */
public final class Arena extends FullCanvas implements Runnable {
    // Save record: 0 class, 1 stage, 2 lives, 3-4 score, 5-6 best score, 7-8 best combo,
    // 9-11 unlocked alternate forms, 13 current form, 14 sound on, 15 save present
    public static byte[] saveData = new byte[]{0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0};
    /**
     * Defaults only; the constructor replaces both with the real canvas size, although most
     * drawing still uses a fixed 176x208 area.
     */
    public static int screenW = 176;
    public static int screenH = 208;
    /**
     * At 10 fractional bits, 14336 is 14 pixels, the step the camera jumps each frame while the
     * player is ahead of its follow zone.
     */
    public static int scrollStep = 14336;
    /**
     * 0 follows the player, 1 and 3 scroll right and left by scrollSpeed, and any other value
     * leaves the camera where it is.
     */
    public static int scrollMode;
    public static byte stageIndex;
    public static byte playerClass;
    /**
     * Passed to player.load: lives, score high byte, score low byte and the alternate-form flag,
     * the same order as save bytes 2, 3, 4 and 13.
     */
    public static byte[] stats;
    public static String storyText;
    public static String endingText;
    public static Arena instance;
    /**
     * The three hero references are non-null only while hero select is open; a null hero1 tells
     * that screen to set itself up.
     */
    public Fighter hero1;
    public Fighter hero2;
    public Fighter hero3;
    /**
     * Positions taken before the carousel moves the heroes, put back when hero select is cancelled
     * with key -7.
     */
    public int hero1SavedX;
    public int hero1SavedY;
    public int hero2SavedX;
    public int hero2SavedY;
    public int hero3SavedX;
    public int hero3SavedY;
    /**
     * Each hero's frame and flip flags are saved here and are OR-ed back into setFrame on cancel.
     */
    public int hero1SavedFrame;
    public int hero2SavedFrame;
    public int hero3SavedFrame;
    public int hero1Flip;
    public int hero2Flip;
    public int hero3Flip;
    /**
     * Each hero's form before the preview forced it to 0, restored on cancel.
     */
    public int hero1SavedForm;
    public int hero2SavedForm;
    public int hero3SavedForm;
    /**
     * Ranges 0 to 5: even values rest with hero1, hero3 or hero2 in front, and odd values are the
     * single in-between frame of a turn.
     */
    public int carouselPos;
    public boolean rotatingForward;
    /**
     * When true, the next stage load re-reads stats from saveData; the menu clears it after
     * filling stats itself, so its values are not overwritten.
     */
    public boolean hasSaveData;
    /**
     * Set once a scene has been built, so the next stage load releases the old scene and its pools
     * first.
     */
    public boolean stageLoaded;
    /**
     * Selects what paint draws and how keys are read; several states also set stateTick to 0 on
     * exit so the next entry runs its setup step again.
     */
    public static int screenState;
    public int scrollSpeed;
    /**
     * Bit mask from mapKey: 16 select, 4 up, 8 down, 1 left, 2 right; zero means no fresh key.
     */
    public int pressedKeys;
    /**
     * Counts paints since start; the intro is timed by it and every blink uses it modulo 4, 6 or
     * 10.
     */
    public int frameCount;
    public ActorList scene;
    public TileMap tileMap;
    public static int cameraX;
    public static int cameraY;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Shared by the tally and scrolling screens: false while numbers or text are still moving,
     * true once they are shown in full and select may leave.
     */
    public static boolean revealDone;
    public int mapWidth;
    public int mapHeight;
    public int bestScore;
    public int bestCombo;
    private Image topImage;
    private Image middleImage;
    private Image bottomImage;
    /**
     * Target milliseconds between repaints; run sleeps off whatever part of it the last frame did
     * not use.
     */
    protected long frameInterval = 80L;
    protected Thread threadHandle;
    protected GameMIDlet gameMidlet;
    /**
     * The loop repaints only while threadAlive is true and threadPaused is false; paint clears
     * threadPaused at the end of every frame.
     */
    protected boolean threadAlive;
    protected boolean threadPaused;
    public Fighter player;
    /**
     * Per-screen frame counter: a setup step on 0, load steps in state 3, count-up steps in state
     * 5 and scroll position in states 9, 10 and 16.
     */
    public int stateTick;
    public static Entity portrait;
    /**
     * The selected menu row, kept between menuFirst and menuLast; row 0 (resume) is
     * reachable only when the menu was opened from play.
     */
    public int menuRow;
    public int menuFirst;
    public int menuLast;
    /**
     * Entries 0 to 7 are the menu rows; 8 replaces row 2 when no save exists and 9 replaces row 3
     * when sound is off.
     */
    public static final String[] menuStrings = new String[]{"返回冒险", "新的冒险", "继续旅程", "声音  开", "最高记录", "帮助", "关于", "退出", "暂无记录", "声音  关"};
    /**
     * Indexed by stageIndex on the loading screen, so only stages 0 to 8 may reach state 3.
     */
    public static final String[] stageStrings = new String[]{"第1-1关", "第1-2关", "第1-3关", "第2-1关", "第2-2关", "第2-3关", "第3-1关", "第3-2关", "第3-3关"};

    /**
     * Starts the repaint thread at once; with screenState 1 the first paints run the intro, which
     * loads the save data and resources.
     */
    public Arena(GameMIDlet midlet) {
        instance = this;
        gameMidlet = midlet;
        screenW = this.getWidth();
        screenH = this.getHeight();
        screenState = 1;
        threadHandle = new Thread(this);
        threadHandle.start();
        threadAlive = true;
        threadPaused = false;
        stats = new byte[4];
        hasSaveData = false;
    }

    /**
     * Type 15 builds the Hero, types 16 to 18 a Projectile, and every other type an EnemyTank, all
     * tied back to this canvas.
     */
    public final Sprite createActor(int type, Entity entity) {
        return type == 15 ? new Hero(type, entity, this) : ((type == 16 || type == 17 || type == 18) ? new Projectile(type, entity, this) : new EnemyTank(type, entity, this));
    }

    /**
     * Each call draws one frame of the current screen and may also change screenState, so a
     * transition takes effect on the next repaint.
     */
    public final void paint(Graphics g) {
        g.setFont(Font.getFont(0, 1, 8));
        switch(screenState) {
        case 1:
            drawIntro(g);
            break;
        case 2:
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            // Top and bottom images were loaded at intro frame 40 and frame every menu-style
            // screen.
            g.drawImage(bottomImage, screenW / 2, 170, 17);
            g.drawImage(topImage, screenW / 2, 11, 17);
            // Up moves the cursor up and wraps from menuFirst to menuLast; down does the reverse.
            if (pressedKeys == 4) {
                --this.menuRow;
                if (this.menuRow < this.menuFirst) {
                    this.menuRow = this.menuLast;
                }
            } else {
                if (pressedKeys == 8) {
                    ++this.menuRow;
                    if (this.menuRow > this.menuLast) {
                        this.menuRow = this.menuFirst;
                    }
                } else if (pressedKeys == 16) {
                    switch(this.menuRow) {
                    case 0:
                        screenState = 4;
                        break;
                    case 1:
                        // New game resets stage, lives to 3, score to 0 and the form, then opens
                        // hero select, which chooses playerClass.
                        stageIndex = 0;
                        stats[0] = 3;
                        stats[1] = 0;
                        stats[2] = 0;
                        stats[3] = 0;
                        screenState = 8;
                        break;
                    case 2:
                        // Continue does nothing unless byte 15 marks a save; otherwise it restores
                        // class, stage, lives, score and form and goes straight to loading.
                        if (saveData[15] == 1) {
                            pressedKeys = 0;
                            this.threadPaused = false;
                            playerClass = saveData[0];
                            stageIndex = saveData[1];
                            stats[0] = saveData[2];
                            stats[1] = saveData[3];
                            stats[2] = saveData[4];
                            stats[3] = saveData[13];
                            // Stats were just filled from the save, so the loader is told not to
                            // fill them again.
                            this.hasSaveData = false;
                            screenState = 3;
                        }
                        break;
                    case 3:
                        // Flips the sound byte between 0 and 1 and writes the record at once, so
                        // the setting survives even without a stage clear.
                        saveData[14] = (byte)(saveData[14] ^ 1);
                        access(1);
                        break;
                    case 4:
                        screenState = 11;
                        break;
                    case 5:
                        screenState = 12;
                        break;
                    case 6:
                        screenState = 15;
                        break;
                    case 7:
                        // Exit writes the save, stops the repaint loop and ends the MIDlet;
                        // returning skips the frame counter update.
                        access(1);
                        this.threadPaused = true;
                        this.threadAlive = false;
                        this.gameMidlet.notifyDestroyed();
                        return;
                    }
                }
            }

            // Cleared every menu frame so one press moves the cursor or picks a row only once.
            this.pressedKeys = 0;

            // Rows sit 15 pixels apart from y 50; row 3 is drawn at y 95.
            for(int item = this.menuFirst; item <= this.menuLast; ++item) {
                g.setColor(this.menuRow == item?3381759:13260);
                int label = item;
                // Rows 2 and 3 swap their labels for entries 8 and 9 when there is no save or
                // sound is off.
                if (item == 3) {
                    label = saveData[14] == 0?9:item;
                } else if (item == 2) {
                    label = saveData[15] == 0?8:item;
                }

                g.drawString(menuStrings[label], 88, 50 + 15 * item, 17);
            }

            // Blinking cursor arrows beside the selected entry
            if (frameCount % 10 >= 0 && frameCount % 10 <= 4) {
                // During frames 0 to 4 of every ten the arrows sit at x 48 and 119, otherwise at
                // 50 and 117, so they step 2 pixels inward and back.
                ActorList.hudSprites.draw(g, 48, 52 + 15 * this.menuRow, 7, 0, 0, (short)15);
                ActorList.hudSprites.draw(g, 119, 52 + 15 * this.menuRow, 6, 0, 0, (short)15);
            } else {
                ActorList.hudSprites.draw(g, 50, 52 + 15 * this.menuRow, 7, 0, 0, (short)15);
                ActorList.hudSprites.draw(g, 117, 52 + 15 * this.menuRow, 6, 0, 0, (short)15);
            }
            break;
        case 3:
            // Larger font for the stage name only; the next paint sets the small font again.
            g.setFont(Font.getFont(0, 1, 16));
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(bottomImage, screenW / 2, 170, 17);
            g.drawImage(topImage, screenW / 2, 11, 17);
            ActorList.hudSprites.draw(g, 26, 140, 1, 0, 0, (short)15);
            // Stage loading is spread over several frames
            switch(this.stateTick) {
            // Step 0 picks up saved stats if allowed, frees the previous stage, and loads the
            // extra sheets or preloads the unit classes some stages need.
            case 0:
                if (this.hasSaveData) {
                    stats[0] = saveData[2];
                    stats[1] = saveData[3];
                    stats[2] = saveData[4];
                    stats[3] = saveData[13];
                }

                // Dropping player, map and scene before System.gc lets the old stage's memory go
                // before the new one is built.
                if (this.stageLoaded) {
                    this.player = null;
                    this.tileMap = null;
                    ActorList.unload();
                    this.scene = null;
                    System.gc();
                }

                if (stageIndex == 7) {
                    ActorList.iconSprites = SpriteSheet.loadSheet(9);
                    ActorList.loadSheetsFor(this, 15);
                } else if (stageIndex == 6) {
                    ActorList.loadSheetsFor(this, 16);
                } else if (stageIndex == 0) {
                    ActorList.iconSprites = SpriteSheet.loadSheet(9);
                }
                break;
            case 1:
                // Step 1 builds the scene for stageIndex and marks that a stage now exists.
                this.scene = ActorList.loadScene(this, stageIndex);
                this.stageLoaded = true;
                break;
            case 2:
                // Step 2 takes the player as the first unit of the pool for playerClass.
                this.scene.resetTemplates();
                this.player = (Fighter)ActorList.unitPools[playerClass][0];
                break;
            case 3:
                // Step 3 takes the tile map the scene load produced and loads the story text.
                this.tileMap = ActorList.tileMap;
                storyText = null;
                storyText = GameMIDlet.loadText(0);
                break;
            case 4:
                // Step 4 places the camera and map at the origin of the new stage.
                this.initCamera();
            }

            // Counted before drawing, so the bar grows by 17 pixels per step: 33 pixels after step
            // 0 and 101 after step 4.
            ++this.stateTick;
            g.setClip(0, 0, 176, 208);
            g.setColor(0, 179, 180);
            g.fillRect(37, 147, 17 * (this.stateTick + 1) - 1, 2);
            g.setColor(0, 126, 127);
            g.fillRect(37, 149, 17 * (this.stateTick + 1) - 1, 1);
            g.setColor(3381759);
            g.drawString(stageStrings[stageIndex], 88, 80, 17);
            // After five frames the stage is ready; the player takes lives, score and form from
            // stats, and play starts.
            if (this.stateTick == 5) {
                this.stateTick = 0;
                this.player.load(stats);
                // From now on each stage load re-reads stats from saveData, which the tally screen
                // updates when a stage is cleared.
                this.hasSaveData = true;
                screenState = 4;
            }
            break;
        case 4:
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            // Play steps the scene once and draws it in the same paint, so game speed is tied to
            // the repaint rate.
            this.scene.update();
            this.scene.render(g);
            break;
        case 5:
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(3381759);
            g.drawImage(bottomImage, screenW / 2, 170, 17);
            g.drawImage(topImage, screenW / 2, 11, 17);
            // First tally frame records class, stage, lives, score and form into the save, updates
            // the bests and writes the record.
            if (this.stateTick == 0) {
                revealDone = false;
                saveData[0] = (byte)this.player.kind;
                saveData[1] = stageIndex;
                saveData[2] = this.player.lives;
                saveData[15] = 1;
                // Score is stored big-endian in bytes 3 and 4: a score of 300 gives 1 and 44.
                saveData[3] = (byte)(this.player.score >> 8 & 255);
                saveData[4] = (byte)(this.player.score & 255);
                saveData[13] = (byte)this.player.palette;
                // Bests are decoded from two unsigned bytes each; bytes 0x01 and 0x2C give 300,
                // and the mask keeps the result within 16 bits.
                this.bestCombo = saveData[7] & 255;
                this.bestCombo <<= 8;
                this.bestCombo |= saveData[8] & 255;
                this.bestCombo &= 0xFFFF;
                this.bestScore = saveData[5] & 255;
                this.bestScore <<= 8;
                this.bestScore |= saveData[6] & 255;
                this.bestScore &= 0xFFFF;
                if (this.player.score > this.bestScore) {
                    // Copies the score bytes just written, so the new best matches the saved score
                    // exactly.
                    saveData[5] = saveData[3];
                    saveData[6] = saveData[4];
                }

                if (this.player.maxCombo > this.bestCombo) {
                    saveData[7] = (byte)(this.player.maxCombo >> 8 & 255);
                    saveData[8] = (byte)(this.player.maxCombo & 255);
                }

                // Byte 12 gets 2 or 1 after stage 1 and 2 or 3 after stage 2, depending on
                // playerClass.
                if (stageIndex == 1) {
                    if (playerClass == 0) {
                        saveData[12] = 2;
                    } else {
                        saveData[12] = 1;
                    }
                } else if (stageIndex == 2) {
                    if (playerClass == 2) {
                        saveData[12] = 2;
                    } else {
                        saveData[12] = 3;
                    }
                }

                // Clearing stage 10 sets the unlock byte of the current class, 9 plus playerClass,
                // which hero select checks before allowing the form toggle.
                if (stageIndex == 10) {
                    saveData[playerClass + 9] = 1;
                }

                // After stage 9 or 10 the saved progress is reset to stage 0, 3 lives and score 0,
                // so continue starts over.
                if (stageIndex == 9 || stageIndex == 10) {
                    saveData[1] = 0;
                    saveData[2] = 3;
                    saveData[3] = 0;
                    saveData[4] = 0;
                }

                this.pressedKeys = 0;
                ++this.stateTick;
                // The class's sheet is drawn as the tally portrait until the screen is left.
                portrait = ActorList.sheets[playerClass];
                access(1);
                GameMIDlet.playSound(1, 1, 110);
            } else if (this.pressedKeys == 16) {
                // A second select leaves: stage 9 and 10 go to their ending screens, any other
                // stage reloads through state 3 with the current stageIndex.
                if (revealDone) {
                    portrait = null;
                    if (stageIndex == 9) {
                        screenState = 9;
                    } else if (stageIndex == 10) {
                        screenState = 10;
                    } else {
                        screenState = 3;
                    }

                    this.stateTick = 0;
                } else {
                    // The first select stops the count-up and shows both totals in full at once.
                    revealDone = true;
                    this.pressedKeys = 0;
                    portrait.draw(g, 88, 100, 15, frameCount % 6, 0, 0);
                    g.drawString("当前总分数:  ", 37, 115, 20);
                    g.drawString("本关连击数:  ", 37, 135, 20);
                    g.drawString("" + this.player.score, 125, 115, 20);
                    g.drawString("" + this.player.maxCombo, 125, 135, 20);
                    if (frameCount % 4 != 0 && frameCount % 4 != 1) {
                        g.setColor(13260);
                    } else {
                        g.setColor(3381759);
                    }

                    g.drawString("按任意键继续", 88, 159, 17);
                    ++this.stateTick;
                }
            } else {
                // Count the totals up over the following frames
                int scoreStep = this.player.score / 20;
                // Each frame adds a twentieth of the total, at least 1; a score of 450 steps by 22
                // and reaches 450 on frame 21 through Math.min.
                int comboStep = this.player.maxCombo / 20;
                if (comboStep == 0) {
                    comboStep = 1;
                }

                if (scoreStep == 0) {
                    scoreStep = 1;
                }

                portrait.draw(g, 88, 100, 15, frameCount % 6, 0, 0);
                g.drawString("当前总分数:  ", 37, 115, 20);
                g.drawString("本关连击数:  ", 37, 135, 20);
                int shownScore;
                int shownCombo;
                if (revealDone) {
                    shownScore = this.player.score;
                    shownCombo = this.player.maxCombo;
                } else {
                    shownScore = Math.min(scoreStep * this.stateTick, this.player.score);
                    shownCombo = Math.min(comboStep * this.stateTick, this.player.maxCombo);
                }

                g.drawString("" + shownScore, 125, 115, 20);
                g.drawString("" + shownCombo, 125, 135, 20);
                if (frameCount % 4 != 0 && frameCount % 4 != 1) {
                    g.setColor(13260);
                } else {
                    g.setColor(3381759);
                }

                g.drawString("按任意键继续", 88, 159, 17);
                ++this.stateTick;
            }
            break;
        case 6:
            // Entered after a death: with lives left the player is reset with a null stats array
            // and play resumes, otherwise the game is over.
            if (this.player.lives <= 0) {
                screenState = 7;
            } else {
                this.player.load(null);
                screenState = 4;
            }
            break;
        case 7:
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(3381759);
            g.drawImage(bottomImage, screenW / 2, 170, 17);
            g.drawImage(topImage, screenW / 2, 11, 17);
            // The first game-over frame plays the sound and drops any pending key; after that any
            // key returns to the menu without its resume row.
            if (this.stateTick == 0) {
                GameMIDlet.playSound(2, 1, 110);
                ++this.stateTick;
                this.pressedKeys = 0;
            } else if (this.pressedKeys != 0) {
                this.pressedKeys = 0;
                this.menuRow = 1;
                this.menuFirst = 1;
                this.menuLast = 7;
                screenState = 2;
                this.stateTick = 0;
            }

            g.drawString("游 戏 结 束", 88, 100, 17);
            break;
        case 8:
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(bottomImage, screenW / 2, 170, 17);
            g.drawImage(topImage, screenW / 2, 11, 17);
            // First frame of hero select: each hero's state, flags, form and position are saved,
            // then it is shown in normal form on a looping frame 15.
            if (this.hero1 == null) {
                this.hero1 = (Fighter)ActorList.unitPools[0][0];
                this.hero1SavedFrame = this.hero1.state;
                this.hero1Flip = this.hero1.direction;
                this.hero1SavedForm = this.hero1.palette;
                this.hero1SavedX = this.hero1.posX;
                this.hero1SavedY = this.hero1.posY;
                this.hero1.palette = 0;
                this.hero1.setFrame(15);
                this.hero1.loops = true;
                this.hero1.blinkTimer = 0;
                this.hero2 = (Fighter)ActorList.unitPools[1][0];
                this.hero2SavedX = this.hero2.posX;
                this.hero2SavedY = this.hero2.posY;
                this.hero2SavedFrame = this.hero2.state;
                this.hero2Flip = this.hero2.direction;
                this.hero2SavedForm = this.hero2.palette;
                this.hero2.palette = 0;
                this.hero2.setFrame(15);
                this.hero2.loops = true;
                this.hero2.blinkTimer = 0;
                this.hero3 = (Fighter)ActorList.unitPools[2][0];
                this.hero3SavedX = this.hero3.posX;
                this.hero3SavedY = this.hero3.posY;
                this.hero3SavedForm = this.hero3.palette;
                this.hero3SavedFrame = this.hero3.state;
                this.hero3Flip = this.hero3.direction;
                this.hero3.palette = 0;
                this.hero3.setFrame(15);
                this.hero3.loops = true;
                this.hero3.blinkTimer = 0;
                this.carouselPos = 0;
            } else if (this.carouselPos % 2 == 0) {
                // Left steps back from 0 to 5; right steps forward and the modulo below wraps 6 to
                // 0.
                if (pressedKeys == 1) {
                    this.resetHeroForms();
                    --this.carouselPos;
                    if (this.carouselPos < 0) {
                        this.carouselPos = 5;
                    }
                    this.rotatingForward = false;
                } else if (pressedKeys == 2) {
                    this.resetHeroForms();
                    ++this.carouselPos;
                    this.rotatingForward = true;
                } else if (pressedKeys == 16) {
                    // Position 0 picks class 0, position 2 class 2, and position 4 class 1,
                    // matching the hero each places in front.
                    if (this.carouselPos == 0) {
                        playerClass = 0;
                    } else if (this.carouselPos == 2) {
                        playerClass = 2;
                    } else {
                        playerClass = 1;
                    }

                    this.hero1 = null;
                    this.hero2 = null;
                    this.hero3 = null;
                    this.hasSaveData = false;
                    // Hero references are dropped so the next visit starts fresh, and the intro
                    // story scrolls before state 3 loads the stage.
                    screenState = 16;
                    break;
                } else if (pressedKeys == 4 || pressedKeys == 8) {
                    if (this.carouselPos == 0) {
                        if (saveData[9] == 1) {
                            this.toggleForm();
                        }

                        this.hero1.palette = stats[3];
                    } else if (this.carouselPos == 2) {
                        if (saveData[11] == 1) {
                            this.toggleForm();
                        }

                        this.hero3.palette = stats[3];
                    } else if (this.carouselPos == 4) {
                        if (saveData[10] == 1) {
                            this.toggleForm();
                        }

                        this.hero2.palette = stats[3];
                    }
                }
            } else if (!this.rotatingForward) {
                --this.carouselPos;
            } else {
                ++this.carouselPos;
            }

            // Forward steps reach 6 and wrap to 0 here; backward wraps are handled at the key.
            this.carouselPos %= 6;
            this.placeHeroes(this.carouselPos);
            g.setColor(3381759);
            // Only the front hero animates, the others are held on frame 15; a blinking marker
            // appears when that hero's alternate form is unlocked.
            if (this.carouselPos == 0) {
                this.hero1.advanceAnim();
                this.hero2.setFrame(15);
                this.hero3.setFrame(15);
                if (saveData[9] == 1) {
                    if (frameCount % 4 != 0 && frameCount % 4 != 1) {
                        ActorList.hudSprites.draw(g, 86, 131, 12, 0, 0, (short)15);
                    } else {
                        ActorList.hudSprites.draw(g, 86, 133, 12, 0, 0, (short)15);
                    }
                }

                if (stats[3] == 0) {
                    g.drawString("人类圣骑士艾尔文", 88, 150, 17);
                } else {
                    g.drawString("死亡骑士艾尔文", 88, 150, 17);
                }
            } else if (this.carouselPos == 2) {
                this.hero3.advanceAnim();
                this.hero1.setFrame(15);
                this.hero2.setFrame(15);
                if (saveData[11] == 1) {
                    if (frameCount % 4 != 0 && frameCount % 4 != 1) {
                        ActorList.hudSprites.draw(g, 86, 131, 12, 0, 0, (short)15);
                    } else {
                        ActorList.hudSprites.draw(g, 86, 133, 12, 0, 0, (short)15);
                    }
                }

                if (stats[3] == 0) {
                    g.drawString("矮人狂战士伦", 88, 150, 17);
                } else {
                    g.drawString("魔战士伦", 88, 150, 17);
                }
            } else if (this.carouselPos == 4) {
                this.hero2.advanceAnim();
                this.hero1.setFrame(15);
                this.hero3.setFrame(15);
                if (saveData[10] == 1) {
                    if (frameCount % 4 != 0 && frameCount % 4 != 1) {
                        ActorList.hudSprites.draw(g, 83, 131, 12, 0, 0, (short)15);
                    } else {
                        ActorList.hudSprites.draw(g, 83, 133, 12, 0, 0, (short)15);
                    }
                }

                if (stats[3] == 0) {
                    g.drawString("精灵弓箭手莉亚娜", 88, 150, 17);
                } else {
                    g.drawString("黑暗弓箭手莉亚娜", 88, 150, 17);
                }
            }

            g.drawString("返回", 145, 190, 20);
            // The selected hero is drawn last so it stays in front
            if (this.carouselPos == 0) {
                this.hero2.draw(g, 0, 0);
                this.hero3.draw(g, 0, 0);
                this.hero1.draw(g, 0, 0);
            } else if (this.carouselPos == 2) {
                this.hero1.draw(g, 0, 0);
                this.hero2.draw(g, 0, 0);
                this.hero3.draw(g, 0, 0);
            } else if (this.carouselPos == 4) {
                this.hero1.draw(g, 0, 0);
                this.hero3.draw(g, 0, 0);
                this.hero2.draw(g, 0, 0);
            } else {
                this.hero1.draw(g, 0, 0);
                this.hero2.draw(g, 0, 0);
                this.hero3.draw(g, 0, 0);
            }

            this.pressedKeys = 0;
            break;
        case 9:
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(3381759);
            // Setup loads the text and starts scrolling from the bottom edge.
            if (this.stateTick == 0) {
                revealDone = false;
                endingText = null;
                endingText = GameMIDlet.loadText(3);
                ++this.stateTick;
            } else if (revealDone) {
                if (this.pressedKeys == 16) {
                    this.stateTick = 0;
                    this.menuRow = 1;
                    this.menuFirst = 1;
                    this.menuLast = 7;
                    screenState = 2;
                    revealDone = false;
                    this.pressedKeys = 0;
                    break;
                }

                if (this.pressedKeys == 4) {
                    this.stateTick += 3;
                } else if (this.pressedKeys == 8) {
                    this.stateTick -= 3;
                }
            } else {
                // While scrolling it moves 1 step per frame, 4 with up held and 3 backwards with
                // down held.
                ++this.stateTick;
                if (this.pressedKeys == 4) {
                    this.stateTick += 3;
                } else if (this.pressedKeys == 8) {
                    this.stateTick -= 4;
                }
            }

            // Capping at 160 stops the scroll and allows select to leave.
            if (this.stateTick >= 160) {
                revealDone = true;
                this.stateTick = 160;
            }

            // Text top is 208 minus twice stateTick: 208 at step 0 and -112 at the cap of 160.
            ActorList.drawMultilineText(g, endingText, 20, 208 - 2 * this.stateTick, 20, 14, 11, 3381759);
            break;
        case 10:
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(3381759);
            // Same scroll as state 9 with a lower cap of 130 and a line under the text naming the
            // form this class has unlocked.
            if (this.stateTick == 0) {
                revealDone = false;
                endingText = null;
                endingText = GameMIDlet.loadText(3);
                ++this.stateTick;
            } else if (revealDone) {
                if (this.pressedKeys == 16) {
                    this.stateTick = 0;
                    this.menuRow = 1;
                    this.menuFirst = 1;
                    this.menuLast = 7;
                    screenState = 2;
                    revealDone = false;
                    this.pressedKeys = 0;
                    break;
                }

                if (this.pressedKeys == 4) {
                    this.stateTick += 3;
                } else if (this.pressedKeys == 8) {
                    this.stateTick -= 3;
                }
            } else {
                ++this.stateTick;
                if (this.pressedKeys == 4) {
                    this.stateTick += 3;
                } else if (this.pressedKeys == 8) {
                    this.stateTick -= 4;
                }
            }

            if (this.stateTick >= 130) {
                revealDone = true;
                this.stateTick = 130;
            }

            ActorList.drawMultilineText(g, endingText, 20, 208 - 2 * this.stateTick, 20, 25, 7, 3381759);
            if (frameCount % 4 != 0 && frameCount % 4 != 1) {
                g.setColor(13260);
            } else {
                g.setColor(3381759);
            }

            // The line sits 180 pixels below the text top; at the cap of 130 that is y 128.
            if (playerClass == 0) {
                g.drawString("您可以使用死亡骑士艾尔文", 88, 208 - 2 * this.stateTick + 180, 17);
            } else if (playerClass == 1) {
                g.drawString("您可以使用黑暗弓箭手莉亚娜", 88, 208 - 2 * this.stateTick + 180, 17);
            } else {
                g.drawString("您可以使用魔战士伦", 88, 208 - 2 * this.stateTick + 180, 17);
            }
            break;
        case 11:
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(bottomImage, screenW / 2, 170, 17);
            g.drawImage(topImage, screenW / 2, 11, 17);
            // Setup decodes both bests from the save once; -7 sets stateTick back to 0 so they are
            // read again on the next visit.
            if (this.stateTick == 0) {
                this.bestScore = saveData[5] & 255;
                this.bestScore <<= 8;
                this.bestScore |= saveData[6] & 255;
                this.bestScore &= 0xFFFF;
                this.bestCombo = saveData[7] & 255;
                this.bestCombo <<= 8;
                this.bestCombo |= saveData[8] & 255;
                this.bestCombo &= 0xFFFF;
                this.stateTick = 1;
            }

            g.setColor(3381759);
            g.drawString("最高总分数:  ", 37, 80, 20);
            g.drawString("最高连击数:  ", 37, 120, 20);
            g.drawString("" + this.bestScore, 120, 80, 20);
            g.drawString("" + this.bestCombo, 120, 120, 20);
            g.drawString("返回", 145, 190, 20);
            break;
        case 12:
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            // States 12 to 14 draw the same text resource with different drawing arguments; key -6
            // cycles 12, 13, 14 and back to 12.
            if (this.stateTick == 0) {
                endingText = null;
                endingText = GameMIDlet.loadText(1);
                this.stateTick = 1;
            }

            g.setColor(3381759);
            ActorList.drawMultilineText(g, endingText, 17, 40, 16, 0, 7, 3381759);
            g.drawString("返回", 145, 190, 20);
            g.drawString("次页", 10, 190, 20);
            break;
        case 13:
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            if (this.stateTick == 0) {
                endingText = null;
                endingText = GameMIDlet.loadText(1);
                this.stateTick = 1;
            }

            g.setColor(3381759);
            ActorList.drawMultilineText(g, endingText, 20, 25, 16, 7, 10, 3381759);
            g.drawString("返回", 145, 190, 20);
            g.drawString("次页", 10, 190, 20);
            break;
        case 14:
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            if (this.stateTick == 0) {
                endingText = null;
                endingText = GameMIDlet.loadText(1);
                this.stateTick = 1;
            }

            g.setColor(3381759);
            ActorList.drawMultilineText(g, endingText, 20, 30, 16, 17, 7, 3381759);
            g.drawString("返回", 145, 190, 20);
            g.drawString("首页", 10, 190, 20);
            break;
        case 15:
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            // The screen from menu row 6, drawn from text resource 2.
            if (this.stateTick == 0) {
                endingText = null;
                endingText = GameMIDlet.loadText(2);
                this.stateTick = 1;
            }

            g.setColor(3381759);
            ActorList.drawMultilineText(g, endingText, 20, 15, 13, 0, 13, 3381759);
            g.drawString("返回", 145, 190, 20);
            break;
        case 16:
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(3381759);
            // Shown after a hero is picked: same scroll rules as state 9 with a cap of 200, and
            // select starts loading stage stageIndex.
            if (this.stateTick == 0) {
                endingText = null;
                endingText = GameMIDlet.loadText(3);
                ++this.stateTick;
            } else if (revealDone) {
                if (this.pressedKeys == 16) {
                    this.stateTick = 0;
                    screenState = 3;
                    revealDone = false;
                    break;
                }

                if (this.pressedKeys == 4) {
                    this.stateTick += 3;
                } else if (this.pressedKeys == 8) {
                    this.stateTick -= 3;
                }
            } else {
                ++this.stateTick;
                if (this.pressedKeys == 4) {
                    this.stateTick += 3;
                } else if (this.pressedKeys == 8) {
                    this.stateTick -= 4;
                }
            }

            if (this.stateTick >= 200) {
                revealDone = true;
                this.stateTick = 200;
            }

            ActorList.drawMultilineText(g, endingText, 20, 208 - 2 * this.stateTick, 20, 0, 14, 3381759);
            if (frameCount % 4 != 0 && frameCount % 4 != 1) {
                g.setColor(13260);
            } else {
                g.setColor(3381759);
            }

            // The prompt sits 300 pixels below the text top; at the cap of 200 it lands at y 108.
            g.drawString("按 键 5 继 续", screenW / 2, 208 - 2 * this.stateTick + 300, 17);
            break;
        default:
            break;
        }

        // Every paint advances the counter that times the intro and blinking, and clears
        // threadPaused so the loop keeps repainting.
        ++frameCount;
        this.threadPaused = false;
    }

    /**
     * Runs at fixed frame numbers only: frames 0, 22, 35 and 40 draw splash screens, 43 loads the
     * save and resources, and 62 opens the menu.
     */
    public final void drawIntro(Graphics g) {
        if (frameCount == 0) {
            // Frame 0 also initialises GameMIDlet before anything else is loaded from it.
            topImage = GameMIDlet.loadImage("/res/logo.bin", 0);
            GameMIDlet.initialize();
            g.setClip(0, 0, screenW, screenH);
            g.setColor(16777215);
            g.fillRect(0, 0, screenW, screenH);
            g.drawImage(topImage, screenW / 2, 55, 17);
            g.setColor(15407393);
            g.drawString("移动互连 无限可能", screenW / 2, 128, 17);
        } else if (frameCount == 22) {
            topImage = null;
            topImage = GameMIDlet.loadImage("/res/logo.bin", 1);
            middleImage = GameMIDlet.loadImage("/res/logo.bin", 2);
            g.setColor(16777215);
            g.fillRect(0, 0, screenW, screenH);
            g.drawImage(topImage, 12, 12, 20);
            g.drawImage(middleImage, 17, 95, 20);
            g.setColor(10135212);
            g.drawString("示例公司代理发行", 60, 144, 20);
        } else if (frameCount == 35) {
            topImage = null;
            middleImage = null;
            topImage = GameMIDlet.loadImage("/res/logo.bin", 3);
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, screenW, screenH);
            g.drawImage(topImage, screenW / 2, 45, 17);
        } else if (frameCount == 40) {
            topImage = null;
            topImage = GameMIDlet.loadImage("/res/logo.bin", 4);
            middleImage = GameMIDlet.loadImage("/res/logo.bin", 5);
            bottomImage = GameMIDlet.loadImage("/res/logo.bin", 6);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(topImage, screenW / 2, 11, 17);
            g.drawImage(middleImage, screenW / 2, 47, 17);
            g.drawImage(bottomImage, screenW / 2, 170, 17);
        } else if (frameCount == 43) {
            // Loads the save before the title sound plays, then preloads hero classes 0 to 2 and
            // the common and UI sheets that hero select and the menu need.
            access(0);
            GameMIDlet.playSound(0, 1, 170);
            ActorList.loadSheetsFor(this, 0);
            ActorList.loadSheetsFor(this, 1);
            ActorList.loadSheetsFor(this, 2);
            ActorList.spriteBank = SpriteSheet.loadSheet(10);
            ActorList.hudSprites = SpriteSheet.loadSheet(11);
        } else if (frameCount == 62) {
            // Entering the menu with rows 1 to 7, so row 0 (resume) is hidden until a game is
            // running.
            middleImage = null;
            this.menuRow = 1;
            this.menuFirst = 1;
            this.menuLast = 7;
            screenState = 2;
        }

    }

    /**
     * Flips the form flag in stats between 0 and 1; any nonzero value becomes 0.
     */
    private void toggleForm() {
        if (stats[3] == 0) {
            stats[3] = 1;
        } else {
            stats[3] = 0;
        }

    }

    /**
     * Turning the carousel resets every hero to normal form and clears the chosen form.
     */
    private void resetHeroForms() {
        this.hero1.palette = 0;
        this.hero2.palette = 0;
        this.hero3.palette = 0;
        stats[3] = 0;
    }

    /**
     * Draws a 164x40 box with a one-pixel border at x, y and leaves the clip set to that box, so
     * later drawing must set its own clip.
     */
    public static final void drawFrame(Graphics g, int x, int y) {
        g.setClip(x, y, 164, 40);
        g.setColor(16293888);
        g.drawRect(x, y, 163, 39);
        g.setColor(0);
        g.fillRect(x + 1, y + 1, 162, 38);
    }

    /**
     * Removes lingering units, puts the player back at its base height with movement and attack
     * cleared, stops the screen shake and rebuilds the draw list.
     */
    public final void resetPlayer() {
        for(int slot = 0; slot < ActorList.activeUnits.length; ++slot) {
            Sprite unit;
            // Only units of kind 16 with a nonzero state and kind 17 with state 0 are removed,
            // each notified through deactivate first.
            if ((unit = ActorList.activeUnits[slot]) != null && ((unit.kind == 16 && unit.state != 0) || (unit.kind == 17 && unit.state == 0))) {
                unit.deactivate();
                ActorList.activeUnits[slot] = null;
            }
        }

        this.player.setFrame(0);
        this.player.desiredDx = this.player.desiredDy = 0;
        this.player.physicsOn = true;
        this.player.posY = this.player.baseY;
        this.player.attackTimer = 0;
        this.scene.spawnTimer = 0;
        this.rebuildDrawOrder();
    }

    public final void rebuildDrawOrder() {
        ActorList.drawCount = 0;

        for(int slot = 0; slot < ActorList.activeUnits.length; ++slot) {
            if (ActorList.activeUnits[slot] != null && ActorList.activeUnits[slot].removed) {
                ActorList.drawOrder[ActorList.drawCount++] = ActorList.activeUnits[slot];
            }
        }

        // The player is always appended after the units; drawOrder must hold activeUnits.length
        // plus one entries.
        ActorList.drawOrder[ActorList.drawCount++] = this.player;
    }

    // Positions are kept in 22.10 fixed point
    public final void initCamera() {
        // Screen and map sizes are shifted into the same 10-bit fixed point as positions: 176
        // becomes 180224.
        viewWidth = screenW << 10;
        viewHeight = screenH << 10;
        this.mapWidth = this.tileMap.getWidth();
        this.mapHeight = this.tileMap.getHeight();
        this.mapWidth <<= 10;
        this.mapHeight <<= 10;
        cameraX = 0;
        cameraY = 0;
        if (cameraX < 0) {
            cameraX = 0;
        }

        // Shifting back gives whole coordinates used to position the scene chunk and tile map.
        int tileX = cameraX >> 10;
        int tileY = cameraY >> 10;
        this.scene.jumpToChunk(tileX, tileY);
        this.tileMap.reset();
        this.tileMap.scrollTo(tileX, tileY);
    }

    /**
     * Called by the play scene each frame; the camera is clamped to the scene's scroll limits
     * before the shake offset is added.
     */
    public final void updateCamera() {
        if (scrollMode == 0) {
            // If the player is more than half a screen plus dashSpeed ahead, the camera catches
            // up 14 pixels a frame; otherwise it centres on the player.
            if (this.player.posX - cameraX > viewWidth / 2 + this.player.dashSpeed) {
                cameraX += scrollStep;
            } else {
                cameraX = this.player.posX - viewWidth / 2;
            }

            if (cameraX < this.scene.scrollMinX) {
                cameraX = this.scene.scrollMinX;
            } else if (cameraX + viewWidth > this.scene.scrollMaxX) {
                cameraX = this.scene.scrollMaxX - viewWidth;
            }

            cameraY = 0;
            // Screen shake
            if (this.scene.spawnTimer > 0) {
                // While spawnTimer counts down the view jumps 2 pixels right and 4 down on even
                // counts and back on odd ones, and even counts ask for a background clear.
                if (this.scene.spawnTimer % 2 == 0) {
                    cameraX += 2048;
                    cameraY += 4096;
                    this.scene.clearBackground = true;
                } else {
                    cameraX -= 2048;
                    cameraY -= 4096;
                }

                --this.scene.spawnTimer;
            }

            // A shake near the left or top edge cannot push the camera below 0.
            if (cameraX < 0) {
                cameraX = 0;
            }

            if (cameraY < 0) {
                cameraY = 0;
            }

        } else {
            if (scrollMode == 1) {
                cameraX += this.scrollSpeed;
            } else if (scrollMode == 3) {
                cameraX -= this.scrollSpeed;
            }

        }
    }

    /**
     * Spawns a kind-17 projectile at x shifted by a random amount up to 20480 (20 pixels) either
     * way, with variant 6 or 5 chosen by the player's combo.
     */
    public final void spawnProjectile(int x, int y) {
        int spawnX = x + (GameMIDlet.random(2) == 0?GameMIDlet.random(20480):-GameMIDlet.random(20480));
        if (this.player.combo == 10 || this.player.combo == 20) {
            ((Projectile)instance.scene.acquireUnitSlot(17, -1)).activate(6, spawnX, y, y);
        } else if (this.player.combo == 15 || this.player.combo == 25) {
            ((Projectile)instance.scene.acquireUnitSlot(17, -1)).activate(5, spawnX, y, y);
        }

    }

    /**
     * Six ring slots are two apart per hero: at position 1 hero1 is at (108,121), hero2 at
     * (88,111) and hero3 at (68,121).
     */
    public final void placeHeroes(int position) {
        int[] slotX = new int[]{88, 108, 108, 88, 68, 68};
        int[] slotY = new int[]{126, 121, 111, 111, 111, 121};
        this.hero1.posX = slotX[position] << 10;
        this.hero1.posY = slotY[position] << 10;
        int slot = (position + 2) % 6;
        this.hero2.posX = slotX[slot] << 10;
        this.hero2.posY = slotY[slot] << 10;
        slot = (position + 4) % 6;
        this.hero3.posX = slotX[slot] << 10;
        this.hero3.posY = slotY[slot] << 10;
    }

    /**
     * Repaints no more often than every frameInterval ms; the loop ends when threadHandle is null
     * or an exception escapes it.
     */
    public final void run() {
        try {
            long lastFrame = System.currentTimeMillis();

            while(this.threadHandle != null) {
                if (this.threadAlive && !this.threadPaused) {
                    long elapsed = System.currentTimeMillis() - lastFrame;
                    // Sleeping only the unused part of the period keeps frames near 80 ms when
                    // painting is fast.
                    if (elapsed < this.frameInterval) {
                        Thread.sleep(this.frameInterval - elapsed);
                    }

                    this.repaint();
                    lastFrame = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
        }

    }

    // Maps a key code to the game's key bit mask
    private int mapKey(int keyCode) {
        // Direction and select keys come from negative codes, small codes or the digit characters
        // '2', '4', '5', '6' and '8'; unknown codes give 0.
        int keys = 0;
        switch(keyCode) {
        case -5:
        case 53:
            keys = 16;
            break;
        case -4:
        case 5:
        case 54:
            keys = 2;
            break;
        case -3:
        case 2:
        case 52:
            keys = 1;
            break;
        case -2:
        case 6:
        case 56:
            keys = 8;
            break;
        case -1:
        case 1:
        case 50:
            keys = 4;
            break;
        // '#', '7' and '9' share bit 64, while '*', '1' and '3' get their own bits.
        case 35:
            keys = 64;
            break;
        case 42:
            keys = 128;
            break;
        case 49:
            keys = 256;
            break;
        case 51:
            keys = 512;
            break;
        case 55:
            keys = 64;
            break;
        case 57:
            keys = 64;
        }

        return keys;
    }

    /**
     * Key -6 opens the pause menu from play or pages the help screens; -7 leaves the info screens
     * or cancels hero select; other keys are stored for the next paint.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -6) {
            if (screenState == 4) {
                // Setting menuFirst to 0 shows the resume row, and the cursor starts on it.
                this.menuRow = this.menuFirst = 0;
                screenState = 2;
                this.pressedKeys = 0;
                return;
            }

            if (screenState == 12) {
                screenState = 13;
            } else if (screenState == 13) {
                screenState = 14;
            } else if (screenState == 14) {
                screenState = 12;
            }
        } else if (keyCode == -7) {
            // On information screens -7 returns to the menu with stateTick 0 so their text reloads
            // next visit.
            if (screenState != 15 && screenState != 12 && screenState != 13 && screenState != 14 && screenState != 11) {
                // Cancel restores each hero's position, form and frame as saved on entry, so the
                // pools are left as they were.
                if (screenState == 8) {
                    this.hero1.posX = this.hero1SavedX;
                    this.hero1.posY = this.hero1SavedY;
                    this.hero2.posX = this.hero2SavedX;
                    this.hero3.posX = this.hero3SavedX;
                    this.hero2.posY = this.hero2SavedY;
                    this.hero3.posY = this.hero3SavedY;
                    this.hero1.palette = this.hero1SavedForm;
                    this.hero2.palette = this.hero2SavedForm;
                    this.hero3.palette = this.hero3SavedForm;
                    this.hero1.setFrame(this.hero1SavedFrame | this.hero1Flip);
                    this.hero2.setFrame(this.hero2SavedFrame | this.hero2Flip);
                    this.hero3.setFrame(this.hero3SavedFrame | this.hero3Flip);
                    this.hero1 = null;
                    this.hero2 = null;
                    this.hero3 = null;
                    screenState = 2;
                    this.pressedKeys = 0;
                    return;
                }
            } else {
                screenState = 2;
                this.stateTick = 0;
                this.pressedKeys = 0;
            }
        }

        // Soft-key presses that were not handled also end up here and map to 0.
        this.pressedKeys = this.mapKey(keyCode);
    }

    /**
     * Any release clears the mask, so only keys still held at the next paint are seen.
     */
    public final void keyReleased(int keyCode) {
        this.pressedKeys = 0;
    }

    // mode 0 loads the save record, mode 1 writes it
    public final void access(int mode) {
        // Uses the first record of the "paladin" store, creating the store if absent; mode 0 loads
        // or resets saveData, mode 1 writes it.
        try {
            RecordStore store = RecordStore.openRecordStore("paladin", true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (records.hasNextElement()) {
                int recordId = records.nextRecordId();
                if (mode == 0) {
                    // saveData is replaced by the record's bytes, so its length is whatever was
                    // stored; this code always writes 16.
                    saveData = store.getRecord(recordId);
                } else if (mode == 1) {
                    store.setRecord(recordId, saveData, 0, 16);
                }
            } else if (mode == 0) {
                // With no record, loading sets lives to 3, sound on and no save present, and
                // clears everything else.
                saveData[0] = 0;
                saveData[1] = 0;
                saveData[2] = 3;
                saveData[3] = 0;
                saveData[4] = 0;
                saveData[5] = 0;
                saveData[6] = 0;
                saveData[7] = 0;
                saveData[8] = 0;
                saveData[9] = 0;
                saveData[10] = 0;
                saveData[11] = 0;
                saveData[12] = 0;
                saveData[13] = 0;
                saveData[14] = 1;
                saveData[15] = 0;
            } else if (mode == 1) {
                // The first write creates the record that later writes overwrite.
                store.addRecord(saveData, 0, 16);
            }

            records.destroy();
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("save data  error " + e);
            return;
        }
    }

    /**
     * Called when the canvas is hidden; during play it opens the pause menu so play resumes only
     * when the player chooses to.
     */
    public final void hideNotify() {
        if (screenState == 4) {
            this.menuRow = this.menuFirst = 0;
            this.pressedKeys = 0;
            screenState = 2;
        }

    }
}
