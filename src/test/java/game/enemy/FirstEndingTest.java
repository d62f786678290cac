/*
 * Walks right from stage 3-2 to cutscene command 8, where the boss is a Hero. The talk then runs
 * on to command 10. The boss, at 400 health, is knocked out, and screen 5 leads to the ending
 * screen 9.
 */
package game.enemy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstEndingTest {

    @Test
    public void theStageThreeTwoBossFallsAndTheFirstEndingScrollsBackToTheMenu() throws Exception {
        Arena arena = Play.start();
        Play.frames(70);
        Play.continueAt(7, 0, 0);
        assertTrue(Play.playUntil(() -> ActorList.phase == 2, -4, 800));
        assertEquals(8, arena.scene.commandId);
        Sprite lord = ActorList.boss;
        assertTrue(lord instanceof Hero);
        assertTrue(Play.until(() -> ActorList.phase == 1, 40));
        Play.talk(49, 57);
        assertEquals(10, arena.scene.commandId);
        assertTrue(lord.inView());
        assertTrue(Play.until(() -> ActorList.phase == 0, 20));
        assertEquals(400, lord.health);
        Play.knockOut(lord);
        assertTrue(Play.until(() -> Arena.screenState == 5, 40));
        assertEquals(9, Arena.stageIndex);
        Play.pressUntil(-5, () -> Arena.screenState == 9);
        Play.frames(1);
        // Ending lines are joined by CR LF, and line index 14 must tell that the dark lord has
        // fallen.
        assertTrue(Arena.endingText.split("\r\n")[14].startsWith("黑暗之王倒下了"));
        // Once revealDone marks the end of the scroll, select returns to the menu, screen 2.
        assertTrue(Play.until(() -> Arena.revealDone, 200));
        Play.press(-5);
        assertEquals(2, Arena.screenState);
        // The save starts over from stage 1-1.
        assertEquals(0, Arena.saveData[1]);
    }
}
