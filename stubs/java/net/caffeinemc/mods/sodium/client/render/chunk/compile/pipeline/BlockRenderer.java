// Stand-in for the host (Sodium): the chunk mesher's block renderer. renderModel puts each quad of
// the model through bufferQuad, which writes it to the section's vertices, relative to its origin.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.Material;
import net.caffeinemc.mods.sodium.client.render.model.MutableQuadViewImpl;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderer {
    /** Each buffered quad as x, y, z of its four vertices. */
    public final List<float[]> vertices = new ArrayList<>();
    private final MutableQuadViewImpl quad = new MutableQuadViewImpl();
    /**
     * Every vertex gets full brightness here, where Sodium fills this array from the light around
     * the block.
     */
    private final float[] brightness = {1f, 1f, 1f, 1f};
    private final Material material = new Material();
    private final BlockPos.MutableBlockPos offset = new BlockPos.MutableBlockPos();

    public void renderModel(BlockStateModel model, BlockState state, BlockPos pos, BlockPos origin) {
        offset.set(pos.getX() - origin.getX(), pos.getY() - origin.getY(), pos.getZ() - origin.getZ());
        // Every quad is buffered and no face is culled, unlike Sodium, which skips faces hidden by
        // neighbouring blocks.
        for (float[] source : model.quads()) {
            for (int v = 0; v < 4; v++) {
                quad.setPos(v, source[v * 3], source[v * 3 + 1], source[v * 3 + 2]);
            }
            bufferQuad(quad, brightness, material);
        }
    }

    private void bufferQuad(MutableQuadViewImpl quad, float[] brightness, Material material) {
        float[] out = new float[12];
        for (int v = 0; v < 4; v++) {
            out[v * 3] = quad.posByIndex(v, 0) + offset.getX();
            out[v * 3 + 1] = quad.posByIndex(v, 1) + offset.getY();
            out[v * 3 + 2] = quad.posByIndex(v, 2) + offset.getZ();
        }
        vertices.add(out);
    }
}
