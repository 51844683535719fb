/*
 * Adds a client-side control layer around FactoryFpsRuntime. initialize starts the runtime, then
 * subscribes a tick handler and a command registrar to the Forge event bus. At the end of each
 * client tick, beginTick receives a value taken from the game client, and an optional smoke test
 * may then write a marker file. The factoryfps command literals map to the status, reload, reset
 * and profile handlers. Each handler calls into the runtime and reports through a chat message
 * when a player exists.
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
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

final class FactoryFpsClient {
    /**
     * Counts END-phase ticks seen while the smoke-test property is set. It is never reset, so it
     * only grows.
     */
    private static int smokeTicks;

    private FactoryFpsClient() {
    }

    static void initialize() {
        // The runtime is initialized before the listeners are added, so the first tick callback
        // already has a runtime to feed.
        FactoryFpsRuntime.initialize();
        MinecraftForge.EVENT_BUS.addListener(FactoryFpsClient::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(FactoryFpsClient::registerCommands);
    }

    private static void onClientTick(TickEvent.ClientTickEvent event) {
        // Ticks fire for both START and END phases, so filtering on END makes beginTick run once
        // per tick.
        if (event.phase == TickEvent.Phase.END) {
            FactoryFpsRuntime.beginTick(Minecraft.m_91087_().m_260875_());
            runSmokeExitIfRequested();
        }
    }

    private static void registerCommands(RegisterClientCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // A bare "factoryfps" behaves like "factoryfps status". "profile" needs one of five
        // sub-literals, each mapped to the matching Profile constant.
        dispatcher.register(Commands.m_82127_("factoryfps")
                .executes(context -> status())
                .then(Commands.m_82127_("status").executes(context -> status()))
                .then(Commands.m_82127_("reload").executes(context -> reload()))
                .then(Commands.m_82127_("reset").executes(context -> reset()))
                .then(Commands.m_82127_("profile")
                        .then(Commands.m_82127_("off").executes(context -> profile(AdaptiveParticleBudget.Profile.OFF)))
                        .then(Commands.m_82127_("auto").executes(context -> profile(AdaptiveParticleBudget.Profile.AUTO)))
                        .then(Commands.m_82127_("quality").executes(context -> profile(AdaptiveParticleBudget.Profile.QUALITY)))
                        .then(Commands.m_82127_("balanced").executes(context -> profile(AdaptiveParticleBudget.Profile.BALANCED)))
                        .then(Commands.m_82127_("performance").executes(context -> profile(AdaptiveParticleBudget.Profile.PERFORMANCE)))));
    }

    private static int status() {
        AdaptiveParticleBudget.Snapshot snapshot = FactoryFpsRuntime.snapshot();
        message(Component.m_237110_("factoryfps.status",
                snapshot.profile(), snapshot.pressure(), snapshot.smoothedFps(),
                snapshot.seen(), snapshot.dropped(), snapshot.reductionPercent()));
        // Returning 1 reports a single successful execution to Brigadier.
        return 1;
    }

    private static int reload() {
        FactoryFpsRuntime.reload();
        message(Component.m_237115_("factoryfps.reloaded"));
        // Two messages appear: the reload notice, then the status line, whose return value is
        // passed through.
        return status();
    }

    private static int reset() {
        FactoryFpsRuntime.resetMetrics();
        message(Component.m_237115_("factoryfps.metrics_reset"));
        return 1;
    }

    private static int profile(AdaptiveParticleBudget.Profile profile) {
        FactoryFpsRuntime.setProfile(profile);
        message(Component.m_237110_("factoryfps.profile", profile));
        return 1;
    }

    private static void message(Component message) {
        Minecraft minecraft = Minecraft.m_91087_();
        // With no player present, the message is dropped silently, and the command still returns
        // 1.
        if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_5661_(message, false);
        }
    }

    private static void runSmokeExitIfRequested() {
        // Boolean.getBoolean is true only if the system property equals "true" ignoring case, for
        // example -Dfactoryfps.smokeTest=true.
        if (!Boolean.getBoolean("factoryfps.smokeTest")) {
            return;
        }
        smokeTicks++;
        // Ticks 1 to 119 return early, so the marker is first handled on the 120th END tick, about
        // six seconds at 20 ticks per second.
        if (smokeTicks < 120) {
            return;
        }

        // The marker goes in the working directory, and Files.writeString replaces any existing
        // file's content.
        Path marker = Path.of(System.getProperty("user.dir"), "factoryfps-smoke-ok.txt");
        try {
            AdaptiveParticleBudget.Snapshot snapshot = FactoryFpsRuntime.snapshot();
            Files.writeString(marker,
                    "FactoryFPS Forge client initialized; profile=" + snapshot.profile()
                            + "; pressure=" + snapshot.pressure(),
                    StandardCharsets.UTF_8);
        } catch (IOException exception) {
            // Wrapping the write failure as an unchecked exception lets it escape the tick
            // handler, which also skips the call below.
            throw new IllegalStateException("Could not write FactoryFPS smoke marker", exception);
        }
        Minecraft.m_91087_().m_91395_();
    }
}
