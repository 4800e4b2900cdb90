/*
 * Fixture shared by the tests. start reuses the single Minecraft instance and reloads the config
 * from the platform config dir. It then installs a fresh level and player, so each test begins on
 * a new world while the client object persists between tests. Tests then place blocks with put,
 * set the player's motion with move, advance the client with tick, and read results through bend,
 * which looks up BendManager's live state by block key.
 */
package com.obrirel;

import com.obrirel.client.BendManager;
import com.obrirel.client.BendState;
import com.obrirel.client.ObriRelConfig;
import com.obrirel.platform.Platform;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Starts the stand-in client once per test JVM and builds small levels for the tests. */
public final class TestGame {
	public final Minecraft mc;
	public final ClientLevel level;
	public final LocalPlayer player;

	private TestGame(Minecraft mc, ClientLevel level, LocalPlayer player) {
		this.mc = mc;
		this.level = level;
		this.player = player;
	}

	/** Default config, a new level with a stone floor at y 63 and the player standing at (x, 64, z). */
	public static TestGame start(float temperature, double x, double z) {
		// The client is reused across tests when one already exists, so anything it holds carries
		// over unless it is reset here.
		Minecraft mc = Minecraft.getInstance() != null ? Minecraft.getInstance() : new Minecraft();
		ObriRelConfig.load(Platform.configDir().resolve("flora_physics.json"));
		// Cleared because the client is reused; ContactTest indexes into this list and would
		// otherwise see sections marked by an earlier test.
		mc.levelExtractor.dirtySections.clear();
		ClientLevel level = new ClientLevel(new Biome(temperature));
		// A 49 by 49 stone floor from -24 to 24 on x and z, wide enough for the farthest spots the
		// tests use, such as grass 20 blocks out or a 24-block wind radius.
		for (int bx = -24; bx <= 24; bx++) {
			for (int bz = -24; bz <= 24; bz++) {
				level.setBlock(new BlockPos(bx, 63, bz), Blocks.STONE.defaultBlockState());
			}
		}
		LocalPlayer player = new LocalPlayer(level);
		player.setPos(x, 64.0, z);
		// The player is both an entity in the level and mc.player; tests that null mc.player or
		// swap mc.level rely on these being separate references.
		level.addEntity(player);
		mc.level = level;
		mc.player = player;
		return new TestGame(mc, level, player);
	}

	public static TestGame start() {
		return start(0.8f, 0.5, 0.5);
	}

	public TestGame put(Block block, int x, int y, int z) {
		level.setBlock(new BlockPos(x, y, z), block.defaultBlockState());
		return this;
	}

	public void tick(int ticks) {
		for (int i = 0; i < ticks; i++) {
			mc.tick();
		}
	}

	public void move(double dx, double dy, double dz) {
		player.setDeltaMovement(new Vec3(dx, dy, dz));
	}

	/** What the game's log (slf4j-simple, on standard error) printed while the action ran. */
	public static String logOf(Runnable action) {
		// System.err is restored in finally even if the action throws, so later tests still log to
		// the real stream and only output printed during run is captured.
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			action.run();
		} finally {
			System.setErr(err);
		}
		return out.toString();
	}

	/** The live bend of the plant at this block, or null when it has none. */
	public static BendState bend(int x, int y, int z) {
		return BendManager.getState(BendState.key(x, y, z));
	}
}
