/*
 * Walks the hero in stage 1-2 up to the barrel found as find(17, 7) and breaks it with one attack.
 * The potion it drops must heal 40 health. A combo's tenth hit must then drop an energy potion
 * worth 30.
 */
package game.enemy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemTest {

    @Test
    public void aBrokenBarrelDropsAPotionAndPotionsRestoreHealthAndEnergy() throws Exception {
        Arena arena = Play.start();
        Play.frames(70);
        Play.continueAt(1, 0, 0);
        Fighter hero = arena.player;
        Sprite barrel = Play.find(17, 7);
        // Each check holds right for one frame and stops once the barrel is within 20 pixels.
        assertTrue(Play.until(() -> { Play.hold(-4, 1); return barrel.posX - hero.posX < (20 << 10); }, 100));
        // Both posY and baseY are set, since baseY is the ground line the hero stands on.
        hero.posY = hero.baseY = barrel.baseY;
        hero.health = 50;
        Play.press(53);
        Play.frames(2);
        assertEquals(8, barrel.state);
        Sprite potion = Play.find(17, 5);
        assertTrue(potion != null);
        assertTrue(Play.until(() -> { Play.hold(-4, 1); return hero.health > 50; }, 40));
        // 50 health plus the potion's 40 gives 90.
        assertEquals(90, hero.health);

        // The tenth hit of a combo drops an energy potion where the enemy stands.
        arena.scene.spawnProjectile(3, 10, hero.posX + (18 << 10), hero.posY);
        hero.combo = 9;
        hero.energy = 20;
        // With combo already at 9, the next hit is the tenth.
        assertTrue(Play.until(() -> { Play.press(53); return hero.combo >= 10; }, 10));
        Sprite energy = Play.find(17, 6);
        assertTrue(energy != null);
        hero.posX = energy.posX;
        hero.posY = hero.baseY = energy.baseY;
        Play.frames(2);
        // Standing on the energy potion raises energy from 20 to 50.
        assertEquals(50, hero.energy);
    }
}
