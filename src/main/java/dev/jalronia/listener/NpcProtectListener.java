/*
 * Bukkit listener that cancels three kinds of events whenever the target entity is one of the
 * plugin's NPCs: right-click interactions, damage and entity transformation. Each handler asks
 * plugin.npcs() whether the entity belongs to an NPC, and ignores the event when it does not. On a
 * main-hand right-click it also turns the NPC toward the player and sends the configured
 * "interact-hint" message.
 */
package dev.jalronia.listener;

import dev.jalronia.JalroniaPlugin;
import dev.jalronia.npc.Npc;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Keeps NPCs safe and in place: no damage, no right-click interactions,
 * no transformations.
 */
public final class NpcProtectListener implements Listener {
    private static final MiniMessage MM = MiniMessage.miniMessage();
    private final JalroniaPlugin plugin;

    public NpcProtectListener(JalroniaPlugin plugin) { this.plugin = plugin; }

    @EventHandler
    public void onInteract(PlayerInteractEntityEvent event) {
        Entity entity = event.getRightClicked();
        // A null result means the entity is not an NPC, and the event is left untouched.
        Npc npc = plugin.npcs().fromEntity(entity);
        if (npc == null) return;
        // Cancelled for both hands, so off-hand clicks cannot interact either.
        event.setCancelled(true);
        // Bukkit fires this event once per hand, so reacting only to the main hand avoids a
        // doubled turn and hint.
        if (event.getHand() == EquipmentSlot.HAND) {
            plugin.npcs().faceTowards(npc, event.getPlayer().getLocation());
            // The NPC's name replaces %npc% in the configured text, and the result is then parsed
            // as MiniMessage.
            event.getPlayer().sendMessage(MM.deserialize(plugin.settings().message("interact-hint")
                    .replace("%npc%", npc.name())));
        }
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        if (plugin.npcs().isNpcEntity(event.getEntity())) {
            // Every damage cause is cancelled, not only attacks by players.
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onTransform(EntityTransformEvent event) {
        // an NPC entity must never turn into a different entity
        if (plugin.npcs().isNpcEntity(event.getEntity())) {
            event.setCancelled(true);
        }
    }
}
