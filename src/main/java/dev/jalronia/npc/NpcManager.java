/*
 * Keeps the NPC registry, loads it from and saves it to npcs.yml, and ties each definition to a
 * live entity. spawnOrRelink finds the entity by its stored UUID or spawns a new one.
 * applyProperties then names it, makes it persistent and invulnerable, and tags it with the
 * lowercased NPC name, which fromEntity reads back to map an entity to its NPC. create, remove and
 * spawnAll write npcs.yml after changing things.
 */
package dev.jalronia.npc;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * Owns the NPC registry and links each NPC definition to an in-world mob.
 * The definition is persistent and the entity is re-found by UUID, or re-spawned
 * (with its chunk loaded) when it is missing.
 */
public final class NpcManager {

    /** npcs.yml is keyed by name, and a name may hold dots, so its paths split on a NUL instead. */
    private static final char PATH_SEPARATOR = '\0';

    private final JavaPlugin plugin;
    /**
     * PDC key under which each NPC entity carries its lowercased name. fromEntity and isNpcEntity
     * depend on it.
     */
    private final NamespacedKey tagKey;
    /**
     * Keyed by lowercased name. Insertion order is kept, so all(), saves and findNearest ties
     * follow load and creation order.
     */
    private final Map<String, Npc> npcs = new LinkedHashMap<>();
    private final File file;
    /**
     * Starts true, so living NPC entities have AI off until setFrozen(false). A change only
     * reaches an entity the next time applyProperties runs on it.
     */
    private boolean frozen = true;

    public NpcManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.tagKey = new NamespacedKey(plugin, "jalronia_name");
        this.file = new File(plugin.getDataFolder(), "npcs.yml");
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    // ---------------------------------------------------------------- persistence

