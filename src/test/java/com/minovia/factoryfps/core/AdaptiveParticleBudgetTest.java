/*
 * Unit tests of AdaptiveParticleBudget alone under default settings. They cover how the FPS
 * average is formed and clamped, and how AUTO moves pressure between NORMAL, STRESSED and CRITICAL
 * with hysteresis. They also cover how fixed profiles pin pressure, and how admit applies cell and
 * distance limits and feeds the snapshot counts. Each test gets a new budget, and seededTick sets
 * the average to one exact FPS, so no test has to trace the 15% smoothing.
 */
package com.minovia.factoryfps.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minovia.factoryfps.core.AdaptiveParticleBudget.Limits;
import com.minovia.factoryfps.core.AdaptiveParticleBudget.Pressure;
import com.minovia.factoryfps.core.AdaptiveParticleBudget.Profile;
import com.minovia.factoryfps.core.AdaptiveParticleBudget.Settings;

import java.util.Set;

import org.junit.jupiter.api.Test;

class AdaptiveParticleBudgetTest {
    private final AdaptiveParticleBudget budget = new AdaptiveParticleBudget(Settings.defaults());

    /** Resets first, so the tick's FPS becomes the average exactly; the pressure is kept. */
    private Pressure seededTick(int fps) {
        budget.resetMetrics();
        budget.beginTick(fps);
        return budget.pressure();
    }

    @Test
    void autoThresholdsAndHysteresis() {
        // The expected pressures trace the thresholds. NORMAL holds at 52 and falls at 51, and
        // STRESSED holds at 40 and falls at 39. Climbing back needs 45 to leave CRITICAL and 57 to
        // leave STRESSED, so 44 and 56 hold the level.
        assertEquals(Pressure.NORMAL, seededTick(52));
        assertEquals(Pressure.STRESSED, seededTick(51));
        assertEquals(Pressure.STRESSED, seededTick(40));
        assertEquals(Pressure.CRITICAL, seededTick(39));
        assertEquals(Pressure.CRITICAL, seededTick(44));
        assertEquals(Pressure.STRESSED, seededTick(45));
        assertEquals(Pressure.STRESSED, seededTick(56));
        assertEquals(Pressure.NORMAL, seededTick(57));
    }

    @Test
    void autoMovesOneLevelPerTick() {
        // Even at 1 FPS one tick only reaches STRESSED, and a second tick is needed for CRITICAL.
        // 1000 FPS then climbs back a single level.
        assertEquals(Pressure.STRESSED, seededTick(1));
        budget.beginTick(1);
        assertEquals(Pressure.CRITICAL, budget.pressure());
        assertEquals(Pressure.STRESSED, seededTick(1000));
    }

    @Test
    void averageWeighsEachTickAtFifteenPercentAfterClamping() {
        // The expected 56 matches 60 × 0.85 + 30 × 0.15 = 55.5, rounded up.
        budget.beginTick(60);
        budget.beginTick(30);
        assertEquals(56, budget.snapshot().smoothedFps());
        // Each FPS is clamped to the range 1 to 1000 before it enters the average.
        seededTick(5000);
        assertEquals(1000, budget.snapshot().smoothedFps());
        seededTick(-5);
        assertEquals(1, budget.snapshot().smoothedFps());
    }

    @Test
    void fixedProfilesPinThePressure() {
        budget.setProfile(Profile.BALANCED);
        // Fixed profiles ignore FPS, so even 1000 keeps BALANCED at STRESSED.
        assertEquals(Pressure.STRESSED, seededTick(1000));
        budget.setProfile(Profile.PERFORMANCE);
        assertEquals(Pressure.CRITICAL, seededTick(1000));
        budget.setProfile(Profile.QUALITY);
        assertEquals(Pressure.NORMAL, seededTick(1));
        // null falls back to AUTO, as parse does for an unknown word or null. parse also trims and
        // ignores case.
        budget.setProfile(null);
        assertEquals(Profile.AUTO, budget.profile());
        assertEquals(Profile.PERFORMANCE, Profile.parse(" Performance "));
        assertEquals(Profile.AUTO, Profile.parse("turbo"));
        assertEquals(Profile.AUTO, Profile.parse(null));
    }

