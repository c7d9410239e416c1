package dev.jalronia.chat;

import dev.jalronia.JalroniaPlugin;
import dev.jalronia.config.Settings;
import dev.jalronia.npc.Npc;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Periodically checks which players are near greet-enabled NPCs and triggers a
 * proximity greeting when a player arrives, with a cooldown per NPC and player.
 */
public final class GreetingTask extends BukkitRunnable {

    private final JalroniaPlugin plugin;
    /** "npcName:playerUuid" pairs that were near the last tick (so a greeting only fires when the player arrives). */
    private final Set<String> currentlyNear = new HashSet<>();
    /** Last greeting time per "npcName:playerUuid". */
    private final Map<String, Long> lastGreeted = new ConcurrentHashMap<>();

    public GreetingTask(JalroniaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        Settings settings = plugin.settings();
        if (!settings.greetingEnabled()) return;

        double r2 = settings.greetingRadius() * settings.greetingRadius();
        // For example, a cooldown of 5 minutes becomes 300000 ms.
        long cooldownMs = settings.greetingCooldownMinutes() * 60_000L;
        long now = System.currentTimeMillis();

        Set<String> nearNow = new HashSet<>();
        for (Npc npc : plugin.npcs().all()) {
            if (!npc.greet()) continue;
            Entity entity = plugin.npcs().resolveEntity(npc);
            if (entity == null) continue;
            for (Player player : entity.getWorld().getPlayers()) {
                if (player.getLocation().distanceSquared(entity.getLocation()) > r2) continue;
                String key = npc.name() + ":" + player.getUniqueId();
                nearNow.add(key);
                // Greets only on arrival: a player who stays in range is not greeted again each
                // tick.
                if (currentlyNear.contains(key)) continue; // already near last tick
                Long last = lastGreeted.get(key);
                if (last != null && now - last < cooldownMs) continue;
                // Skips players who already have a request running with this NPC. lastGreeted is
                // not set, so the greeting is tried again once the player next arrives.
                if (plugin.chat().isBusy(player.getUniqueId(), npc)) continue;
                lastGreeted.put(key, now);
                plugin.chat().greet(player, npc);
            }
        }
        // The near set is rebuilt each tick, so a player who leaves range can trigger a greeting
        // on return once the cooldown allows.
        currentlyNear.clear();
        currentlyNear.addAll(nearNow);
    }
}
