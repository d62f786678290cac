/*
 * Sets score 700 in stage 1-1 and raises maxCombo to 21 after the clear. It then opens the best
 * records and expects both values as bestScore and bestCombo.
 */
package game.enemy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BestRecordsTest {

    @Test
    public void bestRecordsShowTheBestScoreAndComboReached() throws Exception {
        Arena arena = Play.start();
        Play.frames(70);
        Play.continueAt(0, 0, 0);
        arena.player.score = 700;
        assertTrue(Play.playUntil(() -> Arena.screenState == 5, -4, 1500));
        arena.player.maxCombo = 21;
        assertTrue(Play.pressUntil(-5, () -> Arena.screenState == 4));
        Play.press(-6);
        // From the pause menu, four downs reach the records row, and select opens screen 11.
        Play.press(-2, -2, -2, -2, -5);
        Play.frames(1);
        assertEquals(11, Arena.screenState);
        assertEquals(700, arena.bestScore);
        assertEquals(21, arena.bestCombo);
    }
}
