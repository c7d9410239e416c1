// Stand-in for the Paper API.
package org.bukkit.command;

import java.util.List;

/** Runs a command and completes its arguments. */
public interface TabExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
