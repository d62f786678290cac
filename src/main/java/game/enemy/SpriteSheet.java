/*
 * Loads one sheet of 4-bit paletted frames and draws its frames through DirectGraphics. loadSheet
 * reads frame records, palettes and packed pixel rows from an entry of /res/t.bin. draw expands
 * one frame's nibbles through a palette into the static pixelBuffer as ARGB 4444 shorts and hands
 * the buffer to drawPixels with flip and rotation flags. pixelBuffer is shared by every sheet, so
 * a frame's width times height must fit in bufferSize, 8909 pixels.
 */
package game.enemy;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet {
    public static int bufferSize = 8909;
    private short frameCount;
    private short[] tileWidths;
    private short[] frameStart;
    private short[] frameWidths;
    private short[] frameHeights;
    /**
     * Per frame, the 16-colour group within a palette; shifted left 4 it gives the group's first
     * entry.
     */
    private byte[] paletteBase;
    /**
     * Bytes per row of pixelData, with two pixels per byte.
     */
    private int stride;
    private int rowCount;
    private byte[] pixelData;
    private short[][] palettes;
    private int paletteCount;
    static short[] pixelBuffer;

    private SpriteSheet() {
    }

    public final void draw(Graphics g, int x, int y, int frameId, int paletteIndex, int maxPixels, short bumpOffset) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int flags = 0;
        // Each flip bit of the sprite's orient (31, 30) is XORed with the sheet's own bit (15,
        // 14), so two flips cancel; 8192 and 16384 are the DirectGraphics horizontal and vertical
        // flip flags.
        if (((frameId >> 31 & 0x1) ^ (frameId >> 15 & 0x1)) != 0) {
            flags = 8192;
        }
        if (((frameId >> 30 & 0x1) ^ (frameId >> 14 & 0x1)) != 0) {
            flags |= 16384;
        }
        // Bits 12 and 13 give a quarter-turn count, and the low 12 bits give the frame index.
        int orientation = frameId >> 12 & 0x3;
        int rawId = frameId;
        frameId &= 4095;
        int bufIdx = 0;
        int palOffset = this.paletteBase[frameId] << 4;
        // Pixels are packed two per byte, so frames may start or end on half a byte.
        boolean startOdd = this.tileWidths[frameId] % 2 == 1;
        // tileWidths holds the frame's first pixel column, and colOffset is that column's byte.
        // For column 5 and width 8, one low nibble comes first, bytes 1 to 3 give six pixels and
        // one high nibble comes last, 8 in all. With width 7, endOdd is false and bytesPerRow
        // grows to 4 to cover the last pair.
        boolean endOdd = (this.frameWidths[frameId] - this.tileWidths[frameId] % 2) % 2 == 1;
        int bytesPerRow = this.frameWidths[frameId] / 2;
        int colOffset = this.tileWidths[frameId] / 2;
        if (startOdd && !endOdd) {
            bytesPerRow++;
        }
        for (int row = this.frameStart[frameId]; row < this.frameStart[frameId] + this.frameHeights[frameId]; row++) {
            int col = 0;
            if (startOdd) {
                pixelBuffer[bufIdx] = this.palettes[paletteIndex][palOffset + (this.pixelData[row * this.stride + colOffset] & 0xF)];
                // A non-zero alpha nibble is replaced by bumpOffset, so opaque pixels take that
                // alpha while fully transparent ones stay transparent.
                if ((pixelBuffer[bufIdx] & 0xF000) != 0) {
                    pixelBuffer[bufIdx] = (short)((bumpOffset << 12) | (pixelBuffer[bufIdx] & 0xFFF));
                }
                bufIdx++;
                col = 1;
            }
            while (col < bytesPerRow) {
                byte packed = this.pixelData[row * this.stride + col + colOffset];
                pixelBuffer[bufIdx] = this.palettes[paletteIndex][palOffset + ((packed >> 4) & 0xF)];
                if ((pixelBuffer[bufIdx] & 0xF000) != 0) {
                    pixelBuffer[bufIdx] = (short)((bumpOffset << 12) | (pixelBuffer[bufIdx] & 0xFFF));
                }
                bufIdx++;
                pixelBuffer[bufIdx] = this.palettes[paletteIndex][palOffset + (packed & 0xF)];
                if ((pixelBuffer[bufIdx] & 0xF000) != 0) {
                    pixelBuffer[bufIdx] = (short)((bumpOffset << 12) | (pixelBuffer[bufIdx] & 0xFFF));
                }
                bufIdx++;
                col++;
            }
            if (endOdd) {
                pixelBuffer[bufIdx] = this.palettes[paletteIndex][palOffset + ((this.pixelData[row * this.stride + col + colOffset] >> 4) & 0xF)];
                if ((pixelBuffer[bufIdx] & 0xF000) != 0) {
                    pixelBuffer[bufIdx] = (short)((bumpOffset << 12) | (pixelBuffer[bufIdx] & 0xFFF));
                }
                bufIdx++;
            }
        }
        int w = this.frameWidths[frameId];
        int h = this.frameHeights[frameId];
        // 0x5A, 0xB4 and 0x10E are the 90, 180 and 270 degree rotations; quarter turns swap w and
        // h for the anchor adjustment below.
        switch (orientation) {
            case 1:
                flags |= 0x5A;
                w = this.frameHeights[frameId];
                h = this.frameWidths[frameId];
                break;
            case 2:
                flags |= 0xB4;
                break;
            case 3:
                flags |= 0x10E;
                w = this.frameHeights[frameId];
                h = this.frameWidths[frameId];
                break;
        }
        // A set top bit anchors the frame at its right or bottom edge, so x or y moves back by the
        // rotated size.
        if ((rawId & 0x80000000) != 0) {
            x -= w;
        }
        if ((rawId & 1073741824) != 0) {
            y -= h;
        }
        // 4444 selects the ARGB 4444 pixel format; the scan length is the unrotated width because
        // the buffer was filled row by row.
        dg.drawPixels(pixelBuffer, true, 0, this.frameWidths[frameId], x, y,
                      this.frameWidths[frameId], this.frameHeights[frameId],
                      flags, 4444);
    }

    /**
     * pixelBuffer is static and shared, so it is kept; the gc call only asks the VM to reclaim the
     * arrays.
     */
    public final void release() {
        this.tileWidths = null;
        this.frameStart = null;
        this.frameWidths = null;
        this.frameHeights = null;
        this.paletteBase = null;
        this.pixelData = null;
        for (int i = 0; i < this.paletteCount; i++) {
            if (this.palettes[i] != null) {
                this.palettes[i] = null;
            }
        }
        this.palettes = null;
        System.gc();
    }

    public static final SpriteSheet loadSheet(int sheetIndex) {
        SpriteSheet sheet = new SpriteSheet();
        // Any exception ends the read, and the sheet is returned with the fields filled so far.
        try {
            InputStream in = GameMIDlet.openResource("/res/t.bin", sheetIndex);
            // The first byte is read and not used.
            GameMIDlet.readByte(in);
            sheet.frameCount = GameMIDlet.readShort(in);
            sheet.tileWidths = new short[sheet.frameCount];
            sheet.frameStart = new short[sheet.frameCount];
            sheet.frameWidths = new short[sheet.frameCount];
            sheet.frameHeights = new short[sheet.frameCount];
            sheet.paletteBase = new byte[sheet.frameCount];
            for (int i = 0; i < sheet.frameCount; i++) {
                sheet.paletteBase[i] = GameMIDlet.readByte(in);
                sheet.tileWidths[i] = GameMIDlet.readShort(in);
                sheet.frameStart[i] = GameMIDlet.readShort(in);
                sheet.frameWidths[i] = GameMIDlet.readByte(in);
                // Sizes are stored as unsigned bytes, so negative values wrap back; -56 becomes
                // 200.
                if (sheet.frameWidths[i] < 0) {
                    sheet.frameWidths[i] += 256;
                }
                sheet.frameHeights[i] = GameMIDlet.readByte(in);
                if (sheet.frameHeights[i] < 0) {
                    sheet.frameHeights[i] += 256;
                }
            }
            sheet.paletteCount = GameMIDlet.readByte(in);
            byte numColors = GameMIDlet.readByte(in);
            // Each palette holds numColors groups of 16 entries, matching paletteBase << 4.
            sheet.palettes = new short[sheet.paletteCount][numColors << 4];
            for (int p = 0; p < sheet.paletteCount; p++) {
                for (int c = 0; c < numColors << 4; c++) {
                    sheet.palettes[p][c] = GameMIDlet.readShort(in);
                }
            }
            sheet.stride = GameMIDlet.readShort(in);
            sheet.rowCount = GameMIDlet.readShort(in);
            // Stored in pixels and halved to bytes, since pixels are packed in pairs.
            sheet.stride /= 2;
            sheet.pixelData = new byte[sheet.stride * sheet.rowCount];
            in.read(sheet.pixelData);
            in.close();
        } catch (Exception e) {
        }
        return sheet;
    }

    static {
        pixelBuffer = new short[bufferSize];
    }
}
