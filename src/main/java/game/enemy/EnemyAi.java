/*
 * Runs one enemy that fights the arena's player. load sets its ranges, speeds and stage-based
 * health. update moves it each tick and measures its distance to the player. think either applies
 * a hit queued in attackState or runs the per-state behaviour in runStateMachine. The switch cases
 * there use the same numbers that are passed to setFrame, and bit 31 of that value carries the
 * facing, so most transitions are a setFrame call plus a timer. rollAttack picks an attack from
 * the distances dx2 and dy2, grabTarget lands contact hits, spawnAction reacts to hits taken, and
 * onFrame plays scripted sequences counted down by turnCount.
 */
package game.enemy;

public final class EnemyAi extends Sprite {
    /**
     * Horizontal distance to the target, recomputed at the end of every update; rollAttack and
     * both chase methods read it.
     */
    public int dx2;
    /**
     * Vertical distance measured between ground lines (baseY), so a jump does not change it.
     */
    public int dy2;
    /**
     * Attack picked by the last successful rollAttack: 1 strike, 2 dash, 3 charge projectile, 4
     * heavy attack.
     */
    public int choice;
    /**
     * Companion projectile that update pins to posX and baseY each tick; load acquires it only
     * while it is null.
     */
    public Projectile effect;
    /**
     * Dash velocity taken from the per-kind sizes table, scaled by 1024.
     */
    public int dashSpeed;
    /**
     * Set when a scripted defeat starts; while true, think skips all behaviour until onFrame step
     * 6 or 9 clears it.
     */
    public boolean finished;
    private Arena engine;
    private Fighter target;
    /**
     * rollAttack only proceeds when GameMIDlet.random(rollChance) returns 0, so a larger value
     * makes attacks rarer.
     */
    private int rollChance;
    /**
     * Vertical reach for attacks and for chaseTargetAlt's vertical alignment; load sets 10240, or
     * 5120 for kind 1.
     */
    private int closeRange;
    private int midRange;
    private int farRange;
    /**
     * Horizontal reach for the strike and heavy attack; the dash reaches twice as far.
     */
    private int nearRange;
    /**
     * Set by grabTarget when contact lands and cleared by case 6, which uses it to chain into
     * frame 3.
     */
    private boolean holding;
    /**
     * Ticks for which case 1 keeps the last chase velocity instead of deciding again; the chase
     * methods set it to 8 or 10.
     */
    private int idleTimer;
    /**
     * Countdown that makes update emit spark projectiles; 80 gives a dense burst, and smaller
     * values give periodic sparks.
     */
    private int effectTimer;

    /**
     * Keeps the arena so that later calls can reach the scene, the tile map and the player.
     */
    public EnemyAi(int type, Entity source, Arena engine) {
        super(type, source);
        this.engine = engine;
    }

    /**
     * Resets all fight state for a new encounter. Distances use the same scale as positions: reach
     * 10 shifted left by 10 gives closeRange 10240. Kind 1 gets a short strike band (near 10240,
     * close 5120) and a far chase band of 30720; the other kinds use 51200 for both the near and
     * far ranges. Health is 200 in stages 1 and 2, 300 in stage 3 and 400 elsewhere. Always
     * returns true.
     */
    public final boolean load(byte[] data) {
        super.load(data);
        this.reach = 10;
        this.closeRange = this.reach << 10;
        // Kind 1 overrides the closeRange just derived from reach, so only the other kinds keep
        // 10240.
        if (this.kind == 1) {
            this.farRange = 30720;
            this.nearRange = 10240;
            this.closeRange = 5120;
        } else {
            this.farRange = 51200;
            this.nearRange = 51200;
        }

        this.rollChance = 8;
        this.midRange = 10240;
        // In stages 1 and 2 think ends the fight once health drops below 100, so only about half
        // of the 200 is ever used up.
        if (Arena.stageIndex != 1 && Arena.stageIndex != 2) {
            if (Arena.stageIndex == 3) {
                this.health = 300;
            } else {
                this.health = 400;
            }
        } else {
            this.health = 200;
        }

        this.damage = 8;
        this.stateTimer = 0;
        this.priority = 2;
        this.effectTimer = 0;
        this.holding = false;
        this.idleTimer = 0;
        this.choice = 0;
        // widths, heights and sizes are indexed by kind, and each entry is shifted by 10 onto the
        // position scale.
        this.speedX = widths[this.kind] << 10;
        this.speedY = heights[this.kind] << 10;
        this.dashSpeed = sizes[this.kind] << 10;
        this.target = this.engine.player;
        // Reuses a surviving effect across reloads; clearEffect nulls it so that the next load
        // acquires a fresh slot.
        if (this.effect == null) {
            this.effect = (Projectile) this.engine.scene.acquireUnitSlot(16, -1);
            this.effect.activate(0, this.posX, this.posY, this.baseY);
        }

        return true;
    }

