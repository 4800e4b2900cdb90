// Stand-in for the host (Fabric Loader): reads every fabric.mod.json on the class path, answers
// which mods it loaded, gives the config dir (the fabric.configDir system property, "config" when
// unset), names the mixin configs for the weaver, and calls the client entrypoints.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;

public final class FabricLoader {
    private static FabricLoader instance;

    private final List<JsonObject> mods = new ArrayList<>();

    private FabricLoader() throws IOException {
        for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
    }

    public static synchronized FabricLoader getInstance() {
        if (instance == null) {
            try {
                instance = new FabricLoader();
            } catch (IOException e) {
                throw new IllegalStateException("Could not read the mods' fabric.mod.json", e);
            }
        }
        return instance;
    }

    public Path getConfigDir() {
        return Path.of(System.getProperty("fabric.configDir", "config")).toAbsolutePath();
    }

    public boolean isModLoaded(String modId) {
        // Only mods whose fabric.mod.json is on the class path answer true here, whereas Fabric
        // also counts built-in mods such as minecraft and java.
        return mods.stream().anyMatch(mod -> mod.get("id").getAsString().equals(modId));
    }

    public List<String> getMixinConfigs() {
        List<String> configs = new ArrayList<>();
        for (JsonObject mod : mods) {
            if (mod.has("mixins")) {
                mod.getAsJsonArray("mixins").forEach(config -> configs.add(config.getAsString()));
            }
        }
        return configs;
    }

    /** Calls onInitializeClient of each mod's client entrypoints, in the order they are listed. */
    public void startClient() {
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("client")) {
                continue;
            }
            // Each entry is read as a class name string, whereas Fabric also accepts an object
            // naming a value and an adapter, which getAsString rejects.
            for (JsonElement entrypoint : entrypoints.getAsJsonArray("client")) {
                try {
                    ((ClientModInitializer) Class.forName(entrypoint.getAsString())
                            .getConstructor().newInstance()).onInitializeClient();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not start entrypoint " + entrypoint, e);
                }
            }
        }
    }
}
