/*
 * Checks projectile and glide pushes. Flying projectiles bend plants along their flight, but only
 * the nearest ones are tracked: two in the first test, or maxTrackedProjectiles when set. Slow or
 * grounded projectiles bend nothing, and a gliding player parts the grass on both sides of its
 * path.
 */
package com.obrirel.client;

import static com.obrirel.TestGame.bend;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrirel.TestGame;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ProjectileAndWakeTest {

	@Test
	void theTwoNearestFlyingProjectilesBendThePlantsAlongTheirPath() {
		TestGame game = TestGame.start(0.8f, 0.5, -0.5);
		ObriRelConfig.get().windEnabled = false;
		// Three arrows fly along +x at z 9, 2 and 5 toward grass at x 4; from the player at z
		// -0.5, the arrows at z 2 and 5 are the two nearest.
		for (int z : new int[] {9, 2, 5}) {
			game.put(Blocks.SHORT_GRASS, 4, 64, z);
			Projectile arrow = new Projectile(game.level);
			arrow.setPos(1.5, 64.5, z + 0.5);
			arrow.setDeltaMovement(new Vec3(1.5, 0.0, 0.0));
			game.level.addEntity(arrow);
		}
		game.tick(2);
		assertTrue(bend(4, 64, 2).x > 0.05, "along the flight: " + bend(4, 64, 2).x);
		assertNotNull(bend(4, 64, 5));
		// The farthest arrow, at z 9, is not tracked, so its grass gets no bend state.
		assertNull(bend(4, 64, 9));
	}

	@Test
	void withOneTrackedProjectileOnlyTheNearerBendsEvenWhenItComesSecond() {
		TestGame game = TestGame.start(0.8f, 1.5, 3.5).put(Blocks.SHORT_GRASS, 4, 64, 3).put(Blocks.SHORT_GRASS, 10, 64, 3);
		ObriRelConfig.get().windEnabled = false;
		ObriRelConfig.get().maxTrackedProjectiles = 1;
		// The farther arrow is added first, so tracking must go by distance from the player, not
		// by order of arrival.
		for (double x : new double[] {10.5, 4.5}) {
			Projectile arrow = new Projectile(game.level);
			arrow.setPos(x, 64.5, 1.5);
			arrow.setDeltaMovement(new Vec3(0.0, 0.0, 1.0));
			game.level.addEntity(arrow);
		}
		game.tick(3);
		assertNotNull(bend(4, 64, 3));
		assertNull(bend(10, 64, 3));
	}

	@Test
	void aSlowOrLandedProjectileBendsNothing() {
		TestGame game = TestGame.start(0.8f, 0.5, -2.5).put(Blocks.SHORT_GRASS, 2, 64, 0);
		ObriRelConfig.get().windEnabled = false;
		Projectile slow = new Projectile(game.level);
		slow.setPos(1.5, 64.5, 0.5);
		// At 0.15 per tick this arrow must be too slow to bend anything; the second is fast but
		// marked on the ground.
		slow.setDeltaMovement(new Vec3(0.15, 0.0, 0.0));
		Projectile landed = new Projectile(game.level);
		landed.setPos(2.5, 64.0, 0.5);
		landed.setDeltaMovement(new Vec3(1.0, 0.0, 0.0));
		landed.setOnGround(true);
		game.level.addEntity(slow);
		game.level.addEntity(landed);
		game.tick(2);
		assertNull(bend(2, 64, 0));
	}

	@Test
	void aGlidingPlayerPushesPlantsOutwardBehindAndBelow() {
		TestGame game = TestGame.start(0.8f, -1.5, 0.5).put(Blocks.SHORT_GRASS, 0, 64, 3).put(Blocks.SHORT_GRASS, 0, 64, -2);
		ObriRelConfig.get().windEnabled = false;
		// Three blocks up at y 67, gliding along +x at 1 per tick between grass at z 3 and z -2.
		game.player.setPos(-1.5, 67.0, 0.5);
		game.player.setFallFlying(true);
		game.move(1.0, 0.0, 0.0);
		game.tick(6);
		// Grass at z 3 lies left of a +x path and is pushed toward +z; grass at z -2 lies right
		// and goes toward -z.
		assertTrue(bend(0, 64, 3).z > 0.05, "left side to the left: " + bend(0, 64, 3).z);
		assertTrue(bend(0, 64, -2).z < -0.05, "right side to the right: " + bend(0, 64, -2).z);
	}
}
