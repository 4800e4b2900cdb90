/*
 * Keeps the table of bendable plant blocks and answers the geometry questions the bend code asks
 * about them. bootstrap fills the table once from vanilla block ids, register adds or replaces
 * entries, and applyConfig overrides or removes entries from the user config, so it must run after
 * bootstrap for its changes to last. Lookups go by Block, so every state of a block shares one
 * PlantInfo. For a given position, findBaseY walks down and findHeight walks up through blocks
 * that isSameColumn treats as one column, each walk bounded at 32 steps.
 */
package com.obrirel.plant;

import com.obrirel.ObriRel;
import com.obrirel.client.ObriRelConfig;
import com.obrirel.compat.Ids;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class PlantRegistry {

    /**
     * Concurrent map, so reads can happen on any thread while entries are added or removed.
     */
    private static final Map<Block, PlantInfo> PLANTS = new ConcurrentHashMap<>();

    private static volatile boolean bootstrapped = false;

    private PlantRegistry() {}

    // Bootstrap

    public static synchronized void bootstrap() {
        // The flag is set before any add runs, so a second call returns at once, even if a first
        // call failed partway.
        if (bootstrapped) return;
        bootstrapped = true;

        // Small plants
        add("short_grass", 0.60f);
        // Six-argument entries are strength, column flag, then the stiffness, damping and max-bend
        // multipliers. Tall grass is softer, more damped and bends less than the default of 1.
        add("tall_grass", 0.70f, false, 0.8f, 1.6f, 0.75f);
        add("fern", 0.75f);
        add("large_fern", 0.70f, false, 0.8f, 1.6f, 0.75f);
        add("short_dry_grass", 0.60f);
        add("dry_grass", 0.60f);
        add("tall_dry_grass", 0.70f, false, 0.8f, 1.6f, 0.75f);

        // Flowers
        add("dandelion", 0.80f);
        add("poppy", 0.80f);
        add("blue_orchid", 0.80f);
        add("allium", 0.80f);
        add("azure_bluet", 0.80f);
        add("red_tulip", 0.80f);
        add("orange_tulip", 0.80f);
        add("white_tulip", 0.80f);
        add("pink_tulip", 0.80f);
        add("oxeye_daisy", 0.80f);
        add("cornflower", 0.80f);
        add("lily_of_the_valley", 0.80f);
        add("wither_rose", 0.80f);
        add("torchflower", 0.80f);
        add("pink_petals", 0.35f);

        // Nether plants
        add("nether_sprouts", 0.60f);
        add("warped_roots", 0.60f);
        add("crimson_roots", 0.60f);

        // Tall flowers
        add("sunflower", 0.75f, false, 0.8f, 1.65f, 0.75f);
        add("lilac", 0.75f, false, 0.8f, 1.65f, 0.75f);
        add("rose_bush", 0.75f, false, 0.8f, 1.65f, 0.75f);
        add("peony", 0.75f, false, 0.8f, 1.65f, 0.75f);
        add("pitcher_plant", 0.75f, false, 0.8f, 1.65f, 0.75f);

        // Newer plants (skipped if the block does not exist)
        add("closed_eyeblossom", 0.80f);
        add("open_eyeblossom", 0.80f);
        add("pale_oak_sapling", 0.90f);
        add("pale_hanging_moss", 0.55f);
        add("bush", 0.65f);
        add("firefly_bush", 0.75f);
        add("wildflowers", 0.75f);
        add("cactus_flower", 0.60f);
        add("golden_dandelion", 0.80f);
        add("leaf_litter", 0.35f);

        // Crops
        add("wheat", 0.80f, false, 1.25f, 1.15f, 1.05f);
        add("carrots", 0.65f, false, 1.25f, 1.15f, 1.0f);
        add("potatoes", 0.65f, false, 1.25f, 1.15f, 1.0f);
        add("beetroots", 0.65f, false, 1.25f, 1.15f, 1.0f);
        add("sweet_berry_bush", 0.60f, false, 2.0f, 1.80f, 0.55f);
        add("pitcher_crop", 0.70f);

        // Tall bendable columns
        add("sugar_cane", 0.60f, true, 0.75f, 1.55f, 0.65f);
        add("bamboo", 0.65f, true, 0.75f, 1.50f, 0.65f);
        add("bamboo_sapling", 0.65f, true, 0.75f, 1.50f, 0.65f);

        // Saplings
        add("oak_sapling", 0.90f);
        add("spruce_sapling", 0.90f);
        add("birch_sapling", 0.90f);
        add("jungle_sapling", 0.90f);
        add("acacia_sapling", 0.90f);
        add("dark_oak_sapling", 0.90f);
        add("cherry_sapling", 0.90f);
        add("mangrove_propagule", 0.85f);

        // Mushrooms
        add("red_mushroom", 0.70f);
        add("brown_mushroom", 0.70f);
        add("crimson_fungus", 0.70f);
        add("warped_fungus", 0.70f);

        // Utility / atmosphere
        add("dead_bush", 0.50f, false, 1.9f, 1.70f, 0.60f);
        add("hanging_roots", 0.50f, false, 0.4f, 0.35f, 1.3f);

        // Underwater plants
        add("seagrass", 0.85f, false, 0.55f, 1.2f, 1.4f, true);
        add("tall_seagrass", 0.90f, false, 0.5f, 1.25f, 1.45f, true);
        add("kelp", 0.85f, true, 0.45f, 1.15f, 1.5f, true);     // bendable column
        add("kelp_plant", 0.85f, true, 0.45f, 1.15f, 1.5f, true);

        // Floating plants
        add("lily_pad", 0.65f, false, 0.9f, 1.5f, 0.5f, true, true);

        // The count covers only blocks present in the running game, because add skips ids that do
        // not resolve.
        ObriRel.LOGGER.info("Registered {} bendable plant blocks", PLANTS.size());
    }

    // Helpers

    /** Add a vanilla block to the registry by its path */
    private static void add(String path, float strength) {
        // The shorter overloads fill in defaults: not a column, all multipliers 1, not underwater,
        // not floating.
        add(path, strength, false, 1f, 1f, 1f, false);
    }

    private static void add(String path, float strength, boolean isColumn) {
        add(path, strength, isColumn, 1f, 1f, 1f, false);
    }

    private static void add(String path, float strength, boolean isColumn,
                            float stiffnessMult, float dampingMult, float maxBendMult) {
        add(path, strength, isColumn, stiffnessMult, dampingMult, maxBendMult, false);
    }

    private static void add(String path, float strength, boolean isColumn,
                            float stiffnessMult, float dampingMult, float maxBendMult,
                            boolean isUnderwater) {
        add(path, strength, isColumn, stiffnessMult, dampingMult, maxBendMult, isUnderwater, false);
    }

    private static void add(String path, float strength, boolean isColumn,
                            float stiffnessMult, float dampingMult, float maxBendMult,
                            boolean isUnderwater, boolean isFloating) {
        // An id with no matching block is skipped without a log entry.
        Identifier id = Ids.of("minecraft", path);
        Block block = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        if (block != null) {
            register(block, strength, autoHeight(block), isColumn,
                    stiffnessMult, dampingMult, maxBendMult, isUnderwater, isFloating);
        }
    }

    /**
     * Public overloads use the same defaults as the add overloads and all end in the full
     * register.
     */
    public static void register(Block block, float strength, int height) {
        register(block, strength, height, false, 1f, 1f, 1f, false, false);
    }

    public static void register(Block block, float strength, int height, boolean isColumn) {
        register(block, strength, height, isColumn, 1f, 1f, 1f, false, false);
    }

    public static void register(Block block, float strength, int height, boolean isColumn,
                                float stiffnessMult, float dampingMult, float maxBendMult) {
        register(block, strength, height, isColumn, stiffnessMult, dampingMult, maxBendMult, false, false);
    }

    public static void register(Block block, float strength, int height, boolean isColumn,
                                float stiffnessMult, float dampingMult, float maxBendMult,
                                boolean isUnderwater) {
        register(block, strength, height, isColumn, stiffnessMult, dampingMult, maxBendMult, isUnderwater, false);
    }

    public static void register(Block block, float strength, int height, boolean isColumn,
                                float stiffnessMult, float dampingMult, float maxBendMult,
                                boolean isUnderwater, boolean isFloating) {
        // A null block or a non-positive strength is ignored, so it neither adds nor removes an
        // entry. Otherwise any existing entry for the block is replaced, and PlantInfo clamps
        // height to 1..16 and the multipliers to at least 0.05.
        if (block == null || strength <= 0f) return;
        PLANTS.put(block, new PlantInfo(strength, height, isColumn,
                stiffnessMult, dampingMult, maxBendMult, isUnderwater, isFloating));
    }

    /** Auto-detect height from block properties (double plants = 2, rest = 1). */
    public static int autoHeight(Block block) {
        // Only the default state is checked, and any block whose states carry the double-plant
        // HALF property counts, whatever its class.
        BlockState state = block.defaultBlockState();
        if (state.hasProperty(DoublePlantBlock.HALF)) {
            return 2;
        }
        return 1;
    }

    /** Returns plant info, or null if the block is not registered. */
    public static PlantInfo get(Block block) {
        return PLANTS.get(block);
    }

    /** Returns plant info for the given state, or null if not registered. */
    public static PlantInfo get(BlockState state) {
        return PLANTS.get(state.getBlock());
    }

    /** True if the state's block is a registered plant. */
    public static boolean isRegistered(BlockState state) {
        return PLANTS.containsKey(state.getBlock());
    }

    /** Base (bottom) Y of a plant given its state and position. */
    public static int baseY(BlockState state, int y) {
        // Only the upper half of a two-half plant moves down one. Columns are not followed here;
        // findBaseY does that.
        if (state.hasProperty(DoublePlantBlock.HALF)
                && state.getValue(DoublePlantBlock.HALF) == DoubleBlockHalf.UPPER) {
            return y - 1;
        }
        return y;
    }

    /** Check if two blocks belong to the same vertical column */
    private static boolean isSameColumn(Block target, Block candidate) {
        // Identical blocks match. So do two minecraft blocks whose ids both start with "kelp", or
        // both are bamboo or bamboo_sapling, e.g. kelp with kelp_plant.
        if (target == candidate) return true;
        return (isKelp(target) && isKelp(candidate)) ||
                (isBamboo(target) && isBamboo(candidate));
    }

    /** True if block is any kind of kelp (kelp, kelp_plant, etc.) */
    private static boolean isKelp(Block block) {
        Identifier key = BuiltInRegistries.BLOCK.getKey(block);
        return key != null && key.getNamespace().equals("minecraft")
                && key.getPath().startsWith("kelp");
    }

    /** True if block is any kind of bamboo (bamboo, bamboo_sapling) */
    private static boolean isBamboo(Block block) {
        // Exact path match, unlike the prefix test used for kelp.
        Identifier key = BuiltInRegistries.BLOCK.getKey(block);
        return key != null && key.getNamespace().equals("minecraft")
                && (key.getPath().equals("bamboo") || key.getPath().equals("bamboo_sapling"));
    }

    /** Finds the base Y of a plant, walking down if it's a column. */
    public static int findBaseY(BlockGetter level, BlockState state, int x, int y, int z,
                                BlockPos.MutableBlockPos cursor) {
        // Two-half plants are resolved from their own state without reading the level, even when
        // they are registered as columns.
        if (state.hasProperty(DoublePlantBlock.HALF)) {
            return state.getValue(DoublePlantBlock.HALF) == DoubleBlockHalf.UPPER
                    ? y - 1 : y;
        }
        PlantInfo info = get(state);
        // Without a level or cursor, or for a non-column or unregistered block, the given y comes
        // back unchanged.
        if (info != null && info.isColumn() && level != null && cursor != null) {
            Block targetBlock = state.getBlock();
            cursor.set(x, y, z);
            // The walk takes at most 32 steps and stops once y reaches -64. For example, kelp at
            // 40 over kelp_plant at 39 and 38, with sand at 37, returns 38. The caller's cursor is
            // left on the last position read.
            int maxDown = 32;
            while (maxDown-- > 0 && y > -64) {
                cursor.setY(y - 1);
                BlockState below = level.getBlockState(cursor);
                if (!isSameColumn(targetBlock, below.getBlock())) {
                    break;
                }
                y--;
            }
            return y;
        }
        return y;
    }

    /** Determines the correct height, walking up if it's a column. */
    public static int findHeight(BlockGetter level, BlockState baseState, int x, int baseY, int z,
                                 BlockPos.MutableBlockPos cursor) {
        // Two-half plants are always 2 tall, decided before any registry lookup.
        if (baseState.hasProperty(DoublePlantBlock.HALF)) {
            return 2;
        }
        PlantInfo info = get(baseState);
        if (info != null && info.isColumn() && level != null && cursor != null) {
            Block targetBlock = baseState.getBlock();
            cursor.set(x, baseY, z);
            // h counts the base itself. Blocks above are added while they match the base block's
            // column, up to 32, stopping before y 320. For example, a base at 38 with matches at
            // 39 and 40 and air at 41 gives 3.
            int h = 1;
            while (h < 32 && (baseY + h) < 320) {
                cursor.setY(baseY + h);
                BlockState above = level.getBlockState(cursor);
                if (!isSameColumn(targetBlock, above.getBlock())) {
                    break;
                }
                h++;
            }
            return h;
        }
        // Non-columns use the registered height, and unregistered blocks count as 1.
        return info != null ? info.height() : 1;
    }

    /** Resolves the base position of a plant block. */
    public static BlockPos basePos(BlockState state, BlockPos pos) {
        // Returns the same instance when the block is already its own base, so no new BlockPos is
        // made.
        int baseY = baseY(state, pos.getY());
        return baseY == pos.getY() ? pos : new BlockPos(pos.getX(), baseY, pos.getZ());
    }

    /**
     * Apply config entries: a missing strength or strength <= 0 removes the
     * block from the registry. The height is determined automatically.
     */
    public static void applyConfig(ObriRelConfig cfg) {
        cfg.extraBlocks.forEach((idString, value) -> {
            // Bad ids and unknown blocks are logged and skipped, and the remaining entries still
            // apply.
            Identifier id = Ids.tryParse(idString);
            if (id == null) {
                ObriRel.LOGGER.warn("Invalid block id in extraBlocks: {}", idString);
                return;
            }
            Block block = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
            if (block == null) {
                ObriRel.LOGGER.warn("Unknown block in extraBlocks: {}", idString);
                return;
            }
            // Removal also works on built-in plants, so the config can turn them off.
            if (value == null || value <= 0) {
                PLANTS.remove(block);
            } else {
                // Only the column flag carries over from an earlier entry. The new entry gets
                // multipliers of 1, is neither underwater nor floating, and takes its height from
                // autoHeight. For example, kelp set to 1.2 stays a column but loses its 0.45
                // stiffness.
                PlantInfo existing = PLANTS.get(block);
                boolean isColumn = existing != null && existing.isColumn();
                register(block, value.floatValue(), autoHeight(block), isColumn);
            }
        });
    }
}
