// Stand-in for the Paper API.
package org.bukkit.event;

/** Every event that JALRONIA handles can be cancelled, so the state sits here. */
public abstract class Event {
    private volatile boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
