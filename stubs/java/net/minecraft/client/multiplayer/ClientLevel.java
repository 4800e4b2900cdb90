// Stand-in for the host (Minecraft): the client's level. Blocks and fluids by position (air and no
// fluid where none is set), one biome, rain and thunder, game time and the entities to render.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class ClientLevel implements BlockAndTintGetter {
    private static final int MAX_BUILD_HEIGHT = 320;

    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, FluidState> fluids = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Holder<Biome> biome;
    private float rainLevel;
    private float thunderLevel;

    public ClientLevel(Biome biome) {
        this.biome = Holder.direct(biome);
    }

    public void tick() {
        for (Entity entity : List.copyOf(entities)) {
            entity.tick();
        }
        entities.removeIf(Entity::isRemoved);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos.asLong(), Blocks.AIR.defaultBlockState());
    }

    public void setBlock(BlockPos pos, BlockState state) {
        blocks.put(pos.asLong(), state);
    }

    public FluidState getFluidState(BlockPos pos) {
        return fluids.getOrDefault(pos.asLong(), FluidState.EMPTY);
    }

    public void setFluid(BlockPos pos, FluidState fluid) {
        fluids.put(pos.asLong(), fluid);
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    public void setRainLevel(float rainLevel) {
        this.rainLevel = rainLevel;
    }

    public void setThunderLevel(float thunderLevel) {
        this.thunderLevel = thunderLevel;
    }

    public boolean isRaining() {
        return rainLevel > 0.2f;
    }

    public boolean isThundering() {
        return rainLevel * thunderLevel > 0.9f;
    }

    /** Rain falls on a block when it rains and nothing solid or wet is at or above it. */
    public boolean isRainingAt(BlockPos pos) {
        // Unlike Minecraft, the biome is never asked whether it rains or snows here, and blocks
        // are scanned up to y 320 rather than read from a heightmap.
        if (!isRaining()) {
            return false;
        }
        BlockPos.MutableBlockPos above = new BlockPos.MutableBlockPos();
        for (int y = pos.getY(); y < MAX_BUILD_HEIGHT; y++) {
            above.set(pos.getX(), y, pos.getZ());
            if (getBlockState(above).getBlock().hasCollision() || !getFluidState(above).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities;
    }

    public boolean isClientSide() {
        return true;
    }
}
