// Stand-in for the host (Minecraft): a player with the movement states the mod reads.
package net.minecraft.world.entity.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;

public class Player extends LivingEntity {
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private boolean fallFlying;

    public Player(ClientLevel level) {
        super(level, 0.6f, 1.8f);
    }

    /** The crouching pose follows the sneak key. */
    public boolean isCrouching() {
        // This is true whenever the sneak key is down, even while swimming or fall flying. In the
        // game, those states take over the pose, so the player is not crouching then.
        return shiftKeyDown;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    public void setFallFlying(boolean fallFlying) {
        this.fallFlying = fallFlying;
    }
}
