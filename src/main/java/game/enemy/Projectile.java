/*
 * Runs one pooled projectile, area effect or pickup through its life. A caller takes an instance
 * from arena.scene.acquireUnitSlot, sets owner and friendly where needed, and calls activate,
 * which picks a frame from frm and sets position, speed, reach and damage for the state. Each
 * think call then dispatches on kind and state. Kind 16 effects call attack or sweep to apply
 * damage, and kind 17 items handle pickups and a breakable item that drops one through spawnAt.
 * deactivate frees the slot in the shared ActorList.activeUnits array, which attack and sweep also
 * scan for targets. Hits raise arena.player.combo, and certain combo counts spawn extra items.
 */
package game.enemy;

public final class Projectile extends Sprite {

    /**
     * A cached reference to arena.player, refreshed in both load and activate so a reused instance
     * always targets the current player.
     */
    private Fighter player;
    private Arena arena;
    /**
     * activate and think read owner's direction, position, state and heldEffect in many states, so
     * it must be assigned before activate for those states.
     */
    public Sprite owner;  // 投射物拥有者
    public boolean friendly; // true: 玩家子弹（打敌人），false: 敌方子弹（打玩家）
    /**
     * Always +1 or -1 after a kind 16 activate. It signs every horizontal speed, and on a hit it
     * maps to target facing 1 for +1 and 0 for -1.
     */
    public int facing2;  // 投射物朝向
    /**
     * Read only when a state 10 projectile lands a hit: true gives the target attackState 4, false
     * gives 1. activate resets it to false.
     */
    public boolean charged;

    /**
     * player is not set here; it is filled in by load or activate.
     */
    public Projectile(int i, Entity entity, Arena arena) {
        super(i, entity);
        this.arena = arena;
    }

    public final boolean load(byte[] b) {
        // When the base loader rejects the data, this returns before any field below is reset.
        if (!super.load(b)) return false;
        stateTimer = 0;
        player = arena.player;
        priority = 0;
        health = 0;
        return true;
    }

