/*
 * Tests how a FactoryFpsConfig parsed by Gson turns into validated Settings and a profile. Also
 * tests how BlockOwnerCache stores owners under long keys in a fixed number of slots.
 */
package com.minovia.factoryfps.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.Gson;
import com.minovia.factoryfps.core.AdaptiveParticleBudget.Limits;
import com.minovia.factoryfps.core.AdaptiveParticleBudget.Profile;
import com.minovia.factoryfps.core.AdaptiveParticleBudget.Settings;

import org.junit.jupiter.api.Test;

class ConfigAndCacheTest {
    private static FactoryFpsConfig parse(String json) {
        return new Gson().fromJson(json, FactoryFpsConfig.class);
    }

    @Test
    void configFallsBackToDefaults() {
        // Missing or null fields give exactly the validated defaults.
        assertEquals(Settings.defaults().validated(), parse("{}").toSettings());
        assertEquals(Settings.defaults().validated(),
                parse("{\"normal\": null, \"stressed\": null, \"critical\": null, \"targetNamespaces\": null}").toSettings());
        assertEquals(Profile.AUTO, parse("{\"profile\": \"turbo\"}").parsedProfile());
        // enabled false forces OFF whatever profile is named.
        assertEquals(Profile.OFF, parse("{\"enabled\": false, \"profile\": \"quality\"}").parsedProfile());
        assertEquals(Profile.BALANCED, parse("{\"profile\": \"balanced\"}").parsedProfile());
    }

    @Test
    void configBudgetsAreInBlocksWithFloors() {
        // A limit block that gives only some fields is not filled from the defaults. Missing
        // perCell and maxDistance end at the floors of 1 and 16 blocks, and maxDistance 20 becomes
        // the square 400.
        Settings settings = parse("{\"stressed\": {\"perTick\": 100}, \"critical\": {\"perTick\": 50, \"perCell\": 3, "
                + "\"maxDistance\": 20}, \"targetNamespaces\": [\"Thermal\"]}").toSettings();
        assertEquals(new Limits(100, 1, 256.0), settings.stressed());
        assertEquals(new Limits(50, 3, 400.0), settings.critical());
        assertEquals(java.util.Set.of("thermal"), settings.targetNamespaces());
    }

    @Test
    void blockOwnerCacheHoldsOneOwnerPerSlotUntilCleared() {
        // A size of 4 slots is accepted, while 100 and 1 are rejected.
        assertThrows(IllegalArgumentException.class, () -> new BlockOwnerCache(100));
        assertThrows(IllegalArgumentException.class, () -> new BlockOwnerCache(1));
        BlockOwnerCache cache = new BlockOwnerCache(4);
        assertNull(cache.get(0));
        // A null owner is stored as an empty string, so a position known to have no owner differs
        // from an empty slot, which reads as null.
        cache.put(0, null);
        assertEquals("", cache.get(0));
        cache.put(1L << 32 | 1, "create");
        assertEquals("create", cache.get(1L << 32 | 1));
        // Key 4 takes the slot of key 0 in this four-slot cache, so key 0 now reads as absent.
        cache.put(4, "ae2");
        assertNull(cache.get(0));
        assertEquals("ae2", cache.get(4));
        // clear empties every slot, whatever key filled it.
        cache.clear();
        assertNull(cache.get(4));
        assertNull(cache.get(1L << 32 | 1));
    }
}
