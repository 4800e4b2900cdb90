/*
 * Keeps loader services in static fields: init stores the config directory, loader name and
 * mod-loaded check, and the getters return them.
 */
package com.obrirel.platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

/** Loader-level services supplied by the active mod loader. */
public final class Platform {
    private static Path configDir;
    private static String loaderName = "unknown";
    /**
     * Until init runs, every mod id reports as not loaded.
     */
    private static Predicate<String> modCheck = id -> false;

    private Platform() {}

    public static void init(Path dir, String loader, Predicate<String> loadedCheck) {
        configDir = dir;
        loaderName = loader;
        modCheck = loadedCheck;
        try {
            // Failures are ignored, so init still completes if the directory cannot be created.
            Files.createDirectories(dir);
        } catch (Exception ignored) {
        }
    }

    public static Path configDir() {
        // Unlike the other fields, configDir has no default, so this getter fails before init.
        if (configDir == null) {
            throw new IllegalStateException("Platform was not initialized");
        }
        return configDir;
    }

    public static String loaderName() {
        return loaderName;
    }

    public static boolean isModLoaded(String modId) {
        return modCheck.test(modId);
    }
}
