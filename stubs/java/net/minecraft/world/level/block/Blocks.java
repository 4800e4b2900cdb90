// Stand-in for the host (Minecraft): the game's blocks, registered by id: air, a few plain blocks
// and every plant id that the mod's PlantRegistry names.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Blocks {
    public static final Block AIR = register("air", new Block(false));
    public static final Block STONE = register("stone", new Block(true));
    /**
     * Water has a single state here. The game's water has a state for each fluid level.
     */
    public static final Block WATER = register("water", new Block(false));
    public static final Block SHORT_GRASS = register("short_grass", new Block(false));
    public static final Block TALL_GRASS = register("tall_grass", new DoublePlantBlock());
    public static final Block SUGAR_CANE = register("sugar_cane", new Block(false));
    public static final Block BAMBOO = register("bamboo", new Block(true));
    public static final Block KELP = register("kelp", new Block(false));
    public static final Block KELP_PLANT = register("kelp_plant", new Block(false));
    public static final Block SEAGRASS = register("seagrass", new Block(false));
    public static final Block LILY_PAD = register("lily_pad", new Block(false));

    static {
        for (String path : ("fern short_dry_grass dry_grass tall_dry_grass dandelion poppy blue_orchid allium"
                + " azure_bluet red_tulip orange_tulip white_tulip pink_tulip oxeye_daisy cornflower"
                + " lily_of_the_valley wither_rose torchflower pink_petals nether_sprouts warped_roots"
                + " crimson_roots closed_eyeblossom open_eyeblossom pale_oak_sapling pale_hanging_moss bush"
                + " firefly_bush wildflowers cactus_flower golden_dandelion leaf_litter wheat carrots potatoes"
                + " beetroots sweet_berry_bush bamboo_sapling oak_sapling spruce_sapling birch_sapling"
                + " jungle_sapling acacia_sapling dark_oak_sapling cherry_sapling mangrove_propagule"
                + " red_mushroom brown_mushroom crimson_fungus warped_fungus dead_bush hanging_roots").split(" ")) {
            // Each of these gets a single state here. In the game, crops, saplings, sugar cane,
            // kelp and berry bushes also carry age or stage properties.
            register(path, new Block(false));
        }
        for (String path : "large_fern sunflower lilac rose_bush peony pitcher_plant pitcher_crop tall_seagrass"
                .split(" ")) {
            register(path, new DoublePlantBlock());
        }
    }

    private Blocks() {}

    /** Loading this class registers the blocks; the block registry calls it first. */
    public static void bootstrap() {
    }

    private static Block register(String path, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", path), block);
    }
}
