// Stand-in for the host (Minecraft): values registered by Identifier, looked up both ways.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public class Registry<T> {
    private final Map<Identifier, T> byId = new HashMap<>();
    private final Map<T, Identifier> keys = new IdentityHashMap<>();

    public static <T> T register(Registry<T> registry, Identifier id, T value) {
        // A duplicate id silently replaces the earlier value here. The game throws when a key is
        // added twice.
        registry.byId.put(id, value);
        registry.keys.put(value, id);
        return value;
    }

    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    public Identifier getKey(T value) {
        return keys.get(value);
    }
}
