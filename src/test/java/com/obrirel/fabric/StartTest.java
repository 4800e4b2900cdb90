/*
 * Checks start-up through the Fabric platform and config loading. With fabric.configDir pointing
 * at a temp dir, starting the game logs initialisation, reads the config, clamps and rewrites bad
 * values, and applies extraBlocks to the plant registry. Client ticks must then reach BendManager.
 * The second test checks that a missing, truncated, empty or wrongly shaped file gives defaults,
 * and that zero, oversized or null fields are repaired.
 */
package com.obrirel.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrirel.TestGame;
import com.obrirel.client.BendManager;
import com.obrirel.client.ObriRelConfig;
import com.obrirel.plant.PlantRegistry;
import com.obrirel.platform.Platform;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void fabricStartsTheModWhichReadsItsConfigAndTicks(@TempDir Path dir) throws Exception {
        // Set before start so Platform.configDir resolves to the temp dir and TestGame.start loads
        // the file written here.
        System.setProperty("fabric.configDir", dir.toString());
        Path file = dir.resolve("flora_physics.json");
        // Every entry is a case: strength and maxBend far too high, an interval of 0, a malformed
        // id, an unknown block, stone added at 0.5, and seagrass removed with 0.
        Files.writeString(file, "{\"strength\": 9, \"maxBend\": 9, \"windUpdateIntervalTicks\": 0,"
                + " \"extraBlocks\": {\"Not An Id\": 1, \"minecraft:no_such_block\": 1,"
                + " \"minecraft:stone\": 0.5, \"minecraft:seagrass\": 0}}");

        TestGame[] started = new TestGame[1];
        // The log is captured around start, because the initialisation and bad-id messages are
        // printed while it runs.
        String log = TestGame.logOf(() -> started[0] = TestGame.start());
        TestGame game = started[0];
        assertTrue(log.contains("Flora Physics initialized for fabric"), log);
        assertTrue(log.contains("Invalid block id in extraBlocks: Not An Id"), log);

        assertTrue(Platform.isModLoaded("flora_physics"));
        assertFalse(Platform.isModLoaded("sodium"));
        assertEquals("fabric", Platform.loaderName());
        // Out-of-range values are clamped, or reset for ints, and written back.
        ObriRelConfig cfg = ObriRelConfig.get();
        // Worked clamps: strength 9 becomes 4.0 and maxBend 9 becomes 1.5, while the int interval
        // 0 is reset to 4.
        assertEquals(4.0, cfg.strength);
        assertEquals(1.5, cfg.maxBend);
        assertEquals(4, cfg.windUpdateIntervalTicks);
        assertTrue(Files.readString(file).contains("\"strength\": 4.0"));
        // The vanilla plants are registered; extraBlocks adds and removes, skipping bad ids.
        assertNotNull(PlantRegistry.get(Blocks.SHORT_GRASS));
        assertNotNull(PlantRegistry.get(Blocks.STONE));
        // A weight of 0 removes seagrass, which is otherwise a registered plant; a non-plant such
        // as stone can be added.
        assertNull(PlantRegistry.get(Blocks.SEAGRASS));

        // The client tick reaches the simulation.
        game.put(Blocks.SHORT_GRASS, 0, 64, 0);
        game.tick(1);
        // One client tick moves BendManager's counter to 1 and activates the new grass, so the
        // tick hook is connected.
        assertEquals(1, BendManager.getTick());
        assertTrue(BendManager.activeCount() > 0);
    }

    @Test
    void missingUnreadableOrEmptyConfigFallsBackToDefaults(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("flora_physics.json");
        // Loading a file that does not exist creates it with defaults, such as springStiffness
        // 170.0.
        ObriRelConfig.load(file);
        assertTrue(Files.readString(file).contains("\"springStiffness\": 170.0"));

        // A truncated object, an empty file and a JSON array must each leave strength at its
        // default 1.0.
        for (String content : new String[] {"{\"strength\": ", "", "[1, 2]"}) {
            Files.writeString(file, content);
            ObriRelConfig.load(file);
            assertEquals(1.0, ObriRelConfig.get().strength, content);
            // An empty file is written with defaults; an unreadable one is kept as the user left it.
            String written = Files.readString(file);
            assertTrue(content.isEmpty() ? written.contains("\"strength\": 1.0") : written.equals(content), content);
        }

        // rebuildThreshold 0 is raised to 0.0005, windRadius 99 is clamped to 24, and a null
        // extraBlocks is replaced by a non-null value.
        Files.writeString(file, "{\"rebuildThreshold\": 0, \"windRadius\": 99, \"extraBlocks\": null}");
        ObriRelConfig.load(file);
        assertEquals(0.0005, ObriRelConfig.get().rebuildThreshold);
        assertEquals(24.0, ObriRelConfig.get().windRadius);
        assertNotNull(ObriRelConfig.get().extraBlocks);
    }
}
