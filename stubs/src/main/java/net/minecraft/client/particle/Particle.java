// Stand-in for Minecraft's Particle (stubs/: not the game's code): a particle that is never drawn.
package net.minecraft.client.particle;

public class Particle {
}
