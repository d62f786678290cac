/*
 * Goes from the title menu through hero select, the story and the loading screen into stage 1-1.
 * It checks the hero, the map width and the HUD pixels. A new game as Elvin must then drop the
 * other form that a continue had set.
 */
package game.enemy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void heroSelectStoryAndLoadingLeadToStageOneWithItsHud() throws Exception {
        Arena arena = Play.start();
        Play.frames(70);
        Play.press(-5);
        Play.frames(1);
        Play.press(-4);
        Play.frames(1);
        Play.press(-5);
        assertEquals(16, Arena.screenState);
        // Select moves on to loading, screen 3, only after the story has finished showing.
        assertTrue(Play.until(() -> Arena.revealDone, 250));
        Play.press(-5);
        assertEquals(3, Arena.screenState);
        Play.frames(2);
        // The loading bar has grown by two steps.
        assertEquals(0x00B3B4, Play.pixel(80, 147));
        assertTrue(Play.until(() -> Arena.screenState == 4, 5));
        Play.frames(1);
        assertEquals(0, Arena.stageIndex);
        assertEquals(2, arena.player.kind);
        assertEquals(3, arena.player.lives);
        assertEquals(100, arena.player.health);
        // Stage 1-1 starts without energy.
        assertEquals(0, arena.player.energy);
        assertEquals(1408, ActorList.tileMap.getWidth());
        // Fixed pixels of the HUD on the first frame of play.
        assertEquals(0x112255, Play.pixel(100, 8));
        assertEquals(0xFF0000, Play.pixel(120, 12));
        assertEquals(0xEE8822, Play.pixel(10, 10));

        // After a game in Elvin's other form, a new game with Elvin starts in his own form.
        Play.press(-6);
        // A continue whose last argument is 1 gives palette 1, the other form.
        Play.continueAt(1, 0, 1);
        assertEquals(1, arena.player.palette);
        Play.press(-6, -2);
        Play.newGame(0);
        assertEquals(0, arena.player.kind);
        assertEquals(0, arena.player.palette);
    }
}
