/*
 * Mutable per-plant record of the bend simulation, keyed by the base block's packed position.
 * RenderBend.get copies its offsets x and z, sinkY, contactY and its water and column flags into a
 * RenderBend for drawing. Stiffness, offset and damping multipliers start at 1.
 */
package com.obrirel.client;

import net.minecraft.core.BlockPos;

public final class BendState {
	public final long key;
	public final int baseX;
	public final int baseY;
	public final int baseZ;
	public int height;
	public final float strength;

	/**
	 * Volatile so that writes to the offsets are visible to other threads that read them, such as
	 * through RenderBend.get.
	 */
	public volatile float x;
	public volatile float z;
	public float vx;
	public float vz;
	public float targetX;
	public float targetZ;
	public float windX;
	public float windZ;
	public int lastWindTick;
	public boolean isUnderwater;
	public boolean isFloating;
	public boolean isColumn;
	public float hydroX;
	public float hydroZ;
	/**
	 * A negative contactY means there is no contact height. RenderBend.getCurveFactor uses its
	 * contact curves only when this value is zero or more.
	 */
	public float contactY = -1f;
	public float sinkY;
	public float sinkVy;

	public float stiffnessMult = 1f;
	public float maxOffsetMult = 1f;
	public float dampingMult = 1f;

	public int lastTouchTick;
	public int lastMarkTick;
	public int settledTicks;

	public int addedTick;

	public float markedX;
	public float markedZ;
	public float markedY;
	public boolean pending;

	public BendState(long key, int baseX, int baseY, int baseZ, int height, float strength, int tick) {
		this.key = key;
		this.baseX = baseX;
		this.baseY = baseY;
		this.baseZ = baseZ;
		this.height = height;
		this.strength = strength;
		this.addedTick = tick;
	}

	/**
	 * True on the touch tick and the two ticks after it. A plant touched at tick 100 is still
	 * interactive at 102 but not at 103.
	 */
	public boolean isInteractive(int tick) {
		return tick - lastTouchTick <= 2;
	}

	/**
	 * Settled only when the offsets, velocities and sink values are all under 0.0006 and both
	 * offsets are within 0.0015 of their targets.
	 */
	public boolean isSettled() {
		return Math.abs(x) < 0.0006f
			&& Math.abs(z) < 0.0006f
			&& Math.abs(vx) < 0.0006f
			&& Math.abs(vz) < 0.0006f
			&& Math.abs(sinkY) < 0.0006f
			&& Math.abs(sinkVy) < 0.0006f
			&& Math.abs(targetX - x) < 0.0015f
			&& Math.abs(targetZ - z) < 0.0015f;
	}

	public static long key(int x, int y, int z) {
		return BlockPos.asLong(x, y, z);
	}
}
