package com.obrirel.plant;

/**
 * Plant registry data.
 *
 * @param strength       base displacement cap (0 = no effect)
 * @param height         how many blocks the plant occupies upward (1..16)
 * @param isColumn       true if a bottom half bends the whole column (e.g. kelp-like)
 * @param stiffnessMult  multiplies spring stiffness (higher = stiffer)
 * @param dampingMult    multiplies damping (higher = less oscillation)
 * @param maxBendMult    multiplies the maximum bend angle
 * @param isUnderwater   true for plants that grow underwater
 * @param isFloating     true for plants that float on the water surface (e.g. lily pad)
 */
public record PlantInfo(float strength, int height, boolean isColumn,
                        float stiffnessMult, float dampingMult, float maxBendMult,
                        boolean isUnderwater, boolean isFloating) {

    /**
     * Convenience constructors leave isFloating false. The shorter ones also use 1 for every
     * multiplier and false for isUnderwater.
     */
    public PlantInfo(float strength, int height, boolean isColumn,
                     float stiffnessMult, float dampingMult, float maxBendMult,
                     boolean isUnderwater) {
        this(strength, height, isColumn, stiffnessMult, dampingMult, maxBendMult,
                isUnderwater, false);
    }

    public PlantInfo(float strength, int height, boolean isColumn,
                     float stiffnessMult, float dampingMult, float maxBendMult) {
        this(strength, height, isColumn, stiffnessMult, dampingMult, maxBendMult, false, false);
    }

    public PlantInfo(float strength, int height, boolean isColumn) {
        this(strength, height, isColumn, 1f, 1f, 1f, false, false);
    }

    public PlantInfo(float strength, int height) {
        this(strength, height, false, 1f, 1f, 1f, false, false);
    }

    /**
     * Clamps inputs. Negative strength becomes 0, and height is held to 1..16, so 20 becomes 16
     * and 0 becomes 1. Multipliers never drop below 0.05, so stiffness, damping and bend cannot
     * reach zero. The boolean flags are kept as given.
     */
    public PlantInfo {
        strength = Math.max(0f, strength);
        height = Math.max(1, Math.min(16, height));
        stiffnessMult = Math.max(0.05f, stiffnessMult);
        dampingMult = Math.max(0.05f, dampingMult);
        maxBendMult = Math.max(0.05f, maxBendMult);
    }
}
