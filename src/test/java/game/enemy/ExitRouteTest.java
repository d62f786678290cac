package game.enemy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitRouteTest {

    /** Plays the stage toward the right; from x on, key leads the hero off the walk band. */
    private static int clearStage(Arena arena, int x, int key) {
        assertTrue(Play.playUntil(() -> Arena.screenState == 5 || arena.player.posX >= x << 10, -4, 2000));
        assertTrue(Play.playUntil(() -> Arena.screenState == 5, key, 100));
        return Arena.stageIndex;
    }

    private static void backToMenu() {
        assertTrue(Play.pressUntil(-5, () -> Arena.screenState == 4));
        Play.press(-6);
    }

    @Test
    public void stagesOneOneAndThreeOneEachHaveTwoWaysOut() throws Exception {
        Arena arena = Play.start();
        Play.frames(70);
        Play.continueAt(0, 0, 0);
        assertEquals(2, clearStage(arena, 1185, -2));
        backToMenu();
        Play.continueAt(0, 0, 0);
        assertEquals(1, clearStage(arena, 5000, -4));
        backToMenu();
        Play.continueAt(6, 0, 0);
        // Command 7: Elvin's dark double walks up the way to stage 3-3, and a flag marks it.
        assertTrue(Play.playUntil(() -> ActorList.phase == 2, -4, 2000));
        assertEquals(7, arena.scene.commandId);
        assertEquals(0, ActorList.players[0].kind);
        assertEquals(1, ActorList.players[0].palette);
        assertTrue(Play.until(() -> ActorList.phase == 0, 80));
        assertTrue(Play.find(17, 3) != null);
        assertEquals(8, clearStage(arena, 1695, -1));
        backToMenu();
        Play.continueAt(6, 0, 0);
        assertEquals(7, clearStage(arena, 5000, -4));
    }
}
