/*
 * Holds the user settings as one static instance read through get(), backed by a pretty-printed
 * JSON file. load records the path and parses the file if it exists. It falls back to defaults
 * when the file is absent, unreadable or parses to null. It then sanitizes the values into their
 * ranges and saves them back unless the file failed to parse. save writes the current instance to
 * the recorded path and does nothing until load has set that path.
 */
package com.obrirel.client;

import com.obrirel.ObriRel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/** GSON-persisted configuration. */
public final class ObriRelConfig {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static ObriRelConfig instance = new ObriRelConfig();
	private static Path path;

	public boolean enabled = true;
	public double strength = 1.0;
	public double interactionRadius = 0.55;
	public double maxBend = 0.7;
	public boolean affectPlayers = true;
	public boolean affectMobs = true;
	public boolean affectBoats = true;
	public boolean affectItems = true;
	public boolean affectProjectiles = true;
	public int maxTrackedProjectiles = 2;
	public double projectileReach = 0.85;

	public boolean shockwavesEnabled = true;

	public boolean affectOtherEntities = false;
	public boolean windEnabled = true;
	public double windStrength = 0.045;
	public double windRadius = 9.0;
	public int windUpdateIntervalTicks = 4;
	public int windSectionIntervalTicks = 2;
	public double thunderWindMultiplier = 2.5;
	public double rainWindMultiplier = 1.4;

	public boolean elytraWakeEnabled = true;
	public double elytraWakeReach = 5.0;

	public boolean biomeTemperatureEffects = true;

	public int sectionUpdateIntervalTicks = 1;
	public int maxSectionUpdatesPerTick = 6;
	public double rebuildThreshold = 0.004;

	public double springStiffness = 170.0;
	public double springDamping = 19.0;
	public Map<String, Double> extraBlocks = new LinkedHashMap<>();
	public boolean debug = false;

	public static ObriRelConfig get() {
		return instance;
	}

	public static void load(Path configPath) {
		path = configPath;
		ObriRelConfig loaded = null;
		boolean unreadable = false;
		if (Files.isRegularFile(configPath)) {
			try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
				// Gson builds the object with the no-argument constructor, so any key missing from
				// the file keeps the field default declared above.
				loaded = GSON.fromJson(reader, ObriRelConfig.class);
			} catch (IOException | JsonParseException e) {
				ObriRel.LOGGER.warn("Could not read config, using defaults: {}", e.getMessage());
				unreadable = true;
			}
		}
		// This replaces the shared instance, so an object obtained from get() before this call is
		// no longer the live one.
		instance = loaded != null ? loaded : new ObriRelConfig();
		instance.sanitize();
		// The file is rewritten with the sanitized values, so out-of-range entries are corrected
		// on disk. An unreadable file is left as it is, so the user's settings are not lost.
		if (!unreadable) save();
	}

	public static void save() {
		if (path == null) return;
		try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
			GSON.toJson(instance, writer);
		} catch (IOException e) {
			ObriRel.LOGGER.warn("Could not save config: {}", e.getMessage());
		}
	}

	/**
	 * Doubles are clamped into their range, but ints outside their range are reset to the default
	 * rather than to the nearest bound. For example, strength 9.0 becomes 4.0, while
	 * windUpdateIntervalTicks 0 becomes 4, not 1.
	 */
	private void sanitize() {
		strength = clamp(strength, 0.0, 4.0, 1.0);
		interactionRadius = clamp(interactionRadius, 0.0, 2.0, 0.55);
		maxBend = clamp(maxBend, 0.0, 1.5, 0.7);
		windStrength = clamp(windStrength, 0.0, 0.5, 0.045);
		windRadius = clamp(windRadius, 0.0, 24.0, 9.0);
		windUpdateIntervalTicks = clampInt(windUpdateIntervalTicks, 1, 40, 4);
		windSectionIntervalTicks = clampInt(windSectionIntervalTicks, 1, 40, 2);
		sectionUpdateIntervalTicks = clampInt(sectionUpdateIntervalTicks, 1, 20, 1);
		maxSectionUpdatesPerTick = clampInt(maxSectionUpdatesPerTick, 1, 64, 6);
		rebuildThreshold = clamp(rebuildThreshold, 0.0005, 0.1, 0.004);
		springStiffness = clamp(springStiffness, 10.0, 800.0, 170.0);
		springDamping = clamp(springDamping, 1.0, 100.0, 19.0);
		// A JSON null for extraBlocks would leave this field null, so it is replaced with an empty
		// map.
		if (extraBlocks == null) extraBlocks = new LinkedHashMap<>();
	}

	private static double clamp(double value, double min, double max, double fallback) {
		// NaN and infinities cannot be clamped, so they take the fallback; a NaN maxBend becomes
		// 0.7.
		if (!Double.isFinite(value)) return fallback;
		return Math.max(min, Math.min(max, value));
	}

	private static int clampInt(int value, int min, int max, int fallback) {
		return value < min || value > max ? fallback : value;
	}
}
