package game.enemy;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, stops the canvas's repaint thread and paints
 * its frames here one at a time, so a test decides when each frame runs.
 */
final class Play {
    static Arena arena;
    static Image screen;
    static Graphics graphics;

    private Play() {
    }

    static Arena start() throws InterruptedException {
        new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                    GameMIDlet.class.getName()});
            }
        }).start();
        for (int i = 0; i < 200 && Arena.instance == null; i++) {
            Thread.sleep(50);
        }
        arena = Arena.instance;
        arena.threadHandle = null;
        Thread.sleep(300);
        screen = Image.createImage(Arena.screenW, Arena.screenH);
        graphics = screen.getGraphics();
        return arena;
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            arena.paint(graphics);
        }
    }

    /** A key held for the given number of frames, then released. */
    static void hold(int key, int count) {
        arena.keyPressed(key);
        frames(count);
        arena.keyReleased(key);
    }

    static void press(int... keys) {
        for (int key : keys) {
            hold(key, 1);
        }
    }

    /** Paints frames until done holds, at most max of them; true when done holds. */
    static boolean until(BooleanSupplier done, int max) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            frames(1);
        }
        return done.getAsBoolean();
    }

    /** Presses key once a frame until done holds, at most 20 times; true when done holds. */
    static boolean pressUntil(int key, BooleanSupplier done) {
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            press(key);
        }
        return done.getAsBoolean();
    }

    /** Reads dialog steps first to last, each after its 12 ticks of cooldown. */
    static void talk(int first, int last) {
        for (int step = first; step <= last; step += 2) {
            org.junit.Assert.assertEquals(step, arena.scene.stepIndex);
            frames(12);
            press(-5);
        }
    }

    /** The first live unit of the kind in the given state, or null. */
    static Sprite find(int kind, int state) {
        for (Sprite unit : ActorList.activeUnits) {
            if (unit != null && unit.removed && unit.kind == kind && unit.state == state) {
                return unit;
            }
        }
        return null;
    }

    /** From the menu: a new game with the hero turned to the front by right presses. */
    static void newGame(int turns) {
        press(-5);
        frames(1);
        for (int i = 0; i < turns; i++) {
            press(-4);
            frames(1);
        }
        press(-5);
        readStory();
    }

    /** Scrolls the story to its end with up held, then select loads the stage; true once in play. */
    static boolean readStory() {
        while (!Arena.revealDone) {
            hold(-1, 1);
        }
        press(-5);
        return until(() -> Arena.screenState == 4, 10);
    }

    /**
     * From the menu: the continue row, after a save at the given stage has been put in place, with
     * the rival that the tally names for stages 1-2 and 1-3.
     */
    static void continueAt(int stage, int heroClass, int form) {
        if (stage == 1) {
            Arena.saveData[12] = (byte) (heroClass == 0 ? 2 : 1);
        } else if (stage == 2) {
            Arena.saveData[12] = (byte) (heroClass == 2 ? 2 : 3);
        }
        Arena.saveData[0] = (byte) heroClass;
        Arena.saveData[1] = (byte) stage;
        Arena.saveData[2] = 3;
        Arena.saveData[13] = (byte) form;
        Arena.saveData[15] = 1;
        while (arena.menuRow != 2) {
            press(-2);
        }
        press(-5);
        until(() -> Arena.screenState == 4, 10);
    }

    /** A finishing hit: the unit goes down through its own code. */
    static void knockOut(Sprite unit) {
        unit.health = 0;
        unit.attackState = 4;
    }

    /** Hostile units in view take a finishing hit. */
    static void knockOutEnemies() {
        for (Sprite unit : ActorList.activeUnits) {
            if (unit != null && unit.removed && unit.priority == 2 && unit.health > 0 && unit.inView()) {
                knockOut(unit);
            }
        }
    }

    /**
     * Plays on while the hero is kept at full health: steps dialogs with select, knocks out enemies
     * and otherwise holds key, until done holds or max frames have passed.
     */
    static boolean playUntil(BooleanSupplier done, int key, int max) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            arena.player.health = 100;
            if (ActorList.phase == 1 && arena.scene.cooldown <= 0) {
                press(-5);
            } else if (ActorList.phase == 0) {
                knockOutEnemies();
                hold(key, 1);
            } else {
                frames(1);
            }
        }
        return done.getAsBoolean();
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
