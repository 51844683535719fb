/*
 * Hooks the start of ParticleEngine.createParticle and hands the particle options and spawn
 * position to FactoryFpsRuntime.shouldSpawn; the three speed arguments are received but not passed
 * on.
 */
package com.minovia.factoryfps.mixin;

import com.minovia.factoryfps.FactoryFpsRuntime;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Asks the budget before the game makes a particle; a particle it drops is never made.
 */
@Mixin(ParticleEngine.class)
public class ParticleEngineMixin {
    @Inject(method = "createParticle", at = @At("HEAD"), cancellable = true)
    private void factoryfps$budget(ParticleOptions options, double x, double y, double z,
                                   double xSpeed, double ySpeed, double zSpeed,
                                   CallbackInfoReturnable<Particle> callback) {
        // setReturnValue on a cancellable callback cancels the call, so the engine's own body
        // never runs and the caller receives null.
        if (!FactoryFpsRuntime.shouldSpawn(options, x, y, z)) callback.setReturnValue(null);
    }
}
