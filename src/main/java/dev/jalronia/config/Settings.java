/*
 * Reads a Bukkit configuration once, in the constructor, into final fields, and exposes them
 * through plain accessors. Provider sections become ProviderConfig entries keyed by their
 * lowercased name. Chat, greeting and tool options fall back to built-in defaults when a key is
 * absent. Problems that would otherwise go unnoticed are logged as warnings and do not stop
 * construction: no providers, an undefined default provider, or an unknown item name. Messages are
 * copied verbatim, and any key that was not configured resolves to a red placeholder.
 */
package dev.jalronia.config;

import dev.jalronia.llm.GenSettings;
import dev.jalronia.llm.ProviderConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Parsed view of config.yml.
 */
public final class Settings {
    /**
     * Insertion-ordered so providers keep the order of config.yml; keys are always lowercase, so
     * lookups must lowercase too.
     */
    private final Map<String, ProviderConfig> providers = new LinkedHashMap<>();
    private final String defaultProvider;

    private final double chatRadius;
    private final double replyRadius;
    private final int memoryMessages;
    private final int cooldownSeconds;
    private final boolean showThinking;
    private final boolean frozen;
    private final boolean streaming;
    private final String replySound;
    private final GenSettings gen;
    private final String systemPromptTemplate;
    private final Map<String, String> messages = new HashMap<>();

    private final boolean greetingEnabled;
    private final double greetingRadius;
    private final int greetingCooldownMinutes;

    private final boolean toolsEnabled;
    private final int toolMaxRounds;
    private final int maxGiveAmount;
    private final Set<Material> allowedItems = new HashSet<>();
    private final boolean allowAllItems;

    public Settings(FileConfiguration cfg, Logger log) {
        ConfigurationSection provSec = cfg.getConfigurationSection("providers");
        if (provSec != null) {
            for (String key : provSec.getKeys(false)) {
                ConfigurationSection p = provSec.getConfigurationSection(key);
                // A provider key whose value is a scalar rather than a section is skipped
                // silently.
                if (p == null) continue;
                Map<String, String> headers = new LinkedHashMap<>();
                ConfigurationSection h = p.getConfigurationSection("extra-headers");
                if (h != null) {
                    // Header names keep their case and config order; a missing value becomes an
                    // empty string.
                    for (String hk : h.getKeys(false)) headers.put(hk, h.getString(hk, ""));
                }
                // The key is lowercased for both the map and the ProviderConfig, so "OpenAI" and
                // "openai" collide and the later section replaces the earlier one. Type defaults
                // to "openai"; URL, key and model default to empty strings.
                providers.put(key.toLowerCase(), new ProviderConfig(
                        key.toLowerCase(),
                        p.getString("type", "openai"),
                        p.getString("base-url", ""),
                        p.getString("api-key", ""),
                        p.getString("model", ""),
                        headers));
            }
        }
        if (providers.isEmpty()) {
            log.warning("No providers defined in config.yml!");
        }
        // Lowercased to match the provider map keys; falls back to "ollama" when absent.
        defaultProvider = cfg.getString("default-provider", "ollama").toLowerCase();
        // Checked only when providers exist, so an empty config logs one warning, not two. An
        // undefined default still lets construction finish, and provider(null) then returns null.
        if (!providers.isEmpty() && !providers.containsKey(defaultProvider)) {
            log.warning("default-provider '" + defaultProvider + "' is not defined in providers!");
        }

        chatRadius = cfg.getDouble("chat.radius", 10.0);
        replyRadius = cfg.getDouble("chat.reply-radius", 20.0);
        memoryMessages = cfg.getInt("chat.memory-messages", 20);
        cooldownSeconds = cfg.getInt("chat.cooldown-seconds", 2);
        showThinking = cfg.getBoolean("chat.show-thinking", true);
        frozen = cfg.getBoolean("chat.frozen", true);
        streaming = cfg.getBoolean("chat.streaming", true);
        replySound = cfg.getString("chat.reply-sound", "entity.villager.ambient");
        // Defaults are 300 max tokens, temperature 0.8 and a 120-second request timeout.
        gen = new GenSettings(
                cfg.getInt("chat.max-tokens", 300),
                cfg.getDouble("chat.temperature", 0.8),
                cfg.getInt("chat.timeout-seconds", 120));
        // The default template contains the %name% and %persona% placeholders; they are not
        // substituted here.
        systemPromptTemplate = cfg.getString("system-prompt", "You are %name%. %persona%");

        greetingEnabled = cfg.getBoolean("greeting.enabled", true);
        greetingRadius = cfg.getDouble("greeting.radius", 6.0);
        greetingCooldownMinutes = cfg.getInt("greeting.cooldown-minutes", 10);

        toolsEnabled = cfg.getBoolean("tools.enabled", true);
        toolMaxRounds = cfg.getInt("tools.max-rounds", 4);
        maxGiveAmount = cfg.getInt("tools.max-give-amount", 16);
        // A "*" entry anywhere in the list allows every material, while the remaining entries are
        // still parsed and warned about. Unknown names, for which matchMaterial returns null, are
        // logged and dropped.
        boolean all = false;
        for (String item : cfg.getStringList("tools.allowed-items")) {
            if (item.equals("*")) { all = true; continue; }
            Material mat = Material.matchMaterial(item);
            if (mat != null) allowedItems.add(mat);
            else log.warning("tools.allowed-items: unknown material '" + item + "'");
        }
        // Assigned from a local variable because the final field can be set only once, after the
        // loop.
        allowAllItems = all;

        ConfigurationSection msgSec = cfg.getConfigurationSection("messages");
        if (msgSec != null) {
            // Message keys keep their case, unlike provider keys.
            for (String key : msgSec.getKeys(false)) messages.put(key, msgSec.getString(key, ""));
        }
    }

    public Map<String, ProviderConfig> providers() { return providers; }

    /**
     * A null key selects the default provider; any other key is lowercased first. Returns null
     * when no such provider exists.
     */
    public ProviderConfig provider(String key) {
        return providers.get(key == null ? defaultProvider : key.toLowerCase());
    }

    public String defaultProvider() { return defaultProvider; }
    public double chatRadius() { return chatRadius; }
    public double replyRadius() { return replyRadius; }
    public int memoryMessages() { return memoryMessages; }
    public int cooldownSeconds() { return cooldownSeconds; }
    public boolean showThinking() { return showThinking; }
    public boolean frozen() { return frozen; }
    public boolean streaming() { return streaming; }
    public String replySound() { return replySound; }
    public GenSettings gen() { return gen; }
    public String systemPromptTemplate() { return systemPromptTemplate; }
    public boolean greetingEnabled() { return greetingEnabled; }
    public double greetingRadius() { return greetingRadius; }
    public int greetingCooldownMinutes() { return greetingCooldownMinutes; }
    public boolean toolsEnabled() { return toolsEnabled; }
    public int toolMaxRounds() { return toolMaxRounds; }
    public int maxGiveAmount() { return maxGiveAmount; }

    public boolean isItemAllowed(Material mat) {
        // With "*" configured this is true for any argument, including null; otherwise only
        // materials listed in the config pass.
        return allowAllItems || allowedItems.contains(mat);
    }

    /**
     * An unconfigured key yields visible text instead of null, for example message("foo") gives
     * "<red>missing message: foo</red>".
     */
    public String message(String key) {
        return messages.getOrDefault(key, "<red>missing message: " + key + "</red>");
    }
}
