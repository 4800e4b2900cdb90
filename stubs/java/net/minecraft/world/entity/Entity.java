// Stand-in for the host (Minecraft): an entity in a client level. Each tick it keeps its previous
// position and moves by its motion; other entities than the local player are moved by the server
// in the game, so they run no collision here.
package net.minecraft.world.entity;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static int nextId;

    /**
     * Ids count up from 1 within this process. In the game, the client gives an entity the id the
     * server sent in its spawn packet.
     */
    private final int id = ++nextId;
    private final ClientLevel level;
    private final float width;
    private final float height;
    private double x;
    private double y;
    private double z;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    private boolean removed;
    public double fallDistance;

    public Entity(ClientLevel level, float width, float height) {
        this.level = level;
        this.width = width;
        this.height = height;
    }

    /**
     * Motion here is applied with no gravity or drag. In the game, dropped items and falling
     * blocks also pull their motion down and slow it each tick.
     */
    public void tick() {
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        move(deltaMovement);
    }

    protected void move(Vec3 motion) {
        setPos(x + motion.x, y + motion.y, z + motion.z);
    }

    /** Counts the fall while in the air and ends it on the ground. */
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        if (onGround) {
            fallDistance = 0.0;
        } else if (y < 0.0) {
            fallDistance -= y;
        }
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public AABB getBoundingBox() {
        return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    public float getBbWidth() {
        return width;
    }

    public float getBbHeight() {
        return height;
    }

    public double distanceToSqr(Entity other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public int getId() {
        return id;
    }

    public ClientLevel level() {
        return level;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
    }

    /** Only players can watch as spectators. */
    public boolean isSpectator() {
        return false;
    }
}
