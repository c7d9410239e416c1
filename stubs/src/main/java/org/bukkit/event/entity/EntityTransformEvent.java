// Stand-in for the Paper API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityTransformEvent extends Event {
    private final Entity entity;

    /**
     * Carries no transformed entity or reason.
     */
    public EntityTransformEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }
}
