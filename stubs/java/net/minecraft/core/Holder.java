// Stand-in for the host (Minecraft): a reference to a registered value, such as a biome.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) {
        return () -> value;
    }
}
