// Stand-in for the host (Minecraft): the explosion packet, with the fields the mod reads.
package net.minecraft.network.protocol.game;

import net.minecraft.world.phys.Vec3;

public record ClientboundExplodePacket(Vec3 center, float radius) {
}
