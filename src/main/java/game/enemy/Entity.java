/*
 * The animation sheet of one kind of unit: for each animation its length in ticks, its body and
 * hit boxes, and the SpriteSheet frame that stands for it, drawn on every tick of the animation.
 */
package game.enemy;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Entity {
    public int lastFrame;
    // Boxes are in pixels from the foot point of the unflipped pose, indexed by animation.
    public byte[] boxLefts;
    public byte[] boxRights;
    public byte[] boxTops;
    public byte[] boxBottoms;
    public byte[] hitLefts;
    public byte[] hitRights;
    public byte[] hitTops;
    public byte[] hitBottoms;
    // Extents of everything the sheet draws, used to skip units that are off screen.
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    private byte[] durations;
    private byte[] frames;
    private byte[] imageXs;
    private byte[] imageYs;
    private SpriteSheet sheet;

    private Entity() {
    }

    /**
     * Entry layout in /res/e.bin: sheet index, animation count A, the four extents, then A bytes
     * each of duration, box left, right, top, bottom, hit left, right, top, bottom, frame, image x
     * and image y.
     */
    public static Entity load(int index) {
        Entity entity = new Entity();
        try {
            InputStream in = GameMIDlet.openResource("/res/e.bin", index);
            entity.sheet = SpriteSheet.loadSheet(in.read());
            int count = in.read();
            entity.lastFrame = count - 1;
            entity.minX = GameMIDlet.readByte(in);
            entity.maxX = GameMIDlet.readByte(in);
            entity.minY = GameMIDlet.readByte(in);
            entity.maxY = GameMIDlet.readByte(in);
            entity.durations = column(in, count);
            entity.boxLefts = column(in, count);
            entity.boxRights = column(in, count);
            entity.boxTops = column(in, count);
            entity.boxBottoms = column(in, count);
            entity.hitLefts = column(in, count);
            entity.hitRights = column(in, count);
            entity.hitTops = column(in, count);
            entity.hitBottoms = column(in, count);
            entity.frames = column(in, count);
            entity.imageXs = column(in, count);
            entity.imageYs = column(in, count);
            in.close();
        } catch (Exception e) {
            System.out.println("Exception when load entity: " + e);
        }
        return entity;
    }

    private static byte[] column(InputStream in, int count) throws IOException {
        byte[] values = new byte[count];
        in.read(values);
        return values;
    }

    public short getDuration(int anim) {
        return (short) (durations[anim] & 0xFF);
    }

    /**
     * Draws animation anim & 0xFFFFFF at (x, y), mirrored when bit 31 is set and upside down when
     * bit 30 is set. Every tick shows the animation's one frame, so tick and extra change nothing.
     */
    public void draw(Graphics g, int x, int y, int anim, int tick, int palette, int extra) {
        int id = anim & 0xFFFFFF;
        if (id > lastFrame) {
            return;
        }
        int flips = anim & 0xC0000000;
        int imageX = (flips & 0x80000000) != 0 ? x - imageXs[id] : x + imageXs[id];
        int imageY = (flips & 0x40000000) != 0 ? y - imageYs[id] : y + imageYs[id];
        sheet.draw(g, imageX, imageY, (frames[id] & 0xFF) | flips, palette, 0, (short) 15);
    }

    public void release() {
        sheet.release();
        sheet = null;
    }
}
