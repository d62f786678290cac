/*
 * Knocks out a hero who has one life. Play must pass through screen 6 and come back on the next
 * frame with no lives left, full health, a blink, a cooldown and the hero marked removed. A second
 * knockout leads to the game over screen 7, where 5 returns to the menu.
 */
package game.enemy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeathTest {

    private static void fell(Fighter hero) {
        Play.knockOut(hero);
        // Waits up to 200 frames for play, screen 4, to end.
        assertTrue(Play.until(() -> Arena.screenState != 4, 200));
    }

    @Test
    public void aDeathCostsALifeAndWithNoneLeftTheGameIsOver() throws Exception {
        Arena arena = Play.start();
        Play.frames(70);
        Play.continueAt(1, 1, 0);
        Fighter hero = arena.player;
        hero.lives = 1;
        fell(hero);
        assertEquals(6, Arena.screenState);
        Play.frames(1);
        assertEquals(4, Arena.screenState);
        assertEquals(0, hero.lives);
        assertEquals(100, hero.health);
        assertTrue(hero.blinkTimer > 0);
        assertTrue(hero.cooldown > 0);
        assertTrue(hero.removed);

        fell(hero);
        Play.frames(2);
        assertEquals(7, Arena.screenState);
        Play.press(53);
        assertEquals(2, Arena.screenState);
        assertEquals(1, arena.menuFirst);
    }
}
