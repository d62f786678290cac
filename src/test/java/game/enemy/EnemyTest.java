package game.enemy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest {

    @Test
    public void enemiesChaseAttackAndDie() throws Exception {
        Arena arena = Play.start();
        Play.frames(70);
        Play.continueAt(1, 2, 0);
        Fighter hero = arena.player;
        arena.scene.spawnProjectile(3, 10, hero.posX + (120 << 10), hero.posY);
        Sprite enemy = ActorList.unitPools[3][0];
        // Like every unit, an enemy stops at the top of the walk band.
        enemy.desiredDy = -(30 << 10);
        Play.frames(1);
        assertEquals(ActorList.tileMap.minY << 10, enemy.posY);
        int gap = enemy.posX - hero.posX;
        assertTrue(Play.until(() -> hero.health < 100, 600));
        assertTrue(enemy.posX - hero.posX < gap);

        // Elvin's launcher throws it up, and it comes down on the ground line it left.
        int ground = enemy.baseY;
        enemy.attackState = 3;
        assertTrue(Play.until(() -> enemy.state == 6, 30));
        assertEquals(ground, enemy.posY);

        // Lun's attacks, facing the enemy, until it is gone from the scene.
        hero.lives = 3;
        int slot = enemy.slotIndex;
        for (int i = 0; i < 400 && ActorList.activeUnits[slot] == enemy; i++) {
            hero.health = 100;
            hero.posY = hero.baseY = enemy.baseY;
            Play.press(enemy.posX < hero.posX ? -3 : -4);
            Play.press(53);
        }
        assertTrue(enemy.health <= 0);
        assertTrue(ActorList.activeUnits[slot] != enemy);

        // A stage 3-1 caster walking toward the hero sometimes vanishes to ambush him (state 8).
        Play.press(-6);
        Play.continueAt(6, 2, 0);
        Fighter lun = arena.player;
        arena.scene.spawnProjectile(13, 10, lun.posX + (100 << 10), lun.posY);
        Sprite caster = ActorList.unitPools[13][0];
        assertTrue(Play.until(() -> {
            lun.health = 100;
            return caster.state == 8;
        }, 300));
    }
}
