// Stand-in for the Paper API.
package org.bukkit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;

/** A flat world that holds its entities, time and weather; sounds and particles are printed. */
public final class World {
    private final Server server;
    private final String name;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private volatile long time;
    private volatile boolean storm;
    private volatile boolean thundering;

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() { return name; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time % 24000; }
    public boolean hasStorm() { return storm; }
    public void setStorm(boolean storm) { this.storm = storm; }
    public boolean isThundering() { return thundering; }
    public void setThundering(boolean thundering) { this.thundering = thundering; }
    public List<Entity> getEntities() { return List.copyOf(entities); }

    public List<Player> getPlayers() {
        return entities.stream().filter(e -> e instanceof Player).map(e -> (Player) e).toList();
    }

    /** Living types spawn as mobs. */
    public Entity spawnEntity(Location loc, EntityType type) {
        // Every living type becomes a plain Mob; Bukkit spawns the type's own class.
        Entity entity = type.isAlive() ? new Mob(type, loc) : new Entity(type, loc);
        addEntity(entity);
        return entity;
    }

    public void addEntity(Entity entity) { entities.add(entity); }
    public void removeEntity(Entity entity) { entities.remove(entity); }

    /**
     * Volume and pitch are ignored here; Bukkit uses them for range and tone.
     */
    public void playSound(Location loc, String sound, float volume, float pitch) {
        server.print("(sound " + sound + " at " + loc + ")");
    }

    public void spawnParticle(Particle particle, Location loc, int count) {
        server.print("(particles " + count + "x " + particle + " at " + loc + ")");
    }
}
