// Stand-in for the host (Minecraft): the local player's block breaking.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Takes the block out of the level; false when there was none. */
    public boolean destroyBlock(BlockPos pos) {
        ClientLevel level = minecraft.level;
        if (level == null || level.getBlockState(pos).isAir()) {
            return false;
        }
        // This always leaves air. In the game, the block's fluid takes its place, so breaking a
        // waterlogged block leaves water.
        level.setBlock(pos, Blocks.AIR.defaultBlockState());
        return true;
    }
}
