/*
 * Drives the mod end to end through TestClient, in the shared in-JVM client and in separate java
 * processes that run in a temporary directory, and checks the chat lines and the config file they
 * leave. The in-JVM tests begin with TestClient.fresh because the client's profile, pressure and
 * metrics persist from one test to the next. The process tests get an empty working directory
 * instead, so the mod there must create config/factoryfps.json itself.
 */
package com.minovia.factoryfps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.minovia.factoryfps.core.AdaptiveParticleBudget;
import com.minovia.factoryfps.core.FactoryFpsConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientJobsTest {
    /**
     * These are the settings of a config object with no fields set from JSON, and the file the mod
     * writes must parse back to them.
     */
    private static final AdaptiveParticleBudget.Settings DEFAULTS = new FactoryFpsConfig().toSettings();

    private static AdaptiveParticleBudget.Settings read(Path config) throws Exception {
        // Comparing the converted settings rather than the file text keeps the check independent
        // of formatting and field order.
        return new Gson().fromJson(Files.readString(config), FactoryFpsConfig.class).toSettings();
    }

    @Test
    void loadWritesMissingConfigAndReplacesUnparsableOne(@TempDir Path dir) throws Exception {
        Path config = dir.resolve("config/factoryfps.json");
        // With empty input the process reads end of input right after start and exits. The
        // trailing ids are passed as extra loaded mods, so the log lists them.
        String log = TestClient.runProcess(dir, "-Dfactoryfps.smokeTest=false", "", "create", "mekanism");
        assertTrue(log.contains("optional integrations: create, mekanism"), log);
        assertEquals(DEFAULTS, read(config));

        // Gson cannot parse this truncated object. The next start must overwrite it with defaults,
        // which is why status shows AUTO and not the performance profile named in it.
        Files.writeString(config, "{\"profile\": \"performance\",");
        log = TestClient.runProcess(dir, "-Dfactoryfps.smokeTest=false", "/factoryfps\n");
        // No extra ids are passed this time, so no integration is listed.
        assertTrue(log.contains("optional integrations: none detected yet"), log);
        assertTrue(log.contains("profile AUTO, pressure NORMAL"), log);
        assertEquals(DEFAULTS, read(config));
    }

    @Test
    void ticksMovePressureDownAndBackUpWithHysteresis() throws Exception {
        TestClient.fresh();
        // Sixty ticks at one FPS bring the 15% average within a fraction of that value, since
        // 0.85^60 is about 0.00006. From NORMAL, 30 FPS takes two ticks to reach CRITICAL because
        // pressure moves one level per tick.
        assertTrue(TestClient.run("tick 60 30", "/factoryfps").contains("pressure CRITICAL, 30 FPS"));
        // 43 is under the 45 needed to leave CRITICAL, so pressure holds. Then 46 moves it to
        // STRESSED, and 55 stays under the 57 that NORMAL needs.
        assertTrue(TestClient.run("tick 60 43", "/factoryfps").contains("pressure CRITICAL, 43 FPS"));
        assertTrue(TestClient.run("tick 60 46", "/factoryfps").contains("pressure STRESSED, 46 FPS"));
        assertTrue(TestClient.run("tick 60 55", "/factoryfps").contains("pressure STRESSED, 55 FPS"));
        assertTrue(TestClient.run("tick 60 58", "/factoryfps").contains("pressure NORMAL, 58 FPS"));
    }

    @Test
    void statusShowsTheTranslatedLine() throws Exception {
        TestClient.fresh();
        // The bare command and the status subcommand print this same line, so the output is two
        // copies of it.
        String status = "[CHAT] FactoryFPS: profile AUTO, pressure NORMAL, 60 FPS; 0 particles seen, 0 dropped (0.0%)\n";
        assertEquals(status + status, TestClient.run("/factoryfps", "/factoryfps status"));
    }

    @Test
    void reloadRereadsTheFileSaysSoAndShowsStatus() throws Exception {
        TestClient.fresh();
        TestClient.writeConfig("{\"profile\": \"performance\"}");
        String output = TestClient.run("/factoryfps reload");
        assertTrue(output.startsWith("[CHAT] FactoryFPS configuration reloaded.\n"), output);
        // A fixed profile pins pressure at once, with no tick needed after the reload.
        assertTrue(output.contains("profile PERFORMANCE, pressure CRITICAL"), output);

        // enabled false overrides the profile named in the file, giving OFF.
        TestClient.writeConfig("{\"enabled\": false, \"profile\": \"performance\"}");
        assertTrue(TestClient.run("/factoryfps reload").contains("profile OFF, pressure NORMAL"));
    }

    @Test
    void resetStartsMetricsFromZero() throws Exception {
        TestClient.fresh();
        // Default NORMAL limits allow 96 per cell, so 100 particles in one cell leave 4 dropped.
        assertTrue(TestClient.run("particle create:steam 4 64 4 100", "/factoryfps").contains("100 particles seen, 4 dropped"));
        String output = TestClient.run("/factoryfps reset", "/factoryfps");
        assertTrue(output.contains("[CHAT] FactoryFPS metrics reset.\n"), output);
        assertTrue(output.contains("0 particles seen, 0 dropped (0.0%)"), output);
    }

    @Test
    void profileCommandsSetTheProfileAndUnknownWordsChangeNothing() throws Exception {
        TestClient.fresh();
        // Each row holds the word typed, the profile shown and the pressure then expected. AUTO is
        // expected to show STRESSED right after PERFORMANCE's CRITICAL, with no tick run in
        // between.
        String[][] profiles = {{"off", "OFF", "NORMAL"}, {"quality", "QUALITY", "NORMAL"},
                {"balanced", "BALANCED", "STRESSED"}, {"performance", "PERFORMANCE", "CRITICAL"}, {"auto", "AUTO", "STRESSED"}};
        for (String[] profile : profiles) {
            String output = TestClient.run("/factoryfps profile " + profile[0], "/factoryfps");
            assertTrue(output.contains("FactoryFPS profile set to " + profile[1] + "."), output);
            assertTrue(output.contains("profile " + profile[1] + ", pressure " + profile[2]), output);
        }
        String output = TestClient.run("/factoryfps profile turbo", "/factoryfps");
        // The dispatcher has no literal turbo, so the line is rejected and the AUTO profile and
        // its pressure stay as they were.
        assertTrue(output.startsWith("Unknown command: factoryfps profile turbo"), output);
        assertTrue(output.contains("profile AUTO, pressure STRESSED"), output);
    }

    @Test
    void smokeModeWritesTheMarkerAndStopsTheClient(@TempDir Path dir) throws Exception {
        // In smoke mode the status after 119 ticks prints. The client is expected to stop during
        // the next five ticks, so the second status line is never read.
        String output = TestClient.runProcess(dir, "-Dfactoryfps.smokeTest=true", "tick 119 60\n/factoryfps\ntick 5 60\n/factoryfps\n");
        // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one is
        // the number of [CHAT] markers.
        assertEquals(1, output.split("\\[CHAT]", -1).length - 1, output);
        assertEquals("FactoryFPS NeoForge client initialized; profile=AUTO; pressure=NORMAL",
                Files.readString(dir.resolve("factoryfps-smoke-ok.txt")));
        assertFalse(output.contains("Exception"), output);
    }
}
