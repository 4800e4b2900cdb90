// Stand-in for the host (Minecraft): the player of this client, the one entity whose movement the
// client computes: it lands on the top of a block with collision, and checks its fall on each move.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level) {
        super(level);
    }

    @Override
    protected void move(Vec3 motion) {
        double x = getX() + motion.x;
        double y = getY() + motion.y;
        double z = getZ() + motion.z;
        // Only the block under the player's centre is tested here. The game collides the whole
        // bounding box with every block it touches.
        BlockPos below = BlockPos.containing(x, y - 1.0E-4, z);
        BlockState state = level().getBlockState(below);
        boolean landed = motion.y <= 0.0 && state.getBlock().hasCollision();
        setPos(x, landed ? below.getY() + 1 : y, z);
        setOnGround(landed);
        checkFallDamage(motion.y, landed, state, below);
    }
}
