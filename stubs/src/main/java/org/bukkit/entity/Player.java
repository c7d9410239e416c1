// Stand-in for the Paper API.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

/** A player, with an offline-mode UUID from the name; messages print as "[to Name] text". */
public final class Player extends LivingEntity implements CommandSender {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private volatile boolean op;

    public Player(String name, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)),
                EntityType.PLAYER, location);
        this.name = name;
    }

    @Override
    public String getName() { return name; }
    public PlayerInventory getInventory() { return inventory; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }

    /** Permissions follow their plugin.yml defaults; an undeclared one is for operators. */
    @Override
    public boolean hasPermission(String permission) {
        // Only plugin.yml defaults count here; Paper also applies permissions granted at runtime.
        return Bukkit.getServer().getPluginManager().hasByDefault(permission, op);
    }

    @Override
    public void sendMessage(Component message) {
        Bukkit.getServer().print("[to " + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }
}
