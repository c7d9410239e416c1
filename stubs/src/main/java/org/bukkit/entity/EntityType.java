// Stand-in for the Paper API.
package org.bukkit.entity;

/** Only the types that the README and the tests name. */
public enum EntityType {
    VILLAGER(true, true), ZOMBIE(true, true), ARROW(true, false), PLAYER(false, true);

    private final boolean spawnable;
    private final boolean alive;

    EntityType(boolean spawnable, boolean alive) {
        this.spawnable = spawnable;
        this.alive = alive;
    }

    public boolean isSpawnable() { return spawnable; }
    public boolean isAlive() { return alive; }
}
