/*
 * Player-controlled fighter sprite using fixed-point coordinates, where a value shifted left by 10
 * is one unit (30720 is 30 units). load sets it up from checkpoint bytes or as a respawn. Each
 * tick, think first applies a hit recorded in attackState, then reads world.pressedKeys in
 * chooseMove and runs animation-end transitions in updateState. update moves, clamps and fires
 * timed projectile bursts. hitEnemies and performAttack push damage into other sprites and pooled
 * Projectile slots. Frames are an animation index ORed with direction, whose sign bit holds
 * facing.
 */
package game.enemy;

public final class Fighter extends Sprite {

	// Movement speed applied by onFrame when the frame countdown reaches 10
	public int startSpeed;
	// Score, a 16-bit value read from the checkpoint data
	public int score;
	// Longest combo of the stage
	public int maxCombo;
	// Number of hits landed; an effect spawns at 10, 15, 20 and 25
	public byte combo;
	// The combo as the scene last saw it
	public byte lastCombo;
	// Shot counter; every fourth shot is charged
	private int shotCount;
	// Timer for shot counter reset
	private int shotTimer;
	// Countdown set after landing a hit; a dash turns into an attack while it runs
	public int stunTimer;
	// Timer counting down during charged attack
	public int attackTimer;
	// Combo chain type (attack animation choice)
	private byte comboStep;

	// Charged attack energy level (0-100)
	public int energy;
	// Charge accumulated for the current special
	public int chargeTime;
	// Power level of current attack
	public int attackPower;
	// Remaining lives
	public byte lives;
	// True when a follow-up attack has been queued after a hit
	public boolean grabbing;
	// True after an attack connected with an opponent
	private boolean holding;

	// Reference to the arena (game world)
	private Arena world;
	// Effect sprite that follows the fighter
	public Projectile effect;
	// Dash speed
	public int dashSpeed;

	/**
	 * Creates a fighter entity.
	 *
	 * @param type   type index passed to the sprite
	 * @param entity entity data passed to the sprite
	 * @param world  Arena reference
	 */
	public Fighter(int type, Entity entity, Arena world) {
		super(type, entity);
		// world supplies the scene, tile map, camera window and key state used by every per-tick
		// method.
		this.world = world;
	}

	/**
	 * Loads or resets fighter to initial state.
	 * Called when round starts or fighter respawns.
	 *
	 * @param data Checkpoint data (null = respawn after losing a life)
	 * @return Always true
	 */
	public final boolean load(byte[] data) {
		// A non-null array is a fresh start: byte 0 gives lives, bytes 1 and 2 the score, byte 3
		// the palette; null means a respawn in place after losing a life.
		if (data != null) {
			setFrame(0);
			lives = data[0];
			// Bytes are masked with 0xFF so a negative byte does not sign-extend; e.g. 0x01 and
			// 0x2C build (1 << 8) | 44 = 300, and the result is then kept to 16 bits.
			score = data[1] & 0xFF;
			score <<= 8;
			score |= data[2] & 0xFF;
			score &= 0xFFFF;
			maxCombo = 0;
			posX = 30720;
			posY = 170 << 10;
			baseY = posY;
			palette = data[3];
			frame = 0;
			blinkTimer = 0;
			// The first stage starts with an empty energy bar; later stages start full at 100.
			if (Arena.stageIndex == 0) {
				energy = 0;
			} else {
				energy = 100;
			}
			attackTimer = 0;
		} else {
			lives--;
			desiredDy = 0;
			desiredDx = 0;
			energy = 100;
			setFrame((0 | direction));
			// Respawn grants a burst: attackTimer 24 with attackPower 50 makes update fire a
			// friendly projectile whenever the timer is a multiple of 4 (2 for kind 2). That is at
			// 24, 20, 16, 12, 8 and 4, six shots (twelve for kind 2), before attackPower drops to
			// 0.
			cooldown = 20;
			blinkTimer = 20;
			attackTimer = 24;
			world.scene.waitTimer = 10;
			attackPower = 50;
		}
		dy = 0;
		dx = 0;
		desiredDy = 0;
		desiredDx = 0;
		// hitEnemies only targets sprites with removed set, and release and updateState clear it
		// on other sprites or this one, so true here makes the fighter a possible target.
		removed = true;
		// minLimit starts far above any maxLimit count, so the bounce test in updateState cannot
		// match until a landing sets it.
		minLimit = 10000000;
		physicsOn = true;
		loops = true;
		// hitEnemies skips any sprite whose priority is 1, which places this fighter among the
		// sprites it never hits.
		priority = 1;
		shotCount = 0;
		shotTimer = 0;
		reach = 10;
		comboStep = 0;
		health = 100;
		combo = 0;
		lastCombo = 0;
		maxLimit = -100000000;
		chargeTime = 0;
		paused = false;
		grounded = false;
		blocked = false;
		dead = false;
		holding = false;
		// Walk, vertical and dash speeds come from per-kind tables and are converted to fixed
		// point.
		speedX = Sprite.widths[kind] << 10;
		speedY = Sprite.heights[kind] << 10;
		dashSpeed = Sprite.sizes[kind] << 10;
		stunTimer = 0;
		// The follow effect is taken from the shared unit pool; update keeps it on posX and baseY
		// every tick.
		effect = (Projectile) world.scene.acquireUnitSlot(16, -1);
		effect.activate(0, posX, posY, baseY);
		return true;
	}

