/*
 * Moves the title menu cursor up and down and checks each row it lands on, including the wrap from
 * row 0 to row 7. Continue, row 2, must leave the menu up without a save, and row 5 opens help,
 * screen 12.
 */
package game.enemy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {

    @Test
    public void upAndDownMoveTheCursorAndWrapAndSelectOpensTheRow() throws Exception {
        Arena arena = Play.start();
        Play.frames(70);
        Play.press(-1);
        assertEquals(7, arena.menuRow);
        Play.press(-2, -2);
        assertEquals(2, arena.menuRow);
        // Continue does nothing without a save.
        Play.press(-5);
        assertEquals(2, Arena.screenState);
        Play.press(-1, -1);
        assertEquals(7, arena.menuRow);
        Play.press(-2, -2, -2, -2, -2);
        assertEquals(5, arena.menuRow);
        Play.press(-5);
        assertEquals(12, Arena.screenState);
    }
}
