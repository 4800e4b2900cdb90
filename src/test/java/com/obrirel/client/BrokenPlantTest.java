/*
 * Checks that breaking a plant at (0, 64, 0) kicks the nearby grass outward, whichever path
 * reports the break: the game mode's destroyBlock, a level event 2001 packet carrying the block's
 * state id, or the API call. Breaking a non-plant through the same paths kicks nothing.
 */
package com.obrirel.client;

import static com.obrirel.TestGame.bend;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrirel.TestGame;
import com.obrirel.api.ObriRelApi;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class BrokenPlantTest {
	private static final BlockPos BROKEN = new BlockPos(0, 64, 0);

	private static TestGame around(Block broken) {
		// The player stands far off at (-8.5, -8.5) with wind off, so only the break can bend the
		// ring of grass; one tick runs before the break.
		TestGame game = TestGame.start(0.8f, -8.5, -8.5).put(broken, 0, 64, 0)
			.put(Blocks.SHORT_GRASS, 1, 64, 0).put(Blocks.SHORT_GRASS, -1, 64, 1)
			.put(Blocks.SHORT_GRASS, 0, 64, -2).put(Blocks.SHORT_GRASS, 2, 64, 1);
		ObriRelConfig.get().windEnabled = false;
		game.tick(1);
		return game;
	}

	@Test
	void breakingAPlantKicksItsNeighboursOutward() {
		Map<String, Consumer<TestGame>> breakers = Map.of(
			"game mode", game -> game.mc.gameMode.destroyBlock(BROKEN),
			"level event 2001", game -> game.mc.getConnection().handleLevelEvent(new ClientboundLevelEventPacket(
				2001, BROKEN, Block.getId(Blocks.SHORT_GRASS.defaultBlockState()))),
			"api", game -> ObriRelApi.onPlantBroken(0, 64, 0));
		breakers.forEach((name, breaker) -> {
			// A fresh game for each breaker, so a bend left by one path cannot make the next path
			// pass.
			TestGame game = around(Blocks.SHORT_GRASS);
			breaker.accept(game);
			game.tick(1);
			// Each neighbour must move away from the broken block: (1, 0) toward +x, (-1, 1)
			// toward -x and +z, (0, -2) toward -z.
			assertTrue(bend(1, 64, 0).x > 0.05 && bend(-1, 64, 1).x < -0.02 && bend(-1, 64, 1).z > 0.02
				&& bend(0, 64, -2).z < -0.02, name + ": " + bend(1, 64, 0).x);
			// (2, 64, 1) is about 2.24 blocks out (square root of 4 + 1), just past the reach, so
			// it gets no bend state at all.
			assertNull(bend(2, 64, 1), name + ": beyond 2.2 blocks");
		});
	}

	@Test
	void breakingANonPlantKicksNothing() {
		TestGame game = around(Blocks.STONE);
		game.mc.gameMode.destroyBlock(BROKEN);
		// Both the game mode path and the packet path are tried on stone, and neither may create a
		// bend.
		game.mc.getConnection().handleLevelEvent(new ClientboundLevelEventPacket(
			2001, BROKEN, Block.getId(Blocks.STONE.defaultBlockState())));
		game.tick(1);
		assertNull(bend(1, 64, 0));
	}
}
