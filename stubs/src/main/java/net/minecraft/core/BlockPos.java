// Stand-in for Minecraft's BlockPos (stubs/: not the game's code).
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
    /** Packs x and z into 26 bits each and y into the low 12 bits. */
    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (y & 0xFFFL);
    }
}
