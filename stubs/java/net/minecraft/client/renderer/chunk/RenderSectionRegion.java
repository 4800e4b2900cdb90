// Stand-in for the host (Minecraft): the view of the level that chunk meshing reads; here it reads
// through to the level instead of copying its sections.
package net.minecraft.client.renderer.chunk;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class RenderSectionRegion implements BlockAndTintGetter {
    private final ClientLevel level;

    public RenderSectionRegion(ClientLevel level) {
        this.level = level;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }
}
