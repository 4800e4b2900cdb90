/*
 * Checks the public API. Registering another mod's blocks gives them a plant height and makes them
 * bend under contact, and a weight of 0 registers nothing. The break and shockwave calls must not
 * throw, whether there is no level yet, the level's block lookups fail, or the radius is NaN.
 */
package com.obrirel.api;

import static com.obrirel.TestGame.bend;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrirel.TestGame;
import com.obrirel.client.ObriRelConfig;
import com.obrirel.plant.PlantRegistry;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class ApiTest {

	@Test
	void anotherModsBlockBendsLikeAVanillaPlant() {
		Block reed = new DoublePlantBlock();
		Block vine = new Block(false);
		ObriRelApi.register(reed, 0.8f);
		ObriRelApi.register(vine, 0.5f, 3);
		// The two-argument register gave the DoublePlantBlock a height of 2; the three-argument
		// form keeps the explicit 3.
		assertEquals(2, PlantRegistry.get(reed).height());
		assertEquals(3, PlantRegistry.get(vine).height());

		TestGame game = TestGame.start().put(reed, 2, 64, 0);
		// Wind off, so only the player's push along +x can move the reed.
		ObriRelConfig.get().windEnabled = false;
		game.move(0.25, 0.0, 0.0);
		game.tick(7);
		assertTrue(bend(2, 64, 0).x > 0.1, "bends: " + bend(2, 64, 0).x);

		Block weed = new Block(false);
		ObriRelApi.register(weed, 0f);
		assertNull(PlantRegistry.get(weed));
	}

	@Test
	void shockwavesAndBrokenPlantsNeverThrow() {
		// Runs before this test calls TestGame.start, so the client may not have a level installed
		// yet.
		assertDoesNotThrow(() -> ObriRelApi.onPlantBroken(0, 64, 0));
		boolean[] unloaded = {false};
		TestGame game = TestGame.start();
		// The level is replaced after start; the tick below lets the simulation pick up this new
		// level before its lookups start failing.
		game.mc.level = new ClientLevel(new Biome(0.8f)) {
			@Override
			public BlockState getBlockState(BlockPos pos) {
				if (unloaded[0]) {
					throw new IllegalStateException("chunk unloaded");
				}
				return super.getBlockState(pos);
			}
		};
		game.tick(1);
		// From here every getBlockState on the swapped level throws, so both API calls must
		// tolerate a failing world lookup.
		unloaded[0] = true;
		assertDoesNotThrow(() -> ObriRelApi.onPlantBroken(0, 64, 0));
		assertDoesNotThrow(() -> ObriRelApi.addShockwave(0.5, 64.0, 0.5, Double.NaN, 2f));
	}
}
