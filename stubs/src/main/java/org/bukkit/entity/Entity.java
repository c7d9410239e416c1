// Stand-in for the Paper API.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

/** Something in the world, holding its own state. */
public class Entity {
    private final UUID uuid;
    private final EntityType type;
    private volatile Location location;
    private volatile Component customName;
    private boolean customNameVisible;
    private boolean persistent;
    private boolean invulnerable;
    private volatile boolean dead;
    private final PersistentDataContainer data = new PersistentDataContainer();

    public Entity(EntityType type, Location location) {
        this(UUID.randomUUID(), type, location);
    }

    protected Entity(UUID uuid, EntityType type, Location location) {
        this.uuid = uuid;
        this.type = type;
        this.location = location.clone();
    }

    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public boolean isDead() { return dead; }
    public Component customName() { return customName; }
    public void customName(Component name) { this.customName = name; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    /**
     * Always returns true; Paper's teleport can return false, as for an entity that has been
     * removed.
     */
    public boolean teleport(Location to) {
        this.location = to.clone();
        return true;
    }

    public void remove() {
        dead = true;
        getWorld().removeEntity(this);
    }
}
