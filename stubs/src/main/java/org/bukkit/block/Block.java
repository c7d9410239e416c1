// Stand-in for the Paper API.
package org.bukkit.block;

/** A block of the stand-in world, whose ground is all plains. */
public final class Block {
    public Biome getBiome() { return Biome.PLAINS; }
}
