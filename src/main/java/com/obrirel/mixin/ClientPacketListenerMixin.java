/*
 * Turns incoming server packets into plant effects before the client's own handling runs.
 * Explosions and one level event type become shockwaves, and a level event whose data names a
 * registered plant's block state reports that plant as broken.
 */
package com.obrirel.mixin;

import com.obrirel.api.ObriRelApi;
import com.obrirel.compat.ExplosionCompat;
import com.obrirel.plant.PlantRegistry;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerMixin {

    @Inject(method = "handleExplosion", at = @At("HEAD"))
    private void obrirel$onExplosion(ClientboundExplodePacket packet, CallbackInfo ci) {
        Vec3 c = ExplosionCompat.getCenter(packet);
        float r = ExplosionCompat.getRadius(packet);
        // Radius and force scale with the explosion radius but have floors: r = 4 gives 9.6 and
        // 3.6, while r = 1 gives 5.5 and 2.2.
        double blastRadius = Math.max(r * 2.4, 5.5);
        float force = Math.max(r * 0.9f, 2.2f);
        ObriRelApi.addShockwave(c.x, c.y, c.z, blastRadius, force);
    }

    @Inject(method = "handleLevelEvent", at = @At("HEAD"))
    private void obrirel$onLevelEvent(ClientboundLevelEventPacket packet, CallbackInfo ci) {
        if (packet.getType() == 2013) {
            BlockPos pos = packet.getPos();
            // Fixed shockwave centred on the block.
            ObriRelApi.addShockwave(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 7.5, 3.2f);
        } else if (packet.getType() == 2001) {
            int rawId = packet.getData();
            // For this event type the data field holds a block state id, so the broken block is
            // known from the packet rather than from the level.
            BlockState state = Block.stateById(rawId);
            if (PlantRegistry.get(state) != null) {
                BlockPos pos = packet.getPos();
                ObriRelApi.onPlantBroken(pos.getX(), pos.getY(), pos.getZ());
            }
        }
    }
}
