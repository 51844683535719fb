// Stand-in for Minecraft's Component (stubs/: not the game's code): translatable text only.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import net.neoforged.fml.ModList;

public final class Component {
    private final String key;
    private final Object[] args;

    private Component(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, args);
    }

    /**
     * Looks the key up in assets/MODID/lang/en_us.json of each loaded mod and fills %s, %1$s and %% with the
     * arguments as strings; an unknown key shows as the key.
     */
    public String getString() {
        for (String modId : ModList.get().getModIds()) {
            InputStream lang = Component.class.getClassLoader().getResourceAsStream("assets/" + modId + "/lang/en_us.json");
            if (lang == null) continue;
            try (InputStreamReader reader = new InputStreamReader(lang, StandardCharsets.UTF_8)) {
                JsonObject entries = JsonParser.parseReader(reader).getAsJsonObject();
                if (entries.has(key)) {
                    return String.format(Locale.ROOT, entries.get(key).getAsString(),
                            Arrays.stream(args).map(String::valueOf).toArray());
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return key;
    }
}
