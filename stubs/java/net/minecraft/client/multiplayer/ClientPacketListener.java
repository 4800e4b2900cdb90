// Stand-in for the host (Minecraft): the client's packet handlers that the mod's mixin hooks. The
// game's sounds and particles for these packets are not modelled here.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.game.ClientboundExplodePacket;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;

public class ClientPacketListener {
    /**
     * The body is empty here. In the game, this handler also pushes the local player by the
     * knockback that the packet carries.
     */
    public void handleExplosion(ClientboundExplodePacket packet) {
    }

    public void handleLevelEvent(ClientboundLevelEventPacket packet) {
    }
}
