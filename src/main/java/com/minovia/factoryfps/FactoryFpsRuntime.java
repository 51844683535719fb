/*
 * Static runtime that owns the single particle-budget controller and a per-tick cache recording
 * which mod owns the block at a position. Configuration is read from factoryfps.json in the config
 * directory and pushed into the controller on initialize and reload. beginTick must be called once
 * per client tick to clear the cache and update pressure. shouldSpawn turns a particle's type and
 * world position into an owner namespace, 4-block cell coordinates and a squared camera distance,
 * then asks the controller whether to let the particle through.
 */
package com.minovia.factoryfps;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.minovia.factoryfps.core.AdaptiveParticleBudget;
import com.minovia.factoryfps.core.BlockOwnerCache;
import com.minovia.factoryfps.core.FactoryFpsConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FactoryFpsRuntime {
    private static final Logger LOGGER = LoggerFactory.getLogger("FactoryFPS");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("factoryfps.json");
    /**
     * Holds 256 slots keyed by packed block position; an empty-string owner records that the block
     * was checked and belongs to no target mod.
     */
    private static final BlockOwnerCache BLOCK_OWNER_CACHE = new BlockOwnerCache(256);
    private static AdaptiveParticleBudget controller = new AdaptiveParticleBudget(AdaptiveParticleBudget.Settings.defaults());

    private FactoryFpsRuntime() {}

    public static void initialize() {
        // Reload comes first so the logged integrations reflect the namespaces from the config
        // file, not the built-in defaults.
        reload();
        String integrations = controller.settings().targetNamespaces().stream()
                .filter(namespace -> ModList.get().isLoaded(namespace))
                .sorted()
                .reduce((left, right) -> left + ", " + right)
                .orElse("none detected yet");
        LOGGER.info("FactoryFPS 1.0.0 initialized; optional integrations: {}", integrations);
    }

    public static void reload() {
        FactoryFpsConfig config = readConfig();
        // Settings are applied before the profile because setProfile recomputes pressure against
        // the current target FPS and deltas.
        controller.updateSettings(config.toSettings());
        controller.setProfile(config.parsedProfile());
    }

    public static void beginTick(int fps) {
        // Because the cache is cleared every tick, a block placed or broken is looked up again on
        // the next tick, and no cached owner outlives one tick.
        BLOCK_OWNER_CACHE.clear();
        controller.beginTick(fps);
    }

    public static void setProfile(AdaptiveParticleBudget.Profile profile) {
        controller.setProfile(profile);
    }

    public static AdaptiveParticleBudget.Snapshot snapshot() {
        return controller.snapshot();
    }

    public static void resetMetrics() {
        controller.resetMetrics();
    }

    public static boolean shouldSpawn(ParticleOptions options, double x, double y, double z) {
        ResourceLocation particleKey = BuiltInRegistries.PARTICLE_TYPE.getKey(options.getType());
        // Only the path becomes the particle id and the namespace serves separately as the owner;
        // an unregistered type gets "unknown" for both.
        String particleId = particleKey == null ? "unknown" : particleKey.getPath();
        String ownerNamespace = particleKey == null ? "unknown" : particleKey.getNamespace();
        Minecraft minecraft = Minecraft.getInstance();
        // Minecraft-typed particles are attributed to the targeted mod owning the block at the
        // particle's position, if any; otherwise they stay vanilla and are left untouched.
        if (!controller.isTargetNamespace(ownerNamespace)
                && "minecraft".equals(ownerNamespace)
                && minecraft.level != null) {
            int blockX = floorBlock(x);
            int blockY = floorBlock(y);
            int blockZ = floorBlock(z);
            // The packed long is the cache key, so further particles at the same block within a
            // tick reuse the first lookup.
            long packedPosition = BlockPos.asLong(blockX, blockY, blockZ);
            String cachedOwner = BLOCK_OWNER_CACHE.get(packedPosition);
            if (cachedOwner == null) {
                cachedOwner = "";
                BlockPos position = new BlockPos(blockX, blockY, blockZ);
                // Unloaded positions are not queried and are cached as having no owner for the
                // rest of the tick.
                if (minecraft.level.isLoaded(position)) {
                    BlockState state = minecraft.level.getBlockState(position);
                    ResourceLocation blockKey = BuiltInRegistries.BLOCK.getKey(state.getBlock());
                    if (blockKey != null && controller.isTargetNamespace(blockKey.getNamespace())) {
                        cachedOwner = blockKey.getNamespace();
                    }
                }
                // Caching "" on a miss stops repeated lookups of vanilla blocks, since get then
                // returns a non-null value.
                BLOCK_OWNER_CACHE.put(packedPosition, cachedOwner);
            }
            if (!cachedOwner.isEmpty()) ownerNamespace = cachedOwner;
        }
        // Anything not owned by a target namespace, including vanilla particles that were not
        // reattributed, spawns without being counted.
        if (!controller.isTargetNamespace(ownerNamespace)) return true;
        double distanceSquared = 0.0;
        // Without a game renderer the distance stays 0, so the distance limit cannot drop the
        // particle.
        if (minecraft.gameRenderer != null) {
            Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
            double dx = x - camera.x;
            double dy = y - camera.y;
            double dz = z - camera.z;
            distanceSquared = dx * dx + dy * dy + dz * dz;
        }
        // True means spawn; false means the controller's budget dropped the particle.
        return controller.admit(ownerNamespace, particleId, floorCell(x), floorCell(y), floorCell(z), distanceSquared);
    }

    private static int floorCell(double coordinate) {
        // Groups blocks into 4-block cells by floor division: x = 5.2 gives block 5 and cell 1,
        // while x = -1.5 gives block -2 and cell -1 rather than 0.
        return Math.floorDiv(floorBlock(coordinate), 4);
    }

    private static int floorBlock(double coordinate) {
        return (int) Math.floor(coordinate);
    }

    private static FactoryFpsConfig readConfig() {
        try {
            if (Files.isRegularFile(CONFIG_PATH)) {
                FactoryFpsConfig parsed = GSON.fromJson(
                        Files.readString(CONFIG_PATH, StandardCharsets.UTF_8),
                        FactoryFpsConfig.class);
                // An empty file parses to null and falls through to the defaults.
                if (parsed != null) return parsed;
            }
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("Could not read {}; using safe defaults", CONFIG_PATH, exception);
        }
        // A missing, unreadable, malformed or empty file leads here, and the defaults are then
        // written over it on disk.
        FactoryFpsConfig defaults = new FactoryFpsConfig();
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            Files.writeString(CONFIG_PATH, GSON.toJson(defaults), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            // A write failure is only logged; the defaults are still used for this session.
            LOGGER.warn("Could not write default configuration to {}", CONFIG_PATH, exception);
        }
        return defaults;
    }
}
