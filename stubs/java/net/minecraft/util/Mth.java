// Stand-in for the host (Minecraft): the math helpers that the mod calls.
package net.minecraft.util;

/**
 * Static math helpers that round doubles to ints, clamp a value into a range, and interpolate
 * linearly between two values.
 */
public final class Mth {
    private Mth() {}

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static int ceil(double value) {
        return (int) Math.ceil(value);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }
}