    /**
     * Reinitialises a pooled projectile at (x, y) with ground line groundY. Every field the tick
     * logic reads is reset first, because acquireUnitSlot may return a previously used instance.
     */
    public final void activate(int frm, int x, int y, int groundY) {
        posX = x;
        posY = y;
        baseY = groundY;
        player = arena.player;
        // Both the current and the target velocities are cleared, so a reused instance cannot keep
        // moving with its previous speed.
        dy = desiredDy = 0;
        dx = desiredDx = 0;
        blinkTimer = stateTimer = frame = animTime = priority = 0;
        reach = 10;
        loops = true;
        health = 0;
        charged = false;
        cooldown = 0;
        damage = 8; // 默认8伤害
        attackState = 0;
        if (kind == 16) {
            // Frames 6 and 9 take their side from friendly. A friendly one keeps frm with facing2
            // +1, and a hostile one gets the sign bit set with facing2 -1. This matches states 6
            // and 9 below, which start friendly ones at the left camera edge and hostile ones at
            // the right.
            if (frm == 6 || frm == 9) {
                if (friendly) {
                    setFrame(frm);
                    facing2 = 1;
                } else {
                    setFrame(frm | Integer.MIN_VALUE);
                    facing2 = -1;
                }
            } else if (frm != 10 && frm != 1 && frm != 4 && frm != 7 && frm != 17) {
                facing2 = player.direction == 0 ? 1 : -1;
                setFrame(frm | player.direction);
            } else {
                setFrame(frm | owner.direction);
                facing2 = owner.direction == 0 ? 1 : -1;
            }

            switch (state) {
                case 1:
                    // Raises the start point by 24480, just under 24 units after the shift by 10.
                    posY -= 24480;
                    break;
                case 2:
                    // The effect appears at one of eight spots around owner, and baseY follows it.
                    // With stateTimer 30, think attacks on 29 calls and deactivates on the 30th.
                    placeNearOwner();
                    baseY = posY;
                    animTime = GameMIDlet.random(4);
                    stateTimer = 30;
                    break;
                case 3:
                    // The lift of 92160 is 90 << 10. think calls spawnAbove on every call in this
                    // state, so this start point lasts only until the first think.
                    reach = 20;
                    posY -= 92160;
                    stateTimer = 10;
                    break;
                case 4:
                    // Shifts 20 units ahead of owner: +20480 when owner.direction is 0, and -20480
                    // otherwise.
                    posX += owner.direction == 0 ? 20480 : -20480;
                    posY -= 24480;
                    break;
                case 5:
                    // loops is cleared so isAnimDone can end the state 5 effect in think.
                    scatter();
                    loops = false;
                    break;
                case 6:
                    // Spawns at a random height from 50 << 10 upward across a range of 140 << 10.
                    // It enters from the camera edge on its own side with target speed 15 << 10
                    // toward the other side.
                    posY = GameMIDlet.random(143360) + 51200;
                    desiredDx = 15360 * facing2;
                    if (friendly) {
                        posX = arena.cameraX;
                    } else {
                        posX = arena.cameraX + arena.viewWidth;
                    }
                    break;
                case 7:
                case 17:
                    // States 7 and 17 share this setup; 17 differs only in its damage of 3.
                    if (state == 17) damage = 3;
                    reach = 10;
                    posY -= 27648;
                    desiredDx = 20480 * facing2;
                    desiredDy = 0;
                    break;
                case 9:
                    reach = 25;
                    // Starts high, with posY between 20 << 10 and 120 << 10, and falls diagonally
                    // at equal target speeds. The landing line baseY is picked in map rows, at
                    // least 20 short of tileMap.maxY, and then shifted into the same fixed point.
                    // For example, minY 100 and maxY 200 give random(80) + 100, then << 10.
                    posY = GameMIDlet.random(102400) + 20480;
                    baseY = GameMIDlet.random(arena.tileMap.maxY - arena.tileMap.minY - 20) + arena.tileMap.minY;
                    baseY <<= 10;
                    desiredDx = 20480 * facing2;
                    desiredDy = 20480;
                    if (friendly) {
                        posX = arena.cameraX;
                    } else {
                        posX = arena.cameraX + arena.viewWidth;
                    }
                    break;
                case 10:
                    reach = 15;
                    posY -= 22532;
                    // The fastest shot shown: target speed 39720, just under 39 << 10, with damage
                    // 7 instead of the default 8.
                    desiredDx = 39720 * facing2;
                    desiredDy = 0;
                    damage = 7;
                    break;
                case 11:
                    // Here the sign bit is set when owner.direction is 0, the opposite of states
                    // 13 and 15 below. baseY moves down by one unit (1024).
                    if (owner.direction != 0) {
                        setFrame(state);
                    } else {
                        setFrame(state | Integer.MIN_VALUE);
                    }
                    stateTimer = 5;
                    baseY += 1024;
                    break;
                case 12:
                case 19:
                    // These play once and are removed by think when the animation ends (12) or
                    // when animTime reaches 1 (19).
                    loops = false;
                    break;
                case 13:
                case 15:
                    if (owner.direction != 0) {
                        setFrame(state | Integer.MIN_VALUE);
                    } else {
                        setFrame(state);
                    }
                    // The effect sits 10 units lower than its spawn line for 5 think calls, riding
                    // owner through attachToOwner.
                    baseY += 10240;
                    stateTimer = 5;
                    break;
                case 14:
                    posY -= 92160;
                    break;
                case 16:
                    // The landing impact created by state 9 in think, with 20 damage and reach 20
                    // unless think overrides the damage.
                    loops = false;
                    reach = 20;
                    damage = 20;
            }
        } else if (kind == 17) {
            // Kind 17 items: frame 0 is a one-shot lifted by 20 units and flipped by owner's
            // direction. Frame 3 gets a 30-call timer used by think. Frames 5 and 6 are pickups
            // with reach 3.
            if (frm == 0) {
                posY -= 20480;
                loops = false;
                if (owner.direction == 0) {
                    setFrame(frm);
                } else {
                    setFrame(frm | Integer.MIN_VALUE);
                }
            } else if (frm == 3) {
                setFrame(frm);
                stateTimer = 30;
            } else if (frm == 1) {
                loops = false;
                setFrame(frm | Integer.MIN_VALUE);
            } else if (frm == 6 || frm == 5) {
                reach = 3;
                setFrame(frm | Integer.MIN_VALUE);
            } else {
                setFrame(frm | Integer.MIN_VALUE);
            }
        }
    }