    @Test
    void resetZeroesCountsAndKeepsPressure() {
        budget.setProfile(Profile.PERFORMANCE);
        budget.beginTick(60);
        // All ten share owner, particle and cell, so CRITICAL's cell limit of 6 drops 4, which is
        // 40.0% of 10.
        for (int i = 0; i < 10; i++) budget.admit("create", "steam", 0, 0, 0, 0);
        assertEquals(4, budget.snapshot().dropped());
        assertEquals(40.0, budget.snapshot().reductionPercent());
        // resetMetrics zeroes the counts but keeps the average of 60, the profile and the
        // pressure.
        budget.resetMetrics();
        assertEquals(new AdaptiveParticleBudget.Snapshot(0, 60, Profile.PERFORMANCE, Pressure.CRITICAL, 0, 0, 0, 0, 0, 0),
                budget.snapshot());
        assertEquals(0.0, budget.snapshot().reductionPercent());
    }

    @Test
    void cellCountsAreKeptPerOwnerParticleAndCell() {
        budget.setProfile(Profile.PERFORMANCE);
        // Six calls fill the cell and an identical seventh is dropped. A different x, particle
        // name or owner gets a count of its own.
        for (int i = 0; i < 6; i++) budget.admit("create", "steam", 0, 0, 0, 0);
        assertFalse(budget.admit("create", "steam", 0, 0, 0, 0));
        assertTrue(budget.admit("create", "steam", -1, 0, 0, 0));
        assertTrue(budget.admit("create", "smoke", 0, 0, 0, 0));
        assertTrue(budget.admit("Mekanism", "steam", 0, 0, 0, 0));
        assertTrue(budget.admit("somemod", "steam", 0, 0, 0, 0));
        assertEquals(10, budget.snapshot().seen());
        // The last argument is checked against CRITICAL's squared limit of 6400 (80 blocks).
        // Exactly 6400 is admitted and one above is dropped.
        assertTrue(budget.admit("create", "steam", 0, 1, 0, 6400));
        assertFalse(budget.admit("create", "steam", 0, 1, 0, 6401));
    }

    @Test
    void settingsAndLimitsAreValidated() {
        // Out-of-range values come back raised or capped: target FPS 1000 falls to 360, and the
        // next three values rise to 2, 2 and 1. A null limit set takes its default, and an
        // all-zero set rises to the floors 16, 1 and 256. Namespaces are trimmed, lowercased and
        // stripped of blanks.
        Settings settings = new Settings(true, 1000, 0, 1, 0, null, new Limits(0, 0, 0), null,
                Set.of(" Create ", " ")).validated();
        assertEquals(new Settings(true, 360, 2, 2, 1, Limits.of(8_192, 96, 512), new Limits(16, 1, 256.0),
                Limits.of(350, 6, 80), Set.of("create")), settings);
        // A target FPS of 0 becomes 30, and a namespace set left empty after cleaning reverts to
        // the defaults.
        assertEquals(30, new Settings(true, 0, 8, 20, 4, null, null, null, null).validated().targetFps());
        assertEquals(Settings.defaults().targetNamespaces(),
                new Settings(true, 60, 8, 20, 4, null, null, null, Set.of("")).validated().targetNamespaces());
        // Limits.of takes a distance in blocks and stores its square, with a floor of 16 blocks,
        // so 3 becomes 256 and 128 becomes 16,384. The Limits constructor takes the square
        // directly.
        assertEquals(new Limits(16, 1, 256.0), Limits.of(0, 0, 3));
        assertEquals(16_384.0, Limits.of(100, 5, 128).maxDistanceSquared());
    }
}
