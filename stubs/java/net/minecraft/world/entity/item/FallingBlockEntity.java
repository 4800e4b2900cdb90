// Stand-in for the host (Minecraft): a falling block, such as sand.
package net.minecraft.world.entity.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public class FallingBlockEntity extends Entity {
    public FallingBlockEntity(ClientLevel level) {
        super(level, 0.98f, 0.98f);
    }
}