    /**
     * Applies one tick of contact damage. Friendly projectiles test every live entity;
     * hostile ones test only the player. A hit sets a 7-tick cooldown on the target so overlapping
     * frames do not repeat damage.
     */
    public final void attack() {
        int i;
        Sprite ii;
        if (friendly) {
            // Friendly shots scan every slot. A unit counts as live here only while its removed
            // flag is true, which deactivate clears.
            for (i = 0; i < ActorList.activeUnits.length; i++) {
                if ((ii = ActorList.activeUnits[i]) != null && ii != this && ii.removed) {
                    // The target's priority must not be 0 or 1, its cooldown must have run out,
                    // and it must be alive or be a kind 16 unit. Static units are skipped in
                    // states 12 to 14, and others in states 4, 5 and 8. State 10 ignores the
                    // cooldown test, so its single hit is never blocked by an earlier one.
                    if (ii.priority != 1 && ii.priority != 0 && (ii.cooldown <= 0 || state == 10)
                            && (ii.health > 0 || ii.kind == 16) && (!ii.isStatic() || (ii.state != 12 && ii.state != 14 && ii.state != 13))
                            && (ii.isStatic() || (ii.state != 5 && ii.state != 4 && ii.state != 8)) && hitsHostile(ii)) {
                        ii.health -= damage;
                        // Only hits on kinds other than 16 and 17 raise combo. The hit that takes
                        // combo from 9 to 10 spawns an item at the target's position and ground
                        // line, as do hits reaching 15, 20 and 25.
                        if (ii.kind != 16 && ii.kind != 17) {
                            arena.player.combo++;
                            if (arena.player.combo == 10 || arena.player.combo == 15 || arena.player.combo == 20 || arena.player.combo == 25) {
                                arena.spawnProjectile(ii.posX, ii.baseY);
                            }
                        }
                        // A state 10 projectile hits at most one target and returns without
                        // setting cooldown. deactivate then removes it unless the target is kind
                        // 16.
                        if (state == 10) {
                            // A target in state 6 still takes the damage but gets no reaction, and
                            // the projectile returns without deactivating. It stops scanning for
                            // this call and can hit again on the next one.
                            if (ii.state != 6) {
                                if (charged) {
                                    ii.attackState = 4;
                                } else {
                                    ii.attackState = 1;
                                }

                                ii.facing = facing2 == 1 ? 1 : 0;
                                if (ii.kind != 16) deactivate();
                            }
                            return;
                        }
                        ii.cooldown = 7;
                        // States 1, 4, 7 and 9 push the target along the projectile's travel.
                        // States 2 and 3 and states 5, 8 and 16 turn it by relative position, with
                        // facing 0 when the projectile is to its right. Stronger states use larger
                        // carryX and recoverTimer values. Unlisted states apply only damage and
                        // the cooldown.
                        switch (state) {
                            case 1:
                                ii.facing = facing2 == 1 ? 1 : 0;
                                ii.attackState = 5;
                                ii.carryX = 1;
                                ii.recoverTimer = 10;
                                break;
                            case 2:
                                ii.facing = posX > ii.posX ? 0 : 1;
                                ii.attackState = 5;
                                ii.carryX = 1;
                                ii.recoverTimer = 15;
                                break;
                            case 3:
                                ii.facing = posX > ii.posX ? 0 : 1;
                                ii.attackState = 5;
                                ii.carryX = 1;
                                ii.recoverTimer = 20;
                                break;
                            case 4:
                                ii.facing = facing2 == 1 ? 1 : 0;
                                ii.attackState = 5;
                                ii.carryX = 2;
                                ii.recoverTimer = 15;
                                break;
                            case 7:
                                ii.facing = facing2 == 1 ? 1 : 0;
                                ii.recoverTimer = 18;
                                ii.attackState = 4;
                                ii.carryX = 3;
                                break;
                            case 9:
                                ii.facing = facing2 == 1 ? 1 : 0;
                                ii.attackState = 4;
                                ii.recoverTimer = 24;
                                ii.carryX = 3;
                                break;
                            case 5:
                            case 8:
                            case 16:
                                ii.facing = posX > ii.posX ? 0 : 1;
                                ii.attackState = 4;
                                break;
                        }
                    }
                }
            }
            return;
        }

        // Hostile shots test only the player. They skip player states 10, 12, 13 and 14 and need
        // cooldown exactly 0, where the friendly branch accepts any value up to 0.
        if (player.state != 12 && player.state != 14 && player.state != 13 && player.state != 10 && player.cooldown == 0 && hitsHostile(player)) {
            player.health -= damage;
            player.cooldown = 7;
            switch (state) {
                case 1:
                case 3:
                    player.facing = facing2 == 1 ? 1 : 0;
                    player.attackState = 5;
                    player.carryX = 1;
                    break;
                case 2:
                    // State 2 clears the cooldown it just set. Since think calls attack on every
                    // state 2 call, the player can be damaged on each one.
                    player.cooldown = 0;
                    player.facing = posX >= player.posX ? 0 : 1;
                    player.attackState = 5;
                    player.carryX = 1;
                    break;
                case 4:
                    player.facing = facing2 == 1 ? 1 : 0;
                    player.attackState = 5;
                    player.carryX = 2;
                    break;
                case 7:
                    player.facing = facing2 == 1 ? 1 : 0;
                    player.attackState = 1;
                    player.carryX = 3;
                case 9:
                    player.facing = facing2 == 1 ? 1 : 0;
                    player.attackState = 4;
                    player.carryX = 3;
                    break;
                case 5:
                case 8:
                case 16:
                    player.facing = posX >= player.posX ? 0 : 1;
                    player.attackState = 4;
                    break;
                case 10:
                // States 10 and 17 remove themselves after their first hit on the player.
                case 17:
                    player.attackState = 1;
                    player.facing = facing2 == 1 ? 1 : 0;
                    deactivate();
            }
        }
    }

