/*
 * Decides, particle by particle, whether to admit it, given an owner namespace, a particle id,
 * cell coordinates and a squared camera distance, using limits chosen by a pressure level.
 * Pressure follows the profile: it is fixed for OFF, QUALITY, BALANCED and PERFORMANCE, and for
 * AUTO it comes from an exponentially smoothed FPS with hysteresis between levels. beginTick must
 * run once per tick to reset the per-tick admission count and the per-cell counters and to
 * re-evaluate pressure. admit then applies the distance, per-cell and per-tick limits in that
 * order, and lifetime counters feed the Snapshot record.
 */
package com.minovia.factoryfps.core;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public final class AdaptiveParticleBudget {
    /**
     * Per-cell counters live in a fixed 4096-slot open-addressed table indexed by the key's low 12
     * bits.
     */
    private static final int TABLE_SIZE = 4096;
    private static final int TABLE_MASK = TABLE_SIZE - 1;

    private final long[] bucketKeys = new long[TABLE_SIZE];
    private final int[] bucketCounts = new int[TABLE_SIZE];

    private Settings settings;
    private Profile profile = Profile.AUTO;
    private Pressure pressure = Pressure.NORMAL;
    private double smoothedFps;
    private long ticks;

    private long seen;
    private long admitted;
    private long dropped;
    private long droppedByDistance;
    private long droppedByCell;
    private long droppedByTotal;
    private int admittedThisTick;

    public AdaptiveParticleBudget(Settings settings) {
        this.updateSettings(settings);
        // Seeds the smoothed FPS at the target until the first beginTick, which replaces it with
        // the first reported FPS.
        this.smoothedFps = this.settings.targetFps();
    }

    public void updateSettings(Settings newSettings) {
        this.settings = newSettings.validated();
    }

    public Settings settings() { return settings; }

    public void setProfile(Profile newProfile) {
        // Null falls back to AUTO; pressure is recomputed at once, and under AUTO the hysteresis
        // starts from whatever level the previous profile left.
        profile = newProfile == null ? Profile.AUTO : newProfile;
        updatePressure();
    }

    public Profile profile() { return profile; }

    public Pressure pressure() { return pressure; }

    public boolean isTargetNamespace(String namespace) {
        // Only the input is lowercased, not trimmed; the stored set is already lowercased and
        // trimmed by Settings.validated.
        return namespace != null && settings.targetNamespaces().contains(namespace.toLowerCase(Locale.ROOT));
    }

    public void beginTick(int reportedFps) {
        ticks++;
        admittedThisTick = 0;
        // Only the counts are cleared; keys left in the table are ignored because a zero count
        // marks a slot as free.
        Arrays.fill(bucketCounts, 0);
        int safeFps = Math.max(1, Math.min(reportedFps, 1000));
        // Smooths with weight 0.15, so from 60 a reported 40 gives 60 × 0.85 + 40 × 0.15 = 57; the
        // first tick after construction or resetMetrics takes the clamped value directly.
        smoothedFps = ticks == 1 ? safeFps : smoothedFps * 0.85 + safeFps * 0.15;
        updatePressure();
    }

    public boolean admit(String ownerNamespace, String particleId, int cellX, int cellY, int cellZ, double distanceSquared) {
        // Bypassed particles return true without touching any counter, so seen counts only
        // budgeted particles.
        if (profile == Profile.OFF || !settings.enabled() || !isTargetNamespace(ownerNamespace)) return true;
        seen++;
        Limits limits = limitsFor(pressure);
        // Checked before the cell counter is touched, so far particles do not use up a cell's
        // budget.
        if (distanceSquared > limits.maxDistanceSquared()) {
            dropped++;
            droppedByDistance++;
            return false;
        }
        long key = mixKey(ownerNamespace, particleId, cellX, cellY, cellZ);
        // Incremented before the per-tick check, so a particle dropped by the total limit still
        // counts against its cell.
        int cellCount = incrementBucket(key);
        if (cellCount > limits.perCell()) {
            dropped++;
            droppedByCell++;
            return false;
        }
        // Only admitted particles count toward the tick total: with perTick 80, every particle
        // that passes the first two checks after the 80th admission in a tick is dropped.
        if (admittedThisTick >= limits.perTick()) {
            dropped++;
            droppedByTotal++;
            return false;
        }
        admittedThisTick++;
        admitted++;
        return true;
    }

    public Snapshot snapshot() {
        return new Snapshot(ticks, Math.round(smoothedFps), profile, pressure, seen, admitted, dropped,
                droppedByDistance, droppedByCell, droppedByTotal);
    }

    public void resetMetrics() {
        ticks = 0;
        seen = 0;
        admitted = 0;
        dropped = 0;
        droppedByDistance = 0;
        droppedByCell = 0;
        droppedByTotal = 0;
        admittedThisTick = 0;
        // Leaves pressure and the cell table unchanged; with ticks at zero, the next beginTick
        // takes the reported FPS without smoothing.
        smoothedFps = settings.targetFps();
    }

    private void updatePressure() {
        pressure = switch (profile) {
            case OFF, QUALITY -> Pressure.NORMAL;
            case BALANCED -> Pressure.STRESSED;
            case PERFORMANCE -> Pressure.CRITICAL;
            case AUTO -> adaptivePressure();
        };
    }

    private Pressure adaptivePressure() {
        double target = settings.targetFps();
        // Moves at most one level per call. With target 60, stressedDelta 8, criticalDelta 20 and
        // hysteresis 4, NORMAL goes to STRESSED below 52, STRESSED to CRITICAL below 40, CRITICAL
        // back to STRESSED above 44, and STRESSED to NORMAL above 56.
        return switch (pressure) {
            case NORMAL -> smoothedFps < target - settings.stressedDelta() ? Pressure.STRESSED : Pressure.NORMAL;
            case STRESSED -> smoothedFps < target - settings.criticalDelta() ? Pressure.CRITICAL
                    : smoothedFps > target - settings.stressedDelta() + settings.hysteresis() ? Pressure.NORMAL : Pressure.STRESSED;
            case CRITICAL -> smoothedFps > target - settings.criticalDelta() + settings.hysteresis()
                    ? Pressure.STRESSED : Pressure.CRITICAL;
        };
    }

    private Limits limitsFor(Pressure currentPressure) {
        return switch (currentPressure) {
            case NORMAL -> settings.normal();
            case STRESSED -> settings.stressed();
            case CRITICAL -> settings.critical();
        };
    }

    private int incrementBucket(long key) {
        // Key 0 is stored as 1, so the two share slots and counts.
        long storedKey = key == 0 ? 1L : key;
        // The cast applies to storedKey before masking, so its low 12 bits pick the starting slot.
        int index = (int) storedKey & TABLE_MASK;
        // Probes linearly over at most 8 slots; a free slot starts a new cell at count 1, and a
        // matching key increments its count.
        for (int probes = 0; probes < 8; probes++) {
            if (bucketCounts[index] == 0) {
                bucketKeys[index] = storedKey;
                bucketCounts[index] = 1;
                return 1;
            }
            if (bucketKeys[index] == storedKey) return ++bucketCounts[index];
            index = (index + 1) & TABLE_MASK;
        }
        // When all 8 probed slots hold other keys, the particle is treated as the first in its
        // cell and cannot be dropped by the per-cell limit.
        return 1;
    }

    private static long mixKey(String namespace, String particleId, int x, int y, int z) {
        // Folds both string hash codes and the three cell coordinates into one 64-bit key through
        // rotations and multiplications; the closing shift, multiply and shift steps spread high
        // bits into the low bits used as the table index. Different inputs can still yield the
        // same key and then share a count.
        long value = 0x9E3779B97F4A7C15L;
        value ^= Integer.toUnsignedLong(namespace.hashCode()) * 0xBF58476D1CE4E5B9L;
        value = Long.rotateLeft(value, 21);
        value ^= Integer.toUnsignedLong(particleId.hashCode()) * 0x94D049BB133111EBL;
        value ^= Integer.toUnsignedLong(x * 73_428_767);
        value = Long.rotateLeft(value, 17) ^ Integer.toUnsignedLong(y * 912_931);
        value = Long.rotateLeft(value, 13) ^ Integer.toUnsignedLong(z * 438_289);
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        return value ^ (value >>> 31);
    }

    public enum Profile {
        OFF, AUTO, QUALITY, BALANCED, PERFORMANCE;

        /**
         * Matching is trimmed and case-insensitive; null or unknown text yields AUTO instead of an
         * exception.
         */
        public static Profile parse(String value) {
            if (value == null) return AUTO;
            try { return Profile.valueOf(value.trim().toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException ignored) { return AUTO; }
        }
    }

    public enum Pressure { NORMAL, STRESSED, CRITICAL }

    public record Settings(boolean enabled, int targetFps, int stressedDelta, int criticalDelta,
                           int hysteresis, Limits normal, Limits stressed, Limits critical,
                           Set<String> targetNamespaces) {
        public Settings validated() {
            // Namespaces are lowercased and trimmed, and blank ones are removed; an empty result
            // falls back to the default mod list.
            Set<String> normalized = new LinkedHashSet<>();
            if (targetNamespaces != null) {
                targetNamespaces.stream().filter(value -> value != null && !value.isBlank())
                        .map(value -> value.toLowerCase(Locale.ROOT).trim()).forEach(normalized::add);
            }
            if (normalized.isEmpty()) normalized.addAll(defaults().targetNamespaces());
            // targetFps is clamped to 30..360, stressedDelta is raised to at least 2,
            // criticalDelta to at least the supplied stressedDelta plus 2, and hysteresis to at
            // least 1; a null limit set takes its default, and a present one is validated again.
            return new Settings(enabled, Math.max(30, Math.min(targetFps, 360)),
                    Math.max(2, stressedDelta), Math.max(stressedDelta + 2, criticalDelta),
                    Math.max(1, hysteresis),
                    normal == null ? Limits.of(8_192, 96, 512) : normal.validated(),
                    stressed == null ? Limits.of(1_400, 18, 128) : stressed.validated(),
                    critical == null ? Limits.of(350, 6, 80) : critical.validated(),
                    Set.copyOf(normalized));
        }

        public static Settings defaults() {
            return new Settings(true, 60, 8, 20, 4,
                    Limits.of(8_192, 96, 512),
                    Limits.of(1_400, 18, 128),
                    Limits.of(350, 6, 80),
                    Set.of("create", "mekanism", "ae2", "sophisticatedcore",
                            "sophisticatedstorage", "sophisticatedbackpacks", "immersiveengineering",
                            "thermal", "industrialforegoing", "botania"));
        }
    }

    public record Limits(int perTick, int perCell, double maxDistanceSquared) {
        public Limits validated() {
            // Sets floors of 16 per tick, 1 per cell and 256 squared, which is 16 blocks.
            return new Limits(Math.max(16, perTick), Math.max(1, perCell), Math.max(256.0, maxDistanceSquared));
        }

        public static Limits of(int perTick, int perCell, double maxDistance) {
            // Takes a distance in blocks and stores its square, so 128 becomes 16384; anything
            // under 16 blocks becomes 16.
            double safeDistance = Math.max(16.0, maxDistance);
            return new Limits(perTick, perCell, safeDistance * safeDistance).validated();
        }
    }

    public record Snapshot(long ticks, long smoothedFps, Profile profile, Pressure pressure,
                           long seen, long admitted, long dropped, long droppedByDistance,
                           long droppedByCell, long droppedByTotal) {
        public double reductionPercent() {
            // Gives the dropped share of seen particles, so 50 of 200 gives 25.0; zero seen gives
            // 0 instead of dividing by zero.
            return seen == 0 ? 0.0 : dropped * 100.0 / seen;
        }
    }
}
