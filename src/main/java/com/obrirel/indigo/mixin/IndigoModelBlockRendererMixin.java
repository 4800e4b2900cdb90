/*
 * Bends block quads in the Fabric Indigo renderer's block tessellation. At the start of
 * tesselateBlock the block's RenderBend is looked up and kept in per-instance fields, each
 * transform call made in between shifts the quad's four vertices by that bend, and at return the
 * fields are cleared. The mixin is pseudo and every injection has require = 0, so a missing target
 * class or method leaves rendering unchanged.
 */
package com.obrirel.indigo.mixin;

import com.obrirel.client.RenderBend;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableQuadView;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.fabricmc.fabric.impl.client.indigo.renderer.render.AltModelBlockRendererImpl",
        remap = false)
public abstract class IndigoModelBlockRendererMixin {

    @Unique
    private boolean obrirel$active;

    @Unique
    private float obrirel$baseLocalY;

    @Unique
    private RenderBend obrirel$bend;

    @Inject(method = "tesselateBlock", at = @At("HEAD"), require = 0)
    private void obrirel$captureBlock(QuadEmitter quadEmitter, float x, float y, float z,
                                           BlockAndTintGetter level, BlockPos pos, BlockState state,
                                           BlockStateModel model, long seed, CallbackInfo ci) {
        // Cleared first, so a block with no visible bend never reuses the previous block's bend.
        obrirel$active = false;
        RenderBend bend = RenderBend.getInChunk(level, state, pos);
        if (!bend.visible()) {
            return;
        }
        obrirel$active = true;
        // Plant base in this block's local Y. For example, a base at 64 seen from a block at 65
        // gives -1, so a vertex at local y 0.5 sits 1.5 above the base.
        obrirel$baseLocalY = bend.baseY - pos.getY();
        obrirel$bend = bend;
    }

    @Inject(method = "tesselateBlock", at = @At("RETURN"), require = 0)
    private void obrirel$releaseBlock(QuadEmitter quadEmitter, float x, float y, float z,
                                           BlockAndTintGetter level, BlockPos pos, BlockState state,
                                           BlockStateModel model, long seed, CallbackInfo ci) {
        obrirel$active = false;
        obrirel$bend = null;
    }

    @Inject(method = "transform", at = @At("HEAD"), require = 0)
    private void obrirel$bendQuad(MutableQuadView quad, CallbackInfoReturnable<Boolean> cir) {
        // Does nothing outside a captured block or when no bend was stored.
        if (!obrirel$active || quad == null || obrirel$bend == null) {
            return;
        }

        RenderBend bend = obrirel$bend;
        float baseLocalY = obrirel$baseLocalY;

        // X and Z shift by each vertex's height above the plant base, and Y by its horizontal
        // position. All three coordinates are read before pos writes the vertex back.
        for (int i = 0; i < 4; i++) {
            float y = quad.y(i);
            float dy = y - baseLocalY;
            float qx = quad.x(i);
            float qz = quad.z(i);
            quad.pos(i,
                    qx + bend.getOffsetX(dy),
                    y + bend.getOffsetY(qx, qz),
                    qz + bend.getOffsetZ(dy));
        }
    }
}