    /**
     * Unlike attack, this hits every qualifying unit in view with no hitsHostile test, and it also
     * skips priority 3. It sets a longer cooldown of 26 and counts combo for every target, kinds
     * 16 and 17 included. think uses it for state 6. The hostile version deals a flat 10, ignores
     * damage, and always sets the player's facing to 0.
     */
    public final void sweep() {
        int i;
        Sprite t;
        if (friendly) {
            for (i = 0; i < ActorList.activeUnits.length; i++) {
                if ((t = ActorList.activeUnits[i]) != null && t != this && t.removed) {
                    if (t.priority != 1 && t.priority != 0 && t.priority != 3 && t.cooldown <= 0
                            && t.inView() && (t.health > 0 || t.kind == 16) && (!t.isStatic()
                            || (t.state != 12 && t.state != 14 && t.state != 13)) && (t.isStatic() || (t.state != 5 && t.state != 4 && t.state != 8))) {
                        t.health -= damage;
                        arena.player.combo++;
                        t.cooldown = 26;
                        if (arena.player.combo == 10 || arena.player.combo == 15 || arena.player.combo == 20 || arena.player.combo == 25) {
                            arena.spawnProjectile(t.posX, t.baseY);
                        }
                        t.attackState = 5;
                        t.recoverTimer = 30;
                        t.facing = 1;
                        t.carryX = 2;
                    }
                }
            }
            return;
        }
        if (player.state != 12 && player.state != 14 && player.state != 13 && player.state != 10 && player.cooldown == 0) {
            player.health -= 10;
            player.cooldown = 14;
            player.attackState = 1;
            player.carryX = 2;
            player.facing = 0;
        }
    }

    public final void deactivate() {
        // Clearing removed drops this unit from the live checks in attack, sweep and pickups, and
        // nulling its slot lets the pool reuse it. slotIndex must be the slot this instance
        // occupies.
        removed = false;
        ActorList.activeUnits[slotIndex] = null;
    }

    public final void scatter() {
        // Moves the effect sideways by up to 40 << 10 in a random direction, then picks a vertical
        // speed of up to a third of 30 << 10 with a random sign.
        if (GameMIDlet.random(2) == 0) {
            posX += GameMIDlet.random(40960);
        } else {
            posX -= GameMIDlet.random(40960);
        }

        if (GameMIDlet.random(2) != 0) {
            desiredDy = GameMIDlet.random(30720) / 3;
        } else {
            // Unary minus applies before the division, but integer division truncates toward zero,
            // so the size is the same either way: a roll of 10 gives -10 / 3 = -3.
            desiredDy = -GameMIDlet.random(30720) / 3;
        }

        // The start point moves against the chosen vertical speed.
        posY -= desiredDy;
    }

