/*
 * Plain data object that the runtime fills from factoryfps.json with Gson and writes back as the
 * default file. toSettings turns it into AdaptiveParticleBudget settings: it replaces missing
 * budgets with the defaults, squares the distances through Limits.of and validates the result.
 * parsedProfile picks the starting profile.
 */
package com.minovia.factoryfps.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class FactoryFpsConfig {
    public boolean enabled = true;
    public String profile = "auto";
    public int targetFps = 60;
    public int stressedDelta = 8;
    public int criticalDelta = 20;
    public int hysteresis = 4;
    public Budget normal = new Budget(8_192, 96, 512.0);
    public Budget stressed = new Budget(1_400, 18, 128.0);
    public Budget critical = new Budget(350, 6, 80.0);
    /**
     * Copied from Settings.defaults, so the default file lists the same mods the controller falls
     * back to.
     */
    public List<String> targetNamespaces = new ArrayList<>(AdaptiveParticleBudget.Settings.defaults().targetNamespaces());

    public AdaptiveParticleBudget.Settings toSettings() {
        Budget safeNormal = normal == null ? new Budget(8_192, 96, 512.0) : normal;
        Budget safeStressed = stressed == null ? new Budget(1_400, 18, 128.0) : stressed;
        Budget safeCritical = critical == null ? new Budget(350, 6, 80.0) : critical;
        // A budget whose fields stay zero, as Budget() leaves them, becomes 16 per tick, 1 per
        // cell and 16 blocks after clamping.
        return new AdaptiveParticleBudget.Settings(enabled, targetFps, stressedDelta, criticalDelta, hysteresis,
                AdaptiveParticleBudget.Limits.of(safeNormal.perTick, safeNormal.perCell, safeNormal.maxDistance),
                AdaptiveParticleBudget.Limits.of(safeStressed.perTick, safeStressed.perCell, safeStressed.maxDistance),
                AdaptiveParticleBudget.Limits.of(safeCritical.perTick, safeCritical.perCell, safeCritical.maxDistance),
                SetSupport.copy(targetNamespaces)).validated();
    }

    public AdaptiveParticleBudget.Profile parsedProfile() {
        // When disabled, the profile string is ignored and OFF is returned, so admit lets every
        // particle through.
        return enabled ? AdaptiveParticleBudget.Profile.parse(profile) : AdaptiveParticleBudget.Profile.OFF;
    }

    public static final class Budget {
        public int perTick;
        public int perCell;
        public double maxDistance;

        public Budget() {}

        public Budget(int perTick, int perCell, double maxDistance) {
            this.perTick = perTick;
            this.perCell = perCell;
            this.maxDistance = maxDistance;
        }
    }

    private static final class SetSupport {
        static Set<String> copy(List<String> source) {
            // A null list becomes an empty set, which Settings.validated then replaces with the
            // default namespaces; duplicate entries collapse into one.
            return source == null ? Set.of() : new LinkedHashSet<>(source);
        }
    }
}
