// Stand-in for Minecraft's ResourceLocation (stubs/: not the game's code).
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {
    /** "create:steam" has namespace create; an id with no colon is in minecraft. */
    public static ResourceLocation parse(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new ResourceLocation("minecraft", id)
                : new ResourceLocation(id.substring(0, colon), id.substring(colon + 1));
    }

    public String getNamespace() { return namespace; }

    public String getPath() { return path; }
}
