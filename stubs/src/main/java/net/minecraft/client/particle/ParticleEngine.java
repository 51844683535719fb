// Stand-in for Minecraft's ParticleEngine (stubs/: not the game's code): makes and keeps particles, draws none.
// Mixin's weaving is stood in for too: handlers woven at the head of createParticle run there, as Mixin would
// call them, and a cancel returns the callback's value without making a particle.
package net.minecraft.client.particle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();
    private final List<HeadHandler> headHandlers = new ArrayList<>();

    public void weaveAtHead(Object mixin, Method handler, boolean cancellable) {
        handler.setAccessible(true);
        headHandlers.add(new HeadHandler(mixin, handler, cancellable));
    }

    public Particle createParticle(ParticleOptions options, double x, double y, double z,
                                   double xSpeed, double ySpeed, double zSpeed) {
        for (HeadHandler handler : headHandlers) {
            CallbackInfoReturnable<Particle> callback = new CallbackInfoReturnable<>("createParticle", handler.cancellable());
            try {
                handler.method().invoke(handler.mixin(), options, x, y, z, xSpeed, ySpeed, zSpeed, callback);
            } catch (IllegalAccessException | InvocationTargetException exception) {
                throw new IllegalStateException("Mixin handler failed", exception);
            }
            if (callback.isCancelled()) return callback.getReturnValue();
        }
        Particle particle = new Particle();
        particles.add(particle);
        return particle;
    }

    public int particleCount() { return particles.size(); }

    private record HeadHandler(Object mixin, Method method, boolean cancellable) {}
}
