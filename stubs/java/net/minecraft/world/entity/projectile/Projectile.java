// Stand-in for the host (Minecraft): a projectile, such as an arrow, flying by its motion.
package net.minecraft.world.entity.projectile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public class Projectile extends Entity {
    public Projectile(ClientLevel level) {
        super(level, 0.5f, 0.5f);
    }
}
