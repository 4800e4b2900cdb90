/*
 * Bends a block's model by editing the top pose matrix. Floating plants are shifted whole, and
 * other plants are sheared according to height above the plant base.
 */
package com.obrirel.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.core.BlockPos;

import org.joml.Matrix4f;

public final class PoseBend {
	private PoseBend() {}

	public static void apply(PoseStack poseStack, BlockPos pos, RenderBend bend) {
		Matrix4f matrix = poseStack.last().pose();
		if (bend.isFloating) {
			float offsetY = bend.getOffsetY(0.5f, 0.5f);
			matrix.m30(matrix.m30() + bend.dx);
			matrix.m31(matrix.m31() + offsetY);
			matrix.m32(matrix.m32() + bend.dz);
			return;
		}

		float blockOffsetY = pos.getY() - bend.baseY;
		float shearX = bend.dx / bend.height;
		float shearZ = bend.dz / bend.height;

		// x gains shearX times (local y + blockOffsetY). For a plant of height 2 with dx 0.4, the
		// upper block spans a shift from 0.2 at its bottom to 0.4 at its top.
		matrix.m10(matrix.m10() + shearX);
		matrix.m30(matrix.m30() + shearX * blockOffsetY);
		matrix.m12(matrix.m12() + shearZ);
		matrix.m32(matrix.m32() + shearZ * blockOffsetY);
	}
}
