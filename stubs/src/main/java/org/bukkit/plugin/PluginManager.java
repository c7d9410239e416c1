// Stand-in for the Paper API.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Event dispatch to @EventHandler methods, and the permission defaults that plugin.yml declares. */
public final class PluginManager {
    private record Handler(Listener listener, Method method) {}

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are scanned here; Bukkit also registers non-public @EventHandler
        // methods declared on the listener's class.
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                    && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                handlers.add(new Handler(listener, m));
            }
        }
    }

    /** Calls every handler whose parameter accepts the event, on the calling thread. */
    public void callEvent(Event event) {
        // Handlers run in registration order; Bukkit sorts them by EventPriority and skips
        // cancelled events for ignoreCancelled handlers.
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Throwable cause = e.getCause() == null ? e : e.getCause();
                Bukkit.getServer().print("Could not pass " + event.getClass().getSimpleName() + ": " + cause);
            }
        }
    }

    /** Records a permission's default: true, false, op or not op. */
    public void addPermission(String name, String byDefault) {
        permissionDefaults.put(name, byDefault.toLowerCase(Locale.ROOT));
    }

    public boolean hasByDefault(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }
}
