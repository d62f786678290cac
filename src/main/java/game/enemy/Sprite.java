/*
 * Base game object that keeps a fixed-point position and velocity, the current frame of an
 * Entity's animation, and that frame's body box and hit box. setFrame is where frame, state,
 * direction and boxes change together. advanceAnim counts ticks within a frame, and update applies
 * the desired velocity to the position. The box tests convert positions to whole pixels before
 * comparing, the stop methods keep vertical movement within a TileMap's limits, and draw culls
 * against the screen before handing the frame to the Entity.
 */
package game.enemy;

import javax.microedition.lcdui.Graphics;

public class Sprite {
    public static final int[] widths  = {5, 6, 4, 4, 4, 5, 4, 5, 4, 5, 6, 6, 5, 5, 5};
    public static final int[] heights = {3, 4, 2, 2, 2, 3, 3, 3, 2, 3, 2, 3, 3, 3, 3};
    public static final int[] sizes   = {12, 16, 8};
    // Positions and speeds are fixed point with 10 fractional bits.
    public int posX;
    public int posY;
    public int dx;
    public int dy;
    public int desiredDx;
    public int desiredDy;
    public int speedX;
    public int speedY;
    public int slotIndex;
    /**
     * Depth line used by the reach comparisons; update copies posY into it only while physicsOn is
     * true.
     */
    protected int baseY;
    public byte priority;
    /**
     * Holds the frame index last set, and direction holds that frame's flag bits, so subclasses
     * test state to know which move is playing.
     */
    protected int state;
    public int stateTimer;
    public int turnCount;
    public int minLimit;
    public int maxLimit;
    protected int direction;
    public boolean grounded;
    public boolean isJumping;
    public boolean isFalling;
    public boolean blocked;
    public boolean paused;
    public int facing;
    protected int kind;
    protected int orient;
    public int frame;
    protected boolean loops;
    protected boolean animDone;
    protected int animTime;
    protected short frameDuration;
    public boolean removed;
    /**
     * Body box edges in pixels relative to the position, taken from the Entity's tables for the
     * current frame.
     */
    protected int boxLeft;
    protected int boxRight;
    protected int boxTop;
    protected int boxBottom;
    /**
     * Hit box edges for the current frame, read by hitsHostile.
     */
    protected int hitLeft;
    protected int hitRight;
    protected int hitTop;
    protected int hitBottom;
    public int health;
    public int cooldown;
    public Projectile heldEffect;
    public int recoverTimer;
    public boolean physicsOn;
    protected Entity map;
    public int palette;
    public boolean dead;
    protected int reach;
    protected int blinkTimer;
    public int attackState;
    public int carryX;
    public int damage;

    public Sprite(int type, Entity map) {
        this.kind = type;
        this.map = map;
        this.removed = false;
    }

    public boolean load(byte[] data) {
        // Record layout read here: initial frame at byte 5, x and y in pixels from two bytes at
        // offsets 1 and 3, and palette at byte 6; the pixels are shifted left 10 to become fixed
        // point.
        setFrame(data[5]);
        int pX = GameMIDlet.readInt(data, 1, 2);
        int pY = GameMIDlet.readInt(data, 3, 2);
        posX = pX << 10;
        posY = pY << 10;
        baseY = posY;
        palette = data[6];
        frame = 0;
        desiredDy = 0;
        desiredDx = 0;
        dx = 0;
        dy = 0;
        blinkTimer = 0;
        physicsOn = true;
        loops = true;
        minLimit = 100000000;
        paused = false;
        grounded = false;
        blocked = false;
        dead = false;
        cooldown = 0;
        isFalling = false;
        isJumping = false;
        turnCount = 0;
        stateTimer = 0;
        maxLimit = -100000000;
        recoverTimer = 0;
        carryX = 0;
        attackState = 0;
        heldEffect = null;
        return true;
    }

    public void activate(int frm, int x, int y, int groundY) { }

