// Stand-in for the Paper API.
package org.bukkit.command;

import java.util.List;

import net.kyori.adventure.text.Component;

/** A command that a plugin.yml declares, handed to the executor that the plug-in sets. */
public final class PluginCommand extends Command {
    private final String usage;
    private TabExecutor executor;
    private TabExecutor completer;

    public PluginCommand(String name, String usage) {
        super(name);
        this.usage = usage;
    }

    public void setExecutor(TabExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabExecutor completer) { this.completer = completer; }

    /** Runs the executor; when there is none or it returns false, the usage line is sent. */
    public void execute(CommandSender sender, String label, String[] args) {
        // No permission check here, which Bukkit runs first.
        if (executor == null || !executor.onCommand(sender, this, label, args)) {
            sender.sendMessage(Component.text(usage.replace("<command>", label)));
        }
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, args);
    }
}
