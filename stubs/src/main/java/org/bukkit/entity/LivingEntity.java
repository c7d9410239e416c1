// Stand-in for the Paper API.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class LivingEntity extends Entity {
    private volatile boolean ai = true;

    protected LivingEntity(UUID uuid, EntityType type, Location location) {
        super(uuid, type, location);
    }

    public boolean hasAI() { return ai; }
    public void setAI(boolean ai) { this.ai = ai; }
    /**
     * Always 20; Paper gives the current health.
     */
    public double getHealth() { return 20; }
}
