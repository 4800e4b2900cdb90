// Stand-in for the host (Minecraft): takes the chunk sections to rebuild, and records them in the
// order they came so that they can be read back.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.SectionPos;

public class LevelExtractor {
    /** Section keys, as packed by SectionPos.asLong. */
    public final List<Long> dirtySections = new ArrayList<>();

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        dirtySections.add(SectionPos.asLong(sectionX, sectionY, sectionZ));
    }
}
