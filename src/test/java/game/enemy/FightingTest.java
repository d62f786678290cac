package game.enemy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class FightingTest {

    @Test
    public void heroWalksDashesChainsAttacksAndSpendsEnergyOnSpecials() throws Exception {
        Arena arena = Play.start();
        Play.frames(70);
        Play.continueAt(1, 0, 0);
        Fighter hero = arena.player;
        assertEquals(100, hero.energy);
        int x = hero.posX;
        Play.hold(-4, 5);
        assertTrue(hero.posX > x);
        int y = hero.posY;
        Play.hold(-1, 3);
        assertTrue(hero.posY < y);
        y = hero.posY;
        Play.hold(-2, 3);
        assertTrue(hero.posY > y);
        x = hero.posX;
        Play.hold(-3, 4);
        assertTrue(hero.posX < x);
        Play.hold(-4, 1);
        Play.frames(2);

        // 3 dashes forward, 1 steps back while facing right.
        x = hero.posX;
        Play.press(51);
        assertEquals(6, hero.state);
        Play.frames(6);
        assertTrue(hero.posX > x + (20 << 10));
        Play.press(49);
        assertEquals(5, hero.state);
        Play.frames(6);

        // Holding # charges up to the energy there is; the release picks one of three specials by
        // the charge and spends it.
        int[][] charges = {{5, 8}, {10, 9}, {20, 10}};
        for (int[] charge : charges) {
            hero.energy = 100;
            Play.hold(35, charge[0]);
            assertEquals(7, hero.state);
            int spent = hero.chargeTime;
            Play.frames(1);
            assertEquals(charge[1], hero.state);
            assertEquals(100 - spent, hero.energy);
            Play.frames(12);
        }

        // An enemy right in front: select chains the attack into the launcher.
        arena.scene.spawnProjectile(3, 10, hero.posX + (18 << 10), hero.posY);
        Sprite enemy = ActorList.unitPools[3][0];
        Set<Integer> states = new HashSet<Integer>();
        for (int i = 0; i < 12; i++) {
            hero.cooldown = 10;
            Play.press(53);
            states.add(hero.state);
        }
        assertTrue(states.toString(), states.contains(2) && states.contains(3));
        assertTrue(enemy.health < EnemyTank.initialHealth[0]);

        // An enemy Elvin's launcher throws the hero up, and he comes down on the ground line he left.
        Play.frames(20);
        int ground = hero.baseY;
        hero.attackState = 3;
        assertTrue(Play.until(() -> hero.state == 14, 30));
        assertEquals(ground, hero.posY);
    }
}