    /**
     * Called once per tick for behaviour. A hit queued in attackState takes priority over the
     * state machine, and both paths clear attackState and carryX afterwards, so each queued hit is
     * handled exactly once. A stage-specific defeat check runs first and returns early after
     * handing control to the scene.
     */
    public final void think() {
        if (!this.finished) {
            Projectile impact;
            if (this.attackState == 1 || this.attackState == 4 || this.attackState == 6 || this.attackState == 5) {
                // facing is kept in the sign bit of the frame flags
                this.direction = this.facing << 31;
            }

            // A hit arriving while already in state 13 switches the enemy to frame 12. With
            // attackState 1 it also replays the knock-back arc from spawnAction: a 12288 push away
            // from its facing and a 9216 lift.
            if (this.attackState != 0 && this.state == 13) {
                this.setFrame(12 | this.direction);
                if (this.attackState == 1) {
                    this.maxLimit = 10;
                    this.physicsOn = false;
                    this.recoverTimer = 12;
                    this.posX += this.direction == 0 ? -12288 : 12288;
                    this.posY -= 9216;
                    this.desiredDx = this.direction == 0 ? -12288 : 12288;
                    this.desiredDy = -9216;
                }
            }

            // In stages 1 and 2 the enemy is not killed but stands down at health below 100. It is
            // put back on the ground facing the target, scrolling is unlocked to the full map
            // width, the player is reset, and the scene jumps to step 27. The physicsOn check
            // keeps this from triggering in mid-air.
            if (Arena.stageIndex == 1 || Arena.stageIndex == 2) {
                if (this.health < 100 && this.physicsOn) {
                    this.removed = true;
                    this.posY = this.baseY;
                    this.cooldown = 0;
                    this.loops = true;
                    this.engine.scene.scrollLocked = false;
                    if (this.posX > this.target.posX) {
                        this.setFrame(-2147483648);
                    } else {
                        this.setFrame(0);
                    }

                    this.desiredDy = 0;
                    this.desiredDx = 0;
                    this.effectTimer = 0;
                    this.clampX();
                    this.engine.scene.transitionTimer = -1;
                    this.priority = 0;
                    this.engine.scene.scrollMaxX = this.engine.mapWidth;
                    this.finished = true;
                    this.engine.resetPlayer();
                    ActorList.phase = 1;
                    this.engine.scene.stepIndex = 27;
                    this.engine.scene.cooldown = 12;
                    this.engine.pressedKeys = 0;
                    return;
                }
            } else if (Arena.stageIndex == 3 && this.health <= 0 && this.physicsOn) {
                this.removed = true;
                this.loops = true;
                this.posY = this.baseY;
                this.cooldown = 0;
                this.engine.scene.scrollLocked = false;
                if (this.posX > this.target.posX) {
                    this.setFrame(-2147483648);
                } else {
                    this.setFrame(0);
                }

                this.desiredDy = 0;
                this.desiredDx = 0;
                this.removed = true;
                this.effectTimer = 0;
                this.priority = 0;
                this.clampX();
                this.engine.resetPlayer();
                ActorList.phase = 1;
                this.engine.scene.stepIndex = 39;
                this.engine.scene.cooldown = 12;
                this.engine.pressedKeys = 0;
                return;
            }

            // && binds tighter than ||, so attackStates 3, 4 and 6 are always applied. States 1, 2
            // and 5 are applied only when the enemy is not in state 10, 12 or 14; otherwise the
            // hit is dropped and the state machine runs.
            if (this.attackState == 3 || this.attackState == 4 || this.attackState == 6 || (this.attackState == 1 || this.attackState == 2 || this.attackState == 5) && this.state != 10 && this.state != 12 && this.state != 14) {
                // An impact projectile (type 17) is spawned for hit types 1 to 3 and 6, but not
                // for 4 or 5.
                if (this.attackState >= 1 && this.attackState <= 3 || this.attackState == 6) {
                    impact = (Projectile) this.engine.scene.acquireUnitSlot(17, -1);
                    impact.owner = this;
                    impact.activate(0, this.posX, this.posY, this.baseY);
                }

                this.spawnAction();
                this.attackState = 0;
                this.carryX = 0;
            } else {
                this.runStateMachine();
                this.attackState = 0;
                this.carryX = 0;
            }
        } else if (Arena.stageIndex == 1 || Arena.stageIndex == 2) {
            // After the stand-down the enemy keeps turning toward the player while the scene plays
            // out.
            this.correctFacing();
        }

    }

    /**
     * Plays the scripted sequence chosen by step. turnCount is decremented at the end of every
     * call, so within a step the higher turnCount checks fire first in time. For step 4 that order
     * is: stop at 49, frames 2, 2 and 3 at 40, 36 and 32, frame 0 at 28, blinking over 27 to 21,
     * then a dash at 20.
     */
    public final void onFrame(int step) {
        if (step == 1) {
            // maxLimit selects the variant here: 1 faces left and later walks horizontally, while
            // any other value faces right and later moves vertically.
            if (this.turnCount == 49) {
                if (this.maxLimit == 1) {
                    this.setFrame(-2147483648);
                } else {
                    this.setFrame(0);
                }
            } else if (this.turnCount == 20) {
                this.setFrame(1);
                if (this.maxLimit == 1) {
                    this.desiredDx = this.speedX;
                } else {
                    this.desiredDy = this.speedY;
                }
            }
        } else if (step == 2) {
            if (this.turnCount == 49) {
                this.setFrame(-2147483648);
                this.desiredDy = 0;
                this.desiredDx = 0;
            } else if (this.turnCount == 20) {
                this.setFrame(1);
                this.desiredDx = this.speedX;
            }
        } else if (step == 3) {
            if (!this.inView() && this.state == 1) {
                this.engine.scene.subPhase = 1;
            }
        } else if (step == 4) {
            if (this.turnCount == 49) {
                this.setFrame(0);
                this.desiredDy = 0;
                this.desiredDx = 0;
                this.blinkTimer = 0;
            } else if (this.turnCount == 40) {
                this.setFrame(2);
            } else if (this.turnCount == 36) {
                this.setFrame(2);
            } else if (this.turnCount == 32) {
                this.setFrame(3);
            } else if (this.turnCount == 28) {
                this.setFrame(0);
            } else if (this.turnCount >= 21 && this.turnCount <= 27) {
                // turnCount % 2 alternates blinkTimer between 1 and 0 on successive ticks, which
                // gives seven ticks of flicker.
                this.blinkTimer = this.turnCount % 2;
            } else if (this.turnCount == 20) {
                this.setFrame(6);
                this.desiredDx = this.dashSpeed;
            }
        } else if (step == 5) {
            if (this.turnCount == 50) {
                this.setFrame(6);
                // Aims at a point 20480 past the target and covers a twelfth of the gap per tick,
                // truncated toward zero. With posX 0 and target 40960, (40960 + 20480) / 12 gives
                // 5120.
                this.desiredDx = (this.target.posX + 20480 - this.posX) / 12;
            } else if (this.turnCount == 35) {
                this.setFrame(11);
                this.desiredDx = 0;
            }
        } else if (step == 6 || step == 9) {
            if (this.turnCount == 18) {
                // -2147483637 is the sign bit plus 11, so other stages end facing left in frame
                // 11, while stages 1 and 2 end facing left in frame 0.
                if (Arena.stageIndex != 1 && Arena.stageIndex != 2) {
                    this.setFrame(-2147483637);
                } else {
                    this.setFrame(-2147483648);
                }

                this.desiredDy = 0;
                this.desiredDx = 0;
                this.stateTimer = 0;
                // Clearing finished hands control back to think's normal path once the script is
                // done.
                this.finished = false;
            }
        } else if (step == 7) {
            if (this.turnCount == 49) {
                this.setFrame(-2147483648);
                this.desiredDy = 0;
                this.desiredDx = 0;
            } else if (this.turnCount == 15) {
                this.setFrame(1);
                this.desiredDy = -this.speedX;
            }
        }

        // Decrements on every call, whatever the step, including steps with no match.
        --this.turnCount;
    }

