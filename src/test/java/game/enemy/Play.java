package game.enemy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, stops the canvas's repaint thread and paints
 * its frames here one at a time, so a test decides when each frame runs.
 */
final class Play {
    static Arena arena;
    static Image screen;
    static Graphics graphics;

    private Play() {
    }

    static Arena start() throws InterruptedException {
        new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                    GameMIDlet.class.getName()});
            }
        }).start();
        for (int i = 0; i < 200 && Arena.instance == null; i++) {
            Thread.sleep(50);
        }
        arena = Arena.instance;
        arena.threadHandle = null;
        Thread.sleep(300);
        screen = Image.createImage(Arena.screenW, Arena.screenH);
        graphics = screen.getGraphics();
        return arena;
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            arena.paint(graphics);
        }
    }

    /** A key held for the given number of frames, then released. */
    static void hold(int key, int count) {
        arena.keyPressed(key);
        frames(count);
        arena.keyReleased(key);
    }

    static void press(int... keys) {
        for (int key : keys) {
            hold(key, 1);
        }
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
