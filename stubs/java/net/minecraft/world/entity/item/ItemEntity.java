// Stand-in for the host (Minecraft): a dropped item.
package net.minecraft.world.entity.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public class ItemEntity extends Entity {
    public ItemEntity(ClientLevel level) {
        super(level, 0.25f, 0.25f);
    }
}
