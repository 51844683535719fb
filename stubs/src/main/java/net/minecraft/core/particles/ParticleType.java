// Stand-in for Minecraft's ParticleType (stubs/: not the game's code): a type with no options of its own.
package net.minecraft.core.particles;

public class ParticleType implements ParticleOptions {
    @Override
    public ParticleType getType() { return this; }
}
