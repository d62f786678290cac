/*
 * Controls one enemy unit in the arena: it walks toward or around the player, attacks, reacts to
 * hits, falls and gets up, and finally removes itself and its attached projectiles. load sets
 * per-kind stats from the static tables, and the arena calls update each tick to apply
 * desiredDx/desiredDy, clip against the tile map and refresh horizontalGap/verticalGap. think then
 * runs runStateMachine, or, when another unit has written a pending hit into attackState,
 * startAction. onFrame plays scripted sequences driven by a turnCount countdown. Facing is kept as
 * direction, either 0 or the sign bit, and is ORed into every setFrame value. baseY serves as the
 * ground line while the unit is airborne.
 */
package game.enemy;

/**
 * Each kind from 3 to 14 reads its row from the six tables below. Any other kind makes load index
 * outside the arrays.
 */
public final class EnemyTank extends Sprite {
        // Per tank stats indexed by [type - 3]
        public static final byte[] initialHealth  = {40, 70,110, 60,120, 40, 60, 50, 80, 90, 90, 90};
        /**
         * Kinds 12, 13 and 14 (indexes 9 to 11) deal 0 through tryFire, so their harm comes only
         * from the projectiles they spawn in state 2.
         */
        public static final byte[] hitDamage      = {2,  4,  8,  6, 10,  2,  3,  3,  5,  0,  0,  0};
        /**
         * Copied into attackWidth: the widest horizontal gap at which melee kinds may start a
         * normal attack. For example kind 3 (index 0) attacks from up to 32768 away.
         */
        public static final int[] horizontalRange = {32768, 32768, 32768, 66512, 68560, 20480, 20480, 50176, 50176, 20480, 64512, 20480};
        /**
         * Copied into engageDistance. In patrol it bounds the box where the unit wanders at
         * random. In chase it is the distance inside which the unit backs off; beyond twice this
         * value it closes in.
         */
        public static final int[] chaseRange      = {35840, 38840, 41840, 67560, 68560, 66560, 66560, 58320, 58320, 56360, 35840, 54360};
        /**
         * Copied into engageHeight: the vertical size of patrol's wander box and the vertical
         * limit for the grab and dash of kinds 10 and 11.
         */
        public static final int[] verticalRange   = {10240, 10240, 10240, 10240, 10240, 10240, 10240, 16360, 18360, 30720, 30720, 30720};
        /**
         * Copied into rollSides. inAttackRange attacks only when GameMIDlet.random(rollSides)
         * returns 0, so smaller values attack more often. Kind 11 (index 8) uses 15, kind 3 uses
         * 30.
         */
        public static final int[] actionRoll      = {30, 26, 18, 24, 20, 28, 22, 18, 15, 20, 20, 20};
        /**
         * attackHeight is always reach << 10, which is 10240, so all kinds share the same vertical
         * attack band.
         */
        private int attackWidth, attackHeight, engageDistance, engageHeight, rollSides;
        /**
         * Ticks during which state 1 keeps the velocity set by patrol or chase before rolling a
         * new move. It is set to 10 when off screen and 6 when too close.
         */
        private int pauseTicks;
        /**
         * Absolute distances to the player, recomputed at the end of each update from posX and
         * baseY. attackMode is 1 for a normal attack, 2 for a grab and 3 for a dash, as chosen by
         * inAttackRange.
         */
        public int horizontalGap,verticalGap,attackMode;
        /**
         * Filled from stage.player in load; every gap, range check and hit uses this reference.
         */
        private Fighter player;
        private Arena stage;
        /**
         * Projectile kept at the unit's ground position by update; acquired once in load and
         * released in releaseChildren.
         */
        public Projectile missile;

        public EnemyTank(int type, Entity e, Arena arena) {
                // Only the arena is stored here; the player reference and the stats wait until
                // load.
                super(type, e);
                this.stage = arena;
        }