    public final void placeNearOwner() {
        // Picks one of eight spots around owner: 22 units left or right, 15 units below or above,
        // or four diagonals at 15 across and 7 up or down. State 2 rolls again on each think call,
        // so the effect jumps between them.
        int rand = GameMIDlet.random(8);
        switch (rand) {
            case 0:
                posX = owner.posX - 22528;
                posY = owner.posY;
                break;
            case 1:
                posX = owner.posX + 22528;
                posY = owner.posY;
                break;
            case 2:
                posX = owner.posX;
                posY = owner.posY + 15360;
                break;
            case 3:
                posX = owner.posX;
                posY = owner.posY - 15360;
                break;
            case 4:
                posX = owner.posX - 15360;
                posY = owner.posY + 7168;
                break;
            case 5:
                posX = owner.posX + 15360;
                posY = owner.posY - 7168;
                break;
            case 6:
                posX = owner.posX + 15360;
                posY = owner.posY + 7168;
                break;
            case 7:
                posX = owner.posX - 15360;
                posY = owner.posY - 7168;
        }
    }

    private void spawnAbove() {
        // Offsets are rolled in whole units and shifted by 10. For example, rolls of 0 and 0 give
        // posX = cameraX + 10240, a ground line of 153600, and a start 90 units above it at 61440.
        int offsetX = GameMIDlet.random(156);
        offsetX += 10;
        int offsetY = GameMIDlet.random(50);
        offsetY += 150;
        posX = arena.cameraX + (offsetX << 10);
        posY = offsetY << 10;
        baseY = posY;
        posY -= 92160;
    }

