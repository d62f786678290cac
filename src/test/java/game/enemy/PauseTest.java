/*
 * The left soft key must pause play into the menu at row 0, and the hero must stay still on the
 * menu. Select resumes play. hideNotify must pause the same way, and walking right afterwards
 * shows that play goes on.
 */
package game.enemy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    @Test
    public void theLeftSoftKeyAndHidingTheCanvasPauseIntoTheMenuAndResumeGoesBack() throws Exception {
        Arena arena = Play.start();
        Play.frames(70);
        Play.continueAt(1, 0, 0);
        Play.hold(-4, 5);
        int x = arena.player.posX;
        Play.press(-6);
        assertEquals(2, Arena.screenState);
        assertEquals(0, arena.menuFirst);
        assertEquals(0, arena.menuRow);
        // Ten frames on the menu must leave the hero where he was.
        Play.frames(10);
        assertEquals(x, arena.player.posX);
        Play.press(-5);
        assertEquals(4, Arena.screenState);

        arena.hideNotify();
        assertEquals(2, Arena.screenState);
        assertEquals(0, arena.menuRow);
        Play.press(-5);
        assertEquals(4, Arena.screenState);
        Play.hold(-4, 5);
        assertTrue(arena.player.posX > x);
    }
}