        public final boolean load(byte[] rec) {
                super.load(rec);
                // A record with byte 8 at index 5 loads kinds 3 to 9 already dead, so think never
                // runs their state machine.
                dead = kind >= 3 && kind <= 9 && rec[5] == 8;
                // kind - 3 must fall between 0 and 11, because all six tables have twelve entries.
                this.rollSides = actionRoll[kind - 3];
                this.player = stage.player;
                this.priority = 2;
                this.pauseTicks = 0;
                this.attackMode = 0;
                this.attackWidth = horizontalRange[kind - 3];
                this.engageDistance = chaseRange[kind - 3];
                this.health = initialHealth[kind - 3];
                // tryFire subtracts this damage from the player's health.
                this.damage = hitDamage[kind - 3];
                this.engageHeight = verticalRange[kind - 3];
                // Speeds are the per-kind sizes scaled by << 10, the same scale in which 10 << 10
                // gives the 10240 used for attackHeight.
                this.speedX = widths[kind] << 10;
                this.speedY = heights[kind] << 10;
                this.reach = 10;
                this.attackHeight = this.reach << 10;
                // Kinds 13 and 14 get fixed palettes; kinds 10 and 11 change palette later during
                // their state 8 animation.
                if (kind == 13)
                        this.palette = 1;
                else if (kind == 14)
                        this.palette = 2;

                // A reload keeps the existing missile, so a reused unit does not claim a second
                // slot.
                if (this.missile == null) {
                        this.missile = (Projectile) this.stage.scene.acquireUnitSlot(16, -1);
                        // Starts at the unit's position; update moves it along every tick after
                        // this.
                        this.missile.activate(0, this.posX, this.posY, this.baseY);
                }
                return true;
        }

        public final void think() {
                // A hit that arrives while the unit is in state 5 first forces frame 4. If
                // attackState is 1, the knock is also repeated: 12288 sideways away from the
                // facing and 9216 upward, with maxLimit reset to 10 for the airborne countdown.
                if (this.attackState != 0)
                        if (this.state == 5) {
                                this.setFrame(4 | this.direction);
                                if (this.attackState == 1) {
                                        this.maxLimit = 10;
                                        this.physicsOn = false;
                                        this.recoverTimer = 12;
                                        // direction 0 faces larger x (see alignDirection), so the
                                        // push goes backward, away from the facing.
                                        this.posX += this.direction == 0 ? -12288
                                                        : 12288;
                                        this.posY -= 9216;
                                        this.desiredDx = this.direction == 0 ? -12288
                                                        : 12288;
                                        this.desiredDy = -9216;
                                }
                        }
                // No hit to react to: run the normal AI
                if (this.attackState != 3 && this.attackState != 4
                                && this.attackState != 6
                                && (this.attackState != 1 && this.attackState != 2
                                && this.attackState != 5 || this.state == 4
                                || this.state == 7)) {
                        // The AI runs when attackState is 0 or another value these checks pass
                        // through. Values 1, 2 and 5 pass only while state is 4 or 7, so a flinch
                        // does not cut into a fall or a death animation.
                        if (!this.dead) {
                                this.runStateMachine();
                                // Clearing attackState and carryX here drops any pending hit, so
                                // it is not replayed on the next tick.
                                this.attackState = 0;
                                this.carryX = 0;
                        }
                        // A dead unit also returns here, so its attackState and carryX stay as
                        // they were.
                        return;
                }
                // Hits of kind 1, 2, 3 and 6 each spawn an owned projectile from slot pool 17 at
                // the unit's position.
                if (this.attackState >= 1 && this.attackState <= 3
                                || this.attackState == 6) {
                        Projectile p = (Projectile) this.stage.scene
                                        .acquireUnitSlot(17, -1);
                        p.owner = this;
                        p.activate(0, this.posX, this.posY, this.baseY);
                }
                // For these hits the facing comes from facing: 1 << 31 gives the sign bit, 0 gives
                // 0.
                if (this.attackState == 1 || this.attackState == 4
                                || this.attackState == 6
                                || this.attackState == 5)
                        this.direction = this.facing << 31;
                // Kinds 10 and 11 in state 8 ignore the hit: they stop and show frame 9 with
                // attackState left unchanged. Every other unit goes through startAction.
                if (this.kind != 10 && this.kind != 11
                                || this.state != 8) {
                        this.startAction();
                        this.attackState = 0;
                        this.carryX = 0;
                        return;
                }
                this.setFrame(9 | this.direction);
                this.desiredDy = 0;
                this.desiredDx = 0;
        }

