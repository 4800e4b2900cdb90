// Stand-in for the host (Minecraft): a block model holding its quads, each four vertices of x, y, z
// in the block's own coordinates (0 to 1).
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

public class BlockStateModel {
    private final List<float[]> quads;

    public BlockStateModel(float[]... quads) {
        this.quads = List.of(quads);
    }

    public List<float[]> quads() {
        return quads;
    }
}