	/**
	 * Per-tick movement update.
	 */
	public final void update() {
		advanceAnim();
		// Velocity is rebuilt from the desired values every tick, so the tile clamps below only
		// shorten this tick's step.
		dx = desiredDx;
		dy = desiredDy;
		if (!world.scene.resetFlag) {
			if (dy > 0) {
				stopAtBottom(world.tileMap);
			} else if (dy < 0) {
				stopAtTop(world.tileMap);
			}
		}
		// Horizontal limits depend on the ground line: below 144 units (147456) and above 192
		// units (196608) the fighter is held in different X windows, and between them no window
		// applies here.
		if (baseY < 147456) {
			keepInRangeLower();
		} else if (baseY > 196608) {
			keepInRangeUpper();
		}
		posX += dx;
		posY += dy;
		// With physics on, the ground line follows posY; airborne states turn it off, so baseY
		// stays where the fighter left the ground and posY rises and falls against it.
		if (physicsOn) {
			baseY = posY;
		}
		// In phase 0 the fighter is kept 8 units (8192) inside the camera edges; updateState
		// compares posX with exactly these values to detect a shove reaching the screen edge.
		if (ActorList.phase == 0) {
			if (posX < world.cameraX + 8192) {
				posX = world.cameraX + 8192;
			} else if (posX > world.cameraX + world.viewWidth - 8192) {
				posX = world.cameraX + world.viewWidth - 8192;
			}
		}
		if (effect != null) {
			effect.posX = posX;
			effect.posY = baseY;
			effect.baseY = baseY;
		}
		if (stunTimer > 0) {
			stunTimer--;
		}
		if (cooldown > 0) {
			cooldown--;
		}
		// Each shot count survives only 12 ticks: updateState restarts shotTimer at 12 per shot,
		// and when it expires shotCount returns to 0.
		if (shotTimer > 0 && --shotTimer == 0) {
			shotCount = 0;
		}
		// Timer values 60 to 100 spawn two type-5 projectiles every tick; other values spawn one
		// every i ticks. The 100 burst from performAttack therefore runs from 100 down to 61 (40
		// ticks, 80 projectiles) and is zeroed on reaching 60, while the 24 burst counts down to
		// 0.
		if (attackTimer != 0) {
			int i = 4;
			if (kind == 2) {
				i = 2;
			}
			if (attackTimer < 60 || attackTimer > 100) {
				if (attackTimer % i == 0) {
					Projectile p;
					p = (Projectile) world.scene.acquireUnitSlot(16, -1);
					p.owner = this;
					p.friendly = true;
					if (kind == 1) {
						p.activate(6, posX, posY, baseY);
					} else if (kind == 2) {
						p.activate(9, posX, posY, baseY);
					} else {
						p.activate(3, posX, posY, baseY);
					}
					p.damage = attackPower;
				}
			} else {
				for (int n = 0; n < 2; n++) {
					Projectile p;
					p = (Projectile) world.scene.acquireUnitSlot(16, -1);
					p.owner = this;
					p.friendly = true;
					p.activate(5, posX, posY, baseY);
					p.animTime = -1;
					p.damage = attackPower;
				}
			}
			attackTimer--;
			if (attackTimer == 60) {
				attackTimer = 0;
			}
			// Once a burst ends its power is cleared; load and performAttack set it again before
			// the next burst.
			if (attackTimer == 0) {
				attackPower = 0;
			}
		}
	}

	/**
	 * Clamps horizontal movement to the range used when baseY is high.
	 */
	private void keepInRangeUpper() {
		// Moving right past unit 1205 shortens the step to land exactly on 1205 << 10 (1233920);
		// e.g. posX 1230000 with dx 5000 gives 1235000 >> 10 = 1206, so dx becomes 3920. Moving
		// left below 1163 stops on 1163 << 10 (1190912), and clearing desiredDx stops the next
		// tick pushing again.
		if (dx > 0) {
			if ((posX + dx >> 10) > 1205) {
				dx = 1233920 - posX;
				desiredDx = 0;
				return;
			}
		} else if (dx < 0) {
			if ((posX + dx >> 10) < 1163) {
				dx = 1190912 - posX;
				desiredDx = 0;
			}
		}
	}

