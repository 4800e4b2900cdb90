package com.obrirel.mixin;

import com.obrirel.api.ObriRelApi;
import com.obrirel.compat.EntityCompat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class EntityFallMixin {

    @Inject(method = "checkFallDamage", at = @At("HEAD"))
    private void obrirel$onCheckFallDamage(double y, boolean onGround, BlockState state,
                                                BlockPos pos, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        double fallDistance = EntityCompat.getFallDistance(self);
        // Only on the client, on landing, and only for falls longer than 3.2.
        if (onGround && fallDistance > 3.2 && self.level() != null && self.level().isClientSide()) {
            // Both grow with the extra fall and are capped. A fall of 8 gives radius 3.92 and
            // force 1.07. Force reaches its cap of 1.2 from a fall of about 8.87, and radius its
            // cap of 5 from 10.7.
            double radius = Math.min(5.0, 2.0 + (fallDistance - 3.2) * 0.4);
            float force = (float) Math.min(1.2, 0.35 + (fallDistance - 3.2) * 0.15);
            ObriRelApi.addShockwave(self.getX(), self.getY(), self.getZ(), radius, force);
        }
    }
}
