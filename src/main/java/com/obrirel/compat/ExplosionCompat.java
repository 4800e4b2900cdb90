package com.obrirel.compat;

import net.minecraft.network.protocol.game.ClientboundExplodePacket;
import net.minecraft.world.phys.Vec3;

/**
 * Explosion packet field accessors.
 */
public final class ExplosionCompat {

    private ExplosionCompat() {}

    /** Extracts the explosion center as a {@link Vec3}. */
    public static Vec3 getCenter(ClientboundExplodePacket packet) {
        // ClientPacketListenerMixin uses this to place the shockwave it starts for each explosion
        // packet.
        return packet.center();
    }

    /** Extracts the explosion radius. */
    public static float getRadius(ClientboundExplodePacket packet) {
        // The raw radius is scaled into blast radius and force by the caller.
        return packet.radius();
    }
}