	/**
	 * Clamps horizontal movement to the range used when baseY is low.
	 */
	private void keepInRangeLower() {
		// Same clamp with a window of 1667 to 1725 units, ending on 1707008 or 1766400.
		if (dx > 0) {
			if ((posX + dx >> 10) > 1725) {
				dx = 1766400 - posX;
				desiredDx = 0;
				return;
			}
		} else if (dx < 0) {
			if ((posX + dx >> 10) < 1667) {
				dx = 1707008 - posX;
				desiredDx = 0;
			}
		}
	}

	/**
	 * Per-tick logic: reacts to a received hit, otherwise handles
	 * input and state transitions.
	 */
	public final void think() {
		// Palette 1, read from checkpoint byte 3, refills energy by one per tick up to 100.
		if (palette == 1) {
			energy++;
			energy = Math.min(100, energy);
		}
		// A hit taken while already in state 13 restarts the 0xC frame; attackState 1 also
		// relaunches it 12 units along X, sign set by direction, and 9 up, with physics off and a
		// 12-tick recovery.
		if (attackState != 0 && state == 13) {
			setFrame((0xC | direction));
			if (attackState == 1) {
				maxLimit = 10;
				physicsOn = false;
				recoverTimer = 12;
				posX += direction == 0 ? -12288 : 12288;
				posY -= 9216;
				desiredDx = direction == 0 ? -12288 : 12288;
				desiredDy = -9216;
			}
		}
		// Which hits take effect: attackState 3, 4 or 6 land unless the fighter is charging in
		// state 7; 1, 2 and 5 land unless it is in state 3, 7, 10 or 12; and a fighter at zero
		// health in state 7 always reacts. An accepted hit cancels the charge, applies
		// updateAttacks and returns, skipping input this tick.
		if ((attackState == 3 || attackState == 4 || attackState == 6) && state != 7
				|| (attackState == 1 || attackState == 2 || attackState == 5)
						&& state != 3 && state != 12
						&& state != 10 && state != 7
				|| state == 7 && health <= 0) {
			chargeTime = 0;
			if (attackState == 1 || attackState == 4 || attackState == 6 || attackState == 5) {
				// hitEnemies set facing on the victim; shifting it into bit 31 rebuilds direction,
				// so facing 1 becomes Integer.MIN_VALUE.
				direction = facing << 31;
			}
			Projectile p;
			if (attackState >= 1 && attackState <= 3 || attackState == 6) {
				p = (Projectile) world.scene.acquireUnitSlot(17, -1);
				p.owner = this;
				p.activate(0, posX, posY, baseY);
			}
			updateAttacks();
			// attackState is cleared after use so a hit is applied once; the normal path clears it
			// at the end as well.
			attackState = 0;
			return;
		}
		if (state == 6) {
			// During a dash the fighter tests for hits each tick until one connects and hitEnemies
			// sets holding.
			if (!holding) {
				hitEnemies();
			}
			// First tick after a connecting dash: the last step is undone and the follow effect is
			// pushed ahead by dashSpeed. grabbing is set so the next tick takes the other branch.
			if (holding && !grabbing) {
				posX -= desiredDx;
				effect.posX += direction == 0 ? -dashSpeed : dashSpeed;
				desiredDy = 0;
				desiredDx = 0;
				animTime--;
				grabbing = true;
			} else if (holding && grabbing) {
				// Key value 16 is the attack key in chooseMove; holding it here moves to frame 3
				// with zero velocity and physics off, otherwise the fighter returns to idle. Both
				// flags clear so the next dash starts fresh.
				if (world.pressedKeys == 16) {
					desiredDy = -20480;
					physicsOn = false;
					setFrame((3 | direction));
					desiredDy = 0;
					desiredDx = 0;
				} else {
					setFrame((0 | direction));
				}
				holding = false;
				grabbing = false;
			}
		}
		// Input runs before the animation-end transitions, and the received hit and carry request
		// are cleared last so they cannot leak into the next tick.
		chooseMove();
		updateState();
		attackState = 0;
		carryX = 0;
	}

	/**
	 * Handles per-frame animation state logic.
	 *
	 * @param frames animation kind
	 */
	public final void onFrame(int frames) {
		// turnCount drives a scripted sequence and drops by one per call. For frames values 1, 2,
		// 4 and 7 the only stop is at 4. For others, 15 idles, 10 starts walking at startSpeed
		// with frame 1, and 1 idles again; e.g. a count started at 15 walks from the sixth call to
		// the fifteenth.
		if (frames == 1 || frames == 2 || frames == 4 || frames == 7) {
			if (turnCount == 4) {
				setFrame(0);
				desiredDy = 0;
				desiredDx = 0;
			}
		} else if (turnCount == 15) {
			setFrame(0);
			desiredDy = 0;
			desiredDx = 0;
		} else if (turnCount == 10) {
			setFrame(1);
			desiredDx = startSpeed;
		} else if (turnCount == 1) {
			setFrame(0);
			desiredDy = 0;
			desiredDx = 0;
		}
		turnCount--;
	}