    /**
     * Per-tick behaviour keyed on state, using the dx2 and dy2 from the last update. Idle (0) and
     * walk (1) roll for attacks. 2, 3, 4 and 6 are attack animations that land hits on specific
     * animTime frames, and 7, 9 and 10 run the charge and its release. 11 to 14 handle being hit,
     * airborne and recovering. Most branches return to frame 0 with a small randomised stateTimer.
     */
    private void runStateMachine() {
        switch (this.state) {
            case 0:
                // Choice 2 dashes toward the facing side: direction 0 faces +X, so the dash is
                // +dashSpeed. Choice 3 waits 15 ticks in frame 7 and spawns the charge projectile
                // above the enemy.
                if (this.rollAttack()) {
                    this.desiredDy = 0;
                    this.desiredDx = 0;
                    if (this.choice == 1) {
                        this.setFrame(2 | this.direction);
                    } else if (this.choice == 2) {
                        this.setFrame(6 | this.direction);
                        this.desiredDy = 0;
                        this.desiredDx = this.direction == 0 ? this.dashSpeed : -this.dashSpeed;
                    } else if (this.choice == 3) {
                        this.setFrame(7 | this.direction);
                        this.stateTimer = 15;
                        Projectile charge = (Projectile) this.engine.scene.acquireUnitSlot(16, -1);
                        charge.owner = this;
                        charge.activate(18, this.posX, this.posY - 20480, 10000000);
                    } else if (this.choice == 4) {
                        if (this.kind == 0) {
                            this.desiredDy = -20480;
                            this.physicsOn = false;
                        }

                        this.setFrame(3 | this.direction);
                        this.desiredDy = 0;
                        this.desiredDx = 0;
                    }
                } else {
                    // With no attack, idle lasts stateTimer ticks and then switches to frame 1
                    // with a fresh timer of at least 10.
                    --this.stateTimer;
                    if (this.stateTimer <= 0) {
                        this.setFrame(1 | this.direction);
                        // random(16) is raised to at least 10 by the check below, so short rolls
                        // never give a twitchy idle.
                        this.stateTimer = GameMIDlet.random(16);
                        if (this.stateTimer < 10) {
                            this.stateTimer = 10;
                        }
                    }
                }

                // Corrects facing every idle tick, whether or not an attack started.
                this.correctFacing();
                break;
            case 1:
                if (this.rollAttack()) {
                    this.desiredDy = 0;
                    this.desiredDx = 0;
                    if (this.choice == 1) {
                        this.setFrame(2 | this.direction);
                    } else if (this.choice == 2) {
                        this.setFrame(6 | this.direction);
                        this.desiredDy = 0;
                        this.desiredDx = this.direction == 0 ? this.dashSpeed : -this.dashSpeed;
                    } else if (this.choice == 3) {
                        this.setFrame(7 | this.direction);
                        this.stateTimer = 15;
                        Projectile charge = (Projectile) this.engine.scene.acquireUnitSlot(16, -1);
                        charge.owner = this;
                        charge.activate(18, this.posX, this.posY - 20480, 10000000);
                    } else if (this.choice == 4) {
                        if (this.kind == 0) {
                            this.desiredDy = -20480;
                            this.physicsOn = false;
                        }

                        this.setFrame(3 | this.direction);
                        this.desiredDy = 0;
                        this.desiredDx = 0;
                    }
                } else if (this.idleTimer > 0) {
                    // While idleTimer runs, the last chase velocity stays in effect, because no
                    // new decision is made.
                    --this.idleTimer;
                } else {
                    --this.stateTimer;
                    if (this.stateTimer <= 0) {
                        this.setFrame(0 | this.direction);
                        this.stateTimer = GameMIDlet.random(8);
                        if (this.stateTimer < 4) {
                            this.stateTimer = 4;
                        }

                        // When the walk timer ends, the enemy stops and returns to frame 0 for at
                        // least 4 ticks.
                        this.desiredDx = this.desiredDy = 0;
                    } else if (this.kind == 1) {
                        this.chaseTargetAlt();
                    } else {
                        this.chaseTarget();
                    }
                }

                this.correctFacing();
                break;
            case 2:
                // Kind 1's strike is ranged: on animTime 2 it fires a hostile type 10 projectile
                // instead of checking contact.
                if (this.kind == 1) {
                    if (this.animTime == 2) {
                        Projectile shot = (Projectile) this.engine.scene.acquireUnitSlot(16, -1);
                        shot.owner = this;
                        shot.friendly = false;
                        shot.activate(10, this.posX, this.posY, this.baseY);
                    }

                    if (this.isAnimDone()) {
                        this.setFrame(0 | this.direction);
                        this.stateTimer = GameMIDlet.random(8);
                        if (this.stateTimer < 4) {
                            this.stateTimer = 4;
                        }
                    }
                } else if ((this.kind != 0 || this.animTime != 1) && (this.kind != 2 || this.animTime != 2)) {
                    // Frames other than the contact frame wait for the animation to finish and
                    // then chain into frame 3.
                    if (this.isAnimDone()) {
                        this.desiredDx = this.desiredDy = 0;
                        this.setFrame(3 | this.direction);
                    }
                } else {
                    // Kind 0 checks contact on animTime 1 and kind 2 on animTime 2.
                    this.grabTarget();
                }
            // Case 2 falls through to this shared break.
            case 5:
            case 8:
            default:
                break;
            case 3:
                // Second combo hit: contact on animTime 1, then chaining into frame 4. Kind 0 also
                // leaps 20480 up with physics off, so baseY keeps the ground line while it is in
                // the air.
                if (this.animTime == 1) {
                    this.grabTarget();
                }

                if (this.isAnimDone()) {
                    this.desiredDx = this.desiredDy = 0;
                    this.setFrame(4 | this.direction);
                    if (this.kind == 0) {
                        this.posY -= 20480;
                        this.desiredDy = -20480;
                        this.physicsOn = false;
                    }
                }
                break;
            case 4:
                // The heavy attack lands on a kind-specific frame: kind 2 on 3, kind 1 on 2, and
                // kind 0 on 2 while also dropping at 20480 per tick. When the animation ends, the
                // enemy snaps to baseY and physics is turned back on.
                if (this.kind != 2 || this.animTime != 3) {
                    if (this.kind != 1 || this.animTime != 2) {
                        if (this.kind == 0 && this.animTime == 2) {
                            this.desiredDy = 20480;
                            this.grabTarget();
                        } else if (this.isAnimDone()) {
                            this.desiredDx = this.desiredDy = 0;
                            this.posY = this.baseY;
                            this.physicsOn = true;
                            this.stateTimer = 4;
                            this.setFrame(0 | this.direction);
                        }
                    } else {
                        this.grabTarget();
                    }
                } else {
                    this.grabTarget();
                }
                break;
            case 6:
                this.grabTarget();
                // A landed hit during case 6 chains into frame 3; otherwise the enemy returns to
                // idle when the animation ends.
                if (this.holding) {
                    this.setFrame(3 | this.direction);
                    this.desiredDy = this.desiredDx = 0;
                    this.holding = false;
                } else if (this.isAnimDone()) {
                    this.setFrame(0 | this.direction);
                    this.stateTimer = GameMIDlet.random(4);
                    if (this.stateTimer < 2) {
                        this.stateTimer = 2;
                    }

                    this.desiredDy = this.desiredDx = 0;
                }
                break;
            case 7:
                // The charge wind-up from choice 3 counts down here before the release frame 10.
                // Kind 0 jumps 30720 up for it with physics off.
                --this.stateTimer;
                if (this.stateTimer <= 0) {
                    this.setFrame(10 | this.direction);
                    if (this.kind == 0) {
                        this.posY -= 30720;
                        this.physicsOn = false;
                    }
                }
                break;
            case 9:
                // The special release differs by kind. Kind 0 spawns a blast plus three shards on
                // animTime 1. Kind 1 starts the 80-tick spark burst in update. Kind 2 scatters
                // seven shards on animTime 5.
                if (this.kind == 0 && this.animTime == 1) {
                    GameMIDlet.playSound(5, 1, 110);
                    Projectile blast = (Projectile) this.engine.scene.acquireUnitSlot(16, -1);
                    blast.activate(14, this.posX, this.posY, this.baseY);

                    for (int i = 0; i < 3; ++i) {
                        Projectile shard = (Projectile) this.engine.scene.acquireUnitSlot(16, -1);
                        shard.friendly = false;
                        shard.owner = this;
                        shard.activate(2, this.posX, this.posY, this.baseY);
                    }
                } else if (this.kind == 1 && this.animTime == 1) {
                    GameMIDlet.playSound(3, 1, 110);
                    this.effectTimer = 80;
                } else if (this.kind == 2 && this.animTime == 5) {
                    GameMIDlet.playSound(6, 1, 110);

                    // The seven positions are the four diagonals at 20480, the centre, and 30720
                    // to each side, with baseY moved along with posY.
                    for (int i = 0; i < 7; ++i) {
                        Projectile shard = (Projectile) this.engine.scene.acquireUnitSlot(16, -1);
                        shard.friendly = false;
                        shard.owner = this;
                        if (i == 0) {
                            shard.activate(8, this.posX + 20480, this.posY + 20480, this.baseY + 20480);
                        } else if (i == 1) {
                            shard.activate(8, this.posX + 20480, this.posY - 20480, this.baseY - 20480);
                        } else if (i == 2) {
                            shard.activate(8, this.posX - 20480, this.posY - 20480, this.baseY - 20480);
                        } else if (i == 3) {
                            shard.activate(8, this.posX - 20480, this.posY + 20480, this.baseY + 20480);
                        } else if (i == 4) {
                            shard.activate(8, this.posX, this.posY, this.baseY);
                        } else if (i == 5) {
                            shard.activate(8, this.posX + 30720, this.posY, this.baseY);
                        } else {
                            shard.activate(8, this.posX - 30720, this.posY, this.baseY);
                        }
                    }
                }

                // After the special, the enemy goes idle with a stateTimer of at least 2.
                if (this.isAnimDone()) {
                    this.setFrame(0 | this.direction);
                    this.stateTimer = GameMIDlet.random(4);
                    if (this.stateTimer < 2) {
                        this.stateTimer = 2;
                    }
                }
                break;
            case 10:
                // On the landing frame, kind 0 comes back to the ground line. Every kind plays its
                // sound and sets a 16-tick effectTimer for periodic sparks.
                if (this.animTime == 1) {
                    if (this.kind == 0) {
                        GameMIDlet.playSound(5, 1, 110);
                        this.posY = this.baseY;
                        this.physicsOn = true;
                    } else if (this.kind == 1) {
                        GameMIDlet.playSound(3, 1, 110);
                    } else {
                        GameMIDlet.playSound(4, 1, 110);
                    }

                    this.effectTimer = 16;
                }

                if (this.isAnimDone()) {
                    this.setFrame(0 | this.direction);
                    this.stateTimer = GameMIDlet.random(4);
                    if (this.stateTimer < 2) {
                        this.stateTimer = 2;
                    }
                }
                break;
            case 11:
                // Hit stun: recoverTimer was set by spawnAction (2 for hit type 1), and when it
                // ends the enemy idles for at least 5 ticks.
                --this.recoverTimer;
                if (this.recoverTimer <= 0) {
                    this.setFrame(0 | this.direction);
                    this.desiredDx = this.desiredDy = 0;
                    this.stateTimer = GameMIDlet.random(10);
                    if (this.stateTimer < 5) {
                        this.stateTimer = 5;
                    }
                }
                break;
            case 12:
            case 13:
                // Airborne after a hit. Positions move freely here while baseY stays fixed,
                // because physicsOn is false, so posY above baseY means in the air. paused comes
                // from hit type 3 and turns its launch into a fall of 15360 per tick after one
                // tick.
                if (this.paused) {
                    this.paused = false;
                    this.desiredDy = 15360;
                } else if (this.grounded) {
                    // grounded and blocked are set by the wall bounce below: the first tick falls
                    // at 15360, and the enemy lands once it reaches baseY.
                    if (this.blocked) {
                        this.blocked = false;
                        this.desiredDy = 15360;
                    }

                    if (this.posY >= this.baseY) {
                        this.physicsOn = true;
                        this.desiredDy = this.desiredDx = 0;
                        this.posY = this.baseY;
                        this.setFrame(14 | this.direction);
                        this.grounded = false;
                    }
                } else if (Math.abs(this.desiredDx) == 30720) {
                    // bounce back off the arena walls
                    if (this.posX <= Arena.cameraX + 8192 || this.posX > Arena.cameraX + Arena.viewWidth - 8192) {
                        // The 8192 margin inside the camera edges keeps a thrown enemy on screen.
                        // Hitting it halves and reverses the horizontal speed, so 30720 becomes
                        // -15360, and launches it up at 15360.
                        if (this.posX <= Arena.cameraX + 8192) {
                            this.posX = Arena.cameraX + 8192;
                        } else if (this.posX > Arena.cameraX + Arena.viewWidth - 8192) {
                            this.posX = Arena.cameraX + Arena.viewWidth - 8192;
                        }

                        this.engine.scene.spawnTimer = 2;
                        // Dividing before negating matters only for odd speeds; for 30720 either
                        // order gives -15360.
                        this.desiredDx = -(this.desiredDx / 2);
                        this.desiredDy = -15360;
                        this.blocked = true;
                        this.grounded = true;
                    }
                } else if (this.desiredDx != 0) {
                    // maxLimit counts down once per tick from 10 for a knock-back. At 9 the rise
                    // turns into a 9216 fall. The first touch of baseY at that speed sets up a
                    // small bounce of -6144.
                    if (this.maxLimit == 9) {
                        this.desiredDy = 9216;
                    } else if (this.posY == this.baseY && this.desiredDy == 9216) {
                        // minLimit is set one below the current count, so the very next tick
                        // matches it.
                        this.minLimit = this.maxLimit - 1;
                        this.desiredDy = -6144;
                    } else if (this.maxLimit == this.minLimit) {
                        // That next tick halves the horizontal speed and falls at 6144. minLimit
                        // 10000 is out of range of the countdown, so the bounce happens only once.
                        this.desiredDx /= 2;
                        this.desiredDy = 6144;
                        this.minLimit = 10000;
                    } else if (this.posY >= this.baseY) {
                        this.setFrame(14 | this.direction);
                        this.desiredDy = this.desiredDx = 0;
                        this.posY = this.baseY;
                        this.physicsOn = true;
                    }

                    // Decremented on every knock-back tick, even after the checks above have
                    // fired.
                    --this.maxLimit;
                } else {
                    // Hit type 2 launches straight up with maxLimit 6. Two ticks later, at 4, it
                    // falls at 18432 and lands when posY equals baseY.
                    if (this.maxLimit == 4) {
                        this.desiredDy = 18432;
                    } else if (this.posY == this.baseY) {
                        this.setFrame(14 | this.direction);
                        this.desiredDy = this.desiredDx = 0;
                        this.physicsOn = true;
                    }

                    --this.maxLimit;
                }

                // Stays airborne only while above or at the ground line with some velocity left.
                // Sinking below baseY, or coming to a stop, forces a landing in frame 14 and
                // clears all airborne flags.
                if (this.posY <= this.baseY && (this.desiredDx != 0 || this.desiredDy != 0)) {
                    break;
                }

                // Snapping to baseY corrects any overshoot from the last fall step.
                this.posY = this.baseY;
                this.desiredDy = this.desiredDx = 0;
                this.physicsOn = true;
                this.setFrame(14 | this.direction);
                this.grounded = false;
                this.blocked = false;
                this.paused = false;
                break;
            case 14:
                // Getting up after a landing. Stage 5 never leaves state 14 through this path.
                if (Arena.stageIndex != 5) {
                    --this.recoverTimer;
                    if (this.recoverTimer <= 0) {
                        if (this.health > 0) {
                            int roll = GameMIDlet.random(2);
                            if (roll == 0) {
                                this.setFrame(9 | this.direction);
                            } else {
                                this.setFrame(0 | this.direction);
                                this.stateTimer = 2;
                            }
                        } else if (Arena.stageIndex == 8) {
                            // A defeat in stage 8 changes the arena's global screen and stage
                            // instead of getting up.
                            Arena.screenState = 5;
                            Arena.stageIndex = 10;
                        } else {
                            this.setFrame(0 | this.direction);
                            this.stateTimer = 2;
                        }
                    }
                }
        }

    }

