// Stand-in for the Paper API.
package org.bukkit;

/** The stand-in world keeps every chunk loaded. */
public final class Chunk {
    public boolean load() { return true; }
}
