/*
 * Simulates plant bending on the client: each plant base with an entry in ACTIVE is a damped
 * spring whose horizontal offset is pulled toward a target built from this tick's pushes, rain
 * droop, wind or water flow, and the chunk sections holding it are marked dirty through
 * RenderCompat. tick runs the work in a fixed order: entity, projectile, elytra and shockwave
 * scans sum pushes into TARGETS, the wind scan and ensureStates create missing states,
 * updateStates steps the springs and drops settled plants, publish rebuilds SNAPSHOT when
 * membership or height changed, and markSections dirties a limited, prioritised set of sections.
 * Code outside this class sees plant state only through SNAPSHOT, via getState and hasActive. A
 * change of level resets every map, the mark history and the tick counter.
 */
package com.obrirel.client;

import com.obrirel.ObriRel;
import com.obrirel.compat.EntityCompat;
import com.obrirel.compat.RenderCompat;
import com.obrirel.plant.PlantInfo;
import com.obrirel.plant.PlantRegistry;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BendManager {
    /**
     * Live spring states keyed by BendState.key of each plant's base block. Additions go through
     * addState, and removals happen in updateStates, clear or resetForLevel; outside code reads it
     * only through activeCount and, indirectly, through SNAPSHOT.
     */
    private static final Long2ObjectMap<BendState> ACTIVE = new Long2ObjectOpenHashMap<>();
    /**
     * Replaced as a whole by publish and never filled in place, so a reader of this volatile field
     * always gets a complete map. It has a key for every block of a plant's column, each pointing
     * at the same live BendState, so offsets change between publishes while the set of keys does
     * not.
     */
    private static volatile Long2ObjectMap<BendState> SNAPSHOT = Long2ObjectMaps.emptyMap();
    /**
     * Per-tick sum of pushes for each plant base, emptied at the start of every enabled tick; an
     * entry exists only for a plant something touched this tick, which is how updateStates tells
     * touched plants from untouched ones.
     */
    private static final Long2ObjectOpenHashMap<BendForce> TARGETS = new Long2ObjectOpenHashMap<>();
    /**
     * Sections requested this tick with the most urgent priority asked for (0 interactive, 1
     * background); emptied at tick start and again at the end of markSections.
     */
    private static final Long2IntOpenHashMap SECTION_PRIORITY = new Long2IntOpenHashMap();
    /**
     * Tick at which each section was last marked dirty, kept across ticks so markSections can hold
     * sections to their intervals; only resetForLevel empties it.
     */
    private static final Long2IntOpenHashMap LAST_SECTION_MARK = new Long2IntOpenHashMap();
    /**
     * Keys gathered during the updateStates loop and removed afterwards, so ACTIVE is not changed
     * while its entry set is being iterated.
     */
    private static final LongArrayList REMOVALS = new LongArrayList();
    /**
     * Expanding ring of push started at a point; startTick is in this manager's tick count and
     * duration is in ticks, and applyShockwaves derives the current radius and strength from the
     * age.
     */
    private static final class Shockwave {
        final double x, y, z;
        final double radius;
        final float force;
        final int startTick;
        final int duration;
        Shockwave(double x, double y, double z, double radius, float force, int startTick, int duration) {
            this.x = x; this.y = y; this.z = z; this.radius = radius;
            this.force = force; this.startTick = startTick; this.duration = duration;
        }
    }

    private static final List<Shockwave> SHOCKWAVES = new ArrayList<>();

    /**
     * One game tick in seconds at 20 ticks per second; divided by SUBSTEPS, each spring
     * integration step advances 0.025 s.
     */
    private static final float TICK_SECONDS = 0.05F;
    private static final int SUBSTEPS = 2;

    /**
     * The level the maps belong to; when Minecraft reports a different level, tick calls
     * resetForLevel, and addState reads block and biome data from this field.
     */
    private static ClientLevel level;
    /**
     * Counts enabled ticks only; it is stamped into states, forces and section marks and compared
     * against them later, and returns to 0 on a level change.
     */
    private static int tick;
    private static int windScanTick;
    /**
     * Set when a state is added, removed or changes height, so publish rebuilds SNAPSHOT only on
     * ticks where the column mapping could differ.
     */
    private static boolean membershipDirty;
    private static int lastEntityCount;
    private static int lastSectionCount;

    /**
     * Ignored while the feature is off, so no wave is held for later. At most eight waves are kept
     * by dropping the oldest, radius is capped at 14 and force at 3.5, and every wave lasts 16
     * ticks from the current tick.
     */
    public static void addShockwave(double x, double y, double z, double radius, float force) {
        ObriRelConfig cfg = ObriRelConfig.get();
        if (!cfg.enabled || !cfg.shockwavesEnabled) return;
        if (SHOCKWAVES.size() >= 8) {
            SHOCKWAVES.remove(0);
        }
        SHOCKWAVES.add(new Shockwave(x, y, z, Math.min(radius, 14.0), Math.min(force, 3.5f), tick, 16));
    }

    /**
     * Pushes plants around a broken block outward from it. Horizontal offsets up to distance 2.2
     * count: the 4 at distance 1, the 4 diagonals at 1.414 and the 4 at distance 2, while (2, 1)
     * at 2.236 and the corners fall outside. Each is checked one block below, level with and one
     * above the broken block. Falloff is 1 - dist / 2.2, so 0.545 at distance 1 and 0.091 at
     * distance 2.
     */
    public static void onPlantBroken(int x, int y, int z) {
        if (level == null) return;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos columnCursor = new BlockPos.MutableBlockPos();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (dx == 0 && dz == 0) continue;
                double dist = Math.hypot(dx, dz);
                if (dist > 2.2) continue;
                int nx = x + dx;
                int nz = z + dz;
                for (int dy = -1; dy <= 1; dy++) {
                    int ny = y + dy;
                    pos.set(nx, ny, nz);
                    BlockState state = level.getBlockState(pos);
                    PlantInfo info = PlantRegistry.get(state);
                    if (info == null) continue;

                    int baseY = PlantRegistry.findBaseY(level, state, nx, ny, nz, columnCursor);
                    int plantHeight = PlantRegistry.findHeight(level, state, nx, baseY, nz, columnCursor);

                    double dirX = dx / dist;
                    double dirZ = dz / dist;

                    float falloff = (float) (1.0 - (dist / 2.2));
                    float strength = 0.35f * falloff * info.strength();

                    // The fixed id -888 means repeat hits on one plant base from the dy loop add
                    // the target once, as long as no other source touched that plant in between.
                    addTarget(nx, baseY, nz, plantHeight, info, (float)dirX * strength, (float)dirZ * strength, -888);

                    long key = BendState.key(nx, baseY, nz);
                    BendState bState = ACTIVE.get(key);
                    if (bState == null) {
                        bState = addState(key, nx, baseY, nz, plantHeight, info.strength());
                    }
                    // The velocity impulse is 14 * falloff and the position is set straight to 1.5
                    // times the target, so the plant starts displaced instead of easing out from
                    // rest; unlike the target, these velocity additions repeat for every dy that
                    // resolves to the same plant base.
                    float impulse = 14.0f * falloff;
                    bState.vx += (float)dirX * impulse;
                    bState.vz += (float)dirZ * impulse;
                    bState.x = (float)dirX * strength * 1.5f;
                    bState.z = (float)dirZ * strength * 1.5f;
                    bState.lastTouchTick = tick;
                    // queueSection sets pending, which survives the clearing of SECTION_PRIORITY
                    // at the next tick start, so updateStates keeps re-queuing this plant until
                    // markSections covers all of its sections.
                    queueSection(bState, 0);
                }
            }
        }
    }

    private BendManager() {
    }

    /**
     * Called once per client tick; each step below reads what the previous one left in TARGETS,
     * ACTIVE or SECTION_PRIORITY, so their order cannot be changed freely.
     */
    public static void tick(Minecraft mc) {
        ObriRelConfig cfg = ObriRelConfig.get();
        // With no level loaded, all state is dropped without marking any sections, and level is
        // nulled so the next loaded level goes through resetForLevel.
        if (mc.level == null) {
            clear();
            level = null;
            return;
        }

        if (level != mc.level) {
            resetForLevel();
            level = mc.level;
        }

        // Effect off, zero strength, zero maximum bend or a missing player all stop the
        // simulation, and the tick counter does not advance while it is stopped.
        if (!cfg.enabled || cfg.strength <= 0.0 || cfg.maxBend <= 0.0 || mc.player == null) {
            // Turning the effect off or losing the player queues every active plant and marks all
            // those sections before clearing, with no player, per-tick limit or interval to hold
            // one back. The sections are then rebuilt once after the states are gone.
            if (!ACTIVE.isEmpty()) {
                queueAllForFinalUpdate();
                for (long key : SECTION_PRIORITY.keySet()) {
                    RenderCompat.setSectionDirty(mc, SectionPos.x(key), SectionPos.y(key), SectionPos.z(key));
                }
                clear();
            }
            return;
        }

        // tick advances before any scan so every force, state and mark written this tick carries
        // the new value; the two per-tick maps start empty so only this tick's pushes and requests
        // count.
        tick++;
        TARGETS.clear();
        SECTION_PRIORITY.clear();

        scanEntities(mc, cfg);
        if (cfg.shockwavesEnabled && !SHOCKWAVES.isEmpty()) {
            applyShockwaves(mc, cfg);
        }
        // Wind scans run once per windUpdateIntervalTicks. Besides stamping lastWindTick, they
        // create a state for every plant within the wind radius, which is what keeps wind and
        // water motion going on plants that nothing is touching.
        if (cfg.windEnabled || (mc.level != null && mc.level.isRaining()) || cfg.enabled) {
            if (tick - windScanTick >= cfg.windUpdateIntervalTicks) {
                windScanTick = tick;
                scanWind(mc, cfg);
            }
        } else {
            clearWind();
        }
        // ensureStates runs after every scan so each plant pushed this tick has a state before
        // updateStates steps it; publish runs before markSections so SNAPSHOT already reflects
        // this tick's additions and removals when sections are marked.
        ensureStates();
        updateStates(cfg);
        if (membershipDirty) {
            publish();
        }
        // Read before markSections empties SECTION_PRIORITY, so the debug line reports how many
        // sections were requested rather than how many were marked.
        lastSectionCount = SECTION_PRIORITY.size();
        markSections(mc, cfg);

        if (cfg.debug && tick % 100 == 0) {
            ObriRel.LOGGER.info("tick={} entities={} active={} sections={} snapshot={}",
                    tick, lastEntityCount, ACTIVE.size(), lastSectionCount, SNAPSHOT.size());
        }
    }

    /**
     * Collects contact pushes from every rendered entity within 48 blocks of the player, starts
     * shockwaves for primed TNT about to explode and for hard landings, hands gliding players to
     * processElytraWake, and keeps only the two nearest fast projectiles for processProjectile
     * after the loop. lastEntityCount counts the entities whose scan box was visited plus the
     * projectiles processed.
     */
    private static void scanEntities(Minecraft mc, ObriRelConfig cfg) {
        ClientLevel clientLevel = mc.level;
        LocalPlayer player = mc.player;
        int count = 0;
        if (clientLevel == null || player == null) {
            lastEntityCount = 0;
            return;
        }
        double maxDistanceSq = 48.0 * 48.0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos columnCursor = new BlockPos.MutableBlockPos();

        Entity bestProj1 = null;
        Entity bestProj2 = null;
        double bestProjDist1 = Double.MAX_VALUE;
        double bestProjDist2 = Double.MAX_VALUE;

        for (Entity entity : clientLevel.entitiesForRendering()) {
            if (entity == null || entity.isRemoved() || entity.isSpectator()) continue;
            if (entity.distanceToSqr(player) > maxDistanceSq) continue;
            
            // Projectiles never take the contact path below; they are skipped when grounded,
            // slower than 0.2 blocks per tick (squared speed under 0.04), or more than 36 blocks
            // from the player.
            if (cfg.affectProjectiles && entity instanceof Projectile) {
                if (entity.onGround() || entity.isRemoved()) continue;
                Vec3 vel = entity.getDeltaMovement();
                double spdSq = vel.x * vel.x + vel.y * vel.y + vel.z * vel.z;
                if (spdSq < 0.04) continue;
                double dSq = entity.distanceToSqr(player);
                if (dSq > 36.0 * 36.0) continue;
                
                // Two-slot nearest list: a new nearest moves the previous nearest into the second
                // slot, which is filled only when more than one projectile is tracked.
                if (dSq < bestProjDist1) {
                    if (cfg.maxTrackedProjectiles > 1) {
                        bestProjDist2 = bestProjDist1;
                        bestProj2 = bestProj1;
                    }
                    bestProjDist1 = dSq;
                    bestProj1 = entity;
                } else if (dSq < bestProjDist2 && cfg.maxTrackedProjectiles > 1) {
                    bestProjDist2 = dSq;
                    bestProj2 = entity;
                }
                continue;
            } else if (cfg.shockwavesEnabled) {
                // A wave starts when the TNT fuse is at 1 or below, or when a living entity is on
                // the ground with more than 3 blocks of fall distance.
                if (entity instanceof PrimedTnt tnt) {
                    if (tnt.getFuse() <= 1) {
                        addShockwave(tnt.getX(), tnt.getY(), tnt.getZ(), 6.5, 2.0f);
                    }
                } else if (entity instanceof LivingEntity living) {
                    if (living.onGround() && living.fallDistance > 3.0f) {
                        addShockwave(living.getX(), living.getY(), living.getZ(), 3.5, 1.2f);
                    }
                }
            }
            
            float weight;
            boolean movingItem = false;

            // Player must be tested before LivingEntity, because players are living entities and
            // would otherwise get the mob weight. Weight scales the contact force: crouching 0.22,
            // sprinting or swimming 1.45, boats 1.35, items 0.55, falling blocks 0.75, large mobs
            // (wider than 1.3 or taller than 2.3) 2.2, other mobs 0.85, anything else 0.6.
            if (entity instanceof Player playerEntity) {
                if (!cfg.affectPlayers) continue;
                weight = playerEntity.isCrouching() || playerEntity.isShiftKeyDown() ? 0.22f : ((playerEntity.isSprinting() || playerEntity.isSwimming()) ? 1.45f : 1.0f);
                
                // A gliding player also leaves a wake through processElytraWake and then still
                // goes through the normal contact scan below.
                if (cfg.elytraWakeEnabled && playerEntity.isFallFlying()) {
                    processElytraWake(clientLevel, cfg, playerEntity, pos, columnCursor);
                }
            } else if (EntityCompat.isBoat(entity)) {
                if (!cfg.affectBoats) continue;
                weight = 1.35f;
            } else if (entity instanceof ItemEntity) {
                if (!cfg.affectItems) continue;
                weight = 0.55f;
                movingItem = true;
            } else if (entity instanceof FallingBlockEntity) {
                if (!cfg.affectOtherEntities) continue;
                weight = 0.75f;
            } else if (entity instanceof LivingEntity) {
                if (!cfg.affectMobs) continue;
                float width = entity.getBbWidth();
                float height = entity.getBbHeight();
                weight = width > 1.3f || height > 2.3f ? 2.2f : 0.85f;
            } else {
                if (!cfg.affectOtherEntities) continue;
                weight = 0.6f;
            }

            // Speeds are converted to blocks per second (per-tick motion times 20). When the
            // reported motion is almost zero, the position change since the previous tick is used
            // instead, so an entity moved only by position updates still counts as moving.
            Vec3 motion = entity.getDeltaMovement();
            double motionX = motion.x;
            double motionZ = motion.z;
            double motionY = motion.y;
            double hSpeed = Math.hypot(motionX, motionZ) * 20.0;
            double vSpeed = Math.abs(motionY) * 20.0;
            if (hSpeed < 0.01 && vSpeed < 0.01) {
                motionX = entity.getX() - entity.xOld;
                motionZ = entity.getZ() - entity.zOld;
                motionY = entity.getY() - entity.yOld;
                hSpeed = Math.hypot(motionX, motionZ) * 20.0;
                vSpeed = Math.abs(motionY) * 20.0;
            }

            AABB box = entity.getBoundingBox();
            boolean isBoat = EntityCompat.isBoat(entity);
            
            // Reach is measured from the edge of the entity's box, not its centre, with a floor of
            // 0.35; crouching players reach 65 % as far, and boats scan at least 2.8 blocks out so
            // the 2.6 reach used for floating plants fits inside the box.
            double baseReach = Math.max(0.35, cfg.interactionRadius + 0.4);
            if (entity instanceof Player p && (p.isCrouching() || p.isShiftKeyDown())) {
                baseReach *= 0.65;
            }
            double maxScanReach = isBoat ? Math.max(baseReach, 2.8) : baseReach;

            int minX = Mth.floor(box.minX - maxScanReach - 0.5);
            int maxX = Mth.floor(box.maxX + maxScanReach + 0.5);
            int minZ = Mth.floor(box.minZ - maxScanReach - 0.5);
            int maxZ = Mth.floor(box.maxZ + maxScanReach + 0.5);
            int minY = Mth.floor(box.minY - 1.0);
            int maxY = Mth.floor(box.maxY + 1.0);

            // Entities whose scan box exceeds 4096 in coordinate-span volume are skipped entirely,
            // which bounds the block lookups made for a single entity.
            if ((maxX - minX) * (maxY - minY) * (maxZ - minZ) > 4096) continue;

            double entityX = entity.getX();
            double entityZ = entity.getZ();
            int entityId = entity.getId();

            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    for (int x = minX; x <= maxX; x++) {
                        pos.set(x, y, z);
                        BlockState state = clientLevel.getBlockState(pos);
                        PlantInfo info = PlantRegistry.get(state);
                        if (info == null) continue;

                        int baseY = PlantRegistry.findBaseY(clientLevel, state, x, y, z, columnCursor);
                        int plantHeight = PlantRegistry.findHeight(clientLevel, state, x, baseY, z, columnCursor);

                        double plantCentX = x + 0.5;
                        double plantCentZ = z + 0.5;

                        // Distance runs from the plant's centre to the nearest point of the
                        // entity's box in X and Z, so a plant directly under the box has distance
                        // 0.
                        double closestX = Mth.clamp(plantCentX, box.minX, box.maxX);
                        double closestZ = Mth.clamp(plantCentZ, box.minZ, box.maxZ);
                        double dist = Math.hypot(plantCentX - closestX, plantCentZ - closestZ);

                        double reach = isBoat && info.isFloating() ? 2.6 : baseReach;
                        if (dist > reach) continue;

                        // Floating plants react only when the box's bottom is at most 0.15 above
                        // the base and its top is no more than 0.4 below it; other plants need the
                        // box to overlap the column from baseY to baseY + height, with 0.2 of
                        // slack each way.
                        if (info.isFloating()) {
                            if (box.minY > baseY + 0.15 || box.maxY < baseY - 0.4) continue;
                        } else {
                            double plantMinY = baseY;
                            double plantMaxY = baseY + plantHeight;
                            if (box.maxY < plantMinY - 0.2 || box.minY > plantMaxY + 0.2) continue;
                        }

                        // Smoothstep of the linear falloff gives a soft edge: with reach 1 and
                        // distance 0.25, the linear 0.75 becomes 0.5625 * 1.5 = 0.84375, while at
                        // distance 0.5 the value stays 0.5.
                        double falloff = 1.0 - (dist / reach);
                        falloff = falloff * falloff * (3.0 - 2.0 * falloff);

                        double radialX = plantCentX - entityX;
                        double radialZ = plantCentZ - entityZ;
                        double radialLength = Math.hypot(radialX, radialZ);
                        // When the entity's centre sits exactly on the plant's centre there is no
                        // outward direction, so an angle derived from the block coordinates is
                        // used; it is the same every tick for a given block, so the push does not
                        // flip between ticks.
                        if (radialLength < 0.0001) {
                            double angle = (x * 73856093 ^ z * 19349663 ^ y) * 0.000001;
                            radialX = Math.cos(angle);
                            radialZ = Math.sin(angle);
                            radialLength = 1.0;
                        }
                        radialX /= radialLength;
                        radialZ /= radialLength;

                        double dirX;
                        double dirZ;
                        double motionLength = Math.hypot(motionX, motionZ);

                        // Boats over floating plants push them sideways out of the boat's path:
                        // the sign of the plant's offset along the boat's left vector picks the
                        // side, plus 15 % forward. Rooted plants beside a moving entity mix 0.55
                        // outward with 0.85 along the motion, while floating plants near other
                        // entities, and plants beside still entities, are pushed straight outward.
                        if (isBoat && info.isFloating()) {
                            if (motionLength > 0.01) {
                                double fwdX = motionX / motionLength;
                                double fwdZ = motionZ / motionLength;
                                double leftX = -fwdZ;
                                double leftZ = fwdX;

                                double lat = radialX * leftX + radialZ * leftZ;
                                double side = lat >= 0.0 ? 1.0 : -1.0;

                                dirX = (leftX * side) * 0.85 + fwdX * 0.15;
                                dirZ = (leftZ * side) * 0.85 + fwdZ * 0.15;
                            } else {
                                dirX = radialX;
                                dirZ = radialZ;
                            }
                        } else if (info.isFloating()) {
                            dirX = radialX;
                            dirZ = radialZ;
                        } else if (motionLength > 0.01) {
                            dirX = radialX * 0.55 + (motionX / motionLength) * 0.85;
                            dirZ = radialZ * 0.55 + (motionZ / motionLength) * 0.85;
                        } else {
                            dirX = radialX;
                            dirZ = radialZ;
                        }

                        double directionLength = Math.hypot(dirX, dirZ);
                        if (directionLength < 0.0001) continue;
                        dirX /= directionLength;
                        dirZ /= directionLength;

                        // An entity within 0.5 of a floating plant's centre is treated as standing
                        // on it: the plant sinks instead of bending, and its sideways motion is
                        // stopped.
                        boolean isStandingOn = info.isFloating() && dist < 0.5;

                        if (isStandingOn) {
                            // Impact is the downward per-tick speed, raised for a falling living
                            // entity to fallDistance * 0.18 capped at 1.8; the sink target is 0.05
                            // + impact * 0.10, capped at 0.18. A 2-block fall with no faster
                            // downward motion gives impact 0.36 and a target of 0.086.
                            double fallImpact = Math.max(0.0, -motionY);
                            if (entity instanceof LivingEntity le && le.fallDistance > 0.5f) {
                                fallImpact = Math.max(fallImpact, Math.min(le.fallDistance * 0.18, 1.8));
                            }
                            
                            float sinkTarget = (float) Math.min(0.05 + fallImpact * 0.10, 0.18);
                            addSink(x, baseY, z, plantHeight, info, sinkTarget, entityId);
                            
                            long key = BendState.key(x, baseY, z);
                            BendState bState = ACTIVE.get(key);
                            // The state exists only if something created it earlier, so a first
                            // contact sets the sink target now and applies the sink velocity only
                            // from the next touch on.
                            if (bState != null) {
                                if (fallImpact > 0.1) {
                                    bState.sinkVy += (float)(fallImpact * 4.0);
                                }
                                bState.lastTouchTick = tick;
                                bState.targetX = 0.0f;
                                bState.targetZ = 0.0f;
                                bState.vx = 0.0f;
                                bState.vz = 0.0f;
                            }
                        } else {
                            // Force sums a base of 0.10, horizontal speed (0.95 per 4.5 blocks/s,
                            // factor capped at 1.5), vertical speed (0.35 per 9 blocks/s, capped
                            // at 1) and 0.20 when the plant centre lies within 0.02 of the box. At
                            // 5.6 blocks/s, falloff 1 and weight 1.45 this is (0.10 + 1.244 *
                            // 0.95) * 1.45 ≈ 1.86, under the 2.20 cap; boats over floating plants
                            // are capped at 1.10.
                            double inside = dist < 0.02 ? 0.20 : 0.0;
                            double speedFactor = Math.min(hSpeed / 4.5, 1.5);
                            double verticalFactor = Math.min(vSpeed / 9.0, 1.0);
                            double force = (0.10 + speedFactor * 0.95 + verticalFactor * 0.35 + inside)
                                    * falloff * weight;
                            if (isBoat && info.isFloating()) {
                                force = Math.min(force, 1.10);
                            } else {
                                force = Math.min(force, 2.20);
                            }

                            // Bend scales the force by the global maxBend and strength and by the
                            // plant's own strength; updateStates later clamps the summed target to
                            // the plant's maximum offset.
                            double bend = cfg.maxBend * info.strength() * cfg.strength * force;
                            float targetX = (float) (dirX * bend);
                            float targetZ = (float) (dirZ * bend);

                            // Contact height is the entity's mid-height above the plant base,
                            // clamped to between 0 and the plant height, and is stored in both the
                            // force and the state.
                            double entityMidY = (box.minY + box.maxY) * 0.5;
                            float contactY = (float) Math.max(0.0, Math.min(plantHeight, entityMidY - baseY));

                            addTarget(x, baseY, z, plantHeight, info, targetX, targetZ, entityId, contactY);
                            
                            long key = BendState.key(x, baseY, z);
                            BendState bState = ACTIVE.get(key);
                            if (bState != null) {
                                bState.contactY = contactY;
                                // Rooted underwater plants also get a velocity kick of 1.6 times
                                // the force in the push direction, which reaches only plants that
                                // already have a state.
                                if (info.isUnderwater() && !info.isFloating()) {
                                    float kick = (float)(force * 1.6f);
                                    bState.vx += (float)dirX * kick;
                                    bState.vz += (float)dirZ * kick;
                                }
                            }

                            // Strong pushes (force over 0.40 and bend over 0.15) also lean the
                            // four side neighbours at the same base height by 22 % of the target.
                            // The id -5000 - entityId differs from the entity's direct id, so a
                            // plant both touched directly and next to a touched plant receives
                            // both. Neighbours use their registry height and are not searched for
                            // their own base.
                            if (force > 0.40 && Math.abs(bend) > 0.15) {
                                float neighborTargetX = targetX * 0.22f;
                                float neighborTargetZ = targetZ * 0.22f;
                                int[][] neighborOffsets = {{1,0}, {-1,0}, {0,1}, {0,-1}};
                                for (int[] noff : neighborOffsets) {
                                    int nx = x + noff[0];
                                    int nz = z + noff[1];
                                    pos.set(nx, baseY, nz);
                                    BlockState nState = clientLevel.getBlockState(pos);
                                    PlantInfo nInfo = PlantRegistry.get(nState);
                                    if (nInfo != null) {
                                        addTarget(nx, baseY, nz, nInfo.height(), nInfo, neighborTargetX, neighborTargetZ, -5000 - entityId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            count++;
        }
        
        // Projectiles are handled after the entity loop, once the nearest one or two are known, so
        // only those are scanned.
        if (cfg.affectProjectiles) {
            if (bestProj1 != null) {
                processProjectile(clientLevel, cfg, bestProj1, pos, columnCursor);
                count++;
            }
            if (bestProj2 != null) {
                processProjectile(clientLevel, cfg, bestProj2, pos, columnCursor);
                count++;
            }
        }

        lastEntityCount = count;
    }

    /**
     * Pushes plants along the projectile's path over the last tick, the segment from its previous
     * to its current position, so a fast projectile affects every plant it passed rather than only
     * the one where it ended. Nothing is scanned when the box around the segment exceeds 1024 in
     * coordinate-span volume.
     */
    private static void processProjectile(ClientLevel clientLevel, ObriRelConfig cfg, Entity proj, BlockPos.MutableBlockPos pos, BlockPos.MutableBlockPos columnCursor) {
        Vec3 motion = proj.getDeltaMovement();
        double motionX = motion.x;
        double motionY = motion.y;
        double motionZ = motion.z;
        double speed = Math.hypot(motionX, motionZ);
        // Horizontal speed in blocks per tick, floored at 0.01 so the divisions below stay defined
        // for a projectile moving almost straight up or down.
        if (speed < 0.01) speed = 0.01;
        
        double x0 = proj.xOld, y0 = proj.yOld, z0 = proj.zOld;
        double x1 = proj.getX(), y1 = proj.getY(), z1 = proj.getZ();
        double reach = cfg.projectileReach;

        int minX = Mth.floor(Math.min(x0, x1) - reach);
        int maxX = Mth.floor(Math.max(x0, x1) + reach);
        int minZ = Mth.floor(Math.min(z0, z1) - reach);
        int maxZ = Mth.floor(Math.max(z0, z1) + reach);
        int minY = Mth.floor(Math.min(y0, y1) - 1.0);
        int maxY = Mth.floor(Math.max(y0, y1) + 1.0);

        if ((maxX - minX) * (maxY - minY) * (maxZ - minZ) > 1024) return;

        double segX = x1 - x0;
        double segZ = z1 - z0;
        double segLenSq = segX * segX + segZ * segZ;

        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    pos.set(x, y, z);
                    BlockState state = clientLevel.getBlockState(pos);
                    PlantInfo info = PlantRegistry.get(state);
                    if (info == null) continue;

                    int baseY = PlantRegistry.findBaseY(clientLevel, state, x, y, z, columnCursor);
                    int plantHeight = PlantRegistry.findHeight(clientLevel, state, x, baseY, z, columnCursor);

                    double plantCentX = x + 0.5;
                    double plantCentZ = z + 0.5;

                    // t projects the plant centre onto the horizontal segment and is clamped to
                    // its ends; a segment shorter than 0.01 uses the previous position. The path's
                    // height at t must lie between 0.2 below the base and 0.5 above the column
                    // top.
                    double t = segLenSq > 0.0001 ? ((plantCentX - x0) * segX + (plantCentZ - z0) * segZ) / segLenSq : 0.0;
                    t = Mth.clamp(t, 0.0, 1.0);
                    double closestX = x0 + segX * t;
                    double closestZ = z0 + segZ * t;
                    double closestY = y0 + (y1 - y0) * t;

                    if (closestY < baseY - 0.2 || closestY > baseY + plantHeight + 0.5) continue;

                    double dist = Math.hypot(plantCentX - closestX, plantCentZ - closestZ);
                    if (dist > reach) continue;

                    // Squared linear falloff, steeper than the entity smoothstep: half the reach
                    // gives 0.25.
                    double falloff = 1.0 - (dist / reach);
                    falloff = falloff * falloff;

                    // A plant lying exactly on the path has no radial part and is pushed purely
                    // along the motion.
                    double radialX = plantCentX - closestX;
                    double radialZ = plantCentZ - closestZ;
                    double radLen = Math.hypot(radialX, radialZ);
                    if (radLen > 0.0001) {
                        radialX /= radLen;
                        radialZ /= radLen;
                    } else {
                        radialX = 0.0;
                        radialZ = 0.0;
                    }

                    double dirX = (motionX / speed) * 0.70 + radialX * 0.30;
                    double dirZ = (motionZ / speed) * 0.70 + radialZ * 0.30;
                    double dirLen = Math.hypot(dirX, dirZ);
                    if (dirLen < 0.0001) continue;
                    dirX /= dirLen;
                    dirZ /= dirLen;

                    // The speed factor is per-tick horizontal speed over 1.5, capped at 1.8, so
                    // any speed of 2.7 blocks per tick or more gives the largest force, 1.8 * 1.35
                    // = 2.43 at zero distance; this force is not capped afterwards.
                    double speedFactor = Math.min(speed / 1.5, 1.8);
                    double force = speedFactor * falloff * 1.35;
                    double bend = cfg.maxBend * info.strength() * cfg.strength * force;
                    float targetX = (float) (dirX * bend);
                    float targetZ = (float) (dirZ * bend);

                    addTarget(x, baseY, z, plantHeight, info, targetX, targetZ, proj.getId());
                }
            }
        }
    }

    /**
     * Spreads a V-shaped wake behind a gliding player: the movement over the last tick is sampled
     * at steps + 1 points, and around each point plants behind the player and inside a cone that
     * widens with distance are pushed sideways out of the path and given a velocity kick.
     */
    private static void processElytraWake(ClientLevel clientLevel, ObriRelConfig cfg, Player player, BlockPos.MutableBlockPos pos, BlockPos.MutableBlockPos columnCursor) {
        Vec3 motion = player.getDeltaMovement();
        double speed = Math.hypot(motion.x, motion.z);
        if (speed < 0.25) return;
        
        double fwdX = motion.x / speed;
        double fwdZ = motion.z / speed;
        double leftX = -fwdZ;
        double leftZ = fwdX;
        
        double prevX = player.xo, prevY = player.yo, prevZ = player.zo;
        double curX = player.getX(), curY = player.getY(), curZ = player.getZ();
        
        // The sample count scales with horizontal speed: 1.0 blocks per tick gives ceil(3) = 3
        // steps, so 4 points at alpha 0, 1/3, 2/3 and 1, and the count is held between 1 and 5.
        // Reach is at least 6 blocks, and plants from 6.5 below to 1 above the sample point are
        // considered.
        int steps = Math.min(5, Math.max(1, (int) Math.ceil(speed * 3.0)));
        double reach = Math.max(cfg.elytraWakeReach, 6.0);
        double maxVertDown = 6.5;
        double maxVertUp = 1.0;
        
        for (int s = 0; s <= steps; s++) {
            double alpha = (double) s / steps;
            double px = Mth.lerp(alpha, prevX, curX);
            double py = Mth.lerp(alpha, prevY, curY);
            double pz = Mth.lerp(alpha, prevZ, curZ);
            
            int minX = Mth.floor(px - reach);
            int maxX = Mth.floor(px + reach);
            int minZ = Mth.floor(pz - reach);
            int maxZ = Mth.floor(pz + reach);
            int minY = Mth.floor(py - maxVertDown);
            int maxY = Mth.floor(py + maxVertUp);
            
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    for (int x = minX; x <= maxX; x++) {
                        double dx = (x + 0.5) - px;
                        double dz = (z + 0.5) - pz;
                        
                        // The cone tests use coordinates only, so cells outside it never cost a
                        // block lookup. A cell counts if it lies no more than 0.5 ahead and up to
                        // reach behind, and its sideways distance is within distBehind * 0.8 +
                        // 1.2, capped at reach; 5 blocks behind, that is 5.2.
                        double fwdProj = dx * fwdX + dz * fwdZ;
                        if (fwdProj > 0.5 || fwdProj < -reach) continue;
                        double distBehind = -fwdProj;
                        
                        double lateralDist = dx * leftX + dz * leftZ;
                        double absLat = Math.abs(lateralDist);
                        double maxAllowedLat = Math.min(reach, distBehind * 0.8 + 1.2);
                        if (absLat > maxAllowedLat) continue;
                        
                        double vertDist = py - (y + 0.5);
                        if (vertDist < -1.0 || vertDist > maxVertDown) continue;
                        
                        // Linear fade over the 6.5 blocks below the sample point; blocks above it
                        // keep full strength.
                        double vertFalloff = 1.0 - Math.max(0.0, vertDist) / maxVertDown;
                        
                        pos.set(x, y, z);
                        BlockState state = clientLevel.getBlockState(pos);
                        PlantInfo info = PlantRegistry.get(state);
                        if (info == null) continue;
                        
                        int baseY = PlantRegistry.findBaseY(clientLevel, state, x, y, z, columnCursor);
                        int plantHeight = PlantRegistry.findHeight(clientLevel, state, x, baseY, z, columnCursor);
                        
                        double latSign = lateralDist >= 0.0 ? 1.0 : -1.0;
                        double dirX = leftX * latSign * 0.88 + fwdX * 0.22;
                        double dirZ = leftZ * latSign * 0.88 + fwdZ * 0.22;
                        
                        double wakeFalloff = 1.0 - distBehind / reach;
                        double latFalloff = 1.0 - absLat / maxAllowedLat;
                        // Force is horizontal speed capped at 2.2, times three linear fades
                        // (behind, sideways, below), times 2.5.
                        double force = Math.min(speed, 2.2) * wakeFalloff * latFalloff * vertFalloff * 2.5;
                        
                        double bend = cfg.maxBend * info.strength() * cfg.strength * force;
                        float targetX = (float) (dirX * bend);
                        float targetZ = (float) (dirZ * bend);
                        
                        // Every sample uses the same id, so addTarget's duplicate check usually
                        // adds the target once per plant per tick, but the velocity kick of force
                        // * 6 below is added on every sample whose box reaches the plant.
                        addTarget(x, baseY, z, plantHeight, info, targetX, targetZ, player.getId() + 10000);
                        
                        long key = BendState.key(x, baseY, z);
                        BendState bState = ACTIVE.get(key);
                        if (bState != null) {
                            bState.vx += (float)dirX * (float)force * 6.0f;
                            bState.vz += (float)dirZ * (float)force * 6.0f;
                            bState.lastTouchTick = tick;
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves each stored wave outward as a ring and pushes plants within 2.4 blocks of the ring's
     * radius, from 3.5 below to 4.5 above the origin height. The list is walked from the end so
     * that removing a wave does not skip the next one; a wave is removed once its age reaches its
     * duration.
     */
    private static void applyShockwaves(Minecraft mc, ObriRelConfig cfg) {
        ClientLevel clientLevel = mc.level;
        if (clientLevel == null) return;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos columnCursor = new BlockPos.MutableBlockPos();

        for (int i = SHOCKWAVES.size() - 1; i >= 0; i--) {
            Shockwave sw = SHOCKWAVES.get(i);
            int age = tick - sw.startTick;
            if (age >= sw.duration) {
                SHOCKWAVES.remove(i);
                continue;
            }

            // Radius grows from 5 % to nearly the full radius while strength falls toward 30 %: a
            // wave of radius 6.5 and force 2.0 at age 8 of 16 has progress 0.5, radius 6.5 * 0.525
            // ≈ 3.41 and strength 2.0 * 0.65 = 1.3.
            float progress = (float) age / sw.duration;
            double curRadius = sw.radius * (0.05 + progress * 0.95);
            float strength = sw.force * (1.0f - progress * 0.7f);
            double thickness = 2.4;

            int minX = Mth.floor(sw.x - curRadius - thickness);
            int maxX = Mth.floor(sw.x + curRadius + thickness);
            int minZ = Mth.floor(sw.z - curRadius - thickness);
            int maxZ = Mth.floor(sw.z + curRadius + thickness);
            int minY = Mth.floor(sw.y - 3.5);
            int maxY = Mth.floor(sw.y + 4.5);

            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    for (int x = minX; x <= maxX; x++) {
                        double dx = (x + 0.5) - sw.x;
                        double dz = (z + 0.5) - sw.z;
                        double dist = Math.hypot(dx, dz);
                        double ringDiff = Math.abs(dist - curRadius);
                        if (ringDiff > thickness) continue;

                        pos.set(x, y, z);
                        BlockState state = clientLevel.getBlockState(pos);
                        PlantInfo info = PlantRegistry.get(state);
                        if (info == null) continue;

                        int baseY = PlantRegistry.findBaseY(clientLevel, state, x, y, z, columnCursor);
                        int plantHeight = PlantRegistry.findHeight(clientLevel, state, x, baseY, z, columnCursor);
                        
                        // Falloff is linear in the distance from the ring line: 1 on it and 0 at
                        // the thickness.
                        double waveFalloff = 1.0 - (ringDiff / thickness);
                        // Floating plants sink instead of bending, by at most 0.12, and get a sink
                        // velocity of strength * falloff * 2 with their sideways motion stopped.
                        if (info.isFloating()) {
                            float waveSink = (float) Math.min(0.12, strength * waveFalloff * 0.06);
                            addSink(x, baseY, z, plantHeight, info, waveSink, -100 - i);
                            
                            long key = BendState.key(x, baseY, z);
                            BendState bState = ACTIVE.get(key);
                            if (bState != null) {
                                bState.sinkVy += (float)(strength * waveFalloff * 2.0);
                                bState.lastTouchTick = tick;
                                bState.targetX = 0.0f;
                                bState.targetZ = 0.0f;
                                bState.vx = 0.0f;
                                bState.vz = 0.0f;
                            }
                        } else {
                            // Rooted plants lean away from the wave centre, straight along +X for
                            // a plant exactly on it; column plants get half the bend factor and
                            // impulse of other plants (0.35 against 0.70, 1.5 against 3.0).
                            double dirX = dist > 0.0001 ? dx / dist : 1.0;
                            double dirZ = dist > 0.0001 ? dz / dist : 0.0;
                            
                            double colFactor = info.isColumn() ? 0.35 : 0.70;
                            double bend = cfg.maxBend * info.strength() * cfg.strength * strength * waveFalloff * colFactor;
                            float targetX = (float) (dirX * bend);
                            float targetZ = (float) (dirZ * bend);
                            
                            // The id -100 - i differs for each wave, so two waves passing the same
                            // plant in one tick both add to it.
                            addTarget(x, baseY, z, plantHeight, info, targetX, targetZ, -100 - i);
                            
                            long key = BendState.key(x, baseY, z);
                            BendState bState = ACTIVE.get(key);
                            if (bState != null) {
                                float impulseMult = info.isColumn() ? 1.5f : 3.0f;
                                float impulse = (float)(strength * waveFalloff * impulseMult);
                                bState.vx += (float)dirX * impulse;
                                bState.vz += (float)dirZ * impulse;
                                bState.lastTouchTick = tick;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Overload without a contact height; -1 tells the full version to leave contactY alone.
     */
    private static void addTarget(int x, int baseY, int z, int height, PlantInfo info, float targetX, float targetZ, int entityId) {
        addTarget(x, baseY, z, height, info, targetX, targetZ, entityId, -1.0f);
    }

    /**
     * Adds one push to the plant's per-tick BendForce, creating it on first use and keeping the
     * tallest height reported. Only the last source id and tick are stored, so the duplicate check
     * stops a repeat only when no other source touched the plant in between.
     */
    private static void addTarget(int x, int baseY, int z, int height, PlantInfo info, float targetX, float targetZ, int entityId, float contactY) {
        long key = BendState.key(x, baseY, z);
        BendForce force = TARGETS.get(key);
        if (force == null) {
            force = new BendForce(x, baseY, z, height, info.strength());
            TARGETS.put(key, force);
        } else if (height > force.height) {
            force.height = height;
        }
        if (contactY >= 0f) force.contactY = contactY;
        // 같은 엔티티/투사체/충격파가 같은 식물에 같은 틱에 여러 번 더해지지 않도록 합니다.
        if (force.lastEntityId == entityId && force.lastEntityTick == tick) {
            return;
        }
        force.lastEntityId = entityId;
        force.lastEntityTick = tick;
        force.x += targetX;
        force.z += targetZ;
    }

    /**
     * Sinks do not add up: the deepest request wins. The source id and tick are stamped without
     * the duplicate check, so a later addTarget from the same source in the same tick is then
     * ignored.
     */
    private static void addSink(int x, int baseY, int z, int height, PlantInfo info, float sinkTarget, int entityId) {
        long key = BendState.key(x, baseY, z);
        BendForce force = TARGETS.get(key);
        if (force == null) {
            force = new BendForce(x, baseY, z, height, info.strength());
            TARGETS.put(key, force);
        } else if (height > force.height) {
            force.height = height;
        }
        if (sinkTarget > force.sinkTarget) {
            force.sinkTarget = sinkTarget;
        }
        force.lastEntityId = entityId;
        force.lastEntityTick = tick;
    }

    /**
     * Visits each block column in a circle of windRadius around the player, from 12 below to 4
     * above the feet, creates a state for every plant base found and stamps lastWindTick;
     * updateStates applies wind and water forces only while that stamp is at most three scan
     * intervals old. A tall plant hit at several heights resolves to one base key, so it is
     * stamped repeatedly but created once.
     */
    private static void scanWind(Minecraft mc, ObriRelConfig cfg) {
        ClientLevel clientLevel = mc.level;
        LocalPlayer player = mc.player;
        if (clientLevel == null || player == null) {
            return;
        }

        int centerX = Mth.floor(player.getX());
        int centerY = Mth.floor(player.getY());
        int centerZ = Mth.floor(player.getZ());
        int radius = Mth.ceil(cfg.windRadius);
        double radiusSq = cfg.windRadius * cfg.windRadius;
        int minY = centerY - 12;
        int maxY = centerY + 4;

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos columnCursor = new BlockPos.MutableBlockPos();
        for (int z = centerZ - radius; z <= centerZ + radius; z++) {
            for (int x = centerX - radius; x <= centerX + radius; x++) {
                double dx = (x + 0.5) - player.getX();
                double dz = (z + 0.5) - player.getZ();
                if (dx * dx + dz * dz > radiusSq) {
                    continue;
                }
                for (int y = minY; y <= maxY; y++) {
                    pos.set(x, y, z);
                    BlockState state = clientLevel.getBlockState(pos);
                    PlantInfo info = PlantRegistry.get(state);
                    if (info == null) {
                        continue;
                    }
                    int baseY = PlantRegistry.findBaseY(clientLevel, state, x, y, z, columnCursor);
                    int plantHeight = PlantRegistry.findHeight(clientLevel, state, x, baseY, z, columnCursor);
                    long key = BendState.key(x, baseY, z);
                    BendState bend = ACTIVE.get(key);
                    if (bend == null) {
                        bend = addState(key, x, baseY, z, plantHeight, info.strength());
                    } else if (plantHeight != bend.height) {
                        bend.height = plantHeight;
                        membershipDirty = true;
                    }
                    bend.lastWindTick = tick;
                }
            }
        }
    }

    /**
     * Zeroes the stored wind and water offsets of every state; updateStates recomputes them
     * wherever they apply.
     */
    private static void clearWind() {
        for (BendState state : ACTIVE.values()) {
            state.windX = 0f;
            state.windZ = 0f;
            state.hydroX = 0f;
            state.hydroZ = 0f;
        }
    }

    /**
     * Gives each plant pushed this tick a state, using the base and strength captured in its
     * BendForce. A height change counts as a membership change because SNAPSHOT has a key for
     * every block of the column.
     */
    private static void ensureStates() {
        for (Long2ObjectMap.Entry<BendForce> entry : TARGETS.long2ObjectEntrySet()) {
            BendForce force = entry.getValue();
            BendState state = ACTIVE.get(entry.getLongKey());
            if (state == null) {
                addState(entry.getLongKey(), force.baseX, force.baseY, force.baseZ,
                        force.height, force.strength);
            } else if (force.height != state.height) {
                state.height = force.height;
                membershipDirty = true;
            }
        }
    }

    /**
     * Creates and registers a state, scaling its spring by the plant type found at the base block
     * and by biome temperature: below 0.2 the plant is 1.65 times stiffer with 0.65 of the offset
     * range, above 0.95 it keeps 0.82 of the damping. Any error while reading the biome leaves
     * those multipliers unchanged.
     */
    private static BendState addState(long key, int x, int y, int z, int height, float strength) {
        BendState state = new BendState(key, x, y, z, height, strength, tick);
        ObriRelConfig cfg = ObriRelConfig.get();
        if (level != null) {
            PlantInfo info = PlantRegistry.get(level.getBlockState(new BlockPos(x, y, z)));
            if (info != null) {
                state.stiffnessMult *= info.stiffnessMult();
                state.dampingMult *= info.dampingMult();
                state.maxOffsetMult *= info.maxBendMult();
                state.isUnderwater = info.isUnderwater();
                state.isFloating = info.isFloating();
                state.isColumn = info.isColumn();
            }
        }
        if (cfg.biomeTemperatureEffects && level != null) {
            try {
                float temp = level.getBiome(new BlockPos(x, y, z)).value().getBaseTemperature();
                if (temp < 0.2f) {
                    state.stiffnessMult *= 1.65f;
                    state.maxOffsetMult *= 0.65f;
                } else if (temp > 0.95f) {
                    state.dampingMult *= 0.82f;
                }
            } catch (Throwable ignored) {}
        }
        ACTIVE.put(key, state);
        membershipDirty = true;
        return state;
    }

    /**
     * Scratch position reused by each computeHydro call instead of allocating a new position per
     * plant.
     */
    private static final BlockPos.MutableBlockPos HYDRO_POS = new BlockPos.MutableBlockPos();

    /**
     * Sets the water offset of an underwater plant from the fluid at its base. With horizontal
     * flow, the plant leans downstream by 1.15 times the flow length, capped at 0.42, plus a small
     * sideways flutter; without flow, floating plants get a small fixed drift that is not scaled
     * by plant strength, and rooted plants a steady drift plus two summed sine swells.
     */
    private static void computeHydro(BendState state, float hash, ObriRelConfig cfg) {
        if (level == null) {
            state.hydroX = 0f; state.hydroZ = 0f;
            return;
        }
        HYDRO_POS.set(state.baseX, state.baseY, state.baseZ);
        FluidState fluid = level.getFluidState(HYDRO_POS);
        Vec3 flow = !fluid.isEmpty() ? fluid.getFlow(level, HYDRO_POS) : Vec3.ZERO;

        double flowLen = Math.hypot(flow.x, flow.z);
        if (flowLen > 0.010) {
            double dirX = flow.x / flowLen;
            double dirZ = flow.z / flowLen;
            
            // 흐름에 의한 밀림을 0.42로 제한
            double flowPush = Math.min(flowLen * 1.15, 0.42);
            
            // 식물이 격자 구조로 똑같이 눕지 않도록 hash 기반의 횡방향 흔들림을 더함
            double flutter = Math.sin(tick * 0.16 + hash * 6.28) * 0.035;
            // The flutter is perpendicular to the flow and repeats about every 39 ticks (2π /
            // 0.16), with hash shifting each plant's phase.
            double perpX = -dirZ * flutter;
            double perpZ = dirX * flutter;

            state.hydroX = (float)((dirX * flowPush + perpX) * state.strength * cfg.strength);
            state.hydroZ = (float)((dirZ * flowPush + perpZ) * state.strength * cfg.strength);
        } else if (state.isFloating) {
            // 부유식물은 작은 자연 drift만 유지
            double floatDriftX = 0.015 + (hash - 0.5) * 0.010;
            double floatDriftZ = -0.025 + (hash - 0.5) * 0.015;
            state.hydroX = (float)(floatDriftX * cfg.strength);
            state.hydroZ = (float)(floatDriftZ * cfg.strength);
        } else {
            // 흐름이 없는 물에서의 잔잔한 자연 조류. (flowLen 0)
            double baseDriftX = 0.060;
            double baseDriftZ = -0.160;
            double driftX = baseDriftX + (hash - 0.5) * 0.040;
            double driftZ = baseDriftZ + (hash - 0.5) * 0.060;

            // 파도가 치는 느낌을 주기 위한 Sine Swell 오프셋
            double swellTime = tick * 0.045;
            double wavePos = state.baseX * 0.14 + state.baseZ * 0.11 + (hash * 0.9);
            double swell1 = Math.sin(swellTime + wavePos);
            // 보다 유기적인 파형을 위해 엇박자(위상차) 보조 파동을 부여
            double swell2 = Math.sin(swellTime * 0.65 + wavePos * 1.3 + 1.2) * 0.45;
            // Together the two swells peak near (1 + 0.45) * 0.12 ≈ 0.17 and are applied with
            // weight 0.85 on Z against 0.35 on X; wavePos shifts the phase with position so
            // neighbouring plants swing out of step.
            double wave = (swell1 + swell2) * 0.12;

            // Taller columns sway further: height 4 gives 0.9 + 0.2 = 1.1, from height 10 the
            // factor stays at 1.4, and heights 1 and 2 use 1.0.
            double heightFactor = state.height > 1 ? Math.min(1.4, 0.9 + state.height * 0.05) : 1.0;

            double hx = (driftX + wave * 0.35) * heightFactor * state.strength * cfg.strength;
            double hz = (driftZ + wave * 0.85) * heightFactor * state.strength * cfg.strength;

            state.hydroX = (float) hx;
            state.hydroZ = (float) hz;
        }
    }

    /**
     * Steps every active state's spring once per tick. Each plant's target is this tick's summed
     * pushes plus rain droop plus either water flow (underwater) or wind (elsewhere), clamped to
     * its maximum offset, and the spring then integrates in two substeps. It also queues sections
     * for changed or pending plants and drops plants whose offset range is zero or that stayed
     * settled and untouched long enough.
     */
    private static void updateStates(ObriRelConfig cfg) {
        REMOVALS.clear();
        float baseStiffness = (float) cfg.springStiffness;
        float baseDamping = (float) cfg.springDamping;
        float dt = TICK_SECONDS / SUBSTEPS;
        
        // 날씨 계산 전처리
        float weatherWindMult = 1.0f;
        double weatherFreq = 1.0;
        boolean isRaining = level != null && level.isRaining();
        boolean isThundering = level != null && level.isThundering();
        if (level != null) {
            // Weather multipliers apply only when wind is enabled or it is raining; thunder takes
            // precedence over rain and also speeds the wind waves by 1.65 instead of 1.25.
            if (cfg.windEnabled || isRaining) {
                if (isThundering) {
                    weatherWindMult = (float) cfg.thunderWindMultiplier;
                    weatherFreq = 1.65;
                } else if (isRaining) {
                    weatherWindMult = (float) cfg.rainWindMultiplier;
                    weatherFreq = 1.25;
                }
            }
        }

        BlockPos.MutableBlockPos weatherPos = new BlockPos.MutableBlockPos();

        for (Long2ObjectMap.Entry<BendState> entry : ACTIVE.long2ObjectEntrySet()) {
            BendState state = entry.getValue();
            BendForce force = TARGETS.get(entry.getLongKey());
            boolean touched = force != null;
            // A touch refreshes lastTouchTick; a stored contact height lasts 25 ticks after the
            // last touch before it is reset to -1.
            if (touched) {
                state.lastTouchTick = tick;
                if (force.contactY >= 0f) state.contactY = force.contactY;
            } else if (tick - state.lastTouchTick > 25) {
                state.contactY = -1f;
            }
            float tx = force != null ? force.x : 0f;
            float tz = force != null ? force.z : 0f;

            // hash is a per-position value between 0 and 1 taken from the low 16 bits of mixed
            // coordinates; it stays the same every tick and varies phases and drifts between
            // neighbouring plants.
            float hash = ((state.baseX * 3129871L ^ state.baseZ * 116129781L ^ state.baseY) & 0xFFFFL) / 65535.0f;

            // 식물별 개별 비 노출 판정 및 비 오프셋 주입
            boolean inRain = false;
            // Rain exposure is tested at the block just above the column top (baseY + height). The
            // droop always leans toward positive X and Z, mostly Z, and is 1.5 times stronger in
            // thunder.
            if (isRaining && !state.isUnderwater) {
                weatherPos.set(state.baseX, state.baseY + state.height, state.baseZ);
                inRain = level.isRainingAt(weatherPos);
                if (inRain) {
                    // 비를 맞으면 식물이 처지도록 오프셋 추가
                    float rainIntensity = isThundering ? 1.5f : 1.0f;
                    float rainDroopX = (0.16f + (hash - 0.5f) * 0.12f) * rainIntensity;
                    float rainDroopZ = (0.24f + (hash - 0.5f) * 0.16f) * rainIntensity;
                    tx += rainDroopX;
                    tz += rainDroopZ;
                }
            }

            // Underwater plants follow water flow whether or not wind is enabled; only plants
            // outside water use wind.
            if (state.isUnderwater) {
                // 최근 wind 스캔에서 갱신되지 않은 식물은 computeHydro를 건너뛰고 0으로 둡니다.
                if (tick - state.lastWindTick <= cfg.windUpdateIntervalTicks * 3) {
                    computeHydro(state, hash, cfg);
                } else {
                    state.hydroX = 0f;
                    state.hydroZ = 0f;
                }
                tx += state.hydroX;
                tz += state.hydroZ;
            } else if (cfg.windEnabled) {
                if (tick - state.lastWindTick <= cfg.windUpdateIntervalTicks * 3) {
                    // Wind is two sine waves per axis whose phase moves with time and with
                    // position, so nearby plants sway in a travelling pattern; amplitude is wind
                    // strength times plant strength, global strength and the weather multiplier.
                    double phase = tick * 0.080 * weatherFreq + state.baseX * 0.270 + state.baseZ * 0.190 + hash * 1.7;
                    double waveX = Math.sin(phase) * 0.65 + Math.sin(phase * 1.4 + 1.2) * 0.35;
                    double waveZ = Math.cos(phase * 0.87 + 0.5) * 0.55 + Math.cos(phase * 1.2) * 0.45;
                    float amplitude = (float)(cfg.windStrength * state.strength * cfg.strength * weatherWindMult);
                    state.windX = (float)waveX * amplitude;
                    state.windZ = (float)waveZ * amplitude;
                } else {
                    state.windX = 0f;
                    state.windZ = 0f;
                }
                tx += state.windX;
                tz += state.windZ;
            }
            
            // The maximum offset is capped at 1.5; when it is effectively zero the state is
            // dropped, since the plant could not move anyway.
            float maxOffset = Math.min(1.5f, (float) (cfg.maxBend * state.strength * cfg.strength * state.maxOffsetMult));
            if (maxOffset <= 0.001f) {
                REMOVALS.add(state.key);
                continue;
            }

            // The target is clamped by length and keeps its direction: a target of (2, 0) with
            // maximum 1 becomes (1, 0). The position is clamped per axis further down, so a
            // diagonal position can reach up to √2 times the maximum.
            float targetLength = (float) Math.hypot(tx, tz);
            if (targetLength > maxOffset) {
                float scale = maxOffset / targetLength;
                tx *= scale;
                tz *= scale;
            }
            state.targetX = tx;
            state.targetZ = tz;
            float stiffness = baseStiffness * state.stiffnessMult;
            float damping = baseDamping * state.dampingMult;

            if (inRain) {
                // 비 맞는 중일 때는 강성(stiffness)을 약화시키고 감쇠(damping)를 높여 묵직하게 처지도록 조정
                stiffness *= 0.55f;
                damping *= 1.75f;
            }

            float x = state.x;
            float z = state.z;
            float vx = state.vx;
            float vz = state.vz;
            // Semi-implicit Euler: velocity is updated before position, over two 0.025 s substeps.
            // With stiffness 100, damping 10 and target 1 from rest, the first step gives v = 2.5
            // and x = 0.0625, and the second gives v ≈ 4.22 and x ≈ 0.168.
            for (int step = 0; step < SUBSTEPS; step++) {
                float ax = (tx - x) * stiffness - vx * damping;
                float az = (tz - z) * stiffness - vz * damping;
                vx += ax * dt;
                vz += az * dt;
                x += vx * dt;
                z += vz * dt;
            }
            // Velocity is capped at 40 per axis, and an axis that hits the offset limit loses its
            // velocity, so the plant stops there instead of pushing further past it.
            vx = Mth.clamp(vx, -40f, 40f);
            vz = Mth.clamp(vz, -40f, 40f);
            if (x > maxOffset) {
                x = maxOffset; vx = 0f;
            } else if (x < -maxOffset) {
                x = -maxOffset; vx = 0f;
            }
            if (z > maxOffset) {
                z = maxOffset; vz = 0f;
            } else if (z < -maxOffset) {
                z = -maxOffset; vz = 0f;
            }
            state.x = x;
            state.z = z;
            state.vx = vx;
            state.vz = vz;

            // Floating plants also run a vertical spring (k 85, d 11) toward the deepest sink
            // requested this tick, or back to 0 when none was requested; the sink is held between
            // 0 and 0.20 while its velocity is kept as is.
            if (state.isFloating) {
                float targetSink = force != null ? force.sinkTarget : 0f;
                float currentSink = state.sinkY;
                float currentVy = state.sinkVy;
                float springK = 85.0f;
                float springD = 11.0f;
                for (int step = 0; step < SUBSTEPS; step++) {
                    float ay = (targetSink - currentSink) * springK - currentVy * springD;
                    currentVy += ay * dt;
                    currentSink += currentVy * dt;
                }
                currentSink = Mth.clamp(currentSink, 0f, 0.20f);
                state.sinkY = currentSink;
                state.sinkVy = currentVy;
            }

            // Plants touched within the last 40 ticks get priority 0. A plant's sections are
            // queued when its offset has moved more than rebuildThreshold from the last marked
            // value, or when an earlier request is still pending.
            int priority = isInteractive(state) ? 0 : 1;
            boolean changed = Math.abs(x - state.markedX) > cfg.rebuildThreshold
                    || Math.abs(z - state.markedZ) > cfg.rebuildThreshold
                    || (state.isFloating && Math.abs(state.sinkY - state.markedY) > cfg.rebuildThreshold);
            if (changed || state.pending) {
                queueSection(state, priority);
            }

            // A state is dropped only after more than 30 consecutive settled ticks with no wind
            // scan in the last three intervals and no touch for over 30 ticks, so plants inside
            // the wind radius stay active while scans keep reaching them.
            boolean windRecent = tick - state.lastWindTick <= cfg.windUpdateIntervalTicks * 3;
            if (state.isSettled() && !windRecent) {
                state.settledTicks++;
                if (state.settledTicks > 30 && tick - state.lastTouchTick > 30) {
                    REMOVALS.add(state.key);
                }
            } else {
                state.settledTicks = 0;
            }
        }

        // Each removed plant has its sections queued at background priority and sets
        // membershipDirty, so publish drops it from SNAPSHOT before markSections runs in the same
        // tick.
        if (!REMOVALS.isEmpty()) {
            for (int i = 0; i < REMOVALS.size(); i++) {
                BendState removed = ACTIVE.remove(REMOVALS.getLong(i));
                if (removed != null) {
                    queueSection(removed, 1);
                    membershipDirty = true;
                }
            }
        }
    }

    /**
     * Recently touched means within the last 40 ticks; a lastTouchTick of 0 or below never counts.
     */
    private static boolean isInteractive(BendState state) {
        return state.lastTouchTick > 0 && tick - state.lastTouchTick <= 40;
    }

    /**
     * Requests every section the column occupies: stepping by 15, less than the 16-block section
     * height, never jumps over a section, and the top block is added separately. A column at baseY
     * 14 with height 4 adds y 14 (section 0) and y 17 (section 1).
     */
    private static void queueSection(BendState state, int priority) {
        state.pending = true;
        for (int dy = 0; dy < state.height; dy += 15) {
            addSection(state.baseX, state.baseY + dy, state.baseZ, priority);
        }
        addSection(state.baseX, state.baseY + state.height - 1, state.baseZ, priority);
    }

    /**
     * Keeps the most urgent (lowest) priority when several plants ask for the same section; 99
     * stands for a section not yet requested.
     */
    private static void addSection(int x, int y, int z, int priority) {
        long key = SectionPos.asLong(
                SectionPos.blockToSectionCoord(x),
                SectionPos.blockToSectionCoord(y),
                SectionPos.blockToSectionCoord(z)
        );
        int old = SECTION_PRIORITY.getOrDefault(key, 99);
        if (priority < old) {
            SECTION_PRIORITY.put(key, priority);
        }
    }

    /**
     * Marks a limited number of requested sections dirty. A section is eligible once its interval
     * has passed since its last mark: sectionUpdateIntervalTicks for priority 0, and the larger of
     * that and windSectionIntervalTicks for priority 1, while never-marked sections are eligible
     * at once. Eligible sections are sorted by priority, then by distance to the player, and at
     * most maxSectionUpdatesPerTick are marked; the rest are dropped here and return only through
     * a state's pending flag.
     */
    private static void markSections(Minecraft mc, ObriRelConfig cfg) {
        if (SECTION_PRIORITY.isEmpty() || mc.level == null || mc.levelRenderer == null || mc.player == null) {
            SECTION_PRIORITY.clear();
            return;
        }

        int size = SECTION_PRIORITY.size();
        long[] keys = new long[size];
        int index = 0;
        for (Long2IntMap.Entry entry : SECTION_PRIORITY.long2IntEntrySet()) {
            int priority = entry.getIntValue();
            int interval = priority == 0
                    ? cfg.sectionUpdateIntervalTicks
                    : Math.max(cfg.windSectionIntervalTicks, cfg.sectionUpdateIntervalTicks);
            int last = LAST_SECTION_MARK.getOrDefault(entry.getLongKey(), -1_000_000);
            if (tick - last >= interval) {
                keys[index++] = entry.getLongKey();
            }
        }
        if (index == 0) {
            SECTION_PRIORITY.clear();
            return;
        }

        double playerX = mc.player.getX();
        double playerY = mc.player.getY();
        double playerZ = mc.player.getZ();
        // Insertion sort in place over the eligible keys; compareSections reads SECTION_PRIORITY,
        // which still holds every key at this point.
        for (int i = 1; i < index; i++) {
            long value = keys[i];
            int j = i - 1;
            while (j >= 0 && compareSections(keys[j], value, playerX, playerY, playerZ) > 0) {
                keys[j + 1] = keys[j];
                j--;
            }
            keys[j + 1] = value;
        }

        int limit = Math.min(index, cfg.maxSectionUpdatesPerTick);
        LongOpenHashSet marked = new LongOpenHashSet(limit);
        for (int i = 0; i < limit; i++) {
            long key = keys[i];
            int sx = SectionPos.x(key);
            int sy = SectionPos.y(key);
            int sz = SectionPos.z(key);
            RenderCompat.setSectionDirty(mc, sx, sy, sz);
            LAST_SECTION_MARK.put(key, tick);
            marked.add(key);
        }

        // A state's pending flag clears only when all of its sections were marked this tick, and
        // it then records its current offsets and sink as the marked baseline that updateStates
        // compares against rebuildThreshold.
        for (BendState state : ACTIVE.values()) {
            boolean allMarked = true;
            for (int dy = 0; dy < state.height; dy += 15) {
                if (!marked.contains(sectionKey(state.baseX, state.baseY + dy, state.baseZ))) {
                    allMarked = false;
                    break;
                }
            }
            if (allMarked && !marked.contains(sectionKey(state.baseX, state.baseY + state.height - 1, state.baseZ))) {
                allMarked = false;
            }
            if (allMarked) {
                state.pending = false;
                state.markedX = state.x;
                state.markedY = state.sinkY;
                state.markedZ = state.z;
                state.lastMarkTick = tick;
            }
        }
        SECTION_PRIORITY.clear();
    }

    /**
     * Orders by priority first, then by squared distance from the player to the section centre.
     */
    private static int compareSections(long a, long b, double px, double py, double pz) {
        int priorityA = SECTION_PRIORITY.get(a);
        int priorityB = SECTION_PRIORITY.get(b);
        if (priorityA != priorityB) {
            return Integer.compare(priorityA, priorityB);
        }
        return Double.compare(distanceSq(a, px, py, pz), distanceSq(b, px, py, pz));
    }

    /**
     * The section centre is the section coordinate times 16 plus 8 on each axis.
     */
    private static double distanceSq(long sectionKey, double px, double py, double pz) {
        double x = SectionPos.x(sectionKey) * 16.0 + 8.0 - px;
        double y = SectionPos.y(sectionKey) * 16.0 + 8.0 - py;
        double z = SectionPos.z(sectionKey) * 16.0 + 8.0 - pz;
        return x * x + y * y + z * z;
    }

    private static long sectionKey(int x, int y, int z) {
        return SectionPos.asLong(
                SectionPos.blockToSectionCoord(x),
                SectionPos.blockToSectionCoord(y),
                SectionPos.blockToSectionCoord(z)
        );
    }

    /**
     * Queues every active plant at priority 0, so each section holding one is listed once more
     * when the effect stops.
     */
    private static void queueAllForFinalUpdate() {
        for (BendState state : ACTIVE.values()) {
            queueSection(state, 0);
        }
    }

    /**
     * Builds a new map and assigns it in a single step, so readers of the volatile field never see
     * a partly filled map; its values are the live states themselves, not copies. The capacity
     * allows two blocks per plant, and the map grows when columns are taller.
     */
    private static void publish() {
        if (ACTIVE.isEmpty()) {
            SNAPSHOT = Long2ObjectMaps.emptyMap();
        } else {
            // 기둥의 각 블록 키를 해당 식물의 상태에 매핑
            int capacity = ACTIVE.size() * 2;
            Long2ObjectOpenHashMap<BendState> copy = new Long2ObjectOpenHashMap<>(capacity);
            for (BendState state : ACTIVE.values()) {
                for (int dy = 0; dy < state.height; dy++) {
                    copy.put(BendState.key(state.baseX, state.baseY + dy, state.baseZ), state);
                }
            }
            SNAPSHOT = copy;
        }
        membershipDirty = false;
    }

    /**
     * Full reset for a new level, including the section mark history and the tick counter, so tick
     * stamps from the old level cannot carry over into the new one.
     */
    private static void resetForLevel() {
        ACTIVE.clear();
        TARGETS.clear();
        SECTION_PRIORITY.clear();
        LAST_SECTION_MARK.clear();
        REMOVALS.clear();
        SHOCKWAVES.clear();
        SNAPSHOT = Long2ObjectMaps.emptyMap();
        membershipDirty = false;
        tick = 0;
        windScanTick = 0;
        lastEntityCount = 0;
        lastSectionCount = 0;
    }

    /**
     * Drops plant, force, shockwave and snapshot data but keeps tick and LAST_SECTION_MARK, so
     * section intervals still hold if the effect resumes in the same level.
     */
    private static void clear() {
        ACTIVE.clear();
        TARGETS.clear();
        SECTION_PRIORITY.clear();
        REMOVALS.clear();
        SHOCKWAVES.clear();
        SNAPSHOT = Long2ObjectMaps.emptyMap();
        membershipDirty = false;
    }

    /**
     * Accepts the key of any block in a plant column, not only the base, and returns null for a
     * block with no active state.
     */
    public static BendState getState(long key) {
        return SNAPSHOT.get(key);
    }

    /**
     * Reads SNAPSHOT, so it turns true only after publish has run, not as soon as a state is
     * added.
     */
    public static boolean hasActive() {
        return !SNAPSHOT.isEmpty();
    }

    public static int getTick() {
        return tick;
    }

    /**
     * Counts ACTIVE directly, which can differ from SNAPSHOT until the next publish.
     */
    public static int activeCount() {
        return ACTIVE.size();
    }

    /**
     * Per-tick accumulator for one plant base, discarded when TARGETS is cleared: x and z sum the
     * pushes, sinkTarget keeps the deepest sink, a contactY of -1 means no contact height, and
     * lastEntityId with lastEntityTick drive addTarget's duplicate check.
     */
    private static final class BendForce {
        final int baseX;
        final int baseY;
        final int baseZ;
        int height;
        final float strength;
        float x;
        float z;
        float contactY = -1f;
        float sinkTarget = 0f;
        int lastEntityId = -1;
        int lastEntityTick = -1;

        BendForce(int baseX, int baseY, int baseZ, int height, float strength) {
            this.baseX = baseX;
            this.baseY = baseY;
            this.baseZ = baseZ;
            this.height = height;
            this.strength = strength;
        }
    }
}