    public void load() {
        // The registry is cleared before reading, so a missing or unreadable file leaves no NPCs
        // registered.
        npcs.clear();
        if (!file.exists()) return;
        YamlConfiguration yml = new YamlConfiguration();
        // Must match save(), or names containing dots would be read back as nested sections.
        yml.options().pathSeparator(PATH_SEPARATOR);
        try {
            yml.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().severe("Could not load npcs.yml: " + e.getMessage());
            return;
        }
        for (String name : yml.getKeys(false)) {
            ConfigurationSection s = yml.getConfigurationSection(name);
            if (s == null) continue;
            EntityType type;
            try {
                // A missing type defaults to VILLAGER, and a name that is not an EntityType
                // constant falls back to it through the catch.
                type = EntityType.valueOf(s.getString("entity-type", "VILLAGER").toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                type = EntityType.VILLAGER;
            }
            // The world defaults to "world". An NPC whose world is not loaded is skipped and not
            // registered.
            World world = Bukkit.getWorld(s.getString("world", "world"));
            if (world == null) {
                plugin.getLogger().warning("NPC '" + name + "': world not found, skipping");
                continue;
            }
            Location loc = new Location(world, s.getDouble("x"), s.getDouble("y"), s.getDouble("z"),
                    (float) s.getDouble("yaw"), (float) s.getDouble("pitch"));
            Npc npc = new Npc(name, s.getString("persona", ""), type, loc);
            npc.setProviderKey(s.getString("provider", null));
            npc.setModelOverride(s.getString("model", null));
            npc.setToolsEnabled(s.getBoolean("tools", true));
            npc.setGreet(s.getBoolean("greet", true));
            // A missing or malformed UUID leaves the link empty, so the next spawnOrRelink spawns
            // a fresh entity.
            String uuid = s.getString("entity-uuid", null);
            if (uuid != null) {
                try {
                    npc.setEntityUuid(UUID.fromString(uuid));
                } catch (IllegalArgumentException ignored) {
                    // invalid uuid string; leave null
                }
            }
            npcs.put(name.toLowerCase(Locale.ROOT), npc);
        }
    }

    public void save() {
        YamlConfiguration yml = new YamlConfiguration();
        yml.options().pathSeparator(PATH_SEPARATOR);
        for (Npc npc : npcs.values()) {
            // The section uses the original-case name. Keys set to null are left out of the file,
            // which is how an unset provider, model or UUID is stored.
            ConfigurationSection s = yml.createSection(npc.name());
            s.set("persona", npc.persona());
            s.set("provider", npc.providerKey());
            s.set("model", npc.modelOverride());
            s.set("tools", npc.toolsEnabled());
            s.set("greet", npc.greet());
            s.set("entity-type", npc.entityType().name());
            Location loc = npc.location();
            // No position is written while the NPC's world is not loaded.
            if (loc != null) {
                s.set("world", npc.worldName());
                s.set("x", loc.getX());
                s.set("y", loc.getY());
                s.set("z", loc.getZ());
                s.set("yaw", (double) loc.getYaw());
                s.set("pitch", (double) loc.getPitch());
            }
            s.set("entity-uuid", npc.entityUuid() == null ? null : npc.entityUuid().toString());
        }
        try {
            yml.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save npcs.yml: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------- entity lifecycle

    /** Re-link or (re)spawn every NPC. Safe to call repeatedly. */
    public void spawnAll() {
        for (Npc npc : npcs.values()) {
            spawnOrRelink(npc);
        }
        // Saved because spawnOrRelink may have replaced entity UUIDs.
        save();
    }

    /**
     * Removes the entities but keeps the registry and stored UUIDs. The next spawnAll spawns
     * replacements, because the old UUIDs no longer resolve.
     */
    public void despawnAll() {
        for (Npc npc : npcs.values()) {
            Entity e = resolveEntity(npc);
            if (e != null) e.remove();
        }
    }

    public void spawnOrRelink(Npc npc) {
        Location loc = npc.location();
        if (loc == null) return;
        // Loading the chunk first lets Bukkit.getEntity find an entity stored there and lets a
        // spawn take place.
        loc.getChunk().load();

        Entity existing = (npc.entityUuid() == null) ? null : Bukkit.getEntity(npc.entityUuid());
        // Properties are reapplied even to a live entity, so name, frozen-state and tag changes
        // reach it.
        if (existing != null && !existing.isDead()) {
            applyProperties(existing, npc);
            return;
        }
        // The new UUID is set only in memory. create and spawnAll save it afterwards.
        Entity entity = loc.getWorld().spawnEntity(loc, npc.entityType());
        npc.setEntityUuid(entity.getUniqueId());
        applyProperties(entity, npc);
    }

    private void applyProperties(Entity entity, Npc npc) {
        entity.customName(Component.text(npc.name(), NamedTextColor.GOLD));
        entity.setCustomNameVisible(true);
        entity.setPersistent(true);
        entity.setInvulnerable(true);
        // Stored lowercased so fromEntity can use it directly as the registry key.
        entity.getPersistentDataContainer().set(tagKey, PersistentDataType.STRING, npc.name().toLowerCase(Locale.ROOT));
        if (entity instanceof Mob mob) {
            mob.setRemoveWhenFarAway(false);
        }
        if (entity instanceof LivingEntity living) {
            living.setAI(!frozen);
        }
    }

    public Npc create(String name, EntityType type, Location loc) {
        Npc npc = new Npc(name, "", type, loc);
        // An existing NPC whose name differs only in case is replaced in the map.
        npcs.put(name.toLowerCase(Locale.ROOT), npc);
        spawnOrRelink(npc);
        save();
        return npc;
    }

    public boolean remove(String name) {
        Npc npc = npcs.remove(name.toLowerCase(Locale.ROOT));
        if (npc == null) return false;
        Entity e = resolveEntity(npc);
        if (e != null) e.remove();
        save();
        return true;
    }

    // ---------------------------------------------------------------- queries

    public Npc get(String name) {
        return npcs.get(name.toLowerCase(Locale.ROOT));
    }

    public Collection<Npc> all() {
        // A live view of the registry, not a copy.
        return npcs.values();
    }

    public Entity resolveEntity(Npc npc) {
        if (npc.entityUuid() == null) return null;
        Entity e = Bukkit.getEntity(npc.entityUuid());
        // Dead entities count as absent, so callers get null.
        return (e == null || e.isDead()) ? null : e;
    }

    /** Resolve the NPC a given entity belongs to, via PDC tag. */
    public Npc fromEntity(Entity entity) {
        String tag = entity.getPersistentDataContainer().get(tagKey, PersistentDataType.STRING);
        return tag == null ? null : npcs.get(tag);
    }

    public boolean isNpcEntity(Entity entity) {
        return entity.getPersistentDataContainer().has(tagKey, PersistentDataType.STRING);
    }

    public Npc findNearest(Location loc, double radius) {
        // Compares squared distances. With radius 5, best starts at 25; an NPC 3 blocks away gives
        // 9, qualifies, and tightens best to 9. With <=, an NPC exactly on the radius counts, and
        // on a tie the later one in registry order wins.
        double best = radius * radius;
        Npc found = null;
        for (Npc npc : npcs.values()) {
            Entity e = resolveEntity(npc);
            // Worlds are compared by reference, and entities in other worlds are ignored.
            if (e == null || e.getWorld() != loc.getWorld()) continue;
            double d = e.getLocation().distanceSquared(loc);
            if (d <= best) {
                best = d;
                found = npc;
            }
        }
        return found;
    }

    public void faceTowards(Npc npc, Location target) {
        Entity e = resolveEntity(npc);
        if (e == null) return;
        Location loc = e.getLocation();
        Vector dir = target.toVector().subtract(loc.toVector());
        // When the two points are under 0.1 blocks apart the direction is undefined, so the entity
        // keeps its current facing.
        if (dir.lengthSquared() < 0.01) return;
        loc.setDirection(dir);
        // Teleporting to its own spot with the new direction is what applies the rotation.
        e.teleport(loc);
    }
}
