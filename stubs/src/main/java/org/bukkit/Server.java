// Stand-in for the Paper API.
package org.bukkit;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The server's state: one world named "world", the scheduler, listeners, commands and output. */
public final class Server {
    private final World world = new World(this, "world");
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Consumer<String> out;

    public Server(Consumer<String> out) {
        this.out = out;
    }

    public World getWorld(String name) {
        // Exact name only; Bukkit ignores case.
        return world.getName().equals(name) ? world : null;
    }

    public Entity getEntity(UUID id) {
        return world.getEntities().stream().filter(e -> e.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Declares a command from a plugin.yml. */
    public void addCommand(PluginCommand command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
    }

    /** Prints one line of the server's output; called from any thread. */
    public synchronized void print(String line) {
        out.accept(line);
    }
}
