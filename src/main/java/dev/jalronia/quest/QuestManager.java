/*
 * Reads quest definitions from quests.yml and tracks, per player, which quests are active or
 * completed, storing that in quest-data.yml. load() rebuilds both the definitions and the progress
 * map from disk. setStatus changes one entry and immediately rewrites the whole data file through
 * save(). Quest ids are lowercased when stored and on every lookup, so callers may use any case.
 */
package dev.jalronia.quest;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads quest definitions from quests.yml and tracks per-player/quest status
 * (in quest-data.yml).
 */
public final class QuestManager {

    private final JavaPlugin plugin;

    public enum Status { ACTIVE, COMPLETED }

    /**
     * Keyed by lowercased id, in file order.
     */
    private final Map<String, Quest> quests = new LinkedHashMap<>();
    // playerUuid -> questId -> status
    private final Map<UUID, Map<String, Status>> progress = new ConcurrentHashMap<>();
    private final File dataFile;

    public QuestManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "quest-data.yml");
    }

    public void load() {
        quests.clear();
        File defFile = new File(plugin.getDataFolder(), "quests.yml");
        if (!defFile.exists()) {
            // Copies the bundled default into the data folder on first run, leaving an existing
            // file untouched.
            plugin.saveResource("quests.yml", false);
        }
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(defFile);
        ConfigurationSection root = yml.getConfigurationSection("quests");
        if (root != null) {
            for (String id : root.getKeys(false)) {
                ConfigurationSection s = root.getConfigurationSection(id);
                if (s == null) continue;
                // Both items must resolve to a Material. If either does not, the whole quest is
                // skipped rather than loaded half-filled.
                Material req = Material.matchMaterial(s.getString("require.item", ""));
                Material reward = Material.matchMaterial(s.getString("reward.item", ""));
                if (req == null || reward == null) {
                    plugin.getLogger().warning("quests.yml: quest '" + id + "' has invalid item, skipping");
                    continue;
                }
                // Amounts are clamped, so 0 or -3 becomes 1. The lowercased id is used both as the
                // map key and inside the Quest.
                quests.put(id.toLowerCase(), new Quest(
                        id.toLowerCase(),
                        s.getString("name", id),
                        s.getString("description", ""),
                        req,
                        Math.max(1, s.getInt("require.amount", 1)),
                        reward,
                        Math.max(1, s.getInt("reward.amount", 1))));
            }
        }
        // Progress is rebuilt from the file on each load.
        progress.clear();
        if (dataFile.exists()) {
            YamlConfiguration data = YamlConfiguration.loadConfiguration(dataFile);
            for (String uuidStr : data.getKeys(false)) {
                ConfigurationSection s = data.getConfigurationSection(uuidStr);
                if (s == null) continue;
                try {
                    UUID uuid = UUID.fromString(uuidStr);
                    Map<String, Status> map = new ConcurrentHashMap<>();
                    for (String qid : s.getKeys(false)) {
                        try {
                            // Values must be exact enum names such as "COMPLETED". An invalid
                            // value drops only that one quest entry.
                            map.put(qid, Status.valueOf(s.getString(qid, "ACTIVE")));
                        } catch (IllegalArgumentException ignored) {
                            // skip invalid status values
                        }
                    }
                    // A player whose entries were all invalid still gets an empty map.
                    progress.put(uuid, map);
                } catch (IllegalArgumentException ignored) {
                    // invalid uuid key in data file
                }
            }
        }
        plugin.getLogger().info("Loaded " + quests.size() + " quest(s)");
    }

    public void save() {
        YamlConfiguration data = new YamlConfiguration();
        for (Map.Entry<UUID, Map<String, Status>> e : progress.entrySet()) {
            for (Map.Entry<String, Status> q : e.getValue().entrySet()) {
                // Written at path "<uuid>.<questId>", which load() reads back as one section per
                // player.
                data.set(e.getKey() + "." + q.getKey(), q.getValue().name());
            }
        }
        try {
            data.save(dataFile);
        } catch (IOException ex) {
            plugin.getLogger().severe("Could not save quest-data.yml: " + ex.getMessage());
        }
    }

    public Quest quest(String id) {
        // A null id returns null instead of throwing.
        return id == null ? null : quests.get(id.toLowerCase());
    }

    public Collection<Quest> all() {
        return quests.values();
    }

    /** Status for a player/quest, or null if none is recorded. */
    public Status status(UUID player, String questId) {
        Map<String, Status> map = progress.get(player);
        // questId must be non-null, since it is lowercased before the lookup.
        return map == null ? null : map.get(questId.toLowerCase());
    }

    public void setStatus(UUID player, String questId, Status status) {
        progress.computeIfAbsent(player, k -> new ConcurrentHashMap<>())
                .put(questId.toLowerCase(), status);
        // Every change rewrites the whole file synchronously.
        save();
    }

    public Map<String, Status> playerProgress(UUID player) {
        // Returns the live per-player map when one exists, otherwise an empty immutable map.
        return progress.getOrDefault(player, Map.of());
    }
}