    public final void think() {

        if (kind == 16) {
            switch (state) {
                case 1:
                case 8:
                case 16:
                    // One-shot states attack on every call until their animation finishes.
                    if (isAnimDone()) {
                        deactivate();
                    } else {
                        attack();
                    }
                    break;
                case 2:
                    if (--stateTimer <= 0) {
                        deactivate();
                    } else {
                        placeNearOwner();
                        baseY = posY;
                        attack();
                    }
                    break;
                case 3:
                    if (--stateTimer <= 0) deactivate();
                    else {
                        attack();
                        spawnAbove();
                    }
                    break;
                case 4:
                    // State 4 attacks only while animTime is 1, so it hits during a single
                    // animation step.
                    if (isAnimDone()) {
                        deactivate();
                    } else if (animTime == 1) attack();
                    break;
                case 9:
                    // 落地后生成冲击效果
                    if (posY >= baseY) {
                        // The landing impact is a new kind-16 projectile in state 16, which sets
                        // damage 20 and reach 20 in activate. Its side is assigned after activate,
                        // and a friendly impact then inherits this projectile's damage in place of
                        // the default 20.
                        Projectile s = (Projectile) arena.scene.acquireUnitSlot(16, -1);
                        s.activate(16, posX, posY, baseY);
                        s.friendly = friendly;
                        if (s.friendly) {
                            s.damage = damage;
                        }
                        GameMIDlet.playSound(6, 1, 110);
                        deactivate();
                    } else attack();
                    break;
                case 5:
                    if (isAnimDone()) {
                        deactivate();
                    } else {
                        // Keeps the scattered effect no lower than 196608 (192 << 10). Once
                        // animTime reaches 4, it also keeps it no higher than 147456 (144 << 10)
                        // and stops vertical movement on every such call.
                        if (posY > 196608) {
                            posY = 196608;
                            desiredDy = 0;
                        }
                        if (animTime == 4) {
                            if (posY < 147456) posY = 147456;
                            desiredDy = 0;
                        }
                        attack();
                    }
                    break;
                case 6:
                case 7:
                    // Screen-crossing effects end as soon as they leave view. State 6 hits
                    // everything through sweep, and state 7 uses attack.
                    if (!inView()) {
                        deactivate();
                    } else {
                        if (state == 6) {
                            sweep();
                        } else {
                            attack();
                        }
                    }
                    break;
                case 10:
                    // State 10 ends once it no longer overlaps the camera area padded by 30 units
                    // on each side.
                    if (!canSpawnHere()) {
                        deactivate();
                        deactivate();
                    } else {
                        attack();
                    }
                    break;
                case 12:
                case 14:
                    if (isAnimDone()) {
                        deactivate();
                    }
                    break;
                case 18:
                    // && binds before ||, so a kind 15 owner keeps this effect alive only in owner
                    // state 2, and any other owner only in state 7.
                    if (owner.kind != 15 && owner.state != 7 || owner.kind == 15 && owner.state != 2) {
                        deactivate();
                    }
                    break;
                case 19:
                    if (animTime == 1) deactivate();
                    break;
                case 13:
                    // Clearing owner.heldEffect first keeps owner from holding a freed instance.
                    if (--stateTimer <= 0) {
                        owner.heldEffect = null;
                        deactivate();
                    } else {
                        attachToOwner();
                    }
                    break;
                case 15:
                    if (--stateTimer <= 0) {
                        owner.heldEffect = null;
                        deactivate();
                    } else {
                        // Deals 5 damage only while owner's cooldown is 0 and then sets it to 6,
                        // so repeated calls do not stack hits. combo rises only for friendly
                        // effects.
                        if (owner.cooldown == 0) {
                            owner.health -= 5;
                            owner.cooldown = 6;
                            owner.attackState = 5;
                            if (friendly) player.combo++;
                        }
                        attachToOwner();
                    }
                    break;
                case 11:
                    // Ends on timeout, when its own attackState changes, or when owner dies. It
                    // leaves a one-shot frame 12 effect; activate gives frame 12 the player's
                    // direction, so that instance needs no owner. owner.loops is restored on
                    // release.
                    if (--stateTimer <= 0 || attackState != 0 || owner.health <= 0) {
                        Projectile s = (Projectile) arena.scene.acquireUnitSlot(16, -1);
                        s.activate(12, posX, posY, baseY);
                        owner.heldEffect = null;
                        owner.loops = true;
                        deactivate();
                    } else {
                        posX = owner.posX;
                        posY = owner.posY;
                    }
                    break;
                case 17:
                    // Once hit, it switches to frame 19 combined with its own direction and stops;
                    // the state 19 handling then removes it.
                    if (attackState != 0) {
                        setFrame(19 | direction);
                        desiredDy = 0;
                        desiredDx = 0;
                    } else if (!canSpawnHere()) {
                        deactivate();
                    } else {
                        attack();
                    }
            }
        } else if (kind == 17) {
            switch (state) {
                case 1:
                case 8:
                    if (isAnimDone()) {
                        deactivate();
                        return;
                    }
                    break;
                case 3:
                    // While health is 0, the item is held 150 units right of the camera's left
                    // edge and removed when its 30-call timer runs out. A nonzero health skips
                    // both.
                    if (health == 0) {
                        if (--stateTimer <= 0) {
                            deactivate();
                            return;
                        }
                        posX = arena.cameraX + 153600;
                        return;
                    }
                    break;
                case 0:
                    if (isAnimDone()) {
                        deactivate();
                        return;
                    }
                    break;
                case 5:
                case 6:
                    if (!inView()) {
                        deactivate();
                        return;
                    }
                    reach = 3;
                    // After collection, health counts down from 10. At 9 nothing happens. At 8 the
                    // item drops 3 units and health jumps to 100. The next call reaches 99 and
                    // removes it, so it lasts three calls after pickup.
                    if (health != 0) {
                        if (--health == 8) {
                            posY += 3072;
                            health = 100;
                            return;
                        }
                        if (health == 99) {
                            deactivate();
                            return;
                        }
                        break;
                    }
                    // Collection needs a live player whose removed flag is true. Frame 6 restores
                    // 30 energy and frame 5 restores 40 health, each capped at 100. Setting health
                    // to 10 starts the countdown above, which also blocks a second pickup.
                    if (collidesWith(player) && player.health > 0 && player.removed) {
                        if (state == 6) {
                            player.energy = Math.min(player.energy + 30, 100);
                        } else {
                            player.health = Math.min(player.health + 40, 100);
                        }
                        health = 10;
                        posY -= 8192;
                    }
                    break;
                case 7:
                    // When the player's hit reaches this item, it changes to frame 8 and drops an
                    // item at its own position.
                    if (player.hitsHostile(this)) {
                        setFrame(8);
                        spawnAt(posX, posY);
                        return;
                    }
                    break;
            }
        }
    }

