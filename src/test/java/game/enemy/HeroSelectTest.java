/*
 * Opens hero select, screen 8, from the title menu and turns the carousel, which moves Elvin. The
 * right soft key must return to the menu, clear hero1 and put Elvin back at his saved x in state
 * 0. A second pick, one turn right, opens the story, screen 16.
 */
package game.enemy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HeroSelectTest {

    @Test
    public void carouselTurnsCancelRestoresTheHeroesAndSelectOpensTheStory() throws Exception {
        Arena arena = Play.start();
        Play.frames(70);
        Fighter elvin = (Fighter) ActorList.unitPools[0][0];
        int savedX = elvin.posX;
        Play.press(-5);
        Play.frames(1);
        assertEquals(8, Arena.screenState);
        Play.press(-4);
        Play.frames(2);
        assertEquals(2, arena.carouselPos);
        // The x keeps 10 fraction bits, so this is 108 pixels.
        assertEquals(108 << 10, elvin.posX);
        Play.press(-3);
        Play.frames(2);
        Play.press(-3);
        Play.frames(2);
        assertEquals(4, arena.carouselPos);
        Play.press(-7);
        assertEquals(2, Arena.screenState);
        assertNull(arena.hero1);
        assertEquals(savedX, elvin.posX);
        assertEquals(0, elvin.state);

        Play.press(-5);
        Play.frames(1);
        Play.press(-4);
        Play.frames(2);
        Play.press(-5);
        assertEquals(16, Arena.screenState);
        // One right turn from the start picks class 2.
        assertEquals(2, Arena.playerClass);
    }
}
