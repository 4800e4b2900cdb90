// Stand-in for the host (Minecraft): one state of a block, holding at most one property value.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockState {
    private final Block block;
    private final Property<?> property;
    private final Object value;

    public BlockState(Block block, Property<?> property, Object value) {
        this.block = block;
        this.property = property;
        this.value = value;
    }

    public Block getBlock() {
        return block;
    }

    public boolean isAir() {
        return this == Blocks.AIR.defaultBlockState();
    }

    public boolean hasProperty(Property<?> property) {
        return property != null && property == this.property;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Property<T> property) {
        if (!hasProperty(property)) {
            // Block and Property define no toString here, so this message shows default object
            // text. The game prints their names.
            throw new IllegalArgumentException("Cannot get property " + property + " of " + block);
        }
        return (T) value;
    }

    /** The state of the same block with the property set to the value. */
    public <T> BlockState setValue(Property<T> property, T value) {
        for (BlockState state : block.getPossibleStates()) {
            if (state.property == property && state.value == value) {
                return state;
            }
        }
        throw new IllegalArgumentException("Cannot set property " + property + " of " + block);
    }
}
