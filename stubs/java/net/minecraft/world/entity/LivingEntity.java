// Stand-in for the host (Minecraft): a mob or player, sized by its bounding box.
package net.minecraft.world.entity;

import net.minecraft.client.multiplayer.ClientLevel;

public class LivingEntity extends Entity {
    public LivingEntity(ClientLevel level, float width, float height) {
        super(level, width, height);
    }
}
