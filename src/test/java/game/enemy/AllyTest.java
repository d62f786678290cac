/*
 * Plays from stage 2-2 into 2-3 with the right key held. The ally of kind 1 must join the
 * cutscenes as an EnemyAi in players[0] and stay in place through command 4, where a kind 4 unit
 * with 300 health joins as players[1]. In stage 2-3 the same kind comes back as the boss.
 */
package game.enemy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AllyTest {

    @Test
    public void theAllyOfStageTwoTwoJoinsTheCutscenesAndFallsInTwoThree() throws Exception {
        Arena arena = Play.start();
        Play.frames(70);
        Arena.saveData[12] = 2;
        // Stage index 4 is stage 2-2; the test sets save byte 12 before continuing there.
        Play.continueAt(4, 0, 0);
        assertTrue(Play.playUntil(() -> ActorList.phase == 2, -4, 800));
        assertEquals(2, arena.scene.commandId);
        Sprite ally = ActorList.players[0];
        assertEquals(1, ally.kind);
        assertTrue(ally instanceof EnemyAi);
        assertTrue(Play.until(() -> ActorList.phase == 0, 80));
        assertFalse(ally.removed);

        assertTrue(Play.playUntil(() -> ActorList.phase == 2, -4, 800));
        assertEquals(4, arena.scene.commandId);
        assertEquals(ally, ActorList.players[0]);
        assertEquals(4, ActorList.players[1].kind);
        assertEquals(300, ActorList.players[1].health);
        assertTrue(Play.until(() -> ActorList.phase == 0, 80));
        // Screen 5 follows a cleared stage, and stageIndex 5 is stage 2-3.
        assertTrue(Play.playUntil(() -> Arena.screenState == 5, -4, 800));
        assertEquals(5, Arena.stageIndex);

        Play.pressUntil(-5, () -> Arena.screenState == 4);
        assertTrue(Play.playUntil(() -> ActorList.phase == 2, -4, 800));
        assertEquals(5, arena.scene.commandId);
        ally = ActorList.boss;
        assertEquals(1, ally.kind);
        // After this talk the boss must be in state 14, and the scroll limit must reach the full
        // map width.
        assertTrue(Play.until(() -> ActorList.phase == 1, 120));
        Play.talk(45, 47);
        assertEquals(0, ActorList.phase);
        assertEquals(14, ActorList.boss.state);
        assertEquals(arena.mapWidth, arena.scene.scrollMaxX);
    }
}
