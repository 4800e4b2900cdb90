// Stand-in for the host (Minecraft): the game's main class, here the example that plays the host's
// part. It starts the client, which loads the mod through fabric.mod.json, walks the player through
// a few plants, sends an explosion, breaks a plant and meshes a bent plant through the Indigo
// stand-in, printing what the mod computed at each step.
package net.minecraft.client.main;

import com.obrirel.client.BendManager;
import com.obrirel.client.BendState;

import net.caffeinemc.mods.sodium.client.render.model.MutableQuadViewImpl;
import net.fabricmc.fabric.impl.client.indigo.renderer.render.AltModelBlockRendererImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

public final class Main {
    private static final BlockPos GRASS = new BlockPos(2, 64, 0);
    private static final BlockPos TALL_GRASS = new BlockPos(3, 64, 0);
    private static final BlockPos CANE = new BlockPos(2, 64, 1);
    private static final BlockPos LILY_PAD = new BlockPos(5, 64, 0);

    private Main() {}

    public static void main(String[] args) {
        Minecraft mc = new Minecraft();
        ClientLevel level = new ClientLevel(new Biome(0.8f));
        for (int x = -4; x <= 8; x++) {
            for (int z = -4; z <= 4; z++) {
                level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
            }
        }
        level.setBlock(GRASS, Blocks.SHORT_GRASS.defaultBlockState());
        BlockState tallGrass = Blocks.TALL_GRASS.defaultBlockState();
        level.setBlock(TALL_GRASS, tallGrass);
        level.setBlock(new BlockPos(3, 65, 0), tallGrass.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER));
        for (int y = 64; y < 67; y++) {
            level.setBlock(new BlockPos(2, y, 1), Blocks.SUGAR_CANE.defaultBlockState());
        }
        // The stone at (5, 63, 0) is replaced with water so that the lily pad above floats, and
        // the fluid is set apart from the block.
        level.setBlock(new BlockPos(5, 63, 0), Blocks.WATER.defaultBlockState());
        level.setFluid(new BlockPos(5, 63, 0), new FluidState(Vec3.ZERO));
        level.setBlock(LILY_PAD, Blocks.LILY_PAD.defaultBlockState());

        LocalPlayer player = new LocalPlayer(level);
        player.setPos(0.5, 64.0, 0.5);
        player.setDeltaMovement(new Vec3(0.25, 0.0, 0.0));
        level.addEntity(player);
        mc.level = level;
        mc.player = player;

        System.out.println("The player walks east through the plants:");
        for (int tick = 1; tick <= 20; tick++) {
            mc.tick();
            // The state is printed on ticks 4, 8, 12, 16 and 20.
            if (tick % 4 == 0) {
                System.out.printf("tick %2d, player at x %.2f: %s, %s, %s, %s; %d sections marked dirty%n",
                        tick, player.getX(), offset("short grass", GRASS), offset("tall grass", TALL_GRASS),
                        offset("sugar cane", CANE), offset("lily pad", LILY_PAD), mc.levelExtractor.dirtySections.size());
            }
        }
        player.setDeltaMovement(Vec3.ZERO);

        System.out.println("An explosion packet at (2.5, 64, -4) with radius 3:");
        mc.getConnection().handleExplosion(new ClientboundExplodePacket(new Vec3(2.5, 64.0, -4.0), 3f));
        for (int tick = 1; tick <= 10; tick++) {
            mc.tick();
            if (tick % 2 == 0) {
                System.out.printf("  tick %2d: %s, %s, %s%n", tick, offset("short grass", GRASS),
                        offset("tall grass", TALL_GRASS), offset("sugar cane", CANE));
            }
        }

        System.out.println("The player breaks the short grass:");
        System.out.printf("  before: %s%n", offset("tall grass", TALL_GRASS));
        mc.gameMode.destroyBlock(GRASS);
        System.out.printf("  after: %s, short grass is now %s%n", offset("tall grass", TALL_GRASS),
                level.getBlockState(GRASS).isAir() ? "air" : "still there");
        mc.tick();
        int marked = mc.levelExtractor.dirtySections.size();
        // The newest entry is read, so at least one section must have been marked by this tick.
        long last = mc.levelExtractor.dirtySections.get(marked - 1);
        System.out.printf("  next tick marks section (%d, %d, %d) dirty, %d marked in all%n",
                SectionPos.x(last), SectionPos.y(last), SectionPos.z(last), marked);

        System.out.println("The tall grass's lower half is meshed by the Indigo stand-in:");
        BlockStateModel cross = new BlockStateModel(
                new float[] {0f, 0f, 0f, 1f, 0f, 1f, 1f, 1f, 1f, 0f, 1f, 0f},
                new float[] {1f, 0f, 0f, 0f, 0f, 1f, 0f, 1f, 1f, 1f, 1f, 0f});
        MutableQuadViewImpl emitter = new MutableQuadViewImpl();
        // With x, y and z at 0, tesselateBlock adds no shift, so the in and out vertices differ
        // only by what transform does.
        new AltModelBlockRendererImpl().tesselateBlock(emitter, 0f, 0f, 0f, new RenderSectionRegion(level),
                TALL_GRASS, tallGrass, cross, 42L);
        for (int q = 0; q < cross.quads().size(); q++) {
            float[] in = cross.quads().get(q);
            // Index q matches quad q only while every quad is emitted.
            float[] out = emitter.emitted.get(q);
            for (int v = 0; v < 4; v++) {
                System.out.printf("  vertex (%.0f, %.0f, %.0f) -> (%.3f, %.3f, %.3f)%n", in[v * 3], in[v * 3 + 1],
                        in[v * 3 + 2], out[v * 3], out[v * 3 + 1], out[v * 3 + 2]);
            }
        }
    }

    private static String offset(String name, BlockPos pos) {
        BendState state = BendManager.getState(BendState.key(pos.getX(), pos.getY(), pos.getZ()));
        // A null state from BendManager is shown as still.
        return state == null ? name + " still"
                : String.format("%s (%.3f, %.3f)%s", name, state.x, state.z, state.isFloating ? String.format(" sunk %.3f", state.sinkY) : "");
    }
}
