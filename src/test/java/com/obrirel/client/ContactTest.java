/*
 * Exercises how moving entities bend plants. It covers contact bending, spring-back and removal of
 * settled bends, and the order and per-tick cap of redrawn chunk sections. It also covers push
 * strength against speed, crouching, sprinting and entity width, the per-kind affect switches,
 * side neighbours, and floating pads and boat wakes. The last tests cover clearing on switch-off,
 * player loss or a new level. Each test builds a fresh game, usually with wind off, ticks it and
 * reads bend states by block position.
 */
package com.obrirel.client;

import static com.obrirel.TestGame.bend;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrirel.TestGame;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ContactTest {

	@Test
	void walkingThroughGrassBendsItThenItSpringsBackAndIsDropped() {
		TestGame game = TestGame.start().put(Blocks.SHORT_GRASS, 2, 64, 0);
		// A zero wind radius leaves wind enabled but reaching no plant, so only the walk bends the
		// grass.
		ObriRelConfig.get().windRadius = 0.0;
		game.move(0.25, 0.0, 0.0);
		game.tick(8);
		BendState grass = bend(2, 64, 0);
		assertTrue(grass.x > 0.2 && Math.abs(grass.z) < 0.05, "bent along the walk: " + grass.x);
		// Block (2, 64, 0) lies in section (0, 4, 0), since 2 >> 4 is 0 and 64 >> 4 is 4, so
		// bending it marked that section for a redraw.
		assertTrue(game.mc.levelExtractor.dirtySections.contains(SectionPos.asLong(0, 4, 0)));

		game.move(0.0, 0.0, 0.0);
		// The player is stopped and moved away, so nothing pushes the grass any more and its
		// spring returns it.
		game.player.setPos(-6.0, 64.0, 0.5);
		game.tick(10);
		assertTrue(Math.abs(grass.x) < 0.05, "springs back: " + grass.x);
		game.tick(60);
		// After 60 more ticks at rest the state is dropped and no bend stays active.
		assertNull(bend(2, 64, 0));
		assertEquals(0, BendManager.activeCount());
	}

	@Test
	void touchedSectionsGoFirstThenNearerOnesAtMostTheLimitPerTick() {
		TestGame game = TestGame.start();
		ObriRelConfig cfg = ObriRelConfig.get();
		cfg.windRadius = 24.0;
		cfg.windUpdateIntervalTicks = 1;
		cfg.maxSectionUpdatesPerTick = 2;
		// Grass at (-3, 0) is near the player but untouched, in section (-1, 4, 0). The grass at
		// (20, 0), in section (1, 4, 0), and at (-3, -3), in section (-1, 4, -1), gets a mob
		// standing on it.
		game.put(Blocks.SHORT_GRASS, -3, 64, 0).put(Blocks.SHORT_GRASS, 20, 64, 0).put(Blocks.SHORT_GRASS, -3, 64, -3);
		standOn(game.level, 20, 0);
		standOn(game.level, -3, -3);
		game.tick(1);
		// The near wind-only plant waits for the far touched one.
		assertEquals(List.of(SectionPos.asLong(-1, 4, -1), SectionPos.asLong(1, 4, 0)),
			game.mc.levelExtractor.dirtySections.subList(0, 2));
		// The cap of 2 holds: the third dirty section, the wind-only one at (-1, 4, 0), is not
		// marked this tick.
		assertEquals(2, game.mc.levelExtractor.dirtySections.size());
	}

	/**
	 * Adds a motionless mob centred on block (x, z) at floor height, so it touches any plant
	 * there.
	 */
	private static void standOn(ClientLevel level, int x, int z) {
		LivingEntity mob = new LivingEntity(level, 0.6f, 1.8f);
		mob.setPos(x + 0.5, 64.0, z + 0.5);
		level.addEntity(mob);
	}

	@Test
	void pushGrowsWithSpeedAndSizeAndShrinksWhenCrouching() {
		// Each case starts a fresh game and reads the bend after a single tick, so only what the
		// setup changes can differ.
		float walk = firstTickBend(game -> game.move(0.2, 0.0, 0.0));
		float crouch = firstTickBend(game -> {
			game.move(0.2, 0.0, 0.0);
			game.player.setShiftKeyDown(true);
		});
		float sprint = firstTickBend(game -> {
			game.move(0.2, 0.0, 0.0);
			game.player.setSprinting(true);
		});
		assertTrue(crouch < walk && walk < sprint, crouch + " " + walk + " " + sprint);

		// The player is moved away inside mob, so only the mob pushes; width 1.4 must bend more
		// than twice as much as width 0.6.
		float small = firstTickBend(game -> mob(game, 0.6f));
		float big = firstTickBend(game -> mob(game, 1.4f));
		assertTrue(big > small * 2.0f, small + " " + big);
	}

	private static void mob(TestGame game, float width) {
		game.player.setPos(-10.0, 64.0, 0.5);
		LivingEntity mob = new LivingEntity(game.level, width, 1.8f);
		mob.setPos(1.5, 64.0, 0.5);
		mob.setDeltaMovement(new Vec3(0.2, 0.0, 0.0));
		game.level.addEntity(mob);
	}

	private static float firstTickBend(Consumer<TestGame> setup) {
		// The player starts at x 1.5, one block short of the grass centre at 2.5, so a +x motion
		// reaches it in the first tick.
		TestGame game = TestGame.start(0.8f, 1.5, 0.5).put(Blocks.SHORT_GRASS, 2, 64, 0);
		ObriRelConfig.get().windEnabled = false;
		setup.accept(game);
		game.tick(1);
		return bend(2, 64, 0).x;
	}

	@Test
	void eachAffectSettingSwitchesItsEntitiesOff() {
		// Maps each affect setting to a constructor for the entity kind it is expected to govern.
		Map<String, Function<ClientLevel, Entity>> kinds = Map.of(
			"affectPlayers", LocalPlayer::new,
			"affectMobs", level -> new LivingEntity(level, 0.6f, 1.8f),
			"affectBoats", Boat::new,
			"affectItems", ItemEntity::new,
			"affectProjectiles", Projectile::new,
			"affectOtherEntities", FallingBlockEntity::new);
		kinds.forEach((setting, kind) -> {
			for (boolean on : new boolean[] {true, false}) {
				// The fixture's own player stands far off at (-6.5, -6.5), so it adds no bend even
				// while affectPlayers is on.
				TestGame game = TestGame.start(0.8f, -6.5, -6.5).put(Blocks.SHORT_GRASS, 2, 64, 0);
				ObriRelConfig cfg = ObriRelConfig.get();
				cfg.windEnabled = false;
				// Every other switch stays on, so only the tested one decides. affectOtherEntities
				// is the exception: it is on only when it is the setting under test and on.
				cfg.affectPlayers = !setting.equals("affectPlayers") || on;
				cfg.affectMobs = !setting.equals("affectMobs") || on;
				cfg.affectBoats = !setting.equals("affectBoats") || on;
				cfg.affectItems = !setting.equals("affectItems") || on;
				cfg.affectProjectiles = !setting.equals("affectProjectiles") || on;
				cfg.affectOtherEntities = setting.equals("affectOtherEntities") && on;
				Entity entity = kind.apply(game.level);
				entity.setPos(1.5, 64.0, 0.5);
				entity.setDeltaMovement(new Vec3(0.5, 0.0, 0.0));
				game.level.addEntity(entity);
				game.tick(1);
				// A bend state must exist exactly when the setting is on.
				assertEquals(on, bend(2, 64, 0) != null, setting + " " + on);
			}
		});
	}

	@Test
	void hardPushLeansTheSideNeighbours() {
		TestGame game = TestGame.start().put(Blocks.SHORT_GRASS, 2, 64, 0).put(Blocks.SHORT_GRASS, 2, 64, 1);
		ObriRelConfig cfg = ObriRelConfig.get();
		cfg.windEnabled = false;
		// interactionRadius 0 keeps the player's push off (2, 64, 1) directly, so its lean must
		// come from the hard-pushed grass beside it.
		cfg.interactionRadius = 0.0;
		game.move(0.25, 0.0, 0.0);
		game.tick(7);
		assertTrue(bend(2, 64, 1).x > 0.02, "neighbour leans with the push: " + bend(2, 64, 1).x);
	}

	@Test
	void floatingPlantSinksWhenStoodOnAndBoatsPartThem() {
		// The pad at (0, 64, 0) lies under the player, who starts at (0.5, 64, 0.5); the pad at
		// (6, 64, 2) is left for the boat.
		TestGame game = TestGame.start().put(Blocks.LILY_PAD, 0, 64, 0).put(Blocks.LILY_PAD, 6, 64, 2);
		ObriRelConfig.get().windEnabled = false;
		game.tick(5);
		assertTrue(bend(0, 64, 0).sinkY > 0.03, "stood on: " + bend(0, 64, 0).sinkY);

		Boat boat = new Boat(game.level);
		// The boat starts at z 1.0 and moves along +x, so it passes beside the pad that spans z 2
		// to 3.
		boat.setPos(3.0, 63.7, 1.0);
		boat.setDeltaMovement(new Vec3(0.3, 0.0, 0.0));
		game.level.addEntity(boat);
		game.tick(12);
		// The pad lies left of the boat's path (+z), so it is pushed toward +z.
		assertTrue(bend(6, 64, 2).z > 0.05, "parted: " + bend(6, 64, 2).z);
	}

	@Test
	void switchingOffOrLosingThePlayerRedrawsAndClears() {
		// Both ways out are checked: the config's enabled flag turned off, and mc.player set to
		// null.
		for (Consumer<TestGame> off : List.<Consumer<TestGame>>of(
				game -> ObriRelConfig.get().enabled = false, game -> game.mc.player = null)) {
			TestGame game = TestGame.start().put(Blocks.SHORT_GRASS, 0, 64, 0);
			game.tick(3);
			assertNotNull(bend(0, 64, 0));
			// The list length before switching off, so the mark checked below is the first one
			// appended afterwards.
			int marked = game.mc.levelExtractor.dirtySections.size();
			off.accept(game);
			game.tick(1);
			// The bent grass's section is marked again, so its drawn mesh is rebuilt once the
			// state is cleared.
			assertEquals(SectionPos.asLong(0, 4, 0), game.mc.levelExtractor.dirtySections.get(marked));
			assertNull(bend(0, 64, 0));
			assertEquals(0, BendManager.activeCount());
		}
	}

	@Test
	void debugLogsTheCountsEvery100Ticks() {
		TestGame game = TestGame.start().put(Blocks.SHORT_GRASS, 0, 64, 0);
		ObriRelConfig.get().debug = true;
		String log = TestGame.logOf(() -> game.tick(100));
		// The only entity is the player standing on the grass, which gives one active bend.
		assertTrue(log.contains("tick=100 entities=1 active=1"), log);
		// Exactly one tick= line in 100 ticks, so the counts are logged once per 100 ticks, not
		// every tick.
		assertEquals(1, log.split("tick=").length - 1);
	}

	@Test
	void newLevelStartsOver() {
		TestGame game = TestGame.start().put(Blocks.SHORT_GRASS, 0, 64, 0);
		game.tick(5);
		// Installing a new level makes the simulation start over: one tick later its counter reads
		// 1 and the old bend is gone.
		game.mc.level = new ClientLevel(new Biome(0.8f));
		game.tick(1);
		assertEquals(1, BendManager.getTick());
		assertNull(bend(0, 64, 0));
	}
}