        /** One AI step: dispatches on current state and requests the next sprite
         * frame/velocity. Also handles the landing after being knocked into the air. */
        private void runStateMachine() {
                // State values match the frame numbers passed to setFrame: 0 idle, 1 moving, 2
                // attacking, 3 flinch, 4 and 5 airborne, 6 down, 7 dying, 8 and 9 special moves.
                switch (this.state) {
                // Idle: each tick either starts an attack or counts stateTimer down to the next
                // move.
                case 0:
                        if (this.inAttackRange()) {
                                this.desiredDy = 0;
                                this.desiredDx = 0;
                                // An attackMode with no branch here leaves the frame as it is but
                                // keeps the unit stopped this tick.
                                if (this.attackMode == 1)
                                        this.setFrame(2 | this.direction);
                                else if (this.attackMode == 2)
                                    this.setFrame(9 | this.direction);
                                else if (this.attackMode == 3) {
                                    this.setFrame(8 | this.direction);
                                    this.desiredDy = 0;
                                    // The dash covers a sixth of the horizontal distance per tick.
                                    // For example posX 100000 and player.posX 40000 give
                                    // -(60000)/6 = -10000.
                                    this.desiredDx = -(this.posX - this.player.posX) / 6;
                                }
                        } else if (--this.stateTimer <= 0) {
                                this.setFrame(1 | this.direction);
                                // Clamped to at least 6 ticks, so any roll below 6 becomes 6.
                                this.stateTimer = GameMIDlet.random(14);
                                if (this.stateTimer < 6)
                                        this.stateTimer = 6;
                        }
                        // Runs after every branch, so the unit turns toward the player while it
                        // waits.
                        this.alignDirection();
                        return;
                // Moving: the attack check comes first. After that the current move holds for
                // pauseTicks, then stateTimer decides whether to stop or roll a new move.
                case 1:
                        if (this.inAttackRange()) {
                                this.desiredDy = 0;
                                this.desiredDx = 0;
                                if (this.attackMode == 1)
                                        this.setFrame(2 | this.direction);
                                else if (this.attackMode == 2)
                                    this.setFrame(9 | this.direction);
                                else if (this.attackMode == 3) {
                                    this.setFrame(8 | this.direction);
                                    this.desiredDy = 0;
                                    this.desiredDx = -(this.posX - this.player.posX) / 6;
                                }
                        } else if (this.pauseTicks > 0)
                                this.pauseTicks--;
                        else if (--this.stateTimer <= 0) {
                                // Returns to idle for at least 4 ticks, standing still.
                                this.setFrame(0 | this.direction);
                                this.stateTimer = GameMIDlet.random(8);
                                if (this.stateTimer < 4)
                                        this.stateTimer = 4;
                                this.desiredDy = 0;
                                this.desiredDx = 0;
                        } else if (this.kind != 8 && this.kind != 9 && this.kind != 12 && this.kind != 13 && this.kind != 14)
                                this.patrol();
                        else
                                this.chase();
                        this.alignDirection();
                        return;
                // Attacking: the melee hit lands at animTime 1 and the kind-specific projectile
                // appears at animTime 3. Each is tested once per tick, so it happens once per
                // animation.
                case 2:
                        if (this.animTime == 1)
                                this.tryFire();
                        else if (this.animTime == 3) {
                                Projectile p;
                                // Each shot is marked not friendly and owned by this unit. They
                                // differ in projectile type, sound and spawn point.
                                if (this.kind == 12) {
                                        GameMIDlet.playSound(4, 1, 110);
                                        p = (Projectile) this.stage.scene.acquireUnitSlot(16, -1);
                                        p.friendly = false;
                                        p.owner = this;
                                        p.activate(7, this.posX, this.posY, this.baseY);
                                } else if (this.kind == 14) {
                                    GameMIDlet.playSound(5, 1, 110);
                                    p = (Projectile) this.stage.scene.acquireUnitSlot(16, -1);
                                    p.friendly = false;
                                    p.owner = this;
                                    // Kind 14's shot appears 100680 ahead on the side the unit
                                    // faces: positive x when direction is 0.
                                    p.activate(1, this.posX + (this.direction == 0 ? 100680 : -100680), this.posY, this.baseY);
                                } else if (this.kind == 13) {
                                    GameMIDlet.playSound(3, 1, 110);
                                    p = (Projectile) this.stage.scene.acquireUnitSlot(16, -1);
                                    p.friendly = false;
                                    p.owner = this;
                                    p.activate(4, this.posX, this.posY, this.baseY);
                                } else if (this.kind == 8 || this.kind == 9) {
                                    p = (Projectile) this.stage.scene.acquireUnitSlot(16, -1);
                                    p.friendly = false;
                                    p.owner = this;
                                    // Kinds 8 and 9 spawn 2048 lower and raise the projectile's
                                    // priority to 3, one above this unit's 2.
                                    p.activate(17, this.posX, this.posY + 2048, this.baseY);
                                    p.priority = 3;
                                }
                        }
                        if (this.isAnimDone()) {
                                // After the attack the unit idles for exactly 4 ticks before its
                                // next move.
                                this.setFrame(0 | this.direction);
                                this.desiredDy = 0;
                                this.desiredDx = 0;
                                this.stateTimer = 4;
                                return;
                        }
                        return;
                // Flinch: recoverTimer comes from startAction (2 for attackState 1). When it runs
                // out the unit idles for at least 4 ticks.
                case 3:
                        if (--this.recoverTimer <= 0) {
                                this.setFrame(0 | this.direction);
                                this.desiredDy = 0;
                                this.desiredDx = 0;
                                this.stateTimer = GameMIDlet.random(6);
                                if (this.stateTimer < 4)
                                        this.stateTimer = 4;
                                return;
                        }
                        return;
                // Airborne. paused, grounded and blocked pick which launch is in progress.
                // maxLimit counts ticks down from its launch value to time the rise and the fall.
                case 4:   // knocked into the air
                case 5:
                        // After the attackState 3 launch (dy -30720), paused gives one tick of
                        // upward travel. From this tick the unit falls at 15360.
                        if (this.paused) {
                                this.paused = false;
                                this.desiredDy = 15360;
                        } else if (this.grounded) {
                                if (this.blocked) {
                                        this.blocked = false;
                                        this.desiredDy = 15360;
                                }
                                if (this.posY >= this.baseY) {
                                        this.physicsOn = true;
                                        this.desiredDy = 0;
                                        this.desiredDx = 0;
                                        this.posY = this.baseY;
                                        this.setFrame(6 | this.direction);
                                        this.releaseEffect();
                                        this.grounded = false;
                                }
                        } else if (Math.abs(this.desiredDx) == 30720) {
                                if (!this.inView()) {
                                        if (this.posX < (Arena.cameraX + 8192))
                                                this.posX = Arena.cameraX + 8192;
                                        else if (this.posX > Arena.cameraX + Arena.viewWidth - 8192)
                                                this.posX = Arena.cameraX + Arena.viewWidth - 8192;
                                        this.stage.scene.spawnTimer = 2;
                                        // For example desiredDx 30720 becomes -15360.
                                        this.desiredDx = -(this.desiredDx / 2);
                                        this.desiredDy = -15360;
                                        this.blocked = true;
                                        this.grounded = true;
                                }
                        } else if (this.desiredDx != 0) {
                                // Knockback launched with maxLimit 10: after the first tick it
                                // starts falling at 9216.
                                if (this.maxLimit == 9)
                                        this.desiredDy = 9216;
                                else if (this.posY == this.baseY && this.desiredDy == 9216) {
                                        this.minLimit = this.maxLimit - 1;
                                        this.desiredDy = -6144;
                                } else if (this.maxLimit == this.minLimit) {
                                        this.desiredDx /= 2;
                                        this.desiredDy = 6144;
                                        this.minLimit = 10000;
                                } else if (this.posY >= this.baseY) {
                                        this.posY = this.baseY;
                                        this.setFrame(6 | this.direction);
                                        this.releaseEffect();
                                        this.desiredDy = 0;
                                        this.desiredDx = 0;
                                        this.physicsOn = true;
                                }
                                this.maxLimit--;
                        } else {
                                // Straight pop-up from attackState 2 starts at maxLimit 6: two
                                // ticks of rise, then at 4 a fall of 18432 until posY equals
                                // baseY.
                                if (this.maxLimit == 4)
                                        this.desiredDy = 18432;
                                else if (this.posY == this.baseY) {
                                        this.setFrame(6 | this.direction);
                                        this.releaseEffect();
                                        this.desiredDy = 0;
                                        this.desiredDx = 0;
                                        this.physicsOn = true;
                                }
                                this.maxLimit--;
                        }
                        // Keeps flying while above or at the ground line and still moving.
                        // Reaching below baseY, or a landing above that zeroed both velocities,
                        // falls through to the full landing reset.
                        if (this.posY <= this.baseY && (this.desiredDx != 0 || this.desiredDy != 0))
                                return;
                        this.posY = this.baseY;
                        this.desiredDy = 0;
                        this.desiredDx = 0;
                        this.physicsOn = true;
                        this.setFrame(6 | this.direction);
                        this.releaseEffect();
                        this.grounded = false;
                        this.blocked = false;
                        this.paused = false;
                        return;
                // Down: with no health left it switches to the dying frame, which plays once.
                // Otherwise it gets up when recoverTimer runs out and idles at least 4 ticks.
                case 6:
                        if (this.health <= 0) {
                                this.setFrame(7 | this.direction);
                                this.loops = false;
                                return;
                        } else {
                                if (--this.recoverTimer <= 0) {
                                        this.setFrame(0 | this.direction);
                                        this.stateTimer = GameMIDlet.random(6);
                                        if (this.stateTimer < 4)
                                                this.stateTimer = 4;
                                        return;
                                }
                                return;
                        }
                // The unit stays until the dying animation has finished, then removes itself.
                case 7:
                        if (this.isAnimDone()) {
                                this.deactivate();
                                return;
                        }
                        return;
                // Special move 8. Kinds 12 to 14 move to the player's ground line and turn on
                // physics when the animation ends.
                case 8:
                        if (this.kind == 12 || this.kind == 13 || this.kind == 14) {
                                if (this.isAnimDone()) {
                                        this.posY = this.player.baseY;
                                        this.physicsOn = true;
                                        this.setFrame(9 | this.direction);
                                        return;
                                }
                                return;
                        }
                        if (this.kind == 10 || this.kind == 11) {
                                // Kinds 10 and 11 switch palette at animTime 1 and 3. At 5 they
                                // play a sound, go to frame 9 and let go of their held effect.
                                if (this.animTime == 1) {
                                        this.palette = 1;
                                        return;
                                }
                                if (this.animTime == 3) {
                                        this.palette = 2;
                                        return;
                                }
                                if (this.animTime == 5) {
                                        GameMIDlet.playSound(6, 1, 110);
                                        this.setFrame(9 | this.direction);
                                        this.releaseEffect();
                                        this.desiredDy = 0;
                                        this.desiredDx = 0;
                                        return;
                                }
                                return;
                        }
                        // Any other kind in state 8 simply returns to idle.
                        this.setFrame(0 | this.direction);
                        return;
                case 9:
                        // Kinds 10 and 11 turn into a type 16 projectile facing the other way and
                        // remove themselves. An isFalling unit also clears ActorList.players[0].
                        if (this.kind == 10 || this.kind == 11) {
                                Projectile p = (Projectile) this.stage.scene.acquireUnitSlot(16, -1);
                                p.friendly = false;
                                p.activate(16, this.posX, this.posY, this.baseY);
                                p.facing2 = -p.facing2;
                                this.deactivate();
                                if (this.isFalling)
                                        ActorList.players[0] = null;
                                return;
                        }
                        // For the other kinds, state 9 ends in idle with a 4-tick timer.
                        this.setFrame(0 | this.direction);
                        this.desiredDy = 0;
                        this.desiredDx = 0;
                        this.stateTimer = 4;
                        return;
                }
        }