	/**
	 * Spawns a requested carried effect and applies the reaction
	 * to a received hit.
	 */
	public final void updateAttacks() {
		// A carry request spawns at most one held effect: values 1, 2 and 3 pick effect types 13,
		// 11 and 15. Type 11 also turns off looping and type 15 is friendly; nothing spawns while
		// one is still held.
		if (carryX != 0 && heldEffect == null) {
			switch (carryX) {
			case 1:
				heldEffect = (Projectile) world.scene.acquireUnitSlot(16, -1);
				heldEffect.owner = this;
				heldEffect.activate(13, posX, posY, baseY);
				break;
			case 2:
				heldEffect = (Projectile) world.scene.acquireUnitSlot(16, -1);
				heldEffect.owner = this;
				heldEffect.activate(11, posX, posY, baseY);
				loops = false;
				break;
			case 3:
				heldEffect = (Projectile) world.scene.acquireUnitSlot(16, -1);
				heldEffect.owner = this;
				heldEffect.activate(15, posX, posY, baseY);
				heldEffect.friendly = true;
			default:
				break;
			}
		}
		carryX = 0;
		// Lethal hits, attackState 4 and a kind 0 hit in state 4 all launch the fighter 12 units
		// along X and 9 up. The frame is 0xD when grounded physics was on and 0xC when already
		// airborne, and maxLimit 10 starts the arc counter that updateState counts down.
		if (health <= 0 || this.attackState == 4 || kind == 0 && state == 4) {
			maxLimit = 10;
			recoverTimer = 7;
			posX += direction == 0 ? -12288 : 12288;
			posY -= 9216;
			if (physicsOn) {
				setFrame((0xD | direction));
			} else {
				setFrame((0xC | direction));
			}
			grounded = false;
			blocked = false;
			paused = false;
			desiredDx = direction == 0 ? -12288 : 12288;
			desiredDy = -9216;
			physicsOn = false;
			return;
		}
		switch (attackState) {
		// attackState 1 relaunches a fighter in state 11; otherwise it is a 3-tick flinch that
		// snaps back to the ground line.
		case 1:
			if (state == 11) {
				maxLimit = 10;
				physicsOn = false;
				recoverTimer = 7;
				posX += direction == 0 ? -12288 : 12288;
				posY -= 9216;
				setFrame((0xD | direction));
				desiredDx = direction == 0 ? -12288 : 12288;
				desiredDy = -9216;
				return;
			}
			posY = baseY;
			physicsOn = true;
			desiredDy = 0;
			desiredDx = 0;
			recoverTimer = 3;
			setFrame((0xB | direction));
			return;
		case 2:
			// Straight-up pop of 18 units per tick with no X motion; maxLimit 6 makes updateState
			// start the fall at 4.
			recoverTimer = 12;
			physicsOn = false;
			maxLimit = 6;
			posY -= 18432;
			desiredDx = 0;
			desiredDy = -18432;
			setFrame((0xD | direction));
			return;
		case 3:
			// Heavy launch, 15 units out and 30 up; paused makes updateState's first airborne pass
			// switch to a 15-unit fall.
			recoverTimer = 12;
			posY = baseY;
			physicsOn = false;
			desiredDx = direction == 0 ? -15360 : 15360;
			desiredDy = -30720;
			paused = true;
			grounded = false;
			blocked = false;
			world.scene.waitTimer = 2;
			setFrame((0xC | direction));
			return;
		case 5:
			desiredDy = 0;
			desiredDx = 0;
			recoverTimer = 5;
			setFrame((0xB | direction));
			return;
		case 6:
			// Shove of 30 units per tick along X; that exact speed (30720) is what updateState
			// tests for screen-edge bounces.
			setFrame((0xC | direction));
			posX += direction == 0 ? -30720 : 30720;
			physicsOn = false;
			recoverTimer = 12;
			grounded = false;
			blocked = false;
			paused = false;
			desiredDx = direction == 0 ? -30720 : 30720;
			desiredDy = 0;
			posY -= 18432;
			return;
		default:
			break;
		}
	}

