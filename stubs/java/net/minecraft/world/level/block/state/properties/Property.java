// Stand-in for the host (Minecraft): a block state property and the values it can take.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public final class Property<T> {
    private final List<T> values;

    @SafeVarargs
    public Property(T... values) {
        this.values = List.of(values);
    }

    public List<T> values() {
        return values;
    }
}
