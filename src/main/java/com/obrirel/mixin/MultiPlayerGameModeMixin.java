/*
 * Runs at the head of destroyBlock and reads the block from the client level before it is removed.
 * When PlantRegistry knows that block, its coordinates go to ObriRelApi.onPlantBroken.
 */
package com.obrirel.mixin;

import com.obrirel.api.ObriRelApi;
import com.obrirel.plant.PlantRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Notifies the plant physics when the local player breaks a plant block.
 */
@Mixin(MultiPlayerGameMode.class)
public abstract class MultiPlayerGameModeMixin {

    @Inject(method = "destroyBlock", at = @At("HEAD"))
    private void obrirel$onDestroyBlock(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        Minecraft mc = Minecraft.getInstance();
        // With no level or no position there is nothing to look up.
        if (mc.level == null || pos == null) return;
        // Read at HEAD, so this is still the block being destroyed.
        BlockState state = mc.level.getBlockState(pos);
        if (PlantRegistry.get(state) != null) {
            ObriRelApi.onPlantBroken(pos.getX(), pos.getY(), pos.getZ());
        }
    }
}
