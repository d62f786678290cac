/*
 * The stage map: its size, the walkable band that units are held in, and the coloured blocks that
 * are drawn behind the units at the current scroll position.
 */
package game.enemy;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
    // Top and bottom of the walkable band, in pixels.
    public int minY;
    public int maxY;
    private int viewWidth;
    private int viewHeight;
    private int width;
    private int height;
    private int background;
    // Five values a block: x, y, width, height and colour.
    private int[] blocks;
    private int scrollX;
    private int scrollY;

    public TileMap(int viewW, int viewH) {
        viewWidth = viewW;
        viewHeight = viewH;
    }

    /**
     * Entry mapId of /res/m.bin: width, height, band top, band bottom, background colour, then a
     * count of blocks, each x, y, width, height and colour. No stage has an overlay layer, so
     * overlayId and headerType are not read.
     */
    public void load(int mapId, int overlayId, int headerType) {
        try {
            InputStream in = GameMIDlet.openResource("/res/m.bin", mapId);
            width = GameMIDlet.readShort(in);
            height = GameMIDlet.readShort(in);
            minY = in.read();
            maxY = in.read();
            background = readColor(in);
            blocks = new int[in.read() * 5];
            for (int i = 0; i < blocks.length; i += 5) {
                for (int j = 0; j < 4; j++) {
                    blocks[i + j] = GameMIDlet.readShort(in);
                }
                blocks[i + 4] = readColor(in);
            }
            in.close();
        } catch (Exception e) {
            System.out.println("Exception when load map: " + e);
        }
    }

    private static int readColor(InputStream in) throws IOException {
        return in.read() << 16 | in.read() << 8 | in.read();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void scrollTo(int x, int y) {
        scrollX = x;
        scrollY = y;
    }

    public void reset() {
        scrollX = 0;
        scrollY = 0;
    }

    public void draw(Graphics g) {
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(background);
        g.fillRect(0, 0, viewWidth, viewHeight);
        for (int i = 0; i < blocks.length; i += 5) {
            g.setColor(blocks[i + 4]);
            g.fillRect(blocks[i] - scrollX, blocks[i + 1] - scrollY, blocks[i + 2], blocks[i + 3]);
        }
    }

    public void release() {
        blocks = null;
    }
}