	/**
	 * Transitions fighter to next combat state based on current state.
	 */
	private void updateState() {
		// Most transitions wait for the current animation to finish; the checks after the switch
		// run every tick.
		if (isAnimDone()) {
			switch (state) {
			case 14:
				// Recovery counts down. At zero a dead fighter releases its follow effect, drops
				// out of hitEnemies' targets by clearing removed and sets world.screenState to 6;
				// a live one returns to idle.
				if (--recoverTimer <= 0) {
					if (health <= 0) {
						release();
						removed = false;
						world.screenState = 6;
					} else {
						setFrame((0 | direction));
						desiredDy = 0;
						desiredDx = 0;
					}
				}
				break;
			case 11:
				if (--recoverTimer <= 0) {
					desiredDy = 0;
					desiredDx = 0;
					setFrame((0 | direction));
				}
				break;
			case 8:
				// Only kind 1 holds state 8 for recoverTimer ticks (4, set in chooseMove) before
				// idling.
				if (kind == 1 && --recoverTimer > 0) {
					break;
				}
				desiredDy = 0;
				desiredDx = 0;
				setFrame((0 | direction));
				break;
			case 4:
				desiredDy = 0;
				desiredDx = 0;
				posY = baseY;
				setFrame((0 | direction));
				physicsOn = true;
				holding = false;
				grabbing = false;
				break;
			case 5:
			case 6:
			case 9:
			case 10:
				desiredDy = 0;
				desiredDx = 0;
				posY = baseY;
				loops = true;
				setFrame((0 | direction));
				break;
			case 3:
				// A follow-up queued during state 3 chains into frame 4; kind 0 also rises 20
				// units with physics off and is pulled back down at animTime 2 of state 4 further
				// below.
				if (grabbing) {
					desiredDy = 0;
					desiredDx = 0;
					setFrame((4 | direction));
					if (kind == 0) {
						physicsOn = false;
						posY -= 20480;
						desiredDy = -20480;
					}
				} else {
					setFrame((0 | direction));
				}
				holding = false;
				grabbing = false;
				break;
			case 2:
				// Chained jabs: kind 1 repeats frame 2, other kinds alternate frames 2 and 3 using
				// comboStep, which resets on any unchained finish.
				if (grabbing) {
					if (kind == 1) {
						setFrame((2 | direction));
					} else if (comboStep == 0) {
						setFrame((2 | direction));
						comboStep = 1;
					} else {
						setFrame((3 | direction));
						desiredDy = 0;
						desiredDx = 0;
						comboStep = 0;
					}
				} else {
					setFrame((0 | direction));
					comboStep = 0;
				}
				holding = false;
				grabbing = false;
				break;
			case 13:
			case 12:
				// Airborne arcs. paused comes from the heavy launch and starts a fall; grounded
				// and blocked come from the edge bounce below and finish with a landing at baseY.
				if (paused) {
					paused = false;
					desiredDy = 15360;
				} else if (grounded) {
					if (blocked) {
						blocked = false;
						desiredDy = 15360;
					}
					if (posY >= baseY) {
						physicsOn = true;
						desiredDy = 0;
						desiredDx = 0;
						posY = baseY;
						setFrame((0xE | direction));
						grounded = false;
					}
				} else if (Math.abs(desiredDx) == 30720) {
					if (posX == world.cameraX + 8192 || posX == world.cameraX + world.viewWidth - 8192) {
						world.scene.waitTimer = 2;
						desiredDx = -(desiredDx / 2);
						desiredDy = -15360;
						blocked = true;
						grounded = true;
					}
				} else if (desiredDx != 0) {
					if (maxLimit == 9) {
						desiredDy = 9216;
					} else if (baseY == posY && desiredDy == 9216) {
						minLimit = maxLimit - 1;
						desiredDy = -6144;
					} else {
						if (maxLimit == minLimit) {
							desiredDx /= 2;
							desiredDy = 6144;
							minLimit = 10000;
						} else if (posY >= baseY) {
							setFrame((0xE | direction));
							desiredDy = 0;
							desiredDx = 0;
							posY = baseY;
							physicsOn = true;
							// A fighter that lands dead blinks for 7 ticks and loses its held
							// effect.
							if (health <= 0) {
								blinkTimer = 7;
								if (heldEffect != null) {
									heldEffect.deactivate();
									heldEffect = null;
								}
							}
						}
					}
					maxLimit--;
				} else {
					// Vertical pops fall from count 4 and land when posY reaches baseY exactly.
					if (maxLimit == 4) {
						desiredDy = 18432;
					} else if (posY == baseY) {
						setFrame((0xE | direction));
						desiredDy = 0;
						desiredDx = 0;
						physicsOn = true;
					}
					maxLimit--;
				}
				// Any overshoot below the ground line or a full stop ends the arc at once,
				// clearing all airborne flags.
				if (posY > baseY || desiredDx == 0 && desiredDy == 0) {
					posY = baseY;
					desiredDy = 0;
					desiredDx = 0;
					physicsOn = true;
					setFrame((0xE | direction));
					grounded = false;
					blocked = false;
					paused = false;
				}
				break;
			case 1:
			case 0:
				physicsOn = true;
			default:
				break;
			}
		}
		// Active frames: each kind strikes on a specific animTime of states 2, 3 and 4; kind 1 has
		// no state-2 strike and fires a shot instead further below.
		if (state == 2) {
			if (kind == 2 && this.animTime == 2) {
				hitEnemies();
			} else if (kind == 0 && this.animTime == 1) {
				hitEnemies();
			}
		} else if (state == 3) {
			if (this.animTime == 1) {
				hitEnemies();
			}
		} else if (state == 4) {
			if (kind == 2 && this.animTime == 3) {
				hitEnemies();
			} else if (kind == 1 && this.animTime == 2) {
				hitEnemies();
			} else if (kind == 0 && this.animTime == 2) {
				hitEnemies();
			}
		} else if (state == 8 || state == 10) {
			// States 8 and 10 fire their special once animTime reaches 0 while the animation is
			// still running; state 9 fires at animTime 5 for kind 2 and 0 for the others.
			if (animTime == 0) {
				if (!isAnimDone()) {
					performAttack(state);
				}
			}
		} else if (state == 9) {
			if (kind == 2 && animTime == 5) {
				performAttack(state);
			} else if ((kind == 0 || kind == 1) && animTime == 0) {
				performAttack(state);
			}
		}
		// Undoes the 30-unit lift that chooseMove gives kind 0 for the full-charge special.
		if (kind == 0 && state == 10 && animTime == 1) {
			posY = baseY;
			physicsOn = true;
		}
		// Queues a follow-up when the attack key is held after a connecting hit: any time before
		// the animation ends, or in state 3 only while animTime is 2 to 4.
		if (state != 3) {
			if (holding && !isAnimDone() && world.pressedKeys == 16) {
				grabbing = true;
			}
		} else {
			if (holding && (animTime == 2 || animTime == 3 || animTime == 4)) {
				if (world.pressedKeys == 16) {
					grabbing = true;
				}
			}
		}
		if (kind == 0 && state == 4 && animTime == 2) {
			desiredDy = 20480;
		}
		// Kind 1's jab fires a 5-damage shot, and every fourth shot within the 12-tick window is
		// charged.
		if (kind == 1 && state == 2 && animTime == 2) {
			Projectile p;
			p = (Projectile) world.scene.acquireUnitSlot(16, -1);
			p.owner = this;
			p.friendly = true;
			p.activate(10, posX, posY, baseY);
			p.damage = 5;
			shotTimer = 12;
			if (++shotCount == 4) {
				shotCount = 0;
				p.charged = true;
			}
		}
	}

