// Stand-in for the Paper API (no Paper jar is served here): only what JALRONIA and the stand-in server call.
package org.bukkit;

/** The stand-in world keeps every chunk loaded. */
public final class Chunk {
    public boolean load() { return true; }
}
