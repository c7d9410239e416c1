// Stand-in for the Paper API.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the one running server. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    /**
     * Replaces a set server; Bukkit throws.
     */
    public static void setServer(Server running) { server = running; }
    public static Server getServer() { return server; }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static Entity getEntity(UUID id) { return server.getEntity(id); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
}
