// Stand-in for the host (Minecraft): a two-block plant whose states carry the HALF property.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;

public class DoublePlantBlock extends Block {
    public static final Property<DoubleBlockHalf> HALF =
            new Property<>(DoubleBlockHalf.LOWER, DoubleBlockHalf.UPPER);

    public DoublePlantBlock() {
        super(false, HALF);
    }
}
