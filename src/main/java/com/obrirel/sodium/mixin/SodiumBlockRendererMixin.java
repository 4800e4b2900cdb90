package com.obrirel.sodium.mixin;

import com.obrirel.client.RenderBend;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.Material;
import net.caffeinemc.mods.sodium.client.render.model.MutableQuadViewImpl;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Bends the vertices of Sodium's chunk-meshed block quads. Marked @Pseudo so the mixin stays dormant
 * when Sodium is not installed.
 */
@Pseudo
@Mixin(value = BlockRenderer.class, remap = false)
public abstract class SodiumBlockRendererMixin {

    @Unique private boolean obrirel$active;
    @Unique private float obrirel$baseLocalY;
    @Unique private RenderBend obrirel$bend;

    /**
     * Remembers the bend of the block about to be rendered, so the quads buffered for it can be
     * displaced.
     */
    @Inject(method = "renderModel", at = @At("HEAD"))
    private void obrirel$captureModel(
            BlockStateModel model,
            BlockState state,
            BlockPos pos,
            BlockPos origin,
            CallbackInfo ci) {
        // Reset on every model so a bend from the previous block never carries over to a block
        // that does not bend.
        obrirel$active = false;

        RenderBend bend = RenderBend.get(state, pos);
        if (!bend.visible()) {
            return;
        }
        obrirel$active = true;
        // Converts the plant's world base height to this block's local Y. For example, baseY 64.0
        // at block Y 65 gives -1.0, so quad heights are measured from one block below.
        obrirel$baseLocalY = bend.baseY - pos.getY();
        obrirel$bend = bend;
    }

    @Inject(method = "bufferQuad", at = @At("HEAD"))
    private void obrirel$bendQuad(
            MutableQuadViewImpl quad,
            float[] brightness,
            Material material,
            CallbackInfo ci) {
        if (!obrirel$active || obrirel$bend == null) {
            return;
        }
        RenderBend bend = obrirel$bend;
        final float baseLocalY = obrirel$baseLocalY;

        // Displace each vertex by the bend offsets for its height above the plant's base.
        for (int v = 0; v < 4; v++) {
            // Index 0 is X, 1 is Y and 2 is Z.
            float y = quad.posByIndex(v, 1);
            float dy = y - baseLocalY;
            float qx = quad.posByIndex(v, 0);
            float qz = quad.posByIndex(v, 2);
            // The sideways shift depends on height above the base, while the vertical shift
            // depends on the vertex's horizontal position.
            quad.setPos(v, qx + bend.getOffsetX(dy), y + bend.getOffsetY(qx, qz), qz + bend.getOffsetZ(dy));
        }
    }
}
