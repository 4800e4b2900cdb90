package com.obrirel.compat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.boat.Boat;

public final class EntityCompat {

    private EntityCompat() {}

    /** Returns true if the entity is a boat. */
    public static boolean isBoat(Entity entity) {
        // instanceof is false for null, so a null entity yields false rather than throwing.
        return entity instanceof Boat;
    }

    /** Entity fall distance accumulator, or 0 for a null entity. */
    public static double getFallDistance(Entity entity) {
        // Null-safe so callers can pass an unchecked entity and treat it as not falling.
        return entity != null ? entity.fallDistance : 0.0;
    }
}
