/*
 * Drives one enemy fighter that chases and attacks the player. Each tick, think first checks body
 * contact with the target. It then plays the hit reaction in attack() when another object has set
 * attackState, or otherwise runs the per-state logic in decide(). update() moves the hero by its
 * desired velocity, clamps it vertically to the level, emits flash effects and recomputes distX
 * and distY for the next tick's decisions. The frame index doubles as the state, so each setFrame
 * call changes both the animation and the behaviour.
 */
package game.enemy;

public final class Hero extends Sprite {
    private Arena world;
    /**
     * Absolute gaps to the target in fixed point, refreshed at the end of update and read by
     * canAttack and chooseMove on the next tick.
     */
    public int distX;
    public int distY;
    /**
     * Melee range box: 81920 is 80 px horizontally, and sightY is reach << 10, 15 px, so it
     * matches the vertical reach test.
     */
    private int sightX;
    private int sightY;
    /**
     * Inside this box, 40 px by 20 px, chooseMove wanders randomly instead of closing in.
     */
    private int closeY;
    private int closeX;
    /**
     * Set by canAttack: 1 fires a projectile, 2 starts a melee swing.
     */
    private byte plan;
    /**
     * Ticks during which decide skips chooseMove; set to 12 after a body contact so the
     * backing-off velocity holds.
     */
    private int pause;
    private Fighter target;
    /**
     * Remaining ticks of the flash effect; update spawns one effect on every even count, so 16
     * gives 8 effects.
     */
    private int flashFrames;
    /**
     * canAttack passes only when GameMIDlet.random(attackChance) returns 0.
     */
    private int attackChance;

    public Hero(int type, Entity map, Arena world) {
        super(type, map);
        this.world = world;
    }

    /**
     * Runs the base load first, then sets the tuning in fixed point: speedX 6144 is 6 px per tick
     * and speedY 4096 is 4 px.
     */
    public final boolean load(byte[] data) {
        super.load(data);
        this.sightX     = 81920;
        this.closeX     = 40960;
        this.closeY     = 20480;
        this.reach      = 15;
        this.sightY     = this.reach << 10;
        this.attackChance = 8;
        this.health     = 400;
        this.priority   = 2;
        this.pause      = 0;
        this.plan       = 0;
        this.flashFrames = 0;
        this.speedX     = 6144;
        this.speedY     = 4096;
        // Set here because checkContact and update dereference the target from the first tick.
        this.target     = this.world.player;
        // Frame 0 with the horizontal flip bit, so direction starts as 0x80000000.
        setFrame(Integer.MIN_VALUE);
        return true;
    }

    public final void think() {
        checkContact();
        if (this.attackState != 0) {
            attack();
            // Cleared after the reaction so that one hit plays it once.
            this.attackState = 0;
        } else {
            decide();
        }
    }

    /**
     * Hit reaction: stops the hero and knocks it 20 px (20480) along its direction, then plays
     * frame 5 with both scene timers at 20 if health is gone, or frame 4 for two ticks of
     * recovery.
     */
    public final void attack() {
        this.desiredDy = 0;
        this.desiredDx = 0;
        posX += this.direction == 0 ? -20480 : 20480;
        if (this.health <= 0) {
            this.world.scene.waitTimer = 20;
            this.world.scene.spawnTimer = 20;
            setFrame(5 | this.direction);
        } else {
            this.recoverTimer = 2;
            setFrame(4 | this.direction);
        }
    }

    private void decide() {
        switch (this.state) {
            case 0:
                // canAttack also picks plan; the hero stops before starting either move.
                if (canAttack()) {
                    this.desiredDy = 0;
                    this.desiredDx = 0;
                    if (this.plan == 1) {
                        setFrame(2 | this.direction);
                        this.stateTimer = 12;
                        // The projectile spawns 32 px to one side, chosen by direction, and 65 px
                        // above posY; frame 2 then holds for 12 ticks before frame 3.
                        Projectile fx = (Projectile) this.world.scene.acquireUnitSlot(16, -1);
                        fx.owner = this;
                        fx.activate(18, this.direction == 0 ? posX - 32768 : posX + 32768, posY - 66560, 10000000);
                    } else if (this.plan == 2) {
                        setFrame(1 | this.direction);
                    }
                } else if (this.pause > 0) {
                    this.pause--;
                } else {
                    chooseMove();
                }
                // Runs in every outcome so the hero keeps turning toward the target while idle or
                // walking.
                turnIfPast();
                break;
            case 1:
                // The strike is tested only when animTime equals 1, so it lands once per swing;
                // when the cycle ends the hero returns to frame 0.
                if (this.animTime == 1) {
                    strikeTarget();
                } else if (isAnimDone()) {
                    setFrame(0 | this.direction);
                }
                break;
            case 2:
                if (--this.stateTimer <= 0) {
                    setFrame(3 | this.direction);
                }
                turnIfPast();
                break;
            case 3:
                // Lasts one tick: it starts a 16-tick flash and returns to frame 0.
                this.flashFrames = 16;
                setFrame(0 | this.direction);
                break;
            case 4:
                if (--this.recoverTimer <= 0) {
                    setFrame(0 | this.direction);
                }
                break;
            case 5:
                // Keeps the scene timer from running out while the death animation plays; once it
                // ends, the screen state and stage index switch.
                if (this.world.scene.waitTimer == 0) {
                    this.world.scene.waitTimer = 20;
                }
                if (isAnimDone()) {
                    Arena.screenState = 5;
                    Arena.stageIndex = 9;
                    break;
                }
                break;
        }
    }

