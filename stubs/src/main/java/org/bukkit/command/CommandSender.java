// Stand-in for the Paper API.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** The console or a player; messages arrive through Adventure's Audience.sendMessage(Component). */
public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String name);
}
