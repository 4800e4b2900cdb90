/*
 * Checks that PlantInfo bounds its arguments, and that PlantRegistry finds a plant's base y and
 * height. A double plant's half is enough to find them, with no level; a kelp column in a
 * ClientLevel is walked up and down. PlantRegistry.bootstrap runs once, before every test.
 */
package com.obrirel.plant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PlantRulesTest {

    @BeforeAll
    static void bootstrap() {
        PlantRegistry.bootstrap();
    }

    @Test
    void plantInfoClampsItsInputs() {
        // Each out-of-range argument is pulled to its bound, as the expected record below shows:
        // -1 becomes 0 and 20 becomes 16, while 0, -2 and 0.01 all become 0.05.
        PlantInfo info = new PlantInfo(-1f, 20, true, 0f, -2f, 0.01f, true, true);
        assertEquals(new PlantInfo(0f, 16, true, 0.05f, 0.05f, 0.05f, true, true), info);
        // A height of 0 is raised to 1.
        assertEquals(1, new PlantInfo(0.5f, 0).height());
    }

    @Test
    void doublePlantsResolveTheirBaseFromTheirHalf() {
        BlockState upper = Blocks.TALL_GRASS.defaultBlockState().setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The upper half at y 65 gives base 64 even with a null level, so the half alone decides.
        assertEquals(64, PlantRegistry.findBaseY(null, upper, 0, 65, 0, cursor));
        assertEquals(64, PlantRegistry.baseY(upper, 65));
        assertEquals(65, PlantRegistry.baseY(Blocks.TALL_GRASS.defaultBlockState(), 65));
        assertEquals(2, PlantRegistry.findHeight(null, upper, 0, 64, 0, cursor));
        assertEquals(2, PlantRegistry.autoHeight(Blocks.TALL_GRASS));
        BlockPos base = new BlockPos(0, 64, 0);
        // A single-block plant gets back the very position passed in, not a new one.
        assertSame(base, PlantRegistry.basePos(Blocks.SHORT_GRASS.defaultBlockState(), base));
    }

    @Test
    void columnsWalkDownToTheirBaseAndUpToTheirTop() {
        ClientLevel level = new ClientLevel(new Biome(0.8f));
        // From y 63 up the column holds cane, kelp_plant, kelp_plant, kelp and then bamboo at 67.
        Block[] column = {Blocks.SUGAR_CANE, Blocks.KELP_PLANT, Blocks.KELP_PLANT, Blocks.KELP, Blocks.BAMBOO};
        for (int i = 0; i < column.length; i++) {
            level.setBlock(new BlockPos(0, 63 + i, 0), column[i].defaultBlockState());
        }
        BlockState kelp = Blocks.KELP_PLANT.defaultBlockState();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Kelp and kelp_plant are one column; the cane below and the bamboo above are not part of it.
        assertEquals(64, PlantRegistry.findBaseY(level, kelp, 0, 65, 0, cursor));
        // Height 3 covers y 64 to 66: kelp_plant, kelp_plant and kelp.
        assertEquals(3, PlantRegistry.findHeight(level, kelp, 0, 64, 0, cursor));
        // Without a level nothing is walked, and the given y 65 comes back.
        assertEquals(65, PlantRegistry.findBaseY(null, kelp, 0, 65, 0, cursor));
        // A block that is not a plant still counts as height 1.
        assertEquals(1, PlantRegistry.findHeight(level, Blocks.STONE.defaultBlockState(), 0, 64, 0, cursor));
    }
}
