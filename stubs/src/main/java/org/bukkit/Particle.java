// Stand-in for the Paper API (no Paper jar is served here): only what JALRONIA and the stand-in server call.
package org.bukkit;

public enum Particle {
    HAPPY_VILLAGER, ANGRY_VILLAGER, HEART
}
