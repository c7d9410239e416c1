// Stand-in for the Paper API.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Mob extends LivingEntity {
    private boolean removeWhenFarAway = true;

    public Mob(EntityType type, Location location) {
        super(UUID.randomUUID(), type, location);
    }

    /**
     * Only recorded; nothing here despawns a mob.
     */
    public void setRemoveWhenFarAway(boolean remove) { this.removeWhenFarAway = remove; }
}