    /**
     * Frees this enemy's slot and its effect's slot in ActorList.activeUnits.
     */
    public final void deactivate() {
        this.removed = false;
        this.clearEffect();
        // slotIndex is the index that acquireUnitSlot assigned; nulling it lets the scene hand the
        // slot out again.
        ActorList.activeUnits[this.slotIndex] = null;
    }

    /**
     * Releases the companion effect's slot and drops the reference, so a later load acquires a new
     * one.
     */
    protected final void clearEffect() {
        if (this.effect != null) {
            this.effect.removed = false;
            ActorList.activeUnits[this.effect.slotIndex] = null;
            this.effect = null;
        }

    }

    /**
     * Applies a hit queued by the other fighter. A nonzero carryX first attaches a held effect of
     * type 13, 11 or 15, then attackState or zero health selects the reaction. Each reaction sets
     * the frame, the launch velocity and the timers that cases 11 to 14 then play out.
     */
    public final void spawnAction() {
        // An existing heldEffect is kept; only its stateTimer is refreshed.
        if (this.carryX != 0) {
            if (this.heldEffect == null) {
                switch (this.carryX) {
                    case 1:
                        this.heldEffect = (Projectile) this.engine.scene.acquireUnitSlot(16, -1);
                        this.heldEffect.owner = this;
                        this.heldEffect.activate(13, this.posX, this.posY, this.baseY);
                        break;
                    case 2:
                        this.heldEffect = (Projectile) this.engine.scene.acquireUnitSlot(16, -1);
                        this.heldEffect.owner = this;
                        this.heldEffect.activate(11, this.posX, this.posY, this.baseY);
                        this.loops = false;
                        break;
                    case 3:
                        this.heldEffect = (Projectile) this.engine.scene.acquireUnitSlot(16, -1);
                        this.heldEffect.owner = this;
                        this.heldEffect.activate(15, this.posX, this.posY, this.baseY);
                        this.heldEffect.friendly = true;
                }
            }

            // Copies recoverTimer before the reactions below change it, so the held effect gets
            // the previous value.
            this.heldEffect.stateTimer = this.recoverTimer;
        }

        // Cleared here and again in think, so one carry request attaches at most once.
        this.carryX = 0;
        // Zero health launches a knock-back: a 12288 push opposite the facing, a lift of 9216, and
        // maxLimit 10 for the arc in case 12. Because physicsOn is cleared just before, the branch
        // picks frame 12.
        if (this.health <= 0) {
            this.engine.scene.flashTimer = 20;
            this.maxLimit = 10;
            this.physicsOn = false;
            this.recoverTimer = 12;
            this.posX += this.direction == 0 ? -12288 : 12288;
            this.posY -= 9216;
            if (this.physicsOn) {
                this.setFrame(13 | this.direction);
            } else {
                this.setFrame(12 | this.direction);
            }

            this.grounded = false;
            this.blocked = false;
            this.paused = false;
            this.desiredDx = this.direction == 0 ? -12288 : 12288;
            this.desiredDy = -9216;
        } else if (this.attackState == 4 || this.kind == 0 && this.state == 4) {
            // Hit type 4, or any hit while kind 0 is in its heavy attack, gives the same
            // knock-back without the screen flash.
            this.maxLimit = 10;
            this.physicsOn = false;
            this.recoverTimer = 12;
            this.posX += this.direction == 0 ? -12288 : 12288;
            this.posY -= 9216;
            if (this.physicsOn) {
                this.setFrame(13 | this.direction);
            } else {
                this.setFrame(12 | this.direction);
            }

            this.desiredDx = this.direction == 0 ? -12288 : 12288;
            this.desiredDy = -9216;
        } else if (this.attackState == 1) {
            // Hit type 1 is a short stagger: frame 11 for 2 ticks in case 11, passing the hit on
            // to the held effect.
            if (this.heldEffect != null) {
                this.heldEffect.attackState = 1;
            }

            this.setFrame(11 | this.direction);
            this.desiredDy = this.desiredDx = 0;
            this.recoverTimer = 2;
        } else if (this.attackState == 2) {
            // Hit type 2 pops the enemy straight up by 18432 with maxLimit 6, which case 12 uses
            // to time the fall.
            this.recoverTimer = 12;
            this.physicsOn = false;
            this.maxLimit = 6;
            this.posY -= 18432;
            this.desiredDx = 0;
            this.desiredDy = -18432;
            this.setFrame(13 | this.direction);
        } else if (this.attackState == 3) {
            // Hit type 3 throws the enemy back at 15360 and up at 30720 from the ground line;
            // paused makes case 12 switch to falling after one tick.
            this.recoverTimer = 12;
            this.posY = this.baseY;
            this.physicsOn = false;
            this.desiredDx = this.direction == 0 ? -15360 : 15360;
            this.desiredDy = -30720;
            this.paused = true;
            this.grounded = false;
            this.blocked = false;
            this.engine.scene.spawnTimer = 2;
            this.setFrame(12 | this.direction);
        } else if (this.attackState == 6) {
            // Hit type 6 is a fast throw at 30720 horizontally. That exact speed is what lets case
            // 12 recognise it and bounce it off the screen edge.
            this.setFrame(12 | this.direction);
            this.posX += this.direction == 0 ? -30720 : 30720;
            this.physicsOn = false;
            this.recoverTimer = 12;
            this.grounded = false;
            this.blocked = false;
            this.paused = false;
            this.posY -= 18432;
            this.desiredDx = this.direction == 0 ? -30720 : 30720;
            this.desiredDy = 0;
        } else if (this.attackState == 5) {
            this.desiredDy = 0;
            this.desiredDx = 0;
            this.setFrame(11 | this.direction);
        }

    }

