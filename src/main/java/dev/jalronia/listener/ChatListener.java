package dev.jalronia.listener;

import dev.jalronia.JalroniaPlugin;
import dev.jalronia.npc.Npc;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Proximity chat: a player's chat line near an NPC is also a question to that NPC. The chat line
 * itself still goes out to everyone.
 */
public final class ChatListener implements Listener {
    private final JalroniaPlugin plugin;

    public ChatListener(JalroniaPlugin plugin) { this.plugin = plugin; }

    /** Paper fires this off the main thread, so the NPC lookup and the request run on the main thread. */
    @EventHandler
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // Players without jalronia.talk still chat as normal; only the NPC question is skipped.
        if (!player.hasPermission("jalronia.talk")) return;
        // The message is flattened to plain text here, so the scheduled task only carries a
        // string.
        String text = PlainTextComponentSerializer.plainText().serialize(event.message());
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Null when no NPC is within chatRadius; then the line is only ordinary chat.
            Npc npc = plugin.npcs().findNearest(player.getLocation(), plugin.settings().chatRadius());
            if (npc != null) plugin.chat().ask(player, npc, text);
        });
    }
}
