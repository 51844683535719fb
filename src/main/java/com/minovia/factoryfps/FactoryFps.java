/*
 * Client-only mod entry point that loads the particle runtime once when constructed, then on every
 * client tick feeds the game's current FPS into FactoryFpsRuntime and may count down a smoke-test
 * exit. It also registers a client-side /factoryfps command tree. Its handlers call into the
 * runtime to show a status line, reload the JSON config, clear metrics or force a profile, and
 * each handler echoes the result to the local player's chat. All state lives in FactoryFpsRuntime
 * except the smoke-test tick counter.
 */
package com.minovia.factoryfps;

import com.minovia.factoryfps.core.AdaptiveParticleBudget;
import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = FactoryFps.MOD_ID, dist = Dist.CLIENT)
public final class FactoryFps {
    public static final String MOD_ID = "factoryfps";
    /**
     * Counts client ticks only while the smoke-test system property is set, and is never reset.
     */
    private static int smokeTicks;

    public FactoryFps(IEventBus modBus) {
        // Runs before the listeners are added, so the config is loaded before the first tick
        // reports FPS.
        FactoryFpsRuntime.initialize();
        NeoForge.EVENT_BUS.addListener(this::onClientTick);
        NeoForge.EVENT_BUS.addListener(this::registerCommands);
    }

    private void onClientTick(ClientTickEvent.Post event) {
        // Runs after each client tick; beginTick clears the per-tick particle counters and the
        // block-owner cache, so budgets apply per client tick rather than per rendered frame.
        FactoryFpsRuntime.beginTick(Minecraft.getInstance().getFps());
        runSmokeExitIfRequested();
    }

    private void registerCommands(RegisterClientCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // The bare command and "status" share one handler; "profile" needs one of the five profile
        // words, because that literal has no executes of its own.
        dispatcher.register(Commands.literal("factoryfps")
                .executes(context -> status())
                .then(Commands.literal("status").executes(context -> status()))
                .then(Commands.literal("reload").executes(context -> reload()))
                .then(Commands.literal("reset").executes(context -> reset()))
                .then(Commands.literal("profile")
                        .then(Commands.literal("off").executes(context -> profile(AdaptiveParticleBudget.Profile.OFF)))
                        .then(Commands.literal("auto").executes(context -> profile(AdaptiveParticleBudget.Profile.AUTO)))
                        .then(Commands.literal("quality").executes(context -> profile(AdaptiveParticleBudget.Profile.QUALITY)))
                        .then(Commands.literal("balanced").executes(context -> profile(AdaptiveParticleBudget.Profile.BALANCED)))
                        .then(Commands.literal("performance").executes(context -> profile(AdaptiveParticleBudget.Profile.PERFORMANCE)))));
    }

    private static int status() {
        AdaptiveParticleBudget.Snapshot snapshot = FactoryFpsRuntime.snapshot();
        message(Component.translatable("factoryfps.status",
                snapshot.profile(),
                snapshot.pressure(),
                snapshot.smoothedFps(),
                snapshot.seen(),
                snapshot.dropped(),
                snapshot.reductionPercent()));
        // Brigadier takes the returned value as the command's result count; 1 marks success.
        return 1;
    }

    private static int reload() {
        FactoryFpsRuntime.reload();
        message(Component.translatable("factoryfps.reloaded"));
        // Shows the freshly loaded profile and pressure right after the confirmation and reuses
        // status's return value.
        return status();
    }

    private static int reset() {
        FactoryFpsRuntime.resetMetrics();
        message(Component.translatable("factoryfps.metrics_reset"));
        return 1;
    }

    private static int profile(AdaptiveParticleBudget.Profile profile) {
        FactoryFpsRuntime.setProfile(profile);
        // The override lasts only until the next reload, which reapplies the profile from the
        // config file.
        message(Component.translatable("factoryfps.profile", profile));
        return 1;
    }

    private static void message(Component message) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no player, such as before a world is joined, the message is dropped while the
        // command's effect still applies.
        if (minecraft.player != null) minecraft.player.displayClientMessage(message, false);
    }

    private static void runSmokeExitIfRequested() {
        if (!Boolean.getBoolean("factoryfps.smokeTest")) return;
        // Waits 120 client ticks, about six seconds at the normal 20 ticks per second, so the
        // runtime has ticked before the marker is written.
        if (++smokeTicks < 120) return;
        Path marker = Path.of(System.getProperty("user.dir"), "factoryfps-smoke-ok.txt");
        try {
            AdaptiveParticleBudget.Snapshot snapshot = FactoryFpsRuntime.snapshot();
            Files.writeString(marker,
                    "FactoryFPS NeoForge client initialized; profile=" + snapshot.profile() + "; pressure=" + snapshot.pressure(),
                    StandardCharsets.UTF_8);
        } catch (IOException exception) {
            // Throwing here skips the stop call below, so the client keeps running when the marker
            // cannot be written.
            throw new IllegalStateException("Could not write FactoryFPS smoke marker", exception);
        }
        Minecraft.getInstance().stop();
    }
}
