// Stand-in for the host (Fabric API's Indigo renderer): tesselates a block model by putting each
// quad through transform, in block coordinates, then moving it to the block's place and emitting it.
package net.fabricmc.fabric.impl.client.indigo.renderer.render;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableQuadView;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class AltModelBlockRendererImpl {
    public void tesselateBlock(QuadEmitter quadEmitter, float x, float y, float z,
                               BlockAndTintGetter level, BlockPos pos, BlockState state,
                               BlockStateModel model, long seed) {
        // The level, pos, state and seed go unread here, so no quad is culled or lit, whereas
        // Indigo uses them for both.
        for (float[] quad : model.quads()) {
            for (int i = 0; i < 4; i++) {
                quadEmitter.pos(i, quad[i * 3], quad[i * 3 + 1], quad[i * 3 + 2]);
            }
            if (transform(quadEmitter)) {
                for (int i = 0; i < 4; i++) {
                    quadEmitter.pos(i, quadEmitter.x(i) + x, quadEmitter.y(i) + y, quadEmitter.z(i) + z);
                }
                quadEmitter.emit();
            }
        }
    }

    /** Runs the renderer's quad transforms; the stand-in has none, so every quad is kept. */
    private boolean transform(MutableQuadView quad) {
        return true;
    }
}
