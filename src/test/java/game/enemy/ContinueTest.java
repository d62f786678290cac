/*
 * Starts a new game as class 1, with 5 lives and score 1234, and clears stage 1-1. It changes both
 * values after the clear, then expects Continue to bring back the values from the clear.
 */
package game.enemy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void continueLoadsTheSavedStageWithTheSavedClassLivesAndScore() throws Exception {
        Arena arena = Play.start();
        Play.frames(70);
        Play.newGame(2);
        assertEquals(1, arena.player.kind);
        arena.player.lives = 5;
        arena.player.score = 1234;
        assertTrue(Play.playUntil(() -> Arena.screenState == 5, -4, 1500));
        assertTrue(Play.pressUntil(-5, () -> Arena.screenState == 4));
        // These values come after the save and must be gone after the continue.
        arena.player.lives = 9;
        arena.player.score = 9999;
        Play.press(-6);
        // Two downs from the pause menu's first row land on Continue, row 2.
        Play.press(-2, -2);
        assertEquals(2, arena.menuRow);
        Play.press(-5);
        assertTrue(Play.until(() -> Arena.screenState == 4, 10));
        assertEquals(1, Arena.stageIndex);
        assertEquals(1, Arena.playerClass);
        assertEquals(1, arena.player.kind);
        assertEquals(5, arena.player.lives);
        assertEquals(1234, arena.player.score);
        assertEquals(0, arena.player.palette);
    }
}
