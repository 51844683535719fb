// Stand-in for Minecraft's ClientLevel (stubs/: not the game's code): the blocks the host places, air elsewhere.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel {
    private static final BlockState AIR =
            BuiltInRegistries.BLOCK.register(ResourceLocation.parse("minecraft:air"), new Block()).defaultBlockState();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();

    /** The stand-in keeps every position loaded. */
    public boolean isLoaded(BlockPos position) { return true; }

    public BlockState getBlockState(BlockPos position) { return blocks.getOrDefault(position, AIR); }

    public void setBlock(BlockPos position, BlockState state) { blocks.put(position, state); }

    public void addParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        // Every particle goes straight to the particle engine here, while the game's level
        // renderer may first drop one by camera distance or particle setting.
        Minecraft.getInstance().particleEngine.createParticle(options, x, y, z, xSpeed, ySpeed, zSpeed);
    }
}
