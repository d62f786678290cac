/*
 * Opens the records, help and about rows of the title menu in turn. Each screen is checked for its
 * values or text, and each time the right soft key returns to the menu.
 */
package game.enemy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InfoScreensTest {

    /**
     * The limit of -1 keeps empty lines at the end, so the count is the number of CR LF pairs plus
     * one.
     */
    private static int lines(String text) {
        return text.split("\r\n", -1).length;
    }

    @Test
    public void bestRecordsHelpAndAboutShowTheirTextsAndTheRightSoftKeyReturns() throws Exception {
        Arena arena = Play.start();
        Play.frames(70);
        // Bytes 5 and 6 make the best score, 1 × 256 + 44 = 300, and byte 8 is the best combo, 12.
        Arena.saveData[5] = 1;
        Arena.saveData[6] = 44;
        Arena.saveData[8] = 12;
        Play.press(-2, -2, -2, -5);
        Play.frames(1);
        assertEquals(11, Arena.screenState);
        assertEquals(300, arena.bestScore);
        assertEquals(12, arena.bestCombo);
        Play.press(-7);
        assertEquals(2, Arena.screenState);

        // One more down reaches help, screen 12; the left soft key pages through screens 13 and 14
        // and back to 12.
        Play.press(-2, -5);
        Play.frames(1);
        assertEquals(12, Arena.screenState);
        assertTrue(lines(Arena.endingText) >= 24);
        Play.press(-6);
        assertEquals(13, Arena.screenState);
        Play.press(-6);
        assertEquals(14, Arena.screenState);
        Play.press(-6);
        assertEquals(12, Arena.screenState);
        Play.press(-7);
        assertEquals(2, Arena.screenState);

        Play.press(-2, -5);
        Play.frames(1);
        assertEquals(15, Arena.screenState);
        // The about text must contain the word for "about" after its first character.
        assertTrue(Arena.endingText.indexOf("\u5173\u4e8e") > 0);
        assertEquals(13, lines(Arena.endingText));
        Play.press(-7);
        assertEquals(2, Arena.screenState);
    }
}
