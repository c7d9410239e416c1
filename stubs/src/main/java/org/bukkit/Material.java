// Stand-in for the Paper API.
package org.bukkit;

import java.util.Locale;

/** Only the items that config.yml, quests.yml, the README and the tests name. */
public enum Material {
    AIR, APPLE, BREAD, DIAMOND, EMERALD, IRON_INGOT, OAK_LOG, WHEAT;

    /** Matches "bread", "BREAD" or "minecraft:bread"; null when there is no such item. */
    public static Material matchMaterial(String name) {
        String id = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_');
        for (Material m : values()) {
            if (m.name().equals(id)) return m;
        }
        return null;
    }

    public boolean isAir() { return this == AIR; }
}
