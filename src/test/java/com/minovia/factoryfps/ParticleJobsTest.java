/*
 * Checks in the in-JVM client which particles the woven mixin lets through and which limit each
 * drop is counted against. The camera sits at 0 0 0, and config, profile and metrics are reset
 * before every test. Each particle command prints how many particles the engine gained, in the
 * form that made builds.
 */
package com.minovia.factoryfps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minovia.factoryfps.core.AdaptiveParticleBudget;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ParticleJobsTest {
    @BeforeEach
    void freshClient() throws Exception {
        TestClient.fresh();
    }

    private static String made(int count) {
        return "particles made: " + count + "\n";
    }

    @Test
    void theMixinDropsParticlesOverTheCellLimit() throws Exception {
        // The NORMAL cell limit is 96, so of 200 at one spot 96 are made and 104 dropped, which is
        // 52.0%.
        String output = TestClient.run("particle create:steam 4 64 4 200", "/factoryfps status");
        assertEquals(made(96) + "[CHAT] FactoryFPS: profile AUTO, pressure NORMAL, 60 FPS; 200 particles seen, 104 dropped (52.0%)\n",
                output);
    }

    @Test
    void eachDropIsCountedByItsCause() throws Exception {
        TestClient.writeConfig("{\"normal\": {\"perTick\": 16, \"perCell\": 10, \"maxDistance\": 512}}");
        TestClient.run("/factoryfps reload");
        // x = 900 puts these beyond the 512-block limit, so all 10 are dropped by distance.
        assertEquals(made(0), TestClient.run("particle create:steam 900 64 0 10"));
        // One cell takes 10, so 2 of the 12 are dropped by the cell limit.
        assertEquals(made(10), TestClient.run("particle create:steam 4 64 4 12"));
        // This is a new cell, but 10 of the tick's 16 are spent, so 6 are made. The test expects
        // the other 6 to split 4 to the tick total and 2 to the cell, which with the earlier 2
        // gives droppedByCell 4.
        assertEquals(made(6), TestClient.run("particle create:steam 40 64 4 12"));
        AdaptiveParticleBudget.Snapshot snapshot = FactoryFpsRuntime.snapshot();
        assertEquals(10, snapshot.droppedByDistance());
        assertEquals(4, snapshot.droppedByCell());
        assertEquals(4, snapshot.droppedByTotal());
        assertEquals(16, snapshot.admitted());
    }

    @Test
    void vanillaParticlesCountOnlyAtATargetModsBlock() throws Exception {
        TestClient.run("/factoryfps profile performance");
        // No block is set at 31 64 31, so this vanilla particle has no target owner and passes
        // without being seen.
        assertEquals(made(20), TestClient.run("particle minecraft:flame 31 64 31 20"));
        assertEquals(0, FactoryFpsRuntime.snapshot().seen());
        // The smoke sits in a create block and is about 66 blocks from the camera, under
        // CRITICAL's 80, so the cell limit of 6 applies.
        assertEquals(made(6), TestClient.run("block 10 64 10 create:mechanical_press", "particle minecraft:smoke 10.5 64.5 10.5 20"));
        // The owner read this tick is kept until the next one.
        assertEquals(made(20), TestClient.run("block 31 64 31 create:mechanical_press", "particle minecraft:flame 31 64 31 20"));
        // After a tick the press is found. It is about 77.6 blocks away (the square root of 6018),
        // still under 80, so 6 are made. Seen is then 20 smoke plus these 20 flames.
        assertEquals(made(6), TestClient.run("tick 1 60", "particle minecraft:flame 31 64 31 20"));
        assertEquals(40, FactoryFpsRuntime.snapshot().seen());
    }

    @Test
    void profileOffAndDisabledConfigLetEverythingPass() throws Exception {
        TestClient.run("/factoryfps profile off");
        // OFF admits everything and counts nothing.
        assertEquals(made(200), TestClient.run("particle create:steam 4 64 4 200"));
        TestClient.writeConfig("{\"enabled\": false, \"profile\": \"performance\"}");
        // A disabled config overrides the performance profile.
        TestClient.run("/factoryfps reload");
        assertEquals(made(200), TestClient.run("particle create:steam 4 64 4 200"));
        assertEquals(0, FactoryFpsRuntime.snapshot().seen());
    }

    @Test
    void theNextTickStartsCellAndTickCountsAfresh() throws Exception {
        TestClient.writeConfig("{\"normal\": {\"perTick\": 16, \"perCell\": 96, \"maxDistance\": 512}}");
        TestClient.run("/factoryfps reload");
        // The tick total of 16 caps these 20, well below the cell limit of 96.
        assertEquals(made(16), TestClient.run("particle create:steam 4 64 4 20"));
        // A new cell gets nothing while the tick's 16 are spent.
        assertEquals(made(0), TestClient.run("particle create:steam 40 64 4 20"));
        // tick 1 60 starts a new tick, which clears both counts.
        assertEquals(made(16), TestClient.run("tick 1 60", "particle create:steam 40 64 4 20"));
    }
}