        /**
         * turnCount goes down by one on each call, so values are matched in falling order. A value
         * set at one check is seen one less on the next call.
         */
        public final void onFrame(int frame) {
                // -2147483645 is Integer.MIN_VALUE | 3 and -2147483643 is Integer.MIN_VALUE | 5,
                // that is frames 3 and 5 with the sign-bit facing.
                if (frame == 4) {
                        if (this.turnCount == 39)
                                this.setFrame(-2147483645);
                        else if (this.turnCount == 31) {
                                this.setFrame(-2147483643);
                                this.physicsOn = false;
                                // At count 31 the sequence launches the unit with physics off,
                                // 12288 sideways and 6144 upward.
                                this.desiredDx = 12288;
                                this.desiredDy = -6144;
                        }
                } else {
                        if (this.turnCount == 60)
                                this.setFrame(Integer.MIN_VALUE);
                        if (this.kind == 7) {
                                if (this.turnCount == 58)
                                        this.setFrame(2 | this.direction);
                                else  if (this.turnCount == 40)
                                        this.setFrame(0 | this.direction);
                        } else if (this.kind == 11) {
                                if (this.turnCount == 40) {
                                        this.setFrame(8 | this.direction);
                                        // Dashes toward a point 20480 to the right of the player,
                                        // one fifth of the way per tick. For example posX 200000
                                        // and player.posX 100000 give -(200000 - 120480)/5 =
                                        // -15904.
                                        this.desiredDx = -(this.posX - (this.player.posX + 20480)) / 5;
                                } else if (this.turnCount == 36) {
                                        this.desiredDy = 0;
                                        this.desiredDx = 0;
                                        this.setFrame(9 | this.direction);
                                } else if (this.turnCount == 35) {
                                        // At count 35 the unit is replaced by a type 16 projectile
                                        // stored in ActorList.players[0], then removes itself.
                                        ActorList.players[0] = (Projectile) this.stage.scene.acquireUnitSlot(16, -1);
                                        ActorList.players[0].activate(16, this.posX, this.posY, this.baseY);
                                        this.deactivate();
                                }
                        }
                }
                --this.turnCount;
        }

