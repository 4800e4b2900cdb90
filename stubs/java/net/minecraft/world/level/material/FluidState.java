// Stand-in for the host (Minecraft): the fluid in a block, given with its flow vector (zero for
// still water) instead of the game's computation from the heights of neighbouring fluid.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null);

    private final Vec3 flow;

    public FluidState(Vec3 flow) {
        this.flow = flow;
    }

    public boolean isEmpty() {
        return flow == null;
    }

    public Vec3 getFlow(BlockGetter level, BlockPos pos) {
        return flow;
    }
}
