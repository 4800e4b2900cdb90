// Stand-in for the host (Minecraft): a boat.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public class Boat extends Entity {
    public Boat(ClientLevel level) {
        super(level, 1.375f, 0.5625f);
    }
}
