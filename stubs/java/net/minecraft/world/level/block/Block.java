// Stand-in for the host (Minecraft): a block type with its states, each of which gets the next
// numeric state id when the block is made.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    private static final List<BlockState> BLOCK_STATE_REGISTRY = new ArrayList<>();

    private final boolean hasCollision;
    private final List<BlockState> states = new ArrayList<>();

    public Block(boolean hasCollision) {
        this(hasCollision, null);
    }

    /** One state per value of the property, the first being the default. */
    protected Block(boolean hasCollision, Property<?> property) {
        this.hasCollision = hasCollision;
        if (property == null) {
            states.add(new BlockState(this, null, null));
        } else {
            for (Object value : property.values()) {
                states.add(new BlockState(this, property, value));
            }
        }
        BLOCK_STATE_REGISTRY.addAll(states);
    }

    public boolean hasCollision() {
        return hasCollision;
    }

    public BlockState defaultBlockState() {
        return states.get(0);
    }

    public List<BlockState> getPossibleStates() {
        return states;
    }

    public static int getId(BlockState state) {
        // A state not in the list gives -1 here. The game returns 0 for it and for null.
        return BLOCK_STATE_REGISTRY.indexOf(state);
    }

    /** An unknown id gives air, as in the game. */
    public static BlockState stateById(int id) {
        return id >= 0 && id < BLOCK_STATE_REGISTRY.size()
                ? BLOCK_STATE_REGISTRY.get(id) : Blocks.AIR.defaultBlockState();
    }
}