	/**
	 * Executes special attack, spawns projectile(s) based on fighter type and charge.
	 *
	 * @param attackType state that triggered the attack
	 */
	public final void performAttack(int attackType) {
		Projectile p;
		// Each branch spends chargeTime as damage. State 8 fires one shot: kind 0's appears 101680
		// away on the side given by direction, kind 2's 10 units lower.
		if (attackType == 8) {
			p = (Projectile) world.scene.acquireUnitSlot(16, -1);
			p.friendly = true;
			p.owner = this;
			if (kind == 0) {
				GameMIDlet.playSound(5, 1, 110);
				p.activate(1, posX + (direction == 0 ? 101680 : -101680), posY, baseY);
			} else if (kind == 1) {
				GameMIDlet.playSound(3, 1, 110);
				p.activate(4, posX, posY, baseY);
			} else {
				GameMIDlet.playSound(4, 1, 110);
				p.activate(7, posX, posY + 10240, baseY);
			}
			p.damage = chargeTime;
		} else if (attackType == 9) {
			// Kind 0 spawns one type-14 effect with no owner or damage plus five damaging type-2
			// projectiles, all at the fighter.
			if (kind == 0) {
				GameMIDlet.playSound(5, 1, 110);
				p = (Projectile) world.scene.acquireUnitSlot(16, -1);
				p.activate(14, posX, posY, baseY);
				for (int i = 0; i < 5; i++) {
					p = (Projectile) world.scene.acquireUnitSlot(16, -1);
					p.friendly = true;
					p.owner = this;
					p.activate(2, posX, posY, baseY);
					p.damage = chargeTime;
				}
			} else if (kind == 1) {
				// Kind 1 fires nothing now; it starts the 100-tick burst that update spreads out.
				GameMIDlet.playSound(3, 1, 110);
				attackTimer = 100;
				attackPower = chargeTime;
			} else {
				// Kind 2 spawns seven type-8 projectiles: four at the 20-unit diagonal corners,
				// one at the centre and two 30 units to either side.
				GameMIDlet.playSound(6, 1, 110);
				for (int i = 0; i < 7; i++) {
					p = (Projectile) world.scene.acquireUnitSlot(16, -1);
					p.friendly = true;
					p.owner = this;
					if (i == 0) {
						p.activate(8, posX + 20480, posY + 20480, baseY + 20480);
					} else if (i == 1) {
						p.activate(8, posX + 20480, posY - 20480, baseY - 20480);
					} else if (i == 2) {
						p.activate(8, posX - 20480, posY - 20480, baseY - 20480);
					} else if (i == 3) {
						p.activate(8, posX - 20480, posY + 20480, baseY + 20480);
					} else if (i == 4) {
						p.activate(8, posX, posY, baseY);
					} else if (i == 5) {
						p.activate(8, posX + 30720, posY, baseY);
					} else {
						p.activate(8, posX - 30720, posY, baseY);
					}
					p.damage = chargeTime;
				}
			}
		} else if (chargeTime != 0) {
			// Any other caller with charge, such as state 10, starts the 24-tick burst in update
			// with chargeTime as power.
			if (kind == 0) {
				GameMIDlet.playSound(5, 1, 110);
			} else if (kind == 1) {
				GameMIDlet.playSound(3, 1, 110);
			} else {
				GameMIDlet.playSound(4, 1, 110);
			}
			attackPower = chargeTime;
			world.scene.waitTimer = 10;
			attackTimer = 24;
		}
		// Energy pays for the charge; because chooseMove caps chargeTime at energy, a charge built
		// there cannot drive it below zero.
		energy -= chargeTime;
		chargeTime = 0;
	}

