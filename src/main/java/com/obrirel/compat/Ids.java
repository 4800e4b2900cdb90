/*
 * Routes all id construction through Identifier's two static factories. Use of for parts already
 * known to be valid, since it throws. Use tryParse where a bad string should give null rather than
 * an exception. The class holds no state.
 */
package com.obrirel.compat;

import net.minecraft.resources.Identifier;

/**
 * Identifier construction helpers.
 */
public final class Ids {

    private Ids() {}

    /** Builds the id {@code namespace:path}; a malformed part throws. */
    public static Identifier of(String namespace, String path) {
        return Identifier.fromNamespaceAndPath(namespace, path);
    }

    /** Parses an id such as "minecraft:fern", or returns null when it does not parse. */
    public static Identifier tryParse(String id) {
        return Identifier.tryParse(id);
    }
}