    // 根据关卡与玩家状态决定掉落物
    private void spawnAt(int x, int y) {
        int i;
        // i picks the drop: 0 is a health pickup, 1 an energy pickup, 2 an item from
        // scene.spawnProjectile. Stages 0 to 2 give health below 70 health, then energy below 80
        // energy, else a 1 in 3 roll for health. Stages 3 to 5 use 60 and 70, and their roll gives
        // energy. For example, stage 4 with health 55 always gives health. Later stages check
        // energy below 60 first.
        if (arena.stageIndex == 1 || arena.stageIndex == 2 || arena.stageIndex == 0) {
            if (player.health < 70) {
                i = 0;
            } else {
                if (player.energy < 80) i = 1;
                else {
                    if (GameMIDlet.random(3) == 0) i = 0;
                    else i = 2;
                }
            }
        } else if (arena.stageIndex == 3 || arena.stageIndex == 4 || arena.stageIndex == 5) {
            if (player.health < 60) {
                i = 0;
            } else {
                if (player.energy < 70) i = 1;
                else {
                    if (GameMIDlet.random(3) == 0) {
                        i = 1;
                    } else {
                        i = 2;
                    }
                }
            }
        } else {
            if (player.energy < 60) i = 1;
            else {
                if (player.health < 60) i = 0;
                else i = 2;
            }
        }
        // Pickups use y as their own ground line. Their kind 17 setup for frames 5 and 6 reads
        // neither owner nor friendly.
        if (i == 0) ((Projectile) arena.scene.acquireUnitSlot(17, -1)).activate(5, x, y, y);
        else if (i == 1) ((Projectile) arena.scene.acquireUnitSlot(17, -1)).activate(6, x, y, y);
        else if (arena.stageIndex == 0 || arena.stageIndex == 1 || arena.stageIndex == 2) {
            // These calls pass posX and posY, which match x and y at the only call, spawnAt(posX,
            // posY).
            arena.scene.spawnProjectile(3, 10, posX, posY);
        } else {
            if (arena.stageIndex == 3 || arena.stageIndex == 4) {
                arena.scene.spawnProjectile(4, 10, posX, posY);
            } else if (arena.stageIndex == 5) {
                arena.scene.spawnProjectile(5, 10, posX, posY);
            } else if (arena.stageIndex == 6) {
                arena.scene.spawnProjectile(13, 10, posX, posY);
            } else if (arena.stageIndex == 7) {
                arena.scene.spawnProjectile(14, 10, posX, posY);
            } else {
                arena.scene.spawnProjectile(12, 10, posX, posY);
            }
        }

    }

    public final void onFrame(int dt) {
        // When the animation ends, the instance removes itself and resets the scene: phase 1, a 12
        // cooldown, cleared keys, step 45. Scrolling is bounded from the current camera position
        // to the map width.
        if (isAnimDone()) {
            deactivate();
            ActorList.phase = 1;
            arena.scene.cooldown = 12;
            arena.pressedKeys = 0;
            arena.scene.stepIndex = 45;
            arena.scrollMode = 0;
            arena.scene.scrollMinX = arena.cameraX;
            arena.scene.scrollMaxX = arena.mapWidth;

        }
    }

    public final boolean canSpawnHere() {
        // Widens the camera by 30 units on each side with no vertical padding. The final >> 10
        // applies to cameraY + viewHeight as a whole, since + binds tighter than >>.
        int leftBound = arena.cameraX - 30720;
        int rightBound = arena.cameraX + arena.viewWidth + 30720;
        return overlapsRect(leftBound >> 10, arena.cameraY >> 10, rightBound >> 10, arena.cameraY + arena.viewHeight >> 10);
    }

    public final void attachToOwner() {
        posX = owner.posX;
        // Integer division truncates toward zero before the shift: a boxTop of -25 gives -12, so
        // posY = owner.posY - 12288.
        posY = owner.posY + (owner.boxTop / 2 << 10);
    }
}