        /**
         * Removal. The tank's slot at index slotIndex is cleared along with any attached missile or
         * effect. An isFalling tank also lowers the enemy count, which it does only once per call.
         */
        public final void deactivate() {
                // Children are released before the unit's own slot is cleared, so their slots are
                // emptied too.
                this.removed = false;
                this.releaseChildren();
                ActorList.activeUnits[this.slotIndex] = null;
                if (this.isFalling)
                        this.stage.scene.spawnCounter--;
                // isJumping units return one step of ActorList.adjustLock when they leave.
                if (this.isJumping)
                        ActorList.adjustLock(1);
        }

        protected final void releaseChildren() {
                // The missile's slot is cleared before the reference is dropped, because
                // afterwards its slotIndex can no longer be reached.
                if (this.missile != null) {
                        this.missile.removed = false;
                        ActorList.activeUnits[this.missile.slotIndex] = null;
                        this.missile = null;
                }
                // The held effect removes itself through its own deactivate.
                if (this.heldEffect != null) {
                        this.heldEffect.deactivate();
                        this.heldEffect = null;
                }
        }

        /**
         * Applies a pending hit. carryX first attaches a held effect, then attackState chooses the
         * reaction: 3 launches high, 6 throws, 4 or no health knocks back, 1 and 5 flinch, and 2
         * pops straight up.
         */
        public final void startAction() {
                if (this.carryX != 0) {
                        // An existing held effect is kept, so a repeated carry does not spawn a
                        // second one.
                        if (this.heldEffect == null)
                                switch (this.carryX) {
                                case 1:
                                        this.heldEffect = (Projectile) this.stage.scene.acquireUnitSlot(16, -1);
                                        this.heldEffect.owner = this;
                                        this.heldEffect.activate(13, this.posX, this.posY, this.baseY);
                                        break;
                                case 2:
                                        this.heldEffect = (Projectile) this.stage.scene.acquireUnitSlot(16, -1);
                                        this.heldEffect.owner = this;
                                        this.heldEffect.activate(11, this.posX, this.posY, this.baseY);
                                        // Carry 2 makes the unit's own animation play once.
                                        this.loops = false;
                                        break;
                                case 3:
                                        this.heldEffect = (Projectile) this.stage.scene.acquireUnitSlot(16, -1);
                                        this.heldEffect.owner = this;
                                        this.heldEffect.activate(15, this.posX, this.posY, this.baseY);
                                        this.heldEffect.friendly = true;
                                }
                        // The effect gets the recoverTimer the unit had on arrival, before the
                        // branches below set it again.
                        this.heldEffect.stateTimer = this.recoverTimer;
                }
                this.carryX = 0;
                // High launch. paused lets runStateMachine's airborne case rise for one tick
                // before falling, and the unit is pushed backward at 15360.
                if (this.attackState == 3) {
                        this.posY = this.baseY;
                        this.physicsOn = false;
                        this.recoverTimer = 12;
                        this.desiredDx = this.direction == 0 ? -15360 : 15360;
                        this.desiredDy = -30720;
                        this.paused = true;
                        this.stage.scene.spawnTimer = 2;
                        this.grounded = false;
                        this.blocked = false;
                        this.setFrame(4 | this.direction);
                        return;
                }  
                // Throw: a jump of 30720 sideways and 18432 up, then travel at 30720. That speed
                // is what the airborne case checks for the screen-edge bounce.
                if (this.attackState == 6) {
                        this.setFrame(4 | this.direction);
                        this.posX += this.direction == 0 ? -30720 : 30720;
                        this.posY -= 18432;
                        this.physicsOn = false;
                        this.grounded = false;
                        this.blocked = false;
                        this.paused = false;
                        this.recoverTimer = 12;
                        this.desiredDx = this.direction == 0 ? -30720 : 30720;
                        this.desiredDy = 0;
                        return;
                }
                // Knockback for a hit 4 or for any unit out of health, except kinds 10 and 11 at
                // zero health, which take the branch after this one.
                if (this.health <= 0 || this.attackState == 4) {
                        if (this.health > 0 || (this.kind != 10 && this.kind != 11)) {
                                this.maxLimit = 10;
                                this.physicsOn = false;
                                this.recoverTimer = 12;
                                this.posX += this.direction == 0 ? -12288 : 12288;
                                this.posY -= 9216;
                                if (this.physicsOn)
                                        this.setFrame(5 | this.direction);
                                else
                                this.setFrame(4 | this.direction);
                        this.grounded = false;
                        this.blocked = false;
                        this.paused = false;
                        this.desiredDx = this.direction == 0 ? -12288 : 12288;
                        this.desiredDy = -9216;
                        return;
                    }
                        // Kinds 10 and 11 with no health stop and let go of their effect. They
                        // play the dying frame once if on the ground, else frame 9.
                        this.desiredDy = 0;
                        this.desiredDx = 0;
                        this.releaseEffect();
                        if (this.physicsOn) {
                                this.setFrame(7 | this.direction);
                                this.loops = false;
                                return;
                        }
                        this.setFrame(9 | this.direction);
                        return;
                }
                // Brief flinch for 2 ticks. The held effect also gets attackState 1 so it reacts
                // together with the unit.
                if (this.attackState == 1) {
                        if (this.heldEffect != null)
                        	this.heldEffect.attackState = 1;
                        this.desiredDx = 0;
                        this.desiredDy = 0;
                        this.recoverTimer = 2;
                        this.setFrame(3 | this.direction);
                        return;
                }
                // maxLimit 6 times the two-tick rise used by the airborne case.
                if (this.attackState == 2) {
                        this.physicsOn = false;
                        this.recoverTimer = 12;
                        this.maxLimit = 6;
                        this.posY -= 18432;
                        this.desiredDx = 0;
                        this.desiredDy = -18432;
                        this.setFrame(5 | this.direction);
                        return;
                }
                // Flinch without touching recoverTimer.
                if (this.attackState == 5) {
                        this.desiredDy = 0;
                        this.desiredDx = 0;
                        this.setFrame(3 | this.direction);
                        return;
                }
        }

