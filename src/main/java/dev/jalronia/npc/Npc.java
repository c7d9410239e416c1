/*
 * Holds one NPC as mutable data: its name, persona text, optional provider and model settings, two
 * flags, the entity type, a saved position, and the UUID of the entity standing in for it. The
 * position is kept as a world name plus coordinates rather than a Location. location() rebuilds it
 * on demand and yields null while that world is not loaded.
 */
package dev.jalronia.npc;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;

/** A single AI NPC: its identity, persona and currently linked mob. */
public final class Npc {

    /**
     * Final and kept as written, for display and saving. NpcManager keys its map by the lowercased
     * form instead.
     */
    private final String name;
    private String persona;
    private String providerKey;
    private String modelOverride;
    private EntityType entityType;
    private String worldName;
    private double x, y, z;
    private float yaw, pitch;
    /**
     * Null until an entity is spawned or linked. It can still name an entity that has since died
     * or been removed, so lookups must check.
     */
    private UUID entityUuid;
    private boolean toolsEnabled = true;
    /** Whether the NPC greets players. */
    private boolean greet = true;

    public Npc(String name, String persona, EntityType entityType, Location loc) {
        this.name = name;
        this.persona = persona;
        this.entityType = entityType;
        setLocation(loc);
    }

    public void setLocation(Location loc) {
        // loc must carry a world, or getWorld() returns null and this call throws.
        this.worldName = loc.getWorld().getName();
        this.x = loc.getX();
        this.y = loc.getY();
        this.z = loc.getZ();
        this.yaw = loc.getYaw();
        this.pitch = loc.getPitch();
    }

    public Location location() {
        World w = Bukkit.getWorld(worldName);
        return w == null ? null : new Location(w, x, y, z, yaw, pitch);
    }

    public String name() {
        return name;
    }

    public String persona() {
        return persona;
    }

    public void setPersona(String persona) {
        this.persona = persona;
    }

    public String providerKey() {
        return providerKey;
    }

    public void setProviderKey(String providerKey) {
        this.providerKey = providerKey;
    }

    public String modelOverride() {
        return modelOverride;
    }

    public void setModelOverride(String modelOverride) {
        this.modelOverride = modelOverride;
    }

    public EntityType entityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public String worldName() {
        return worldName;
    }

    public UUID entityUuid() {
        return entityUuid;
    }

    public void setEntityUuid(UUID entityUuid) {
        this.entityUuid = entityUuid;
    }

    public boolean toolsEnabled() {
        return toolsEnabled;
    }

    public void setToolsEnabled(boolean toolsEnabled) {
        this.toolsEnabled = toolsEnabled;
    }

    public boolean greet() {
        return greet;
    }

    public void setGreet(boolean greet) {
        this.greet = greet;
    }
}
