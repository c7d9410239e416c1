// Stand-in for the Paper API (no Paper jar is served here): only what JALRONIA and the stand-in server call.
package org.bukkit.block;

/** A block of the stand-in world, whose ground is all plains. */
public final class Block {
    public Biome getBiome() { return Biome.PLAINS; }
}
