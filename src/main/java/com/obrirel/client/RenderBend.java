/*
 * Per-thread snapshot of one plant's bend for the renderer. get fills a reused thread-local
 * instance from the BendManager state of this block, or for tall and column plants from the base
 * below it. The getOffset methods then turn that snapshot into vertex shifts at a given height
 * inside the plant.
 */
package com.obrirel.client;

import com.obrirel.compat.RenderCompat;
import com.obrirel.plant.PlantInfo;
import com.obrirel.plant.PlantRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class RenderBend {
	public boolean found;
	public int baseX;
	public int baseY;
	public int baseZ;
	public int height;
	public float dx;
	public float dz;
	public float sinkY;
	public boolean isUnderwater;
	public boolean isFloating;
	public boolean isColumn;
	public float contactY;

	public void clear() {
		found = false;
		baseX = 0;
		baseY = 0;
		baseZ = 0;
		height = 1;
		dx = 0f;
		dz = 0f;
		sinkY = 0f;
		isUnderwater = false;
		isFloating = false;
		isColumn = false;
		contactY = -1f;
	}

	public boolean visible() {
		return found && (Math.abs(dx) > 0.0001f || Math.abs(dz) > 0.0001f
			|| (isFloating && Math.abs(sinkY) > 0.0001f));
	}

	public float getOffsetX(float dy) {
		return dx * getCurveFactor(dy);
	}

	public float getOffsetZ(float dy) {
		return dz * getCurveFactor(dy);
	}

	/**
	 * Only floating plants move vertically. The shift combines the sink dip, a ±0.022 wave heave
	 * whose phase changes with tick and position, a wave tilt along z, and an entity tilt clamped
	 * to ±0.035.
	 */
	public float getOffsetY(float localX, float localZ) {
		if (!isFloating) return 0f;
		float dip = -sinkY;
		double wavePhase = BendManager.getTick() * 0.065 + baseX * 0.18 + baseZ * 0.14;
		float waveHeave = (float) (Math.sin(wavePhase) * 0.022);
		float waveTilt = (float) (Math.cos(wavePhase) * (localZ - 0.5f) * 0.028);
		float entityTilt = (localX - 0.5f) * dx * 0.08f + (localZ - 0.5f) * dz * 0.08f;
		entityTilt = Math.max(-0.035f, Math.min(0.035f, entityTilt));
		return dip + waveHeave + waveTilt + entityTilt;
	}

	/**
	 * Returns the fraction of dx applied at height dy above the base, where t is dy over height
	 * clamped to 0..1. A single block at t 0.5 gives 0.3375. The above-water contact curve reaches
	 * 1.12 at the top, and the underwater contact curve falls back to 0.35 there.
	 */
	public float getCurveFactor(float dy) {
		if (isFloating) return 1f;
		float h = Math.max(1f, height);
		float t = Math.max(0f, Math.min(1f, dy / h));
		if (!isUnderwater) {
			// Columns lean linearly, and dy/h is not clamped, so points above the height get more
			// than dx.
			if (isColumn) return dy / h;

			if (height > 1 && contactY >= 0f) {
				float tc = Math.max(0.15f, Math.min(0.85f, contactY / h));
				if (t <= tc) {
					float u = t / tc;
					return u * u * (3.0f - 2.0f * u);
				}
				float v = (t - tc) / (1.0f - tc);
				return 1.0f + 0.12f * v * (2.0f - v);
			}

			if (height > 1) return (float) Math.pow(t, 1.55);
			return t * (0.35f + 0.65f * t);
		}
		if (contactY >= 0f) {
			float tc = Math.max(0.05f, Math.min(0.95f, contactY / h));
			if (t <= tc) {

				float u = t / tc;
				return u * u * (3.0f - 2.0f * u);
			}

			float v = (t - tc) / (1.0f - tc);
			float returnFactor = 0.35f;
			return 1.0f - (1.0f - returnFactor) * (v * v * (3.0f - 2.0f * v));
		}
		return (float) (Math.pow(t, 1.4) * (1.15 - 0.15 * t));
	}

	/**
	 * Each call on a thread returns this same object, so a result must be read before the next get
	 * on that thread.
	 */
	private static final ThreadLocal<RenderBend> LOCAL = ThreadLocal.withInitial(RenderBend::new);

	public static RenderBend get(BlockState state, BlockPos pos) {
		RenderBend out = LOCAL.get();
		out.clear();
		if (!BendManager.hasActive()) return out;

		PlantInfo info = PlantRegistry.get(state);
		if (info == null) return out;

		BendState bend = BendManager.getState(BendState.key(pos.getX(), pos.getY(), pos.getZ()));
		if (bend == null && (info.height() > 1 || info.isColumn())) {

			// Columns search up to 32 blocks down, other tall plants height minus one. A base at y
			// 64 with height 3 covers the block at y 66.
			int maxDown = info.isColumn() ? 32 : (info.height() - 1);
			for (int dy = 1; dy <= maxDown; dy++) {
				BendState candidate = BendManager.getState(BendState.key(pos.getX(), pos.getY() - dy, pos.getZ()));
				if (candidate != null && pos.getY() < candidate.baseY + candidate.height) {
					bend = candidate;
					break;
				}
			}
		}
		if (bend == null) return out;

		out.found = true;
		out.baseX = bend.baseX;
		out.baseY = bend.baseY;
		out.baseZ = bend.baseZ;
		out.height = Math.max(1, bend.height);
		out.dx = bend.x;
		out.dz = bend.z;
		out.sinkY = bend.sinkY;
		out.isUnderwater = bend.isUnderwater;
		out.isFloating = bend.isFloating;
		out.isColumn = info.isColumn() || bend.isColumn;
		out.contactY = bend.contactY;
		return out;
	}

	public static RenderBend getInChunk(Object level, BlockState state, BlockPos pos) {

		// Any level that RenderCompat.isChunkRegion rejects gets a cleared, not-found result.
		if (!RenderCompat.isChunkRegion(level)) {
			RenderBend out = LOCAL.get();
			out.clear();
			return out;
		}
		return get(state, pos);
	}
}
