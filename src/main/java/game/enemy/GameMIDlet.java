/*
 * The MIDlet that the emulator starts. It shows the game canvas, and its static helpers serve the
 * other classes: packed resources, little-endian reads, random numbers and sounds.
 */
package game.enemy;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    /**
     * MIDI notes of sounds 0 to 6: title, stage clear, game over, then the attack and impact
     * sounds.
     */
    private static final int[] notes = {72, 76, 48, 67, 64, 60, 43};
    private static Random randomizer;
    private Arena arena;

    protected void startApp() {
        if (arena == null) {
            arena = new Arena(this);
        }
        Display.getDisplay(this).setCurrent(arena);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void initialize() {
        randomizer = new Random();
    }

    // A uniform value from 0 to n - 1.
    public static int random(int n) {
        return randomizer.nextInt(n);
    }

    /**
     * Plays sound id as a tone while the sound setting (save byte 14) is on; volume is on the
     * 0 to 255 scale.
     */
    public static void playSound(int id, int loops, int volume) {
        if (Arena.saveData[14] == 0) {
            return;
        }
        try {
            Manager.playTone(notes[id], 120 * loops, volume * 100 / 255);
        } catch (Exception e) {
        }
    }

    public static byte readByte(InputStream in) throws IOException {
        int value = in.read();
        if (value < 0) {
            throw new EOFException();
        }
        return (byte) value;
    }

    // Little-endian, low byte first.
    public static short readShort(InputStream in) throws IOException {
        return (short) (readByte(in) & 0xFF | readByte(in) << 8);
    }

    /**
     * Reads length bytes at offset, low byte first; the top byte keeps its sign, so a 16-bit x of
     * -5 stays -5.
     */
    public static int readInt(byte[] data, int offset, int length) {
        int value = data[offset + length - 1];
        for (int i = length - 2; i >= 0; i--) {
            value = value << 8 | data[offset + i] & 0xFF;
        }
        return value;
    }

    /**
     * A pack holds a 16-bit entry count, a 16-bit size for each entry, then the entries one after
     * another.
     */
    private static byte[] readEntry(String pack, int index) throws IOException {
        DataInputStream in = new DataInputStream(GameMIDlet.class.getResourceAsStream(pack));
        try {
            int[] sizes = new int[readShort(in) & 0xFFFF];
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = readShort(in) & 0xFFFF;
            }
            byte[] entry = null;
            for (int i = 0; i <= index; i++) {
                entry = new byte[sizes[i]];
                in.readFully(entry);
            }
            return entry;
        } finally {
            in.close();
        }
    }

    // The whole entry is read first, so one read(byte[]) call fills any array.
    public static InputStream openResource(String pack, int index) throws IOException {
        return new ByteArrayInputStream(readEntry(pack, index));
    }

    public static Image loadImage(String pack, int index) {
        try {
            byte[] png = readEntry(pack, index);
            return Image.createImage(png, 0, png.length);
        } catch (Exception e) {
            System.out.println("Exception when load image: " + e);
            return null;
        }
    }

    // Texts are UTF-8 lines joined by CR LF, after one leading character that is never drawn.
    public static String loadText(int index) {
        try {
            return new String(readEntry("/res/txt.bin", index), "UTF-8");
        } catch (Exception e) {
            System.out.println("Exception when load text: " + e);
            return "";
        }
    }
}
