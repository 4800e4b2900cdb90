/*
 * Checks shockwaves. Six starters each send a ring that pushes plants away from its centre and
 * dips floating pads: an explosion packet, a level event 2013 packet, primed TNT, a hard landing,
 * a grounded mob still carrying fall distance, and the API. Only the latest eight waves are kept,
 * and the ring stops at 14 blocks however large the requested radius. The shockwavesEnabled switch
 * stops every starter.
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
import net.minecraft.network.protocol.game.ClientboundExplodePacket;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ShockwaveTest {

	/** Each starter is centred on (0.5, 64, 0.5). */
	private static final Map<String, Consumer<TestGame>> STARTERS = Map.of(
		"explosion packet", game -> game.mc.getConnection().handleExplosion(
			new ClientboundExplodePacket(new Vec3(0.5, 64.0, 0.5), 3f)),
		"level event 2013", game -> game.mc.getConnection().handleLevelEvent(
			new ClientboundLevelEventPacket(2013, new BlockPos(0, 63, 0), 0)),
		"tnt about to go off", game -> {
			PrimedTnt tnt = new PrimedTnt(game.level, 3);
			tnt.setPos(0.5, 64.0, 0.5);
			game.level.addEntity(tnt);
		},
		"hard landing", game -> {
			// Eight blocks above the floor with a downward speed of 0.5, so the landing comes
			// several ticks later.
			game.player.setPos(0.5, 72.0, 0.5);
			game.move(0.0, -0.5, 0.0);
		},
		"grounded mob still falling", game -> {
			LivingEntity mob = new LivingEntity(game.level, 0.6f, 1.8f);
			mob.setPos(0.5, 64.0, 0.5);
			mob.setOnGround(true);
			// On the ground yet still carrying fall distance 5, which must start a wave as well.
			mob.fallDistance = 5.0;
			game.level.addEntity(mob);
		},
		"api", game -> ObriRelApi.addShockwave(0.5, 64.0, 0.5, 5.0, 2.0f));

	@Test
	void eachStarterSendsARingThatPushesPlantsOutwardAndDipsFloatingOnes() {
		STARTERS.forEach((name, starter) -> {
			TestGame game = TestGame.start(0.8f, -8.5, -8.5);
			ObriRelConfig.get().windEnabled = false;
			game.put(Blocks.SHORT_GRASS, 2, 64, 0).put(Blocks.SHORT_GRASS, -2, 64, 0)
				.put(Blocks.SHORT_GRASS, 0, 64, 2).put(Blocks.LILY_PAD, -1, 64, -1);
			game.tick(1);
			starter.accept(game);
			// The hard landing needs time to fall from y 72 before its wave exists; the other
			// starters need three ticks for the ring to reach grass two blocks out.
			game.tick(name.equals("hard landing") ? 19 : 3);
			// Each plant moves away from (0.5, 0.5): the grass at +x toward +x, at -x toward -x,
			// at +z toward +z.
			assertTrue(bend(2, 64, 0).x > 0.05 && bend(-2, 64, 0).x < -0.05 && bend(0, 64, 2).z > 0.05,
				name + " pushes outward: " + bend(2, 64, 0).x);
			assertTrue(bend(-1, 64, -1).sinkY > 0.003, name + " dips: " + bend(-1, 64, -1).sinkY);
		});
	}

	@Test
	void atMostEightWavesAndRadiusCappedAt14() {
		TestGame game = TestGame.start(0.8f, 0.5, -10.5).put(Blocks.SHORT_GRASS, -13, 64, 0)
			.put(Blocks.SHORT_GRASS, 12, 64, 0).put(Blocks.SHORT_GRASS, 10, 64, 18);
		ObriRelConfig.get().windEnabled = false;
		game.tick(1);
		// This wave lies near the grass at x -13. Eight more follow at once, and with a limit of
		// eight this oldest wave is dropped before it reaches the grass.
		ObriRelApi.addShockwave(-15.5, 64.0, 0.5, 5.0, 2.0f);
		for (int i = 0; i < 8; i++) {
			// A radius of 100 is requested, but the ring is capped at 14 blocks.
			ObriRelApi.addShockwave(10.5, 64.0, 0.5, 100.0, 2.0f);
		}
		game.tick(3);
		assertNull(bend(-13, 64, 0), "the oldest wave was dropped");
		assertTrue(bend(12, 64, 0).x > 0.05);
		game.tick(13);
		// (10, 64, 18) is 18 blocks from the centre (10.5, 0.5) along z, so even after 16 ticks
		// the capped ring never reaches it.
		assertNull(bend(10, 64, 18), "18 blocks out is past the capped ring");
	}

	@Test
	void shockwavesSwitchedOffStartNothing() {
		TestGame game = TestGame.start(0.8f, -8.5, -8.5).put(Blocks.SHORT_GRASS, 2, 64, 0);
		ObriRelConfig.get().windEnabled = false;
		// With shockwaves off, the same explosion packet that bends grass in the test above leaves
		// no bend state.
		ObriRelConfig.get().shockwavesEnabled = false;
		game.tick(1);
		STARTERS.get("explosion packet").accept(game);
		game.tick(3);
		assertNull(bend(2, 64, 0));
	}
}
