package com.obrirel.compat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;

/**
 * Rendering and chunk-section marking helpers.
 */
public final class RenderCompat {

    private RenderCompat() {}

    /**
     * True if {@code level} is a chunk-section render region.
     */
    public static boolean isChunkRegion(Object level) {
        // instanceof is false for null, so a null level is never treated as a region.
        return level instanceof RenderSectionRegion;
    }

    /**
     * Does nothing while levelExtractor is null; the section coordinates are passed through
     * unchanged.
     */
    public static void setSectionDirty(Minecraft mc, int sx, int sy, int sz) {
        if (mc.levelExtractor != null) {
            mc.levelExtractor.setSectionDirty(sx, sy, sz);
        }
    }
}
