// Stand-in for the host (Minecraft): lit TNT, whose fuse burns down one a tick until it is gone.
package net.minecraft.world.entity.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public class PrimedTnt extends Entity {
    private int fuse;

    public PrimedTnt(ClientLevel level, int fuse) {
        super(level, 0.98f, 0.98f);
        this.fuse = fuse;
    }

    @Override
    public void tick() {
        // There is no gravity or drag here. In the game, lit TNT falls by 0.04 a tick and keeps
        // 0.98 of its motion.
        super.tick();
        if (--fuse <= 0) {
            discard();
        }
    }

    public int getFuse() {
        return fuse;
    }
}
