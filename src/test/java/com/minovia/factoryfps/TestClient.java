package com.minovia.factoryfps;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;

/**
 * Drives the example client: in this JVM, where it loads the mod once as NeoForge would, or as a process of its own.
 */
final class TestClient {
    static final Path CONFIG = Path.of(System.getProperty("user.dir"), "config", "factoryfps.json");
    private static boolean started;

    private TestClient() {}

    /** Runs input lines and returns what the client printed. */
    static synchronized String run(String... lines) throws Exception {
        if (!started) {
            Main.start("create");
            started = true;
        }
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            for (String line : lines) Main.run(line);
        } finally {
            System.setOut(out);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    /** The default file, profile auto at NORMAL pressure, metrics from zero, and a new tick at 60 FPS. */
    static void fresh() throws Exception {
        Files.deleteIfExists(CONFIG);
        run("/factoryfps profile quality", "/factoryfps reset", "/factoryfps reload", "tick 1 60");
    }

    static void writeConfig(String json) throws Exception {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, json);
    }

    /** Starts the client in dir with one JVM option, feeds it input, and returns its output and log. */
    static String runProcess(Path dir, String jvmOption, String input, String... modIds) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                jvmOption, "-cp", System.getProperty("java.class.path"), Main.class.getName());
        builder.command().addAll(List.of(modIds));
        Process process = builder.directory(dir.toFile()).redirectErrorStream(true).start();
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }
}
