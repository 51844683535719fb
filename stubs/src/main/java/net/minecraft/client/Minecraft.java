// Stand-in for Minecraft's client (stubs/: not the game's code): holds what the mod reads, and the FPS the host reports.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    public GameRenderer gameRenderer;
    public final ParticleEngine particleEngine = new ParticleEngine();
    private int fps;
    private boolean running = true;

    public static Minecraft getInstance() { return INSTANCE; }

    public int getFps() { return fps; }

    public void setFps(int fps) { this.fps = fps; }

    public boolean isRunning() { return running; }

    public void stop() { running = false; }
}
