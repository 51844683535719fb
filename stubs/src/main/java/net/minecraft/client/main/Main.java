// The example client (stubs/: not the game's code). It plays NeoForge's and the game's part for the mods on the
// classpath: loads them, ticks, runs chat commands and spawns particles, from lines on standard input:
//   tick COUNT FPS | block X Y Z ID | particle ID X Y Z COUNT | /command
// Its arguments are more mod ids to list as loaded.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.util.Annotations;

public final class Main {
    private static final Pattern MIXIN_CONFIG = Pattern.compile("config\\s*=\\s*\"([^\"]+)\"");
    private static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();

    private Main() {}

    public static void main(String[] args) throws Exception {
        start(args);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (Minecraft.getInstance().isRunning() && (line = input.readLine()) != null) run(line.trim());
    }

    /**
     * Gives the client a player, a level and a camera at 0 0 0, weaves the mixins and constructs the client mods that
     * META-INF/neoforge.mods.toml files on the classpath hold, each with its own mod bus, then lets them register
     * their commands.
     */
    public static void start(String... extraModIds) throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.player = new LocalPlayer();
        minecraft.level = new ClientLevel();
        minecraft.gameRenderer = new GameRenderer();
        ModList.get().getModIds().addAll(Arrays.asList(extraModIds));
        ClassLoader loader = Main.class.getClassLoader();
        for (URL modsToml : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            URI uri = modsToml.toURI();
            Path toml = uri.getScheme().equals("jar") ? FileSystems.newFileSystem(uri, Map.of()).provider().getPath(uri) : Path.of(uri);
            Matcher configs = MIXIN_CONFIG.matcher(Files.readString(toml));
            while (configs.find()) weave(loader, configs.group(1), minecraft.particleEngine);
            Path root = toml.getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                    String name = root.relativize(file).toString().replace(".class", "").replace('/', '.');
                    Class<?> modClass = Class.forName(name, false, loader);
                    Mod mod = modClass.getAnnotation(Mod.class);
                    if (mod == null || !Arrays.asList(mod.dist()).contains(Dist.CLIENT)) continue;
                    ModList.get().getModIds().add(mod.value());
                    // Only a constructor that takes the mod bus alone is looked up here. NeoForge
                    // also accepts mod constructors that take the mod container or the Dist, in
                    // any combination.
                    modClass.getConstructor(IEventBus.class).newInstance(BusBuilder.builder().build());
                }
            }
        }
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(DISPATCHER));
    }

    /**
     * Stands in for Mixin's weaving: each client mixin of the config that targets ParticleEngine gets its injections
     * at the HEAD of createParticle; @Mixin is read from the class file, as Mixin reads it.
     */
    private static void weave(ClassLoader loader, String config, ParticleEngine engine) throws Exception {
        JsonObject json;
        try (InputStream in = loader.getResourceAsStream(config)) {
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement name : json.getAsJsonArray("client")) {
            String className = json.get("package").getAsString() + "." + name.getAsString();
            ClassNode node = new ClassNode();
            try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
                new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            }
            List<Type> targets = Annotations.getValue(Annotations.getInvisible(node, Mixin.class), "value", true);
            if (!targets.contains(Type.getType(ParticleEngine.class))) continue;
            Class<?> mixinClass = Class.forName(className, true, loader);
            Constructor<?> constructor = mixinClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object mixin = constructor.newInstance();
            for (Method handler : mixinClass.getDeclaredMethods()) {
                Inject inject = handler.getAnnotation(Inject.class);
                if (inject != null && Arrays.asList(inject.method()).contains("createParticle")
                        && inject.at()[0].value().equals("HEAD")) {
                    engine.weaveAtHead(mixin, handler, inject.cancellable());
                }
            }
        }
    }

    /** Runs one line of input. */
    public static void run(String line) {
        Minecraft minecraft = Minecraft.getInstance();
        String[] words = line.split("\\s+");
        try {
            if (line.startsWith("/")) {
                DISPATCHER.execute(line.substring(1), new CommandSourceStack());
            } else if (words[0].equals("tick")) {
                // The FPS is a fixed value given on each input line here, not measured from
                // rendered frames as in the game.
                minecraft.setFps(Integer.parseInt(words[2]));
                for (int count = Integer.parseInt(words[1]); count > 0 && minecraft.isRunning(); count--) {
                    // Only ClientTickEvent.Post is posted here. The game also posts
                    // ClientTickEvent.Pre before each tick, so Pre handlers never run in this
                    // client.
                    NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
                }
            } else if (words[0].equals("block")) {
                Block block = registered(BuiltInRegistries.BLOCK, words[4], Block::new);
                minecraft.level.setBlock(new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                        Integer.parseInt(words[3])), block.defaultBlockState());
            } else if (words[0].equals("particle")) {
                ParticleType type = registered(BuiltInRegistries.PARTICLE_TYPE, words[1], ParticleType::new);
                int before = minecraft.particleEngine.particleCount();
                for (int count = Integer.parseInt(words[5]); count > 0; count--) {
                    minecraft.level.addParticle(type, Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                            Double.parseDouble(words[4]), 0, 0, 0);
                }
                System.out.println("particles made: " + (minecraft.particleEngine.particleCount() - before));
            } else if (!line.isEmpty()) {
                System.out.println("Unknown input: " + line);
            }
        } catch (CommandSyntaxException exception) {
            System.out.println(exception.getMessage());
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException exception) {
            System.out.println("Usage: tick COUNT FPS | block X Y Z ID | particle ID X Y Z COUNT | /command");
        }
    }

    private static <T> T registered(Registry<T> registry, String id, Supplier<T> factory) {
        ResourceLocation key = ResourceLocation.parse(id);
        T value = registry.get(key);
        // Unknown ids are registered on demand here, whereas the game's built-in registries are
        // frozen after startup and refuse new entries.
        return value != null ? value : registry.register(key, factory.get());
    }
}
