/*
 * Spawns a kind 3 enemy 18 pixels in front of the hero, who has 19995 points and 50 energy. The
 * hero attacks until at least three hits chain, and the test checks the payout once the combo
 * ends.
 */
package game.enemy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ComboTest {

    @Test
    public void aComboScoresItsSquareGivesEnergyAndALifePastEachTwentyThousandPoints() throws Exception {
        Arena arena = Play.start();
        Play.frames(70);
        Play.continueAt(1, 0, 0);
        Fighter hero = arena.player;
        hero.score = 19995;
        hero.energy = 50;
        // Positions keep 10 fraction bits, so 18 << 10 is 18 pixels.
        arena.scene.spawnProjectile(3, 10, hero.posX + (18 << 10), hero.posY);
        for (int i = 0; i < 12 && hero.combo < 3; i++) {
            // The cooldown is reset before each press of 5 so that each press can start an attack.
            hero.cooldown = 10;
            Play.press(53);
        }
        int hits = hero.combo;
        assertTrue(hits >= 3);
        assertTrue(Play.until(() -> hero.combo == 0, 30));
        // Three hits add 9 points and reach 20004, past 20000, so the hero must then have 4 lives.
        // Energy gains the number of hits minus 2.
        assertEquals(19995 + hits * hits, hero.score);
        assertEquals(hits, hero.maxCombo);
        assertEquals(50 + hits - 2, hero.energy);
        assertEquals(4, hero.lives);
    }
}