    // The low 24 bits select the frame, the top two bits flip it horizontally and vertically.
    public final void setFrame(int frameIndex) {
        this.orient = frameIndex;
        int frameId = this.orient & 0xFFFFFF;
        // An id above map.lastFrame returns before the boxes, timing, state or direction change.
        if (frameId < 0 || frameId > map.lastFrame) {
            return;
        }
        // A horizontal flip negates and swaps left and right, so a box from -3 to 10 becomes -10
        // to 3; the vertical flip treats top and bottom the same way.
        if ((this.orient & 0x80000000) == 0) {
            boxLeft = map.boxLefts[frameId];
            boxRight = map.boxRights[frameId];
            hitLeft = map.hitLefts[frameId];
            hitRight = map.hitRights[frameId];
        } else {
            boxLeft = -map.boxRights[frameId];
            boxRight = -map.boxLefts[frameId];
            hitLeft = -map.hitRights[frameId];
            hitRight = -map.hitLefts[frameId];
        }
        if ((this.orient & 1073741824) == 0) {
            boxTop = map.boxTops[frameId];
            boxBottom = map.boxBottoms[frameId];
            hitTop = map.hitTops[frameId];
            hitBottom = map.hitBottoms[frameId];
        } else {
            boxTop = -map.boxBottoms[frameId];
            boxBottom = -map.boxTops[frameId];
            hitTop = -map.hitBottoms[frameId];
            hitBottom = -map.hitTops[frameId];
        }
        // Restarting the timer and clearing animDone means isAnimDone reports only on the new
        // frame.
        this.frameDuration = map.getDuration(frameId);
        this.animTime = 0;
        this.animDone = false;
        this.state = frameId;
        // Keeps everything above the low 24 bits, so setFrame(n | direction) keeps the facing;
        // Integer.MIN_VALUE gives state 0 and direction 0x80000000.
        this.direction = this.orient & ~0xFFFFFF;
    }

    /**
     * With frameDuration 4, a looping frame counts 1, 2, 3 and then wraps to 0 on the fourth tick,
     * while a non-looping one stays at 3. In both cases animDone turns true then and stays true
     * until the next setFrame.
     */
    public final void advanceAnim() {
        this.animTime++;
        if (this.animTime >= this.frameDuration) {
            if (this.loops) {
                animTime = 0;
            } else {
                this.animTime--;
            }
            this.animDone = true;
        }
    }

    public void deactivate() {
    }

    public final void clampX() {
        // Compares fixed point positions with the view values directly, so Arena.cameraX and
        // viewWidth must also be in fixed point.
        if (this.posX > Arena.cameraX + Arena.viewWidth) {
            posX = Arena.cameraX + Arena.viewWidth;
        } else if (this.posX < Arena.cameraX) {
            posX = Arena.cameraX;
        }
    }

    public final boolean isAnimDone() {
        return this.animDone;
    }

    protected final boolean inView() {
        // The camera rectangle is shifted to whole pixels because overlapsRect compares pixel
        // boxes.
        int left = Arena.cameraX;
        int right = Arena.cameraX + Arena.viewWidth;
        int top = Arena.cameraY;
        int bottom = Arena.cameraY + Arena.viewHeight;
        return overlapsRect(left >> 10, top >> 10, right >> 10, bottom >> 10);
    }

    /**
     * The desired velocity replaces the current one each tick, with no acceleration.
     */
    public void update() {
        advanceAnim();
        dx = desiredDx;
        dy = desiredDy;
        posX += dx;
        posY += dy;
        if (physicsOn) {
            baseY = posY;
        }
    }

    public void think() {
    }

    public void onFrame(int frameNum) {
    }

    public final void draw(Graphics g, int camX, int camY) {
        // While blinking, only every other frame is drawn.
        if (this.blinkTimer != 0 && (--this.blinkTimer & 1) == 0) {
            return;
        }
        // The position becomes pixels relative to the camera. The Entity's extents, negated and
        // swapped when flipped, let frames that lie wholly off screen be skipped.
        int drawX = (posX >> 10) - camX;
        int drawY = (posY >> 10) - camY;
        int flipH = this.orient & 0x80000000;
        int flipV = this.orient & 1073741824;
        int rightEdge = flipH != 0 ? -map.maxX : map.minX;
        int leftEdge = flipH != 0 ? -map.minX : map.maxX;
        if (drawX + leftEdge < 0 || drawX + rightEdge > Arena.screenW) {
            return;
        }
        int bottomEdge = flipV != 0 ? -map.maxY : map.minY;
        int topEdge = flipV != 0 ? -map.minY : map.maxY;
        if (drawY + topEdge < 0 || drawY + bottomEdge > Arena.screenH) {
            return;
        }
        map.draw(g, drawX, drawY, this.orient, this.animTime, this.palette, this.frame);
    }

