package dev.jalronia.tools;

import dev.jalronia.JalroniaPlugin;
import dev.jalronia.npc.Npc;

import org.bukkit.entity.Player;

/** Who a tool call is for: the NPC answering and the player talking (null for the console). */
public record ToolContext(JalroniaPlugin plugin, Npc npc, Player player) {

    /**
     * Inventory and quest tools call this first. The message is addressed to the NPC, because the
     * model reads it.
     */
    public Player requirePlayer() {
        if (player == null) throw new IllegalArgumentException("no player is talking to you, only the console");
        return player;
    }
}