        /**
         * Melee hit at animTime 1 of the attack. A player whose cooldown is still above 0 takes no
         * damage.
         */
        public final void tryFire() {
                if (this.player.cooldown == 0 && this.hitsHostile(this.player)) {
                        this.player.health -= this.damage;
                        this.player.attackState = 1;
                        // The player is turned to face the unit: a unit facing larger x (direction
                        // 0) leaves the player with facing 1.
                        this.player.facing = this.direction == 0 ? 1 : 0;
                }
        }

        /**
         * Players in states 10, 12 and 14 can never be attacked. Otherwise an attempt needs
         * GameMIDlet.random(rollSides) to return 0.
         */
        private boolean inAttackRange() {
                // Each call uses up one roll even when no attack follows, so the chance is per
                // tick.
                if (this.player.state != 12 && this.player.state != 14 && this.player.state != 10) {
                        int chanceRoll = GameMIDlet.random(this.rollSides);
                        if (chanceRoll == 0 && this.player.isAlive()) {
                                // Types 10 and 11 use the normal attack unless GameMIDlet.random(10)
                                // returns 0, in which case they try a grab or a dash instead.
                                if (this.kind != 10 && this.kind != 11 || GameMIDlet.random(10) != 0) {
                                        // Melee kinds need both gaps in range. For example kind 3
                                        // attacks with gaps 30000 by 5000, since 30000 ≤ 32768 and
                                        // 5000 ≤ 10240.
                                        if (this.kind != 8 && this.kind != 9 && this.kind != 12 && this.kind != 13 && this.kind != 14) {
                                                if (this.verticalGap <= this.attackHeight && this.horizontalGap <= this.attackWidth) {
                                                        this.attackMode = 1;
                                                        return true;
                                                }
                                        } else if (this.verticalGap <= this.attackHeight && this.inView()) {
                                                this.attackMode = 1;
                                                return true;
                                        }
                                        return false;
                                }
                                // A grab needs the player within 10240 horizontally; a dash allows
                                // up to 204800. Both need verticalGap within engageHeight.
                                if (this.horizontalGap <= 10240 && this.verticalGap <= this.engageHeight) {
                                        this.attackMode = 2;
                                } else if (this.verticalGap <= this.engageHeight && this.horizontalGap <= 204800) {
                                        this.attackMode = 3;
                                }
                                return true;
                        } else {
                                return false;
                        }
                } else {
                        return false;
                }
        }

