/*
 * Checks that bends reach the drawn geometry. The Indigo and Sodium block renderers move a bent
 * plant's vertices only inside a chunk-section region. RenderBend's curves, floating bob and tilt,
 * and PoseBend's shear must give set numbers. Tests that use RenderBend directly fill one in with
 * curve instead of running the simulation.
 */
package com.obrirel.client;

import static com.obrirel.TestGame.bend;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obrirel.TestGame;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer;
import net.caffeinemc.mods.sodium.client.render.model.MutableQuadViewImpl;
import net.fabricmc.fabric.impl.client.indigo.renderer.render.AltModelBlockRendererImpl;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class MeshingTest {
	/**
	 * Vertices (0,0,0), (1,0,1), (1,1,1), (0,1,0): indices 0 to 2 are a base corner and 6 to 8 a
	 * top corner at x 1, which the asserts read.
	 */
	private static final float[] QUAD = {0f, 0f, 0f, 1f, 0f, 1f, 1f, 1f, 1f, 0f, 1f, 0f};
	private static final BlockStateModel MODEL = new BlockStateModel(QUAD);

	/**
	 * Runs the Indigo path at zero offset with the fixed seed 42 and returns the first emitted
	 * quad's coordinates.
	 */
	private static float[] indigo(BlockAndTintGetter level, BlockPos pos, BlockState state) {
		MutableQuadViewImpl emitter = new MutableQuadViewImpl();
		new AltModelBlockRendererImpl().tesselateBlock(emitter, 0f, 0f, 0f, level, pos, state, MODEL, 42L);
		return emitter.emitted.get(0);
	}

	@Test
	void aBentPlantsVerticesMoveWhenItsSectionIsMeshed() {
		BlockPos lowerPos = new BlockPos(2, 64, 0);
		BlockPos upperPos = new BlockPos(2, 65, 0);
		BlockState lower = Blocks.TALL_GRASS.defaultBlockState();
		BlockState upper = lower.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER);
		TestGame game = TestGame.start().put(Blocks.SHORT_GRASS, 5, 64, 0);
		game.level.setBlock(lowerPos, lower);
		game.level.setBlock(upperPos, upper);
		ObriRelConfig.get().windEnabled = false;
		game.move(0.25, 0.0, 0.0);
		game.tick(7);
		assertTrue(bend(2, 64, 0).x > 0.1);

		// The section region is what makes the renderer apply bends; calling it with the plain
		// level later must leave the quad untouched.
		RenderSectionRegion region = new RenderSectionRegion(game.level);
		float[] low = indigo(region, lowerPos, lower);
		float[] high = indigo(region, upperPos, upper);
		// The base is pinned; the lower half's top moves past x 1 with y kept at 1, the upper
		// half's base starts where that top ended, and its own top leans further.
		assertArrayEquals(new float[] {0f, 0f, 0f}, new float[] {low[0], low[1], low[2]}, 1e-6f, "base stays");
		assertTrue(low[6] > 1.05f && low[7] == 1f, "top of the lower half leans the bend's way: " + low[6]);
		assertEquals(low[6] - 1f, high[0], 1e-6f, "the halves meet");
		assertTrue(high[6] - 1f > low[6] - 1f, "the upper half leans further");

		BlockRenderer sodium = new BlockRenderer();
		// Sodium is given the section origin (0, 64, 0), so its coordinates are relative to the
		// section rather than the block.
		sodium.renderModel(MODEL, lower, lowerPos, new BlockPos(0, 64, 0));
		float[] sodiumLow = sodium.vertices.get(0);
		// The block sits 2 blocks into its section on x, so Sodium's top x equals Indigo's plus 2.
		assertEquals(low[6] + 2f, sodiumLow[6], 1e-6f, "Sodium bends the same, relative to the section");

		// Grass at (5, 64, 0) was never pushed, so its quad comes back exactly as given.
		assertArrayEquals(QUAD, indigo(region, new BlockPos(5, 64, 0), Blocks.SHORT_GRASS.defaultBlockState()));
		assertArrayEquals(QUAD, indigo(game.level, lowerPos, lower), "outside a chunk-section region");
	}

	/**
	 * Builds a RenderBend by hand: clear first, then only the fields the curve reads. The tests
	 * pass contactY -1 for an untouched plant and 1 for one touched at that height.
	 */
	private static RenderBend curve(int height, float contactY, boolean column, boolean underwater) {
		RenderBend bend = new RenderBend();
		bend.clear();
		bend.found = true;
		bend.height = height;
		bend.contactY = contactY;
		bend.isColumn = column;
		bend.isUnderwater = underwater;
		return bend;
	}

	@Test
	void bendCurvesForEachKindOfPlant() {
		// Worked values: height 1 at y 0.5 gives 0.3375, height 2 at y 1 gives 0.5 to the power
		// 1.55, and a height-3 column at y 4.5 gives 1.5, which is 4.5 divided by 3.
		assertEquals(0.3375f, curve(1, -1f, false, false).getCurveFactor(0.5f), 1e-6f);
		assertEquals((float) Math.pow(0.5, 1.55), curve(2, -1f, false, false).getCurveFactor(1f), 1e-6f);
		assertEquals(1.5f, curve(3, -1f, true, false).getCurveFactor(4.5f), 1e-6f);
		// With contact at y 1 the factor is 1 at the contact and 1.12 one block above. Underwater,
		// that touched case drops to 0.35, while an untouched underwater plant stays at 1 at its
		// top.
		RenderBend touched = curve(2, 1f, false, false);
		assertEquals(1f, touched.getCurveFactor(1f), 1e-6f);
		assertEquals(1.12f, touched.getCurveFactor(2f), 1e-6f);
		assertEquals(0.35f, curve(2, 1f, false, true).getCurveFactor(2f), 1e-6f);
		assertEquals(1f, curve(2, -1f, false, true).getCurveFactor(2f), 1e-6f);
	}

	@Test
	void floatingPlantsBobAndTiltAsOnePiece() {
		RenderBend pad = curve(1, -1f, false, true);
		pad.isFloating = true;
		pad.sinkY = 0.1f;
		assertTrue(pad.visible());
		// A floating pad moves as one piece, so the factor is 1 at any height.
		assertEquals(1f, pad.getCurveFactor(0.2f));
		float centre = pad.getOffsetY(0.5f, 0.5f);
		assertTrue(centre < -0.078f && centre > -0.122f, "dips by the sink, bobs by at most 0.022: " + centre);
		// A huge dx exposes the tilt limit: from x 0.5 to 1 the height may change by only 0.035.
		pad.dx = 10f;
		assertEquals(0.035f, pad.getOffsetY(1f, 0.5f) - pad.getOffsetY(0.5f, 0.5f), 1e-6f, "tilt is capped");
	}

	@Test
	void poseBendShearsByHeightAboveTheBase() {
		RenderBend bend = curve(2, -1f, false, false);
		bend.baseY = 64;
		bend.dx = 0.4f;
		bend.dz = -0.2f;
		PoseStack upperHalf = new PoseStack();
		// The shear is the offset times height above baseY over the plant height 2. Local y 1 here
		// is 2 above 64, so it gets the full 0.4 and -0.2; local y 0 is 1 above, so it gets 0.2.
		PoseBend.apply(upperHalf, new BlockPos(2, 65, 0), bend);
		Vector3f top = upperHalf.last().pose().transformPosition(new Vector3f(0f, 1f, 0f));
		Vector3f middle = upperHalf.last().pose().transformPosition(new Vector3f(0f, 0f, 0f));
		assertEquals(0.4f, top.x, 1e-6f);
		assertEquals(-0.2f, top.z, 1e-6f);
		assertEquals(0.2f, middle.x, 1e-6f);

		// A floating pad shifts whole: x 0.5 moves by dx 0.4 to 0.9, and its y matches getOffsetY
		// at that spot.
		bend.isFloating = true;
		bend.sinkY = 0.05f;
		PoseStack pad = new PoseStack();
		PoseBend.apply(pad, new BlockPos(2, 64, 0), bend);
		Vector3f moved = pad.last().pose().transformPosition(new Vector3f(0.5f, 0f, 0.5f));
		assertEquals(0.9f, moved.x, 1e-6f);
		assertEquals(bend.getOffsetY(0.5f, 0.5f), moved.y, 1e-6f);
	}
}