    private void checkContact() {
        // The target is ignored in these states.
        if (this.target.state == 3 || this.target.state == 4 || this.target.state == 12
                || this.target.state == 14) {
            return;
        }
        if (this.target.cooldown != 0) {
            return;
        }
        if (!collidesWith(this.target)) {
            return;
        }
        // The subtraction happens before the shift, so the gap is in whole pixels; a 16384 gap
        // gives 16, beyond reach 15.
        int yDist = Math.abs(this.baseY - this.target.baseY >> 10);
        if (yDist <= this.reach) {
            this.target.health -= 3;
            this.target.attackState = 4;
            this.target.facing = posX > this.target.posX ? 0 : 1;
            // Unless winding up in state 2, the hero drops back to frame 0 and backs away from the
            // target for 12 paused ticks.
            if (this.state != 2) {
                setFrame(0 | this.direction);
                this.desiredDx = posX <= this.target.posX ? -this.speedX : this.speedX;
                this.desiredDy = 0;
                this.pause = 12;
            }
        }
    }

    /**
     * Melee needs distY within sightY and distX within sightX; for example, 60 px across and 10 px
     * vertically passes. A ranged plan is tried first on about one call in three, and only while
     * the hero's box is on screen.
     */
    private boolean canAttack() {
        if (this.target.state == 12 || this.target.state == 14) {
            return false;
        }
        if (GameMIDlet.random(this.attackChance) != 0) {
            return false;
        }
        if (!this.target.isAlive()) {
            return false;
        }
        if (GameMIDlet.random(3) == 0 && inView()) {
            this.plan = 1;
            return true;
        }
        if (this.distY <= this.sightY && this.distX <= this.sightX) {
            this.plan = 2;
            return true;
        }
        return false;
    }

    protected final void turnIfPast() {
        // A 10 px dead zone (10240) stops the hero flipping back and forth when level with the
        // target; passing state alone clears both flip bits.
        if (this.direction == 0 && posX - this.target.posX > 10240) {
            setFrame(this.state | 0x80000000);
        } else if (this.direction != 0 && this.target.posX - posX > 10240) {
            setFrame(this.state);
        }
    }

    private void chooseMove() {
        // All three random values are drawn on every call. axis picks which gap is closed first.
        // The hero walks straight toward the target on one axis only. Only when both gaps are
        // inside closeX and closeY does it pick stay, forward or back on each axis independently.
        int yChoice = GameMIDlet.random(3);
        int xChoice = GameMIDlet.random(3);
        int axis = GameMIDlet.random(2);
        if (axis == 0) {
            if (this.distX >= this.closeX) {
                this.desiredDx = posX < this.target.posX ? this.speedX : -this.speedX;
                this.desiredDy = 0;
            } else if (this.distY >= this.closeY) {
                this.desiredDx = 0;
                this.desiredDy = posY < this.target.posY ? this.speedY : -this.speedY;
            } else {
                switch (xChoice) {
                    case 0: this.desiredDx = 0; break;
                    case 1: this.desiredDx = this.speedX; break;
                    case 2: this.desiredDx = -this.speedX; break;
                }
                switch (yChoice) {
                    case 0: this.desiredDy = 0; break;
                    case 1: this.desiredDy = this.speedY; break;
                    case 2: this.desiredDy = -this.speedY; break;
                }
            }
        } else {
            if (this.distY >= this.closeY) {
                this.desiredDx = 0;
                this.desiredDy = posY < this.target.posY ? this.speedY : -this.speedY;
            } else if (this.distX >= this.closeX) {
                this.desiredDx = posX < this.target.posX ? this.speedX : -this.speedX;
                this.desiredDy = 0;
            } else {
                switch (xChoice) {
                    case 0: this.desiredDx = 0; break;
                    case 1: this.desiredDx = this.speedX; break;
                    case 2: this.desiredDx = -this.speedX; break;
                }
                switch (yChoice) {
                    case 0: this.desiredDy = 0; break;
                    case 1: this.desiredDy = this.speedY; break;
                    case 2: this.desiredDy = -this.speedY; break;
                }
            }
        }
    }

    public final void strikeTarget() {
        if (this.target.cooldown != 0) {
            return;
        }
        // Tests the target's body box against this hero's hit box and reach; a hit costs 8 health
        // and leaves attackState 6 for the target to react to.
        if (!hitsHostile(this.target)) {
            return;
        }
        this.target.health -= 8;
        this.target.attackState = 6;
        this.target.facing = this.direction == 0 ? 1 : 0;
    }

    public final void update() {
        advanceAnim();
        this.dx = this.desiredDx;
        this.dy = this.desiredDy;
        // Only vertical movement is clamped to the level here; horizontal movement is not bounded.
        if (this.dy > 0) {
            stopAtBottom(this.world.tileMap);
        } else if (this.dy < 0) {
            stopAtTop(this.world.tileMap);
        }
        posX += this.dx;
        posY += this.dy;
        this.baseY = posY;
        if (this.flashFrames != 0) {
            if (this.flashFrames % 2 == 0) {
                Projectile fx = (Projectile) this.world.scene.acquireUnitSlot(16, -1);
                fx.friendly = false;
                fx.owner = this;
                fx.activate(9, posX, posY, this.baseY);
                fx.palette = 1;
            }
            this.flashFrames--;
        }
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        // Computed after moving so that next tick's decisions see the new gap; both stay in fixed
        // point to match sightX, closeX and the others.
        this.distX = Math.abs(posX - this.target.posX);
        this.distY = Math.abs(this.baseY - this.target.baseY);
    }
}