        /**
         * A 10240 dead zone keeps the unit from turning back and forth when it stands almost level
         * with the player.
         */
        protected final void alignDirection() {
                if (this.direction == 0 && this.posX - this.player.posX > 10240) {
                        // Reuses the current state with the sign bit set or cleared, so only the
                        // facing changes.
                        this.setFrame(this.state | Integer.MIN_VALUE);
                } else if (this.direction != 0 && this.player.posX - this.posX > 10240) {
                        this.setFrame(this.state);
                }
        }

        /**
         * Melee movement: the unit is sent back on screen, steps away when crowded, wanders at
         * random near the player and otherwise closes the larger gap first.
         */
        private void patrol() {
                // Both rolls are drawn every call, even when the branch taken does not use them.
                int roll_dy = GameMIDlet.random(3);
                int roll_dx = GameMIDlet.random(3);
                if (!this.inView()) {
                        this.pauseTicks = 10;
                        this.desiredDy = 0;
                        // At or left of the camera edge it walks right, otherwise left, and holds
                        // that for 10 ticks.
                        this.desiredDx = this.posX <= Arena.cameraX ? this.speedX : -this.speedX;
                } else if (this.horizontalGap <= 23552) {
                    int rollDir = GameMIDlet.random(2);
                    this.pauseTicks = 6;
                    this.desiredDy = 0;
                    this.desiredDx = rollDir == 0 ? this.speedX : -this.speedX;
                } else if (this.horizontalGap < this.engageDistance && this.verticalGap < this.engageHeight) {
                    switch (roll_dx) {
                    case 0:
                        this.desiredDx = 0;
                        break;
                    case 1:
                                this.desiredDx = this.speedX;
                        break;
                    case 2:
                                this.desiredDx = -this.speedX;
                    }

                    switch (roll_dy) {
                    case 0:
                                this.desiredDy = 0;
                        break;
                    case 1:
                                this.desiredDy = this.speedY;
                        break;
                    case 2:
                                this.desiredDy = -this.speedY;
                    }
                    } else if (this.horizontalGap >= this.engageDistance) {
                        this.desiredDx = this.posX < this.player.posX ? this.speedX : -this.speedX;
                        this.desiredDy = 0;
                    } else if (this.verticalGap >= this.engageHeight) {
                        this.desiredDx = 0;
                        this.desiredDy = this.posY < this.player.posY ? this.speedY : -this.speedY;
                }
        }