	/**
	 * Removes held effect sprite when fighter is destroyed.
	 */
	protected final void release() {
		// Drops the follow effect from ActorList's slot table and clears its removed flag, which
		// hitEnemies requires of a target; effect ends null either way.
		if (effect != null) {
			effect.removed = false;
			ActorList.activeUnits[effect.slotIndex] = null;
		}
		effect = null;
	}

	/**
	 * Applies hit effects to all nearby opposing fighters.
	 * Applies damage, knockback, and hit animations.
	 */
	public final void hitEnemies() {
		// Every active unit is tested, and all that pass are hit in one call, each adding to
		// combo. Targets need removed set and a priority other than 0 and 1; static units in state
		// 14 and non-static units in states 6, 7 and 8 are skipped before hitsHostile is asked.
		for (int i = 0; i < ActorList.activeUnits.length; i++) {
			Sprite s;
			if ((s = ActorList.activeUnits[i]) != null && s != this) {
				if (s.removed && s.priority != 1) {
					if (s.priority != 0) {
						if (!s.isStatic() || s.state != 14) {
							if (s.isStatic()
									|| s.state != 6 && s.state != 7 && s.state != 8) {
								if (this.hitsHostile(s)) {
									// The victim's facing is set from the attacker's direction;
									// the victim's think later shifts it into its own direction.
									s.facing = direction == 0 ? 1 : 0;
									if (s.priority != 3) {
										holding = true;
									}
									// Kinds 16 and 17 do not count toward the combo; combos of 10,
									// 15, 20 and 25 each spawn a world projectile at the victim.
									if (s.kind != 16 && s.kind != 17) {
										combo++;
										if (combo == 10 || combo == 15
												|| combo == 20 || combo == 25) {
											world.spawnProjectile(s.posX, s.baseY);
										}
									}
									// Damage by attacker state and kind: state 2 deals 7 (kind 0)
									// or 10 (kind 2); state 3 deals 6 for kind 2 and 5 otherwise;
									// state 4 deals 20, 15 or 25 with reactions 3, 4 or 6.
									if (state == 2) {
										if (kind == 0) {
											s.health -= 7;
											s.attackState = 1;
										} else if (kind == 2) {
											s.health -= 10;
											s.attackState = 1;
										}
									} else if (state == 3) {
										if (kind == 2) {
											s.health -= 6;
										} else {
											s.health -= 5;
										}
										s.attackState = 2;
									} else if (state == 4) {
										if (kind == 0) {
											s.health -= 20;
											s.attackState = 3;
										} else if (kind == 1) {
											s.health -= 15;
											s.attackState = 4;
										} else {
											s.health -= 25;
											s.attackState = 6;
										}
									} else {
										// Any other state, such as the dash, deals 7, 9 or 5 for
										// kinds 0, 1 and 2 and starts a 5-tick stunTimer, during
										// which chooseMove turns a forward dash into an attack.
										stunTimer = 5;
										s.attackState = 1;
										if (kind == 0) {
											s.health -= 7;
										} else if (kind == 2) {
											s.health -= 5;
										} else {
											s.health -= 9;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public final boolean isAlive() {
		if (health > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Determines next action based on current input and state.
	 * Handles movement input, attack input, and combo chaining.
	 */
	public final void chooseMove() {
		// Input is read only outside attack, hit and special states. pressedKeys is compared with
		// ==, so a mix of keys matches no key branch and falls to the walk-stop or charge-release
		// handling.
		if (state != 11 && state != 13 && state != 12 && state != 14
				&& state != 8 && state != 9 && state != 10 && state != 2
				&& state != 3 && state != 4 && state != 5 && state != 6
				&& state != 15) {
			// Key 1 walks toward negative X only when direction is set; otherwise it just turns
			// with frame Integer.MIN_VALUE, idle with the sign bit. Key 2 mirrors this.
			if (world.pressedKeys == 1) {
				chargeTime = 0;
				if (direction == 0) {
					desiredDy = 0;
					desiredDx = 0;
					setFrame(Integer.MIN_VALUE);
				} else if (state == 0) {
					desiredDy = 0;
					desiredDx = -speedX;
					setFrame((1 | direction));
				}
			} else if (world.pressedKeys == 2) {
				chargeTime = 0;
				if (direction == 0) {
					if (state == 0) {
						desiredDy = 0;
						desiredDx = speedX;
						setFrame(1);
					}
				} else {
					desiredDy = 0;
					desiredDx = 0;
					setFrame(0);
				}
			} else if (world.pressedKeys == 4) {
				chargeTime = 0;
				desiredDx = 0;
				// Keys 4 and 8 move along Y at speedY and keep an existing walk frame.
				desiredDy = -speedY;
				if (state != 1) {
					setFrame((1 | direction));
				}
			} else if (world.pressedKeys == 8) {
				chargeTime = 0;
				desiredDx = 0;
				desiredDy = speedY;
				if (state != 1) {
					setFrame((1 | direction));
				}
			} else if (world.pressedKeys == 256) {
				// Dash keys are consumed so one press dashes once. Dashing the way the fighter
				// faces uses frame 6 and the other way frame 5; within stunTimer after a dash hit,
				// the forward dash becomes frame 3 in place.
				chargeTime = 0;
				if (direction == 0) {
					desiredDy = 0;
					desiredDx = -dashSpeed;
					setFrame(5);
				} else if (stunTimer == 0) {
					desiredDy = 0;
					desiredDx = -dashSpeed;
					setFrame(Integer.MIN_VALUE + 6);
				} else {
					setFrame((3 | direction));
					comboStep = 0;
					desiredDy = 0;
					desiredDx = 0;
				}
				world.pressedKeys = 0;
			} else if (world.pressedKeys == 512) {
				chargeTime = 0;
				if (direction == 0) {
					if (stunTimer == 0) {
						desiredDy = 0;
						desiredDx = dashSpeed;
						setFrame(6);
					} else {
						setFrame((3 | direction));
						comboStep = 0;
						desiredDy = 0;
						desiredDx = 0;
					}
				} else {
					desiredDy = 0;
					desiredDx = dashSpeed;
					setFrame(Integer.MIN_VALUE + 5);
				}
				world.pressedKeys = 0;
			} else if (world.pressedKeys == 16) {
				chargeTime = 0;
				desiredDy = 0;
				desiredDx = 0;
				setFrame((2 | direction));
				world.pressedKeys = 0;
			} else if (world.pressedKeys == 64) {
				// Holding key 64 charges by 4 per tick, capped at energy, e.g. energy 50 caps the
				// 52 reached on the thirteenth tick; the first tick also spawns a slot-18 marker
				// 20 units above.
				if (state != 7) {
					Projectile p;
					p = (Projectile) world.scene.acquireUnitSlot(16, -1);
					p.owner = this;
					p.activate(18, posX, posY - 20480, 10000000);
					desiredDy = 0;
					desiredDx = 0;
					setFrame((7 | direction));
				}
				if ((chargeTime += 4) > energy) {
					chargeTime = energy;
				}
			} else if (state == 1) {
				desiredDy = 0;
				desiredDx = 0;
				setFrame((0 | direction));
			} else if (state == 7) {
				// Charge released: pick the special by accumulated charge
				blinkTimer = 0;
				// Charge 1 to 30 selects frame 8, 31 to 69 frame 9, and 70 or more frame 10, which
				// also lifts kind 0 by 30 units; zero charge just idles. For example, a charge of
				// 40 selects frame 9.
				if (chargeTime > 0 && chargeTime <= 30) {
					if (kind == 1) {
						recoverTimer = 4;
					}
					setFrame((8 | direction));
				} else if (chargeTime > 30 && chargeTime < 70) {
					setFrame((9 | direction));
				} else if (chargeTime >= 70) {
					setFrame((10 | direction));
					if (kind == 0) {
						posY -= 30720;
						physicsOn = false;
					}
				} else {
					setFrame((0 | direction));
				}
			}
		}
	}
}