    /**
     * Deals its damage (8 after load) if the target is in contact. It then turns the target
     * toward this enemy and queues a hit type on it: 2 from the strike, kind-specific 3, 4 or 6
     * from the heavy attack, and 1 otherwise.
     */
    public final void grabTarget() {
        if (this.hitsHostile(this.target)) {
            this.target.health -= this.damage;
            // holding lets case 6 chain into the next attack after a landed hit.
            this.holding = true;
            // The target ends up facing the opposite way to this enemy's facing value.
            this.target.facing = this.direction == 0 ? 1 : 0;
            if (this.state == 3) {
                this.target.attackState = 2;
            } else if (this.state == 4) {
                if (this.kind == 0) {
                    this.target.attackState = 3;
                } else if (this.kind == 1) {
                    this.target.attackState = 4;
                } else {
                    this.target.attackState = 6;
                }
            } else {
                this.target.attackState = 1;
            }
        }

    }

    /**
     * Decides whether to attack this tick and stores the pick in choice. It never attacks a target
     * in state 12 or 14, and it needs a 0 from random(rollChance) while the target is alive. A
     * further 0 from random(6) while in view picks the charge (3).
     */
    private boolean rollAttack() {
        // States 12 and 14 are the same airborne and getting-up values this class uses for itself,
        // so a downed target is left alone.
        if (this.target.state != 12 && this.target.state != 14) {
            int roll = GameMIDlet.random(this.rollChance);
            if (roll == 0 && this.target.isAlive()) {
                if (GameMIDlet.random(6) == 0 && this.inView()) {
                    this.choice = 3;
                    return true;
                } else {
                    // Kind 1 strikes (1) only from beyond nearRange, since its strike is a shot,
                    // and uses the heavy attack (4) up close. With closeRange 5120 and nearRange
                    // 10240, dy2 3000 and dx2 15000 in view give 1, and dx2 8000 gives 4.
                    if (this.kind == 1) {
                        if (this.dy2 < this.closeRange && this.dx2 > this.nearRange && this.inView()) {
                            this.choice = 1;
                            return true;
                        }

                        if (this.dy2 <= this.closeRange && this.dx2 <= this.nearRange) {
                            this.choice = 4;
                            return true;
                        }
                    } else if (this.dy2 <= this.closeRange && this.dx2 <= this.nearRange) {
                        this.choice = 1;
                        return true;
                    }

                    // The dash (2) covers up to twice nearRange. For kind 0 with dy2 5000, dx2
                    // 80000 dashes because 80000 is no more than 102400.
                    if (this.dy2 <= this.closeRange && this.dx2 <= 2 * this.nearRange) {
                        this.choice = 2;
                        return true;
                    } else {
                        return false;
                    }
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Turns toward the target with a 10240 dead zone, so small crossings do not flip it back and
     * forth. Direction 0 faces +X: at posX 50000, a target at 45000 leaves the facing unchanged,
     * and one at 30000 flips it.
     */
    protected final void correctFacing() {
        // Passing the current state keeps the animation and changes only the facing bit.
        if (this.direction == 0 && this.posX - this.target.posX > 10240) {
            this.setFrame(this.state | -2147483648);
        } else if (this.direction != 0 && this.target.posX - this.posX > 10240) {
            this.setFrame(this.state);
        }

    }

    /**
     * Walk decision for kinds other than 1.
     */
    private void chaseTarget() {
        int rollY = GameMIDlet.random(3);
        int rollX = GameMIDlet.random(3);
        // Off screen, the enemy walks toward the camera and then holds that course for 10 ticks
        // through idleTimer.
        if (!this.inView()) {
            this.idleTimer = 10;
            this.desiredDy = 0;
            this.desiredDx = this.posX <= Arena.cameraX ? this.speedX : -this.speedX;
        } else if (this.dx2 <= 15360) {
            this.idleTimer = 8;
            this.desiredDy = 0;
            this.desiredDx = this.posX <= this.target.posX ? this.speedX : -this.speedX;
        } else if (this.dx2 < this.farRange && this.dy2 < this.midRange) {
            // Within farRange and midRange it wanders: each axis independently rolls still, plus
            // or minus, from rollX and rollY.
            switch (rollX) {
                case 0:
                    this.desiredDx = 0;
                    break;
                case 1:
                    this.desiredDx = this.speedX;
                    break;
                case 2:
                    this.desiredDx = -this.speedX;
            }

            switch (rollY) {
                case 0:
                    this.desiredDy = 0;
                    break;
                case 1:
                    this.desiredDy = this.speedY;
                    break;
                case 2:
                    this.desiredDy = -this.speedY;
            }
        } else if (this.dx2 >= this.farRange) {
            // Beyond farRange it closes horizontally. Otherwise, when vertically off by midRange
            // or more, it aligns vertically.
            this.desiredDx = this.posX < this.target.posX ? this.speedX : -this.speedX;
            this.desiredDy = 0;
        } else if (this.dy2 >= this.midRange) {
            this.desiredDx = 0;
            this.desiredDy = this.posY < this.target.posY ? this.speedY : -this.speedY;
        }

    }

    /**
     * Walk decision for kind 1, which holds a band between farRange and twice farRange (30720 to
     * 61440 with load's values) so that its shot can reach.
     */
    private void chaseTargetAlt() {
        int rollY = GameMIDlet.random(3);
        int rollX = GameMIDlet.random(3);
        if (!this.inView()) {
            this.idleTimer = 10;
            this.desiredDy = 0;
            this.desiredDx = this.posX <= Arena.cameraX ? this.speedX : -this.speedX;
        } else if (this.dx2 <= 15360) {
            this.idleTimer = 8;
            this.desiredDy = 0;
            this.desiredDx = this.posX <= this.target.posX ? this.speedX : -this.speedX;
        } else if (this.dx2 <= this.farRange) {
            // Inside farRange but outside the 15360 near zone, it backs away from the target.
            this.desiredDx = this.posX < this.target.posX ? -this.speedX : this.speedX;
            this.desiredDy = 0;
        } else if (this.dx2 >= 2 * this.farRange) {
            // At 61440 or more it moves back toward the target.
            this.desiredDx = this.posX < this.target.posX ? this.speedX : -this.speedX;
            this.desiredDy = 0;
        } else {
            // Inside the band it first lines up vertically to within closeRange, then wanders
            // randomly.
            if (this.dy2 >= this.closeRange) {
                this.desiredDy = this.posY < this.target.posY ? this.speedY : -this.speedY;
                this.desiredDx = 0;
                return;
            }

            switch (rollX) {
                case 0:
                    this.desiredDx = 0;
                    break;
                case 1:
                    this.desiredDx = this.speedX;
                    break;
                case 2:
                    this.desiredDx = -this.speedX;
            }

            switch (rollY) {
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
     * Moves the enemy one tick and refreshes the values that think reads. The desired velocity is
     * copied, checked against the tile map, and then applied. The ground line follows posY only
     * while physics is on, the companion effect follows, and dx2 and dy2 are remeasured. Finally
     * any effectTimer countdown emits its sparks.
     */
    public final void update() {
        this.advanceAnim();
        // Behaviour code sets only desiredDx and desiredDy; the stop checks adjust dx and dy
        // before the move.
        this.dx = this.desiredDx;
        this.dy = this.desiredDy;
        // Only the side in the direction of travel is checked against the tile map.
        if (this.dy > 0) {
            this.stopAtBottom(this.engine.tileMap);
        } else if (this.dy < 0) {
            this.stopAtTop(this.engine.tileMap);
        }

        this.posX += this.dx;
        this.posY += this.dy;
        // With physics off, baseY stays frozen as the ground line that the airborne logic in cases
        // 12 and 13 compares against.
        if (this.physicsOn) {
            this.baseY = this.posY;
        }

        // A defeated enemy is kept 8192 inside the camera edges.
        if (this.health <= 0) {
            if (this.posX < Arena.cameraX + 8192) {
                this.posX = Arena.cameraX + 8192;
            } else if (this.posX > Arena.cameraX + Arena.viewWidth - 8192) {
                this.posX = Arena.cameraX + Arena.viewWidth - 8192;
            }
        }

        // The effect is placed on the ground line, not at posY, so it stays put during jumps.
        if (this.effect != null) {
            this.effect.posX = this.posX;
            this.effect.posY = this.baseY;
            this.effect.baseY = this.baseY;
        }

        if (this.cooldown > 0) {
            --this.cooldown;
        }

        // Measured after the move, so the next think sees this tick's distances.
        this.dx2 = Math.abs(this.posX - this.target.posX);
        this.dy2 = Math.abs(this.baseY - this.target.baseY);
        // effectTimer is checked before it is decremented. Starting from 80, ticks 80 to 51 each
        // spawn two sparks, and reaching 50 resets it to 0, so the interval branch never runs
        // after a burst. Starting from 16 counts down to 0, with sparks on multiples of the
        // interval: 16, 12, 8 and 4 for interval 4, or eight ticks for kind 2's interval of 2.
        if (this.effectTimer != 0) {
            int interval;
            if (this.kind == 2) {
                interval = 2;
            } else {
                interval = 4;
            }

            // ticks 80..50 emit a dense burst, otherwise one spark every interval ticks
            Projectile spark;
            if (this.effectTimer >= 50 && this.effectTimer <= 80) {
                for (int i = 0; i < 2; ++i) {
                    spark = (Projectile) this.engine.scene.acquireUnitSlot(16, -1);
                    spark.owner = this;
                    spark.friendly = false;
                    spark.activate(5, this.posX, this.posY, this.baseY);
                    spark.animTime = -1;
                }
            } else if (this.effectTimer % interval == 0) {
                spark = (Projectile) this.engine.scene.acquireUnitSlot(16, -1);
                spark.friendly = false;
                spark.owner = this;
                if (this.kind == 1) {
                    spark.activate(6, this.posX, this.posY, this.baseY);
                } else if (this.kind == 2) {
                    spark.activate(9, this.posX, this.posY, this.baseY);
                } else {
                    spark.activate(3, this.posX, this.posY, this.baseY);
                }
            }

            --this.effectTimer;
            // Ends the burst at 50 instead of letting it fall into the periodic range.
            if (this.effectTimer == 50) {
                this.effectTimer = 0;
            }
        }

    }
}
