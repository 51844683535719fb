// Stand-in for Minecraft's Registry (stubs/: not the game's code): ids both ways, filled by the host.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<ResourceLocation, T> byKey = new HashMap<>();
    private final Map<T, ResourceLocation> keys = new HashMap<>();

    public <V extends T> V register(ResourceLocation key, V value) {
        byKey.put(key, value);
        keys.put(value, key);
        return value;
    }

    public T get(ResourceLocation key) { return byKey.get(key); }

    public ResourceLocation getKey(T value) { return keys.get(value); }
}