        /**
         * Ranged movement: after the on-screen check, the unit lines up vertically first, then
         * keeps its horizontal distance between engageDistance and twice that. For example kind 8
         * (chaseRange 66560) backs off within 66560 and closes in beyond 133120.
         */
        private void chase() {
                int roll_dy = GameMIDlet.random(3);
                int roll_dx = GameMIDlet.random(3);
                // Unlike patrol, a unit exactly at cameraX walks left here.
                if (!this.inView()) {
                        this.pauseTicks = 10;
                        this.desiredDy = 0;
                        this.desiredDx = this.posX < Arena.cameraX ? this.speedX : -this.speedX;
                } else if ((this.kind == 12 || this.kind == 13 || this.kind == 14) && GameMIDlet.random(3) == 0) {
                        this.setFrame(8 | this.direction);
                } else if (this.horizontalGap <= 23552) {
                    int rollDir = GameMIDlet.random(2);
                    this.pauseTicks = 6;
                    this.desiredDy = 0;
                    this.desiredDx = rollDir == 0 ? this.speedX : -this.speedX;
                } else if (this.verticalGap >= this.attackHeight) {
                    this.desiredDy = this.posY < this.player.posY ? this.speedY : -this.speedY;
                    this.desiredDx = 0;
                } else if (this.horizontalGap <= this.engageDistance) {
                    // Inside engageDistance it moves away from the player, the opposite of the
                    // approach branch below.
                    this.desiredDx = this.posX < this.player.posX ? -this.speedX : this.speedX;
                    this.desiredDy = 0;
                } else if (this.horizontalGap >= 2 * this.engageDistance) {
                    this.desiredDx = this.posX < this.player.posX ? this.speedX : -this.speedX;
                    this.desiredDy = 0;
                } else {
                    // Between one and two engageDistances, it wanders at random on both axes.
                    switch (roll_dx) {
                    case 0:
                        this.desiredDx = 0;
                        break;
                    case 1:
                                this.desiredDx = this.speedX;
                        break;
                    case 2:
                                this.desiredDx = -this.speedX;
                    }

                    switch (roll_dy) {
                    case 0:
                                this.desiredDy = 0;
                        break;
                    case 1:
                                this.desiredDy = this.speedY;
                        break;
                    case 2:
                                this.desiredDy = -this.speedY;
                    }
                }
        }

        /**
         * Movement step. The velocity chosen by think is applied after tile clipping, and the gaps
         * are refreshed for the next think.
         */
        public final void update() {
                this.advanceAnim();
                this.dx = this.desiredDx;
                this.dy = this.desiredDy;
                // Only the side in the direction of travel is checked against the tile map. The
                // clip runs on dx/dy before they are added.
                if (this.dy > 0)
                        this.stopAtBottom(stage.tileMap);
                else if (this.dy < 0)
                        this.stopAtTop(stage.tileMap);

                this.posX += this.dx;
                this.posY += this.dy;
                // While physics is on, the ground line follows the unit. While airborne, baseY
                // stays put and gives the landing height.
                if (this.physicsOn)
                        this.baseY = this.posY;

                if (this.missile != null) {
                        this.missile.posX = this.posX;
                        // The missile sits at ground level, not at the airborne height.
                        this.missile.posY = this.baseY;
                        this.missile.baseY = this.baseY;
                }

                if (this.cooldown > 0)
                        --this.cooldown;

                // verticalGap compares ground lines, so a unit in the air is still counted at its
                // ground distance.
                this.horizontalGap = Math.abs(this.posX - this.player.posX);
                this.verticalGap = Math.abs(this.baseY - this.player.baseY);
        }
}