    public final boolean isStatic() {
        // Kinds 0, 1 and 2 count as static.
        if (this.kind == 0 || this.kind == 1) {
            return true;
        }
        return this.kind == 2;
    }

    public final boolean collidesWith(Sprite other) {
        // A zero-width or zero-height box on either side means no collision, so frames with empty
        // boxes never touch anything.
        if (this.boxLeft == this.boxRight || this.boxTop == this.boxBottom
                || other.boxLeft == other.boxRight || other.boxTop == other.boxBottom) {
            return false;
        }
        int oLeft  = (other.posX >> 10) + other.boxLeft;
        int oRight = (other.posX >> 10) + other.boxRight;
        int oTop   = (other.posY >> 10) + other.boxTop;
        int oBot   = (other.posY >> 10) + other.boxBottom;
        return overlapsRect(oLeft, oTop, oRight, oBot);
    }

    public final boolean overlapsRect(int rectLeft, int rectTop, int rectRight, int rectBottom) {
        int left    = (posX >> 10) + boxLeft;
        int right   = (posX >> 10) + boxRight;
        int top     = (posY >> 10) + boxTop;
        int bottom  = (posY >> 10) + boxBottom;
        // Edges are inclusive, so boxes that only touch, such as right 10 and rectLeft 10, still
        // overlap.
        return right >= rectLeft && left <= rectRight && bottom >= rectTop && top <= rectBottom;
    }

    public final boolean isHostile() {
        // Kinds 3 to 9 inclusive are hostile.
        if (this.kind < 3 || this.kind > 9) {
            return false;
        }
        return true;
    }

    public final boolean hitsHostile(Sprite attacker) {
        // Takes this sprite's hit box and asks whether the attacker's body box overlaps it, then
        // requires the base lines to be no more than reach pixels apart.
        if (this.hitLeft == this.hitRight || this.hitTop == this.hitBottom) {
            return false;
        }
        int left   = (posX >> 10) + hitLeft;
        int right  = (posX >> 10) + hitRight;
        int top    = (posY >> 10) + hitTop;
        int bottom = (posY >> 10) + hitBottom;
        int yDist  = Math.abs(this.baseY - attacker.baseY >> 10);
        if (!attacker.overlapsRect(left, top, right, bottom) || yDist > this.reach) {
            return false;
        }
        return true;
    }

    public final void releaseEffect() {
        // The held effect is released only once health has reached zero.
        if (this.health <= 0 && this.heldEffect != null) {
            this.heldEffect.deactivate();
            this.heldEffect = null;
        }
    }

    public final boolean stopAtTop(TileMap level) {
        // Only upward movement with physics on is limited here.
        if (this.dy >= 0 || !this.physicsOn) {
            return false;
        }
        // On stage 6, within this x range and with palette 0, no top limit applies.
        if (Arena.stageIndex == 6 && posX >= 1708032 && posX <= 1765376 && palette == 0) {
            return false;
        }
        // The next vertical position in whole pixels, checked against the level's top.
        int nextY = baseY + this.dy >> 10;
        // dy is cut so baseY lands exactly on the limit; baseY 30 px, minY 25 px and dy -8 px give
        // dy -5 px. desiredDy is zeroed so the next tick does not push again.
        if (nextY < level.minY) {
            this.dy = (level.minY << 10) - this.baseY;
            this.desiredDy = 0;
            return true;
        }
        return false;
    }

    /**
     * Does the same as stopAtTop for downward movement against level.maxY; stage 0 has its own x
     * range with no bottom limit.
     */
    public final boolean stopAtBottom(TileMap level) {
        if (this.dy <= 0 || !this.physicsOn) {
            return false;
        }
        if (Arena.stageIndex == 0 && posX >= 1190912 && posX <= 1233920) {
            return false;
        }
        int nextY = baseY + this.dy >> 10;
        if (nextY > level.maxY) {
            this.dy = (level.maxY << 10) - this.baseY;
            this.desiredDy = 0;
            return true;
        }
        return false;
    }
}
