package com.obrirel.api;

import com.obrirel.client.BendManager;
import com.obrirel.plant.PlantRegistry;

import net.minecraft.world.level.block.Block;

/**
 * Public developer API of Flora Physics.
 *
 * The shockwave and break calls swallow any error thrown by
 * {@link com.obrirel.client.BendManager}, so they are safe to call at any time.
 */
public final class ObriRelApi {
	private ObriRelApi() {}

	/** Register a custom plant block with the given strength and auto-detected height. */
	public static void register(Block block, float strength) {
		// Height comes from PlantRegistry.autoHeight for this block.
		PlantRegistry.register(block, strength, PlantRegistry.autoHeight(block));
	}

	/**
	 * Register a custom plant with explicit height and strength.
	 */
	public static void register(Block block, float strength, int height) {
		PlantRegistry.register(block, strength, height);
	}

	/** Push all nearby plants with a manual radial wave. */
	public static void addShockwave(double x, double y, double z, double radius, float force) {
		// Any Throwable from the simulation is dropped, so a failed call gives the caller no
		// signal.
		try { BendManager.addShockwave(x, y, z, radius, force); } catch (Throwable ignored) {}
	}

	/**
	 * Notify the bend simulation that the plant at the given block position was broken.
	 */
	public static void onPlantBroken(int x, int y, int z) {
		// Errors are swallowed here too, so this call never throws.
		try { BendManager.onPlantBroken(x, y, z); } catch (Throwable ignored) {}
	}
}
