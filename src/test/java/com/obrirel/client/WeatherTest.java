/*
 * Checks forces that need no entity contact. Wind sways plants within its radius, rain droops
 * plants under open sky and thunder droops them more, and water flow moves seagrass and drifts
 * lily pads. Biome temperature sets stiffness, reach and damping multipliers. A stack of sugar
 * cane is simulated as a single bend state.
 */
package com.obrirel.client;

import static com.obrirel.TestGame.bend;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrirel.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class WeatherTest {

	@Test
	void windSwaysPlantsWithinItsRadiusWithoutContact() {
		// Grass 5 blocks from the player sways, while grass 12 blocks out gets no state, so the
		// default wind radius lies between those distances.
		TestGame game = TestGame.start().put(Blocks.SHORT_GRASS, 5, 64, 0).put(Blocks.SHORT_GRASS, 12, 64, 0);
		float travelled = 0f;
		for (int i = 0; i < 20; i++) {
			game.tick(1);
			// The first five ticks are skipped while the sway builds; after that the absolute
			// offsets on both axes are summed, so motion in any direction counts.
			travelled += i > 4 ? Math.abs(bend(5, 64, 0).x) + Math.abs(bend(5, 64, 0).z) : 0f;
		}
		assertTrue(travelled > 0.1f, "sways: " + travelled);
		assertNull(bend(12, 64, 0));
	}

	@Test
	void rainDroopsPlantsUnderOpenSkyAndThunderMore() {
		float[] droop = new float[2];
		for (int thunder = 0; thunder < 2; thunder++) {
			TestGame game = TestGame.start().put(Blocks.SHORT_GRASS, 3, 64, 0).put(Blocks.SHORT_GRASS, -3, 64, 0)
				.put(Blocks.STONE, -3, 70, 0);
			ObriRelConfig.get().windEnabled = false;
			game.level.setRainLevel(1f);
			game.level.setThunderLevel(thunder);
			game.tick(30);
			BendState open = bend(3, 64, 0);
			// Rain bends open-sky grass toward +x and +z; the roofed grass must barely move.
			assertTrue(open.x > 0.05 && open.z > 0.1, "droops toward +x +z: " + open.x + ", " + open.z);
			assertTrue(Math.abs(bend(-3, 64, 0).z) < 0.01, "roofed: " + bend(-3, 64, 0).z);
			droop[thunder] = open.z;
		}
		// Thunder level 1 must droop the open grass along z by more than 1.3 times what rain alone
		// does.
		assertTrue(droop[1] > droop[0] * 1.3f, droop[0] + " " + droop[1]);
	}

	@Test
	void waterMovesUnderwaterAndFloatingPlants() {
		TestGame game = TestGame.start().put(Blocks.SEAGRASS, 3, 64, 0).put(Blocks.SEAGRASS, -3, 64, 0)
			.put(Blocks.LILY_PAD, 0, 64, 3);
		ObriRelConfig.get().windEnabled = false;
		// Water at x 3 flows along +x at 0.3; the water at x -3 has zero flow.
		game.level.setFluid(new BlockPos(3, 64, 0), new FluidState(new Vec3(0.3, 0.0, 0.0)));
		game.level.setFluid(new BlockPos(-3, 64, 0), new FluidState(Vec3.ZERO));
		// The player is moved to block (0, -3), where it stands on none of the plants.
		game.player.setPos(0.5, 64.0, -2.5);
		game.tick(30);
		assertTrue(bend(3, 64, 0).x > 0.15 && Math.abs(bend(3, 64, 0).z) < 0.05, "with the flow: " + bend(3, 64, 0).x);
		float min = 0f;
		float max = -1f;
		for (int i = 0; i < 140; i++) {
			game.tick(1);
			min = Math.min(min, bend(-3, 64, 0).z);
			max = Math.max(max, bend(-3, 64, 0).z);
		}
		// Even still water moves its seagrass: over 140 ticks it must pass -0.1 on z and swing by
		// more than 0.05.
		assertTrue(min < -0.1f && max - min > 0.05f, "still water drifts and swells: " + min + " to " + max);
		assertTrue(bend(0, 64, 3).x > 0.005 && bend(0, 64, 3).z < -0.005, "drifts: " + bend(0, 64, 3).x);
	}

	@Test
	void coldAndHotBiomesChangeStiffnessAndDamping() {
		// Each row is temperature, then expected stiffness, max-offset and damping multipliers.
		// 0.1 stiffens to 1.65 and cuts reach to 0.65, 0.8 leaves all at 1, and 2.0 lowers damping
		// to 0.82.
		float[][] expected = {{0.1f, 1.65f, 0.65f, 1f}, {0.8f, 1f, 1f, 1f}, {2.0f, 1f, 1f, 0.82f}};
		for (float[] row : expected) {
			TestGame.start(row[0], 0.5, 0.5).put(Blocks.SHORT_GRASS, 3, 64, 0).tick(4);
			BendState grass = bend(3, 64, 0);
			assertEquals(row[1], grass.stiffnessMult, 1e-6);
			assertEquals(row[2], grass.maxOffsetMult, 1e-6);
			assertEquals(row[3], grass.dampingMult, 1e-6);
		}
	}

	@Test
	void aColumnBendsAsOnePlantWhateverItsHeight() {
		TestGame game = TestGame.start();
		for (int y = 64; y < 84; y++) {
			game.put(Blocks.SUGAR_CANE, 3, y, 0);
		}
		game.tick(4);
		BendState cane = bend(3, 64, 0);
		// Twenty canes from y 64 to 83 give one state of height 20, the same object from the
		// bottom and the top block, and one active bend.
		assertEquals(20, cane.height);
		assertSame(cane, bend(3, 83, 0));
		assertEquals(1, BendManager.activeCount());
	}
}
