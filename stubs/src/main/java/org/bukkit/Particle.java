// Stand-in for the Paper API.
package org.bukkit;

public enum Particle {
    HAPPY_VILLAGER, ANGRY_VILLAGER, HEART
}
