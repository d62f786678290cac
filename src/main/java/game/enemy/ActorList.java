/*
 * Loads a scene's binary description into static tables (tile map, trigger templates, unit
 * records, per-chunk unit lists and reusable unit pools), then runs each game tick and draws the
 * frame with the HUD. update is a state machine on the static phase. Phase 0 is normal play: it
 * fires trigger templates, rebuilds drawOrder, swaps units as the camera crosses chunks and
 * settles combos. Phase 1 shows numbered text pages and waits for a key. Phase 2 plays a scripted
 * command that counts subPhase down to zero. loadScene must run before update, render or unload,
 * because they read the static tables it fills.
 */
package game.enemy;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ActorList
{
  /**
   * Current mode of update: 0 normal play, 1 text page waiting for a key, 2 scripted command;
   * render draws the text box only while it is 1.
   */
  public static int phase;

  /**
   * Number of units spawned for the current wave that are still counted; adjustLock raises it per
   * spawn and lowers it otherwise, and pendingSpawn is set when it drops back to zero.
   */
  public static int lockCount;
  /**
   * Set by adjustLock when lockCount reaches zero; phase 0 of update consumes it to spawn a
   * follow-up wave or to reopen scrolling.
   */
  static boolean pendingSpawn;
  /**
   * Holds the unit indices queued for activation during one loadChunkAt call, so at most 40 new
   * units can be queued per chunk change.
   */
  private static byte[] scratchBuf = new byte[40];
  /**
   * One row per spawn-table entry read by loadScene: column 0 is the unit type and column 1 a
   * second byte from the record; loadScene uses column 0 to pick which pools to load.
   */
  public static int[][] spawnTable = new int[19][2];
  /**
   * Shared load record passed to Sprite.load by spawnProjectile and spawnUnit: byte 0 type, bytes
   * 1-4 pixel x and y as little-endian 16-bit values, byte 5 zero and byte 6 a stage flag.
   */
  public static byte[] spawnData = new byte[17];
  /**
   * Wave parameters from a type 0 template: entries 0-3 are unit types to spawn (0 means none), 4
   * the placement shape and 5 whether a second wave follows when the lock clears.
   */
  public static int[] eventFlags = new int[6];

  /**
   * Per-type sheet cache filled lazily by ensureSheetLoaded and shared by every unit of that
   * type's pool.
   */
  public static Entity[] sheets = new Entity[19];
  /**
   * Per-type arrays of reusable units. An entry whose removed flag is true is in use and is
   * skipped by acquireUnitSlot; jumpToChunk clears every flag.
   */
  public static Sprite[][] unitPools = new Sprite[19][];

  public static SpriteSheet spriteBank;
  public static SpriteSheet hudSprites;
  public static SpriteSheet iconSprites;
  public static TileMap tileMap;
  /**
   * Unit slots. The first reserveStart slots map one-to-one to unitTables indices; the 60 slots
   * after them take units spawned at run time.
   */
  public static Sprite[] activeUnits;
  /**
   * Units updated, thought and drawn this tick; phase 0 rebuilds it every processed tick and
   * drawCount is its fill level.
   */
  public static Sprite[] drawOrder = new Sprite[80];
  public static int drawCount;
  /**
   * Scripted actors addressed by fixed index: startCommand and spawnProjectile shapes 5-9 fill it,
   * and the boss fight reads index 1 as the enemy whose health decides the fight.
   */
  public static Sprite[] players = new Sprite[5];
  /**
   * Trigger records: byte 0 selects the action in activateTemplate, bytes 10-17 are four 2-byte
   * trigger bounds, and bytes from 18 on are action parameters.
   */
  public static byte[][] templates;
  /**
   * Per-unit load records read by Sprite.load; byte 0 names the pool the unit is taken from.
   */
  public static byte[][] unitTables;
  /**
   * Per chunk, the template indices tested against the player on every processed tick; null when
   * the chunk has none.
   */
  public static byte[][] chunkUnits;
  /**
   * Per chunk, the unit indices that should be active there, kept in ascending order for the merge
   * in loadChunkAt.
   */
  public static byte[][] chunkEvents;
  /**
   * Unit indices activated by jumpToChunk whatever the chunk.
   */
  public static byte[] globalUnits;
  /**
   * Actor driven by scripted commands 3, 5, 6, 8, 9 and 10; command 3 clears it when its exit
   * scroll ends.
   */
  public static Sprite boss;
  /**
   * Unit spawned with shape 4; phase 0 watches its state to jump into text steps 5 or 11.
   */
  public static EnemyTank activeProjectile;
  /**
   * Equals the number of unitTables records, so dynamically spawned units never take a slot
   * reserved for a scene unit.
   */
  public static int reserveStart;
  /**
   * One-shot flags per template; set before the template acts, so an action that bails out still
   * never fires again until resetTemplates.
   */
  public static boolean[] templateLoaded;
  /**
   * When true, renderHud draws an icon; command 10 toggles it every tick to make the icon blink.
   */
  private boolean paused;
  /**
   * Left camera bound in fixed point (10 fractional bits); command 3 clamps the camera to it and
   * to scrollMaxX.
   */
  public int scrollMinX;
  public int scrollMaxX;
  /**
   * Countdown where any negative value means idle; at zero it waits for the boss's physics flag,
   * then switches to text step 31, and renderHud shows it while positive.
   */
  public int transitionTimer;
  public int currentChunk;
  public int spawnTimer;
  /**
   * When it is 0 during a boss fight, update spawns three units into players[2..4] and sets it
   * back to 3.
   */
  public byte spawnCounter;
  /**
   * Tick counter for scripted commands: startCommand sets a start value and phase 2 lowers it each
   * tick, with each command acting at fixed values.
   */
  public byte subPhase;
  /**
   * Combo value shown on screen; it climbs one per tick toward the player's combo so the number
   * counts up.
   */
  public byte shownCombo;
  /**
   * Ticks left before a combo is settled; also passed as the last drawing argument for the combo
   * digits and icon.
   */
  public short comboTimer;
  /**
   * Ticks before a key press is accepted in phase 1, so a held key from play does not skip the
   * first page.
   */
  public int cooldown;
  /**
   * Current text page; pages use odd numbers and render shows text lines stepIndex - 1 and
   * stepIndex.
   */
  public int stepIndex;
  public int commandId;
  /**
   * Slow-down counter: while non-zero, phase 0 only runs on ticks where the decremented value is a
   * multiple of 3.
   */
  public int waitTimer;
  /**
   * While false, the next processed phase-0 tick returns before any unit thinks and then sets it;
   * jumpToChunk sets it true so no tick is skipped.
   */
  public boolean primed;
  public boolean bossActive;
  /**
   * Ticks left for the lives counter to be drawn at an offset position after an extra life.
   */
  public int flashTimer;
  public boolean resetFlag;
  public boolean scrollLocked;
  /**
   * One-shot request for render to blacken the bottom 4 rows of the 176 by 208 screen.
   */
  public boolean clearBackground;
  Arena world;
  private int chunkWidth;
  private int chunkHeight;
  private int chunkTotal;
  private int globalUnitCount;

  /**
   * Instances are made only by loadScene, which also sets world.
   */
  private ActorList()
  {
    primed = false;
  }

  /**
   * Clears every one-shot flag so each template can trigger again.
   */
  public final void resetTemplates()
  {
    for (int i = 0; i < templateLoaded.length; i++) {
      templateLoaded[i] = false;
    }
  }

  /**
   * Drops every scene table and unit reference, releases the tile map, sheets 15 and 18 and the
   * icon sheet, and asks for garbage collection. Other sheets stay cached in sheets for the next
   * scene. It dereferences tileMap and the tables without null checks, so a scene must be loaded
   * first.
   */
  public static final void unload()
  {
    tileMap.release();
    tileMap = null;
    for (int i = 0; i < activeUnits.length; i++) {
      activeUnits[i] = null;
    }
    activeUnits = null;
    for (int i = 0; i < unitPools.length; i++) {
      if (unitPools[i] != null) {
        for (int j = 0; j < unitPools[i].length; j++) {
          unitPools[i][j] = null;
        }
        unitPools[i] = null;
      }
    }
    for (int i = 0; i < drawOrder.length; i++) {
      drawOrder[i] = null;
    }
    for (int i = 0; i < chunkEvents.length; i++) {
      chunkEvents[i] = null;
    }
    chunkEvents = null;
    for (int i = 0; i < unitTables.length; i++) {
      unitTables[i] = null;
    }
    unitTables = null;
    for (int i = 0; i < templates.length; i++) {
      templates[i] = null;
    }
    templates = null;
    templateLoaded = null;
    globalUnits = null;
    for (int i = 0; i < players.length; i++) {
      players[i] = null;
    }
    if (sheets[15] != null)
    {
      sheets[15].release();
      sheets[15] = null;
    }
    if (sheets[18] != null)
    {
      sheets[18].release();
      sheets[18] = null;
    }
    if (boss != null)
    {
      boss = null;
    }
    if (iconSprites != null) {
      iconSprites.release();
      iconSprites = null;
    }
    if (activeProjectile != null)
    {
      activeProjectile = null;
    }
    System.gc();
  }

  /**
   * Runs one game tick for the current phase. Each phase ends by scrolling the tile map to the
   * camera, but only phase 0 moves units between chunks.
   */
  public final void update() {
    if (cooldown > 0) {
      cooldown--;
    }
    switch (phase)
    {
    case 0:
    {
      // while waiting, only every third tick is processed
      if ((waitTimer != 0) && (--waitTimer % 3 != 0)) {
        break;
      }
      // Rebuild drawOrder from scratch: trigger templates for the current chunk first, then every
      // in-use unit, then the player last.
      drawCount = 0;
      if (chunkUnits[currentChunk] != null) {
        for (int i = 0; i < chunkUnits[currentChunk].length; i++) {
          tryActivateTemplate(chunkUnits[currentChunk][i]);
        }
      }
      // A unit whose removed flag is true is in use, so only those units are updated and drawn.
      for (int i = 0; i < activeUnits.length; i++) {
        if ((activeUnits[i] != null) && (activeUnits[i].removed)) {
          drawOrder[(drawCount++)] = activeUnits[i];
        }
      }
      drawOrder[(drawCount++)] = world.player;
      // Every unit moves before any unit thinks, so think sees this tick's positions for all
      // units.
      for (int i = 0; i < drawCount; i++) {
        drawOrder[i].update();
      }
      for (int i = 0; i < drawCount; i++)
      {
        // The return ends the whole tick, so the first processed tick after construction moves
        // units but skips think and everything after it.
        if (!primed)
        {
          primed = true;
          return;
        }
        drawOrder[i].think();
      }
      if (activeProjectile != null) {
        // The shape-4 unit reaching state 3 during page 3 opens page 5; reaching state 6 opens
        // page 11 and drops the reference.
        if ((activeProjectile.state == 3) && (stepIndex == 3))
        {
          phase = 1;
          cooldown = 12;
          world.pressedKeys = 0;
          stepIndex = 5;
        }
        else if (activeProjectile.state == 6)
        {
          phase = 1;
          cooldown = 12;
          world.pressedKeys = 0;
          stepIndex = 11;
          activeProjectile = null;
        }
      }
      if (bossActive) {
        // players[1] is the enemy whose defeat ends the fight; once its state-7 animation
        // finishes, screenState 5 moves to the next stage.
        if (players[1].health <= 0) {
          if ((players[1].state == 7) && (players[1].isAnimDone()))
          {
            Arena.screenState = 5;
            Arena.stageIndex += 1;
          }
          else if (waitTimer == 0) {
            // Starts the slow-down: from 20, the ticks at 18, 15, 12, 9, 6, 3 and 0 are processed,
            // so 7 of the next 20 ticks run.
            waitTimer = 20;
            spawnTimer = 20;
          }
        }
        if (spawnCounter == 0)
        {
          // Respawns three units off the right edge at rows 150, 165 and 180 pixels (the y values
          // are 10-bit fixed point); shapes 7-9 place them in players[2..4].
          spawnProjectile(9, 7, Arena.cameraX + Arena.viewWidth + 10240, 153600);
          spawnProjectile(9, 8, Arena.cameraX + Arena.viewWidth + 10240, 168960);
          spawnProjectile(9, 9, Arena.cameraX + Arena.viewWidth + 10240, 184560);
          spawnCounter = 3;
          // Indices 2 to 4 must already hold units here, which the spawns just above guarantee.
          for (int i = 2; i < players.length; i++)
          {
            players[i].isFalling = true;
          }
        }
      }
      if (transitionTimer >= 0)
      {
        // At zero with physics off, the +1 and the -1 below cancel, so the timer holds at 0 until
        // the boss's physics flag is set.
        if (transitionTimer == 0)
        {
          if (boss.physicsOn)
          {
            if (boss.heldEffect != null)
            {
              boss.heldEffect.deactivate();
              boss.heldEffect = null;
            }
            // Pulls the boss back into the visible span before stopping it, so the text step
            // starts with it on screen.
            if (boss.posX > Arena.cameraX + Arena.viewWidth)
            {
              boss.posX = (Arena.cameraX + Arena.viewWidth);
            }
            else if (boss.posX < Arena.cameraX)
            {
              boss.posX = Arena.cameraX;
            }
            boss.clampX();
            boss.setFrame(0);
            boss.desiredDy = 0;
            boss.desiredDx = 0;
            boss.posY = boss.baseY;
            boss.blinkTimer = 0;
            boss.physicsOn = true;
            cooldown = 12;
            // Parks the timer far below zero so it stays idle until set again.
            transitionTimer = -1000;
            world.resetPlayer();
            phase = 1;
            world.pressedKeys = 0;
            stepIndex = 31;
            return;
          }
          else
          {
            transitionTimer += 1;
          }
        }
        transitionTimer -= 1;
      }

      world.updateCamera();
      // positions are fixed point with 10 fractional bits
      int cx = Arena.cameraX >> 10;
      int cy = Arena.cameraY >> 10;
      // The chunk change must run before the tile map scrolls, so units for the new area exist
      // when it is drawn.
      loadChunkAt(cx, cy);
      tileMap.scrollTo(cx, cy);
      if (pendingSpawn)
      {
        // A wave flagged for a follow-up spawns the same types again, this time with shape 0 just
        // outside a random screen edge, each counted in the lock.
        if (eventFlags[5] == 1)
        {
          eventFlags[5] = 0;
          for (int i = 0; i < 4; i++)
          {
            pendingSpawn = false;
            if (eventFlags[i] != 0)
            {
              adjustLock(0);
              spawnProjectile(eventFlags[i], 0, 0, 0);
            }
          }
        }
        else
        {
          // With no follow-up wave, the right scroll bound is released to the map width and an
          // effect from pool 17 is placed 150 pixels into the view.
          scrollMaxX = world.mapWidth;
          pendingSpawn = false;
          Projectile smoke = (Projectile)world.scene.acquireUnitSlot(17, -1);
          smoke.activate(3, Arena.cameraX + 153600, 71680, 71680);
        }
      }

      if (world.player.combo != 0) {
        // A rising combo only records the new peak and restarts the 12-tick wait.
        if (world.player.combo > world.player.lastCombo) {
          world.player.lastCombo = world.player.combo;
          comboTimer = 12;
        } else {
          // The award runs only after combo has stayed unchanged for 12 ticks. Any increase
          // restarts the 12-tick wait.
          comboTimer -= 1;
          if (comboTimer == 0) {
            if (world.player.combo > world.player.maxCombo)
              world.player.maxCombo = world.player.combo;
            // Energy gains combo - 2, never less than 0, and is capped at 100.
            world.player.energy += Math.max(world.player.combo - 2, 0);
            world.player.energy = Math.min(100, world.player.energy);
            // Score reaching the next multiple of 20000 grants a life while lives is 8 or
            // less, so lives stops rising at 9. For example, 19995 plus combo 4 squared gives
            // 20011 >= 20000, which awards one life.
            int lifeThreshold = world.player.score / 20000 + 1;
            world.player.score += world.player.combo * world.player.combo;
            if ((world.player.score >= lifeThreshold * 20000) && 
              (world.player.lives <= 8)) {
              world.player.lives += 1;
              flashTimer = 9;
            }

            world.player.combo = 0;
            world.player.lastCombo = 0;
            comboTimer = 12;
            shownCombo = 0;
          }
        }
      }
      if (shownCombo < world.player.combo)
      {
        shownCombo++;

        return;
      }

      break;
    }
    case 1:
      // A key advances the text only after the cooldown; the switch handles pages that end a scene
      // or start an action, and any other page moves on two lines.
      if ((world.pressedKeys != 0) && (cooldown <= 0)) {
        switch (stepIndex)
        {
        // Page 15 refills energy and skips to page 17.
        case 15:
          world.player.energy = 100;
          stepIndex = 17;
          world.pressedKeys = 0;
          return;
        case 37:
        // These pages are the last of their conversation and return to play.
        case 3:
        case 9:
        case 29:
          phase = 0;
          return;
        // Page 1 spawns a shape-4 unit 100 pixels ahead of the player and moves to page 3; phase 0
        // then waits for that unit's state before opening page 5.
        case 1:
          stepIndex = 3;
          adjustLock(0);
          spawnProjectile(3, 4, 0, 0);
          world.pressedKeys = 0;
          return;
        case 19:
          paused = false;
          phase = 0;
          return;
        case 43:
          // Clears saved slot 12 and jumps straight to stage 5 through screenState 5.
          Arena.saveData[12] = 0;
          Arena.screenState = 5;
          Arena.stageIndex = 5;
          return;
        case 47:
          // Ends the conversation: the boss takes frame 0xE combined with its direction bits, and
          // scrolling opens from 10 pixels left of the camera to the map's end.
          phase = 0;
          Arena.scrollMode = 0;
          subPhase = 0;
          boss.setFrame(0xE | boss.direction);
          boss.priority = 0;
          scrollMinX = (Arena.cameraX - 10240);
          scrollMaxX = world.mapWidth;
          for (int i = 0; i < 5; i++) {
            if (players[i] != null) {
              players[i].turnCount = 0;
            }
          }
          return;
        case 59:
          phase = 0;
          boss.setFrame(6 | boss.direction);
          boss.desiredDx = -14336;

          return;
        // Page 57 moves the boss 16 pixels inside the right edge and starts command 10; commandId
        // is set first because startCommand's final check reads the field.
        case 57:
          phase = 2;
          commandId = 10;
          boss.posX = (Arena.cameraX + Arena.viewWidth - 16384);
          boss.blinkTimer = 10;
          startCommand(commandId);
          return;
        case 31:
          phase = 2;
          commandId = 3;
          startCommand(commandId);
          return;
        case 25:
          // Returns to play with a 100-tick countdown that renderHud displays.
          phase = 0;
          transitionTimer = 100;
          return;
        }

        stepIndex += 2;
        world.pressedKeys = 0;
        return;
      }
      // Without a key, page 15 refills energy 6 per tick, capped at 100.
      if (stepIndex == 15) {
        world.player.energy = Math.min(world.player.energy + 6, 100);
      }
      // On these pages the player (and below, the boss) keep animating while the text is up.
      if ((stepIndex == 1) || (stepIndex == 3) || ((stepIndex >= 49) && (stepIndex <= 59)))
      {
        world.player.update();
        return;
      }
      if ((stepIndex >= 21) && (stepIndex <= 37))
      {
        world.player.update();
        boss.update();
        return;
      }
      break;
    case 2:
    {
      // Commands 1, 2, 4 and 7 start at subPhase 60. Above 40 the scroll mode set by startCommand
      // stays, from 40 down to 21 scroll mode 2 holds the camera, at 20 the camera starts back
      // toward the player, and at 0 play resumes.
      if ((commandId == 1) || (commandId == 2) || (commandId == 4) || (commandId == 7))
      {
        world.player.onFrame(commandId);
        world.player.update();
        for (int i = 0; i < players.length; i++) {
          if (players[i] != null) {
            players[i].onFrame(commandId);
            players[i].update();
          }
        }
        if ((commandId == 7) && (subPhase == 20))
        {
          players[0].deactivate();
          players[0] = null;
        }
        if ((subPhase <= 40) && (subPhase > 20))
        {
          Arena.scrollMode = 2;
        }
        else if (subPhase == 20)
        {
          // Spreads the distance between the camera and the player-centred position over 20 ticks;
          // for example a 200-pixel gap (204800 fixed point) gives 10240, 10 pixels per tick.
          world.scrollSpeed = ((Arena.cameraX - (world.player.posX - Arena.viewWidth / 2)) / 20);
          Arena.scrollMode = 3;
        }
        else if (subPhase == 0)
        {
          Arena.scrollMode = 0;
          phase = 0;
          for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
              players[i].deactivate();
            }
          }
          if (commandId == 1)
          {
            Projectile smoke = (Projectile)world.scene.acquireUnitSlot(17, -1);
            smoke.activate(4, 1211392, 163840, 0);
            Projectile flag = (Projectile)world.scene.acquireUnitSlot(17, -1);
            flag.activate(3, 1236992, 150528, 0);
            flag.health = 1000;
          }
          else if (commandId == 7)
          {
            if (world.player.palette == 0)
            {
              Projectile handBald = (Projectile)world.scene.acquireUnitSlot(17, -1);
              handBald.activate(2, 1735680, 150528, 0);
            }
            Projectile flag = (Projectile)world.scene.acquireUnitSlot(17, -1);
            flag.activate(3, 1756160, 163840, 0);
            flag.health = 1000;
          }
        }
        world.updateCamera();
      }
      else if (commandId == 3)
      {
        // Command 3 walks the boss out; subPhase is not lowered for this command.
        boss.onFrame(commandId);
        boss.update();
        if (subPhase == 0)
        {
          // When the boss is more than half a view plus 14 pixels ahead, the camera advances 10
          // pixels per tick; otherwise it centres on the boss. Either way it stays within the
          // scroll bounds.
          if (boss.posX - Arena.cameraX > Arena.viewWidth / 2 + 14336)
          {
            Arena.cameraX += 10240;
          }
          else {
            Arena.cameraX = (boss.posX - Arena.viewWidth / 2);
          }
          if (Arena.cameraX < scrollMinX)
          {
            Arena.cameraX = scrollMinX;
          }
          else if (Arena.cameraX + Arena.viewWidth > scrollMaxX)
          {
            Arena.cameraX = (scrollMaxX - Arena.viewWidth);
          }
        }
        else
        {
          // Otherwise the camera returns left 10 pixels per tick, and reaching scrollMinX removes
          // the boss and resumes play.
          Arena.cameraX -= 10240;
          if (Arena.cameraX <= scrollMinX)
          {
            Arena.cameraX = scrollMinX;
            boss.deactivate();
            boss = null;
            phase = 0;
          }
        }
      }
      else if ((commandId == 6) || (commandId == 8) || (commandId == 9))
      {
        // Commands 6, 8 and 9 start at subPhase 22; at 12 the camera is held and at 0 the view is
        // locked to its current span and a stage-specific page opens.
        world.player.onFrame(commandId);
        world.player.update();
        if (commandId != 8)
        {
          boss.onFrame(commandId);
          boss.update();
        }
        if (subPhase == 12)
        {
          Arena.scrollMode = 2;
        }
        else if (subPhase == 0)
        {
          world.player.turnCount = 0;
          Arena.scrollMode = 0;
          scrollMinX = Arena.cameraX;
          scrollMaxX = (Arena.cameraX + Arena.viewWidth);
          phase = 1;
          cooldown = 12;
          world.pressedKeys = 0;
          // Stages other than 1, 2, 3, 7 and 8 keep the current stepIndex.
          if ((Arena.stageIndex == 1) || (Arena.stageIndex == 2)) {
            stepIndex = 21;
          }
          else if (Arena.stageIndex == 3) {
            stepIndex = 33;
          }
          else if (Arena.stageIndex == 7) {
            stepIndex = 49;
          }
          else if (Arena.stageIndex == 8) stepIndex = 59;
        }
        world.updateCamera();
      }
      else if (commandId == 5)
      {
        world.player.onFrame(commandId);
        world.player.update();
        if (boss != null)
        {
          boss.onFrame(commandId);
          boss.update();
        }
        for (int i = 0; i < players.length; i++) {
          if (players[i] != null) {
            players[i].onFrame(commandId);
            players[i].update();
          }
        }
        // Command 5 starts at 60; at 48 the camera is held while a boss exists, and without a boss
        // play resumes with scrolling open to the map's end.
        if (subPhase == 48)
        {
          if (boss != null)
          {
            Arena.scrollMode = 2;
          }
          else
          {
            phase = 0;
            Arena.scrollMode = 0;
            subPhase = 0;
            scrollMinX = Arena.cameraX;
            scrollMaxX = world.mapWidth;
          }
        }
        world.updateCamera();
      }
      else if (commandId == 10)
      {
        // Command 10 starts at 10 and toggles paused each tick so the icon blinks, then at 0
        // resumes play with the left bound 50 pixels behind the camera.
        if (subPhase == 0)
        {
          phase = 0;
          scrollMinX = (Arena.cameraX - 51200);
        }
        else if (subPhase % 2 == 0)
        {
          paused = true;
        }
        else
        {
          paused = false;
        }
      }
      // Command 3 has its own end condition, so only the other commands count subPhase down.
      if (commandId != 3)
      {
        subPhase -= 1;
      }
      int cx = Arena.cameraX >> 10;
      int cy = Arena.cameraY >> 10;
      tileMap.scrollTo(cx, cy);
      return;
    }
    default:
      break;
    }
  }

  /**
   * Draws the tile map, then the units in drawOrder sorted by base line, the text box in phase 1,
   * and the HUD. Positions are fixed point and are shifted to pixels before drawing.
   */
  public final void render(Graphics g)
  {
    int cx = Arena.cameraX >> 10;
    int cy = Arena.cameraY >> 10;
    tileMap.draw(g);
    if (clearBackground)
    {
      clearBackground = false;
      g.setClip(0, 0, 176, 208);
      g.setColor(0);
      g.fillRect(0, 204, 176, 4);
    }
    // selection sort by base line so lower units are drawn on top
    for (int i = 0; i < drawCount - 1; i++)
    {
      // At most 80 entries, so the quadratic sort stays cheap.
      int t = i;
      for (int k = i + 1; k < drawCount; k++) {
        if (drawOrder[k].baseY < drawOrder[t].baseY) {
          t = k;
        }
      }
      if (i != t)
      {
        Sprite swap = drawOrder[i]; drawOrder[i] = drawOrder[t];
        drawOrder[t] = swap;
      }
    }
    for (int i = 0; i < drawCount; i++) {
      drawOrder[i].draw(g, cx, cy);
    }
    if (phase == 1)
    {
      // Text box frame with four corner sprites; the arrow sprite bobs between y 102 and 104, two
      // frames at each.
      Arena.drawFrame(g, 6, 70);
      hudSprites.draw(g, 7, 71, 8, 0, 0, (short) 15);
      hudSprites.draw(g, 160, 71, 9, 0, 0, (short) 15);
      hudSprites.draw(g, 7, 100, 10, 0, 0, (short) 15);
      hudSprites.draw(g, 160, 100, 11, 0, 0, (short) 15);
      int ff = world.frameCount % 4;
      if ((ff == 0) || (ff == 1)) {
        hudSprites.draw(g, 159, 102, 12, 0, 0, (short) 15);
      }
      else {
        hudSprites.draw(g, 159, 104, 12, 0, 0, (short) 15);
      }
      drawMultilineText(g, Arena.storyText, 13, 75, 18, stepIndex - 1, 2, 3381759);
      // Font constants 32, 0 and 8 are monospace face, plain style and small size; anchor 20 is
      // top-left.
      g.setFont(Font.getFont(32, 0, 8));
      if ((stepIndex == 21) || (stepIndex == 23) || (stepIndex == 35) || (stepIndex == 47) || (stepIndex == 49) || (stepIndex == 55) || (stepIndex == 59))
      {
        // On these pages the speaker name follows the player's class.
        if (Arena.playerClass == 0)
        {
          g.drawString("艾尔文", 11, 75, 20);
        }
        else if (Arena.playerClass == 2)
        {
          g.drawString("  伦 ", 13, 75, 20);
        }
        else
        {
          g.drawString("莉亚娜", 11, 75, 20);
        }
      }
      else if ((stepIndex == 25) || (stepIndex == 27) || (stepIndex == 29) || (stepIndex == 31) || (stepIndex == 33) || (stepIndex == 37) || (stepIndex == 39) || (stepIndex == 41) || (stepIndex == 43) || (stepIndex == 45))
      {
        // On these pages the speaker name follows saved slot 12.
        if (Arena.saveData[12] == 1)
        {
          g.drawString("艾尔文", 11, 75, 20);
        }
        else if (Arena.saveData[12] == 2)
        {
          g.drawString("莉亚娜", 11, 75, 20);
        }
        else
        {
          g.drawString("  伦 ", 13, 75, 20);
        }
      }
    }
    renderHud(g);
  }

  /**
   * Draws the fixed HUD over the whole 176 by 208 screen: portrait, lives, health and energy bars,
   * boss bar, icons, score and combo.
   */
  private void renderHud(Graphics g)
  {
    g.setClip(0, 0, 176, 208);
    Fighter hero = world.player;
    hudSprites.draw(g, 3, 3, 0, 0, 0, (short) 15);
    // The portrait frame is the hero's kind plus 2.
    hudSprites.draw(g, 6, 6, hero.kind + 2, 0, 0, (short) 15);
    int f = world.frameCount % 4;
    if ((f == 0) || (f == 1)) {
      hudSprites.draw(g, 8, 193, 5, 0, 0, (short) 15);
    }
    else {
      hudSprites.draw(g, 8, 196, 5, 0, 0, (short) 15);
    }
    // For flashTimer ticks after an extra life, lives are drawn one pixel up and left with the
    // mode-0 glyphs.
    if (flashTimer == 0) {
      drawNumber(g, hero.lives, 19, 25, 1, 1);
    } else {
      flashTimer -= 1;
      drawNumber(g, hero.lives, 18, 24, 0, 1);
    }
    if (hero.health > 0)
    {
      g.setColor(16711680);
      // Bars are one pixel per point from x 35: health 40 fills x 35 to 74, with a darker line on
      // the lower row.
      g.fillRect(35, 12, hero.health, 2);
      g.setColor(102, 0, 0);
      g.drawLine(35, 13, 34 + hero.health, 13);
    }
    if (hero.energy > 0)
    {
      g.setColor(0, 80, 234);
      g.fillRect(35, 16, hero.energy, 2);
      g.setColor(0, 63, 183);
      g.drawLine(35, 17, 34 + hero.energy, 17);
    }
    if (hero.chargeTime > 0)
    {
      // The charge bar draws over the energy row in three colours: up to 30, from 31 to 69, and 70
      // or more.
      if (hero.chargeTime <= 30)
      {
        g.setColor(0, 162, 255);
        g.fillRect(35, 16, hero.chargeTime, 2);
        g.setColor(0, 108, 255);
        g.drawLine(35, 17, 34 + hero.chargeTime, 17);
      }
      else if ((hero.chargeTime > 30) && (hero.chargeTime < 70))
      {
        g.setColor(0, 255, 255);
        g.fillRect(35, 16, hero.chargeTime, 2);
        g.setColor(0, 108, 255);
        g.drawLine(35, 17, 34 + hero.chargeTime, 17);
      }
      else
      {
        g.setColor(230, 255, 254);
        g.fillRect(35, 16, hero.chargeTime, 2);
        g.setColor(0, 255, 255);
        g.drawLine(35, 17, 34 + hero.chargeTime, 17);
      }
    }
    g.setColor(0);
    // Black ticks at x 64 and 105 on the bars.
    g.fillRect(64, 15, 2, 3);
    g.fillRect(105, 15, 2, 3);
    if (bossActive)
    {
      hudSprites.draw(g, 26, 190, 1, 0, 0, (short) 15);
      if (players[1].health > 0)
      {
        g.setColor(255, 0, 0);
        // The boss-fight enemy bar is a third of its health rounded up; for example 300 health
        // draws 100 pixels.
        g.fillRect(37, 196, (players[1].health + 2) / 3, 5);
        g.setColor(102, 0, 0);
        g.fillRect(37, 199, (players[1].health + 2) / 3, 2);
      }
    }
    if (paused)
    {
      // In stage 7 the icon steps left from x 166 to 160 as subPhase falls from 13 to 10.
      if (Arena.stageIndex == 7)
      {
        if (subPhase == 13)
        {
          iconSprites.draw(g, 166, 140, 0, 0, 0, (short) 15);
        }
        else if (subPhase == 12)
        {
          iconSprites.draw(g, 164, 140, 0, 0, 0, (short) 15);
        }
        else if (subPhase == 11)
        {
          iconSprites.draw(g, 162, 140, 0, 0, 0, (short) 15);
        }
        else if (subPhase <= 10)
        {
          iconSprites.draw(g, 160, 140, 0, 0, 0, (short) 15);
        }
      }
      else
      {
        iconSprites.draw(g, 150, 165, 0, 0, 0, (short) 15);
      }
    }
    if ((boss != null) && (Arena.stageIndex != 5))
    {
      hudSprites.draw(g, 26, 190, 1, 0, 0, (short) 15);
      if (boss.health > 0)
      {
        // The divisor depends on the stage: 2 in stages 1 and 2, 3 in stage 3, 4 otherwise; for
        // example 200 health in stage 1 draws (202 / 2) - 1 = 100 pixels.
        int rate = 4;
        if ((Arena.stageIndex == 1) || (Arena.stageIndex == 2)) {
          rate = 2;
        }
        else if (Arena.stageIndex == 3) {
          rate = 3;
        }
        g.setColor(255, 0, 0);
        g.fillRect(38, 196, (boss.health + 2) / rate - 1, 5);
        g.setColor(102, 0, 0);
        g.fillRect(38, 199, (boss.health + 2) / rate - 1, 2);
      }
      if (transitionTimer > 0)
      {
        drawNumber(g, transitionTimer, 80, 80, 1, 0);
      }
    }
    drawNumber(g, hero.score, 78, 23, 1, 0);
    // Combo digits are hidden while a text page is up.
    if ((shownCombo != 0) && (phase != 1))
    {
      drawNumber(g, shownCombo, 130, 50, 0, 0);
      spriteBank.draw(g, 145, 48, 20, 0, 0, comboTimer);
    }
  }

  /**
   * Draws a non-negative number right to left, placing the last digit at x. Mode 1 uses glyphs
   * 10-19 six pixels apart; mode 0 uses glyphs 0-9 nine pixels apart, with mix choosing comboTimer
   * or 15 as the last drawing argument. For example 123 in mode 0 draws 3 at x, 2 at x - 9 and 1
   * at x - 18, as digitCount 3 runs the loop twice.
   */
  private void drawNumber(Graphics g, int value, int x, int y, int mode, int mix)
  {
    short c = 0;
    int spacing = 0;
    int digitCount = digitCount(value) - 1;
    int divisor = 2;
    int currentDigit = 0;
    if (mode == 1)
    {
      currentDigit = value % 10 + 10;
      c = 15;
      spacing = 6;
    }
    else
    {
      currentDigit = value % 10;
      if (mix == 0) {
        c = comboTimer;
      }
      else {
        c = 15;
      }
      spacing = 9;
    }
    spriteBank.draw(g, x, y, currentDigit, 0, 0, c);
    // The second digit from the right: 123 % 100 / 10 gives 2.
    currentDigit = value % pow10(2) / (pow10(divisor) / 10);
    while (digitCount != 0)
    {
      spriteBank.draw(g, x - spacing * (divisor - 1), y, currentDigit + 10 * mode, 0, 0, c);
      divisor++;
      digitCount--;
      currentDigit = value % pow10(divisor) / (pow10(divisor) / 10);
    }
  }

  /**
   * Counts decimal digits by repeated division; 0 counts as one digit.
   */
  private int digitCount(int number)
  {
    int count = 1;
    while ((number /= 10) != 0) {
      count++;
    }
    return count;
  }

  /**
   * Returns 10 to the power n for n of at least 1; for example pow10(2) is 100, and any n of 1 or
   * less gives 10.
   */
  private int pow10(int n)
  {
    int ret = 10;
    for (int i = n - 1; i > 0; i--) {
      ret *= 10;
    }
    return ret;
  }

  /**
   * Finds the chunk under pixel position (cx, cy) in row-major order; for example with 100 by 100
   * chunks on a 400-pixel-wide map, (250, 120) gives 1 * 4 + 2 = 6. On a change, units only in the
   * old chunk's list are deactivated and units only in the new list are activated.
   */
  public final void loadChunkAt(int cx, int cy)
  {
    int newChunk = cy / chunkHeight * (tileMap.getWidth() / chunkWidth) + cx / chunkWidth;
    if (newChunk == currentChunk) {
      return;
    }
    int oldIdx = 0;
    int newIdx = 0;
    int addCount = 0;
    // both lists are sorted: drop units only in the old chunk, collect units only in the new one
    while ((chunkEvents[currentChunk] != null) && (chunkEvents[newChunk] != null) && (oldIdx < chunkEvents[currentChunk].length) && (newIdx < chunkEvents[newChunk].length))
    {
      byte ol = chunkEvents[currentChunk][oldIdx];
      byte nn = chunkEvents[newChunk][newIdx];
      // A smaller index can only be in the old list, because both lists ascend.
      if (ol < nn)
      {
        if (activeUnits[ol] != null)
        {
          activeUnits[ol].deactivate();
          activeUnits[ol] = null;
        }
        oldIdx++;
      }
      else if (ol > nn) {
        scratchBuf[(addCount++)] = chunkEvents[newChunk][(newIdx++)];
      } else {
        // Units in both chunks keep their slot while in use; a slot whose unit is no longer in use
        // is cleared.
        oldIdx++; newIdx++;
        if ((activeUnits[ol] != null) && 
          (!activeUnits[ol].removed)) {
          activeUnits[ol] = null;
        }
      }
    }

    // Whatever is left in the old list after the merge, or all of it when the new list is null, is
    // deactivated.
    while ((chunkEvents[currentChunk] != null) && (oldIdx < chunkEvents[currentChunk].length)) {
      if (activeUnits[chunkEvents[currentChunk][oldIdx]] != null)
      {
        activeUnits[chunkEvents[currentChunk][oldIdx]].deactivate();
        activeUnits[chunkEvents[currentChunk][oldIdx]] = null;
      }
      oldIdx++;
    }
    while ((chunkEvents[newChunk] != null) && (newIdx < chunkEvents[newChunk].length)) {
      scratchBuf[(addCount++)] = chunkEvents[newChunk][(newIdx++)];
    }
    // Each queued index takes its pool from its unitTables record and fills its own reserved slot.
    for (int i = 0; i < addCount; i++) {
      acquireUnitSlot(-1, scratchBuf[i]);
    }
    currentChunk = newChunk;
  }

  /**
   * Rebuilds the scene at the chunk under (cx, cy): marks every pooled unit free, empties every
   * slot, activates the global units and then that chunk's units, and resets all per-scene state
   * so play starts in phase 0. Every pool entry must be non-null.
   */
  public final void jumpToChunk(int cx, int cy)
  {
    int cidx = cy / chunkHeight * (tileMap.getWidth() / chunkWidth) + cx / chunkWidth;
    for (int i = 0; i < unitPools.length; i++) {
      if (unitPools[i] != null) {
        for (int j = 0; j < unitPools[i].length; j++) {
          unitPools[i][j].removed = false;
        }
      }
    }
    for (int i = 0; i < activeUnits.length; i++) {
      activeUnits[i] = null;
    }
    for (int i = 0; i < globalUnits.length; i++) {
      acquireUnitSlot(-1, globalUnits[i]);
    }
    if (chunkEvents[cidx] != null) {
      for (int i = 0; i < chunkEvents[cidx].length; i++) {
        acquireUnitSlot(-1, chunkEvents[cidx][i]);
      }
    }
    scrollMinX = 0;
    scrollMaxX = world.mapWidth;
    phase = 0;
    spawnTimer = 0;
    transitionTimer = -1;
    subPhase = 0;
    currentChunk = cidx;
    shownCombo = 0;
    comboTimer = 0;
    cooldown = 0;
    stepIndex = 0;
    commandId = 0;
    waitTimer = 0;
    spawnCounter = 0;
    bossActive = false;
    pendingSpawn = false;
    resetFlag = false;
    clearBackground = false;
    primed = true;
    paused = false;
    lockCount = 0;
    flashTimer = 0;
    for (int i = 0; i < eventFlags.length; i++)
      eventFlags[i] = 0;
  }

  /**
   * Fires a template once the player overlaps its trigger bounds, stored as 2-byte values for min
   * x, max x, min y and max y and passed as min x, min y, max x, max y.
   */
  public final void tryActivateTemplate(byte idx)
  {
    if (templateLoaded[idx]) {
      return;
    }
    int minCx = GameMIDlet.readInt(templates[idx], 10, 2);
    int maxCx = GameMIDlet.readInt(templates[idx], 12, 2);
    int minCy = GameMIDlet.readInt(templates[idx], 14, 2);
    int maxCy = GameMIDlet.readInt(templates[idx], 16, 2);
    if (!world.player.overlapsRect(minCx, minCy, maxCx, maxCy)) {
      return;
    }
    activateTemplate(idx);
  }

  /**
   * Runs a template's action by its type byte: 0 starts a wave, 1 opens the first text page, 2
   * starts a scripted command, 3 changes stage.
   */
  public final void activateTemplate(int idx)
  {
    templateLoaded[idx] = true;
    int type = GameMIDlet.readInt(templates[idx], 0, 1);
    switch (type)
    {
    case 0:
      eventFlags[0] = GameMIDlet.readInt(templates[idx], 18, 1);
      eventFlags[1] = GameMIDlet.readInt(templates[idx], 19, 1);
      eventFlags[2] = GameMIDlet.readInt(templates[idx], 20, 1);
      eventFlags[3] = GameMIDlet.readInt(templates[idx], 21, 1);
      eventFlags[4] = GameMIDlet.readInt(templates[idx], 22, 1);
      // Shape value 3 revives hostile units that are dead but still in drawOrder, leaving out
      // kinds 0, 1, 2, 15, 16 and 17, and counts each one in the lock.
      if (eventFlags[4] == 3)
      {
        for (int i = 0; i < drawOrder.length; i++) {
          Sprite unit = drawOrder[i];
          if ((unit != null) && (unit.kind != 0) && (unit.kind != 1) && (unit.kind != 2) && (unit.kind != 16) && (unit.kind != 17) && (unit.kind != 15) && (unit.dead) && (unit.isHostile()))
          {
            unit.dead = false;
            unit.isJumping = true;
            adjustLock(0);
          }
        }
      }
      else {
        eventFlags[5] = GameMIDlet.readInt(templates[idx], 23, 1);
        // Each non-zero type spawns one unit and raises lockCount, so the wave must be cleared
        // before pendingSpawn fires.
        for (int i = 0; i < 4; i++) {
          if (eventFlags[i] != 0) {
            adjustLock(0);
            spawnProjectile(eventFlags[i], eventFlags[4], 0, 0);
          }
        }
      }
      // Confines scrolling to the current view plus 10 pixels while the wave is active.
      scrollMinX = Arena.cameraX;
      scrollMaxX = (Arena.cameraX + Arena.viewWidth + 10240);
      break;
    case 1:
      // Stops the player and opens page 1 with a 12-tick cooldown, limiting scrolling to the
      // current view.
      phase = 1;
      world.player.setFrame(0);
      world.player.desiredDx = 0;
      world.player.desiredDy = 0;
      world.pressedKeys = 0;
      stepIndex = 1;
      cooldown = 12;
      scrollMaxX = (Arena.cameraX + Arena.viewWidth);
      world.player.setFrame(0);
      world.player.desiredDy = 0;
      world.player.desiredDx = 0;
      paused = true;
      break;
    case 2:
      commandId = GameMIDlet.readInt(templates[idx], 18, 1);
      // Command 7 is skipped for palette 1, and since the flag is already set it will not be tried
      // again.
      if ((commandId == 7) && (world.player.palette == 1)) {
        return;
      }
      phase = 2;
      world.player.setFrame(0);
      world.player.desiredDy = 0;
      world.player.desiredDx = 0;
      startCommand(commandId);
      break;
    case 3:
      int v = GameMIDlet.readInt(templates[idx], 18, 1);
      // Value 1 or 2 advances the stage by that amount, setting resetFlag when leaving stage 0 or
      // 6; any other value goes to stage 4 if a boss exists and stage 3 otherwise.
      if ((v == 1) || (v == 2)) {
        if ((Arena.stageIndex == 6) || (Arena.stageIndex == 0)) {
          resetFlag = true;
        }
        Arena.stageIndex += v;
      }
      else {
        if (boss != null) Arena.stageIndex = 4; else {
          Arena.stageIndex = 3;
        }
      }
      Arena.screenState = 5;
    }
  }

  /**
   * Sets up a scripted command: pins the left scroll bound, resets the player, spawns the actors
   * and sets the subPhase start value that update counts down. The final check reads the commandId
   * field, not the parameter, so callers assign the field before calling.
   */
  public final void startCommand(int commandId)
  {
    scrollMinX = Arena.cameraX;
    world.resetPlayer();
    switch (commandId)
    {
    case 6:
    case 8:
    case 9:
      if (commandId == 8)
      {
        // Shifts bind looser than addition, so this is the view's right edge in pixels plus 1000.
        paused = true;
        boss = spawnUnit(15, (Arena.cameraX + Arena.viewWidth >> 10) + 1000, 170);
      }
      else if (commandId == 9)
      {
        boss = spawnUnit(Arena.playerClass, (Arena.cameraX + Arena.viewWidth >> 10) + 65, 170);
        boss.dead = false;
      }
      else
      {
        int cx = (Arena.cameraX + Arena.viewWidth >> 10) + 65;
        // Saved slot 12 minus 1 selects the unit type, so a saved value of 1 spawns type 0.
        boss = spawnUnit(Arena.saveData[12] - 1, cx, 170);
        boss.setFrame(-2147483648);
        boss.dead = false;
      }
      if (commandId != 8) {
        boss.turnCount = 20;
      }
      world.player.turnCount = 15;
      subPhase = 22;
      world.scrollSpeed = 10240;
      // The player's start speed covers the distance to 10 pixels inside the right edge in 7 ticks
      // for command 8 and 9 ticks otherwise.
      if (commandId == 8) world.player.startSpeed = ((Arena.cameraX + Arena.viewWidth - 10240 - world.player.posX) / 7); else
        world.player.startSpeed = ((Arena.cameraX + Arena.viewWidth - 10240 - world.player.posX) / 9);
      Arena.scrollMode = 1;
      break;
    case 10:
      world.player.turnCount = 15;
      subPhase = 10;
      break;
    case 3:
      boss.setFrame(1);
      // The boss walks right 5 pixels per tick (5120 fixed point); boss must already exist.
      boss.desiredDx = 5120;
      subPhase = 0;
      scrollMaxX = world.mapWidth;
      break;
    case 5:
      bossActive = true;
      spawnCounter = 3;
      // Shapes 6, 5, 7, 8 and 9 put these five units in players[0], [1], [2], [3] and [4], so the
      // loop below finds every index filled; players[1] gets 300 health.
      spawnProjectile(11, 6, Arena.cameraX + Arena.viewWidth + 65320, world.player.posY);
      spawnProjectile(7, 5, Arena.cameraX + Arena.viewWidth + 98520, world.player.posY);
      spawnProjectile(9, 7, Arena.cameraX + Arena.viewWidth + 108760, 153600);
      spawnProjectile(9, 8, Arena.cameraX + Arena.viewWidth + 108760, 168960);
      spawnProjectile(9, 9, Arena.cameraX + Arena.viewWidth + 108760, 184560);
      world.player.startSpeed = ((Arena.cameraX + Arena.viewWidth - 10240 - world.player.posX) / 9);
      if (Arena.saveData[12] != 0)
      {
        // With a saved companion, it appears 10 pixels left of the view at the player's height.
        boss = spawnUnit(Arena.saveData[12] - 1, (Arena.cameraX >> 10) - 10, world.player.posY >> 10);
        boss.turnCount = 60;
        boss.priority = 0;
      }
      for (int i = 0; i < players.length; i++)
      {
        if (i >= 2)
        {
          players[i].isFalling = true;
        }
        players[i].turnCount = 60;
      }
      world.player.turnCount = 15;
      subPhase = 60;
      world.scrollSpeed = 10240;
      Arena.scrollMode = 1;
      break;
    case 7:
      // Pixel x 1700 is 1740800 in fixed point, so the scroll speed below centres the camera on
      // this actor over 20 ticks.
      players[0] = spawnUnit(Arena.playerClass, 1700, 170);
      players[0].palette = 1;
      players[0].desiredDy = 0;
      players[0].turnCount = 50;
      subPhase = 60;
      world.scrollSpeed = ((1740800 - Arena.viewWidth / 2 - Arena.cameraX) / 20);
      Arena.scrollMode = 1;
      break;
    case 1:
      int m;
      int f;
      // Picks the two unit types other than the player's kind: kind 0 spawns 1 and 2, kind 1
      // spawns 0 and 2, any other kind spawns 0 and 1.
      if (world.player.kind == 0)
      {
        m = 1;
        f = 2;
      }
      else if (world.player.kind == 1)
      {
        m = 0;
        f = 2;
      }
      else
      {
        m = 0;
        f = 1;
      }
      players[0] = spawnUnit(m, 1200, 180);
      players[1] = spawnUnit(f, 1180, 180);
      players[0].turnCount = 50;
      players[1].turnCount = 50;
      players[0].maxLimit = 1;
      world.scrollSpeed = ((1218560 - Arena.viewWidth / 2 - Arena.cameraX) / 20);
      subPhase = 60;
      Arena.scrollMode = 1;
      break;
    case 2:
      players[0] = spawnUnit(Arena.saveData[12] - 1, 705, 180);
      players[0].turnCount = 50;
      subPhase = 60;
      // 721920 is pixel 705, the actor's x, so the camera centres on it over 20 ticks.
      world.scrollSpeed = ((721920 - Arena.viewWidth / 2 - Arena.cameraX) / 20);
      Arena.scrollMode = 1;
      break;
    case 4:
      players[0] = spawnUnit(Arena.saveData[12] - 1, 810, 182);
      players[0].setFrame(0);
      players[0].turnCount = 50;
      // Shape 5 stores this unit in players[1], which the next line needs; 829440 is pixel 810,
      // the actor's x.
      spawnProjectile(4, 5, 860160, 184320);
      players[1].turnCount = 50;
      subPhase = 60;
      world.scrollSpeed = ((829440 - Arena.viewWidth / 2 - Arena.cameraX) / 20);
      Arena.scrollMode = 1;
    }

    if ((this.commandId == 1) || (this.commandId == 2) || (this.commandId == 4) || (this.commandId == 7))
      world.player.turnCount = 5;
  }

  /**
   * Takes a free unit of the given type for a dynamic slot and places it by shape: 4 is 100 pixels
   * ahead of the player, 0 is just outside a random screen edge, 1 is beside the player on its
   * base line with a pool-17 effect, and 5-10 use the given fixed-point x and y. Other shapes keep
   * x with a random row. The pool must hold EnemyTank units, and nothing spawns when no unit is
   * free.
   */
  public final void spawnProjectile(int type, int shape, int x, int y)
  {
    int posX = x;
    EnemyTank p = null;
    if ((p = (EnemyTank)acquireUnitSlot(type, -1)) == null) {
      return;
    }
    int cx = 0;
    int cy = 0;
    // Random row inside the tile map's vertical limits, converted to fixed point.
    int z = GameMIDlet.random(tileMap.maxY - tileMap.minY) + tileMap.minY;
    int posY = z << 10;
    int xOffset = 0;
    int r = GameMIDlet.random(15);
    xOffset = r << 10;
    switch (shape)
    {
    case 4:
      posX = world.player.posX + 102400;
      posY = world.player.posY;
      break;
    case 0:
      int dice = GameMIDlet.random(2);
      if (dice == 0)
      {
        posX = Arena.cameraX - xOffset;
      }
      else
      {
        posX = Arena.cameraX + Arena.viewWidth + xOffset;
      }
      break;
    case 1:
      if (GameMIDlet.random(2) == 0)
      {
        posX = world.player.posX + 20480 + GameMIDlet.random(51200);
      }
      else
      {
        posX = world.player.posX - 20480 - GameMIDlet.random(51200);
      }
      posY = world.player.baseY;
      Projectile flamePillar = (Projectile)world.scene.acquireUnitSlot(17, -1);
      flamePillar.activate(1, posX, posY, posY);
      break;
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
      posX = x;
      posY = y;
      break;
    }
    cx = posX >> 10;
    cy = posY >> 10;
    // Positions go into the record as 16-bit pixel values, low byte first; for example x 300 is
    // stored as 44 then 1.
    spawnData[0] = (byte)type;
    spawnData[1] = (byte)cx;
    spawnData[2] = (byte)(cx >> 8);
    spawnData[3] = (byte)cy;
    spawnData[4] = (byte)(cy >> 8);
    spawnData[5] = 0;
    spawnData[6] = 0;
    p.load(spawnData);
    switch (shape)
    {
    case 5:
      players[1] = p;
      break;
    case 6:
      players[0] = p;
      break;
    case 7:
    case 8:
    case 9:
      // Shapes 7, 8 and 9 map to players[2], [3] and [4].
      players[(shape - 5)] = p;
      break;
    case 4:
      activeProjectile = p;
    }

    if ((shape == 1) || (shape == 2) || (shape == 0) || (shape == 4))
    {
      p.isJumping = true;
    }
    if (shape == 5) {
      players[1].health = 300;
    }
  }

  /**
   * Spawns a unit of the given type at pixel position (cx, cy) from its reserve entry; byte 6 of
   * the record is 1 in stages 3, 6 and 8.
   */
  public final Sprite spawnUnit(int type, int cx, int cy)
  {
    int idx = cx;
    int idy = cy;
    Sprite unit = null;
    unit = acquireReserveUnit(type);

    int flag = 0;
    if ((Arena.stageIndex == 3) || (Arena.stageIndex == 8) || (Arena.stageIndex == 6)) flag = 1;
    spawnData[0] = (byte)type;
    spawnData[1] = (byte)idx;
    spawnData[2] = (byte)(idx >> 8);
    spawnData[3] = (byte)idy;
    spawnData[4] = (byte)(idy >> 8);
    spawnData[5] = 0;
    spawnData[6] = (byte)flag;
    unit.load(spawnData);
    return unit;
  }

  /**
   * Type 15 uses pool entry 0 and every other type uses entry 1, which for types 0-2 is the
   * EnemyAi instance. The unit takes the first empty slot from reserveStart on, and it is returned
   * without a slot when none is empty.
   */
  public final Sprite acquireReserveUnit(int idx)
  {
    Sprite p = null;
    if (idx == 15) p = unitPools[idx][0]; else
      p = unitPools[idx][1];
    for (int i = reserveStart; i < activeUnits.length; i++) {
      if (activeUnits[i] == null)
      {
        p.slotIndex = i;
        p.removed = true;
        activeUnits[i] = p;
        return p;
      }
    }
    return p;
  }

  /**
   * With slotIdx 0 or more, the first free pool entry is loaded from that unitTables record into
   * its own slot, giving null if load fails. With a negative slotIdx, it takes the first reserve
   * slot that is empty or holds a unit no longer in use, replacing that unit. Returns null when
   * every entry is busy.
   */
  public final Sprite acquireUnitSlot(int sheetIdx, int slotIdx)
  {
    Sprite p = null;
    if (sheetIdx < 0) sheetIdx = unitTables[slotIdx][0];
    for (int i = 0; i < unitPools[sheetIdx].length; i++)
    {
      p = unitPools[sheetIdx][i];
      if (p.removed) {
        continue;
      }
      if (slotIdx >= 0)
      {
        p.slotIndex = slotIdx;
        if (!p.load(unitTables[slotIdx])) return null;
        p.removed = true;
        activeUnits[slotIdx] = p;
        return p;
      }

      for (int j = reserveStart; j < activeUnits.length; j++)
      {
        if ((activeUnits[j] == null) || (!activeUnits[j].removed))
        {
          p.slotIndex = j;
          p.removed = true;
          activeUnits[j] = p;
          return p;
        }
      }
    }

    return null;
  }

  /**
   * Draws count lines of subject starting at line startLine, stepping py by lineSpace. Scanning
   * starts at index 1, so the first character of subject is never drawn. For example startLine 2
   * with count 2 draws the third and fourth lines, and it stops early when no separator is left.
   */
  public static final void drawMultilineText(Graphics g, String subject, int px, int py, int lineSpace, int startLine, int count, int color)
  {
    int lineCount = 0;
    int i = 1;
    int idx = 0;
    g.setColor(color);
    g.setFont(Font.getFont(0, 0, 8));
    // lines are separated by "\r\n"
    do
    {
      idx = subject.indexOf(13, i);
      if (lineCount >= startLine)
      {
        if (idx == -1) g.drawString(subject.substring(i), px, py, 20); else {
          g.drawString(subject.substring(i, idx), px, py, 20);
        }
        py += lineSpace;
        count--;
      }
      // Skips both separator characters to the start of the next line.
      i = idx + 2;
      lineCount++;
    }
    while ((idx >= 0) && (count > 0));
  }

  /**
   * Type 0 counts one more locked unit; any other type counts one less, and reaching zero or below
   * sets pendingSpawn and clamps the count at zero.
   */
  public static final void adjustLock(int type)
  {
    if (type == 0) {
      lockCount += 1;
    } else {
      lockCount -= 1;
      if (lockCount <= 0)
      {
        pendingSpawn = true;
        lockCount = 0;
      }
    }
  }

  public static final void ensureSheetLoaded(int idx)
  {
    if (sheets[idx] == null) {
      sheets[idx] = Entity.load(idx);
    }
  }

  /**
   * Builds a pool once per type: types 0-2 always get a Fighter at entry 0 and an EnemyAi at entry
   * 1, and other types get amount actors from owner.createActor. The sheet must be loaded first.
   */
  public static final void loadUnitPool(Arena owner, int idx, int amount)
  {
    if (unitPools[idx] != null) return;
    unitPools[idx] = new Sprite[amount];
    if ((idx == 0) || (idx == 1) || (idx == 2))
    {
      unitPools[idx][0] = new Fighter(idx, sheets[idx], owner);
      unitPools[idx][1] = new EnemyAi(idx, sheets[idx], owner);
    }
    else {
      for (int j = 0; j < amount; j++)
        unitPools[idx][j] = owner.createActor(idx, sheets[idx]);
    }
  }

  public static final void loadSheetsFor(Arena owner, int idx)
  {
    // Each row gives the pool type and pool size; rows 0-15 use their own type, while rows 16, 17
    // and 18 load types 18, 16 and 17, so row 17 builds a pool of 65 type-16 units.
    int[][] table = { { 0, 2 }, { 1, 2 }, { 2, 2 }, 
      { 3, 10 }, { 4, 10 }, { 5, 10 }, 
      { 6, 10 }, { 7, 10 }, { 8, 10 }, 
      { 9, 10 }, { 10, 10 }, { 11, 10 }, 
      { 12, 10 }, { 13, 10 }, { 14, 10 }, 
      { 15, 1 }, { 18, 1 }, 
      { 16, 65 }, { 17, 35 } };

    ensureSheetLoaded(table[idx][0]);
    loadUnitPool(owner, table[idx][0], table[idx][1]);
  }

  /**
   * Reads the scene with this id in stream order: chunk size, header type with an optional overlay
   * id, map id, spawn table, templates, unit records, per-chunk trigger lists, global units and
   * per-chunk unit lists. Then it loads pools 0-2 and one pool for each spawn-table type. Any
   * exception is printed and the partly filled loader is still returned.
   */
  public static final ActorList loadScene(Arena owner, int id)
  {
    ActorList loader = new ActorList();
    loader.world = owner;
    byte overlayId = 0;
    try
    {
      InputStream is = GameMIDlet.openResource("/res/s.bin", id);
      loader.chunkWidth = GameMIDlet.readShort(is);
      loader.chunkHeight = GameMIDlet.readShort(is);
      int hdrType = is.read();
      // Header type 2 carries one skipped byte and an overlay id before the common bytes.
      if (hdrType == 2)
      {
        GameMIDlet.readByte(is);
        overlayId = GameMIDlet.readByte(is);
      }
      GameMIDlet.readByte(is);
      byte mapId = GameMIDlet.readByte(is);
      tileMap = new TileMap(Arena.screenW, Arena.screenH);
      tileMap.load(mapId, overlayId, hdrType);
      int spawnCount = is.read();
      for (int i = 0; i < spawnCount; i++)
      {
        // Spawn records are three bytes; the middle byte is skipped.
        spawnTable[i][0] = GameMIDlet.readByte(is);
        GameMIDlet.readByte(is);
        spawnTable[i][1] = GameMIDlet.readByte(is);
      }

      int count = GameMIDlet.readByte(is);
      templates = new byte[count][];
      templateLoaded = new boolean[count];
      int z;
      for (int i = 0; i < count; i++) {
        z = GameMIDlet.readByte(is);
        // The stored length excludes the fixed 18-byte head that holds the type and trigger
        // bounds.
        z += 18;
        templates[i] = new byte[z];
        is.read(templates[i]);
      }
      count = is.read();
      // Scene units fill the first count slots, and 60 more slots are added for units spawned at
      // run time.
      reserveStart = count;
      activeUnits = new Sprite[count + 60];
      unitTables = new byte[count][];
      for (int i = 0; i < count; i++) {
        z = GameMIDlet.readByte(is);
        // Unit record lengths likewise exclude a fixed 7-byte head.
        z += 7;
        unitTables[i] = new byte[z];
        is.read(unitTables[i]);
      }
      // Chunk count is rows times columns, matching the index formula in loadChunkAt.
      loader.chunkTotal = (tileMap.getHeight() / loader.chunkHeight * (tileMap.getWidth() / loader.chunkWidth));
      chunkUnits = new byte[loader.chunkTotal][];
      for (int i = 0; i < loader.chunkTotal; i++) {
        byte n = GameMIDlet.readByte(is);
        if (n > 0) {
          chunkUnits[i] = new byte[n];
          is.read(chunkUnits[i]);
        }
      }
      loader.globalUnitCount = GameMIDlet.readByte(is);
      globalUnits = new byte[loader.globalUnitCount];
      is.read(globalUnits);

      chunkEvents = new byte[loader.chunkTotal][];
      for (int i = 0; i < loader.chunkTotal; i++) {
        int n = is.read();
        if (n > 0) {
          chunkEvents[i] = new byte[n];
          is.read(chunkEvents[i]);
        }
      }
      is.close();

      loadSheetsFor(owner, 0);
      loadSheetsFor(owner, 1);
      loadSheetsFor(owner, 2);
      for (int i = 0; i < spawnCount; i++)
      {
        // Spawn types 3-14 load the row with the same number, while types 16 and 17 load rows 17
        // and 18, which hold pools 16 and 17.
        if ((spawnTable[i][0] >= 3) && (spawnTable[i][0] <= 14))
        {
          loadSheetsFor(owner, spawnTable[i][0]);
        } else if (spawnTable[i][0] == 16) {
          loadSheetsFor(owner, 17);
        } else if (spawnTable[i][0] == 17)
        {
          loadSheetsFor(owner, 18);
        }
      }
      return loader;
    }
    catch (Exception ex)
    {
      System.out.println("Exception when load scene: " + ex);
    }
    return loader;
  }
}
