/*
 * Client startup and per-tick entry point. init runs once: it loads the config file from the
 * platform config directory, then builds the plant registry and applies the loaded config to it,
 * so the load has to come first. tick hands each client tick to BendManager.
 */
package com.obrirel.client;

import com.obrirel.ObriRel;
import com.obrirel.plant.PlantRegistry;
import com.obrirel.platform.Platform;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;

public final class ObriRelClient {
	private static boolean initialized;

	private ObriRelClient() {}

	public static void init() {
		if (initialized) return;
		initialized = true;

		Path configPath = Platform.configDir().resolve(ObriRel.MOD_ID + ".json");
		ObriRelConfig.load(configPath);

		PlantRegistry.bootstrap();
		PlantRegistry.applyConfig(ObriRelConfig.get());

		ObriRel.LOGGER.info("Flora Physics initialized for {} (client-side, config: {})",
			Platform.loaderName(), configPath);
	}

	public static void tick(Minecraft mc) {
		BendManager.tick(mc);
	}

}
