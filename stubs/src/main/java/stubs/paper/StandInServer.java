/*
 * Stand-in for a Paper server (no server can be had here): the host's part, as Paper does it, for
 * running and testing JALRONIA. One world named "world", a main thread ticking 20 times a second,
 * plug-ins loaded through their plugin.yml, and a console that types commands and plays players.
 */
package stubs.paper;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads plug-ins from each class loader's plugin.yml, enables them through the scheduler's runNow,
 * and sends each console line through handle on that same path; handle either scripts a player,
 * entity or world action or passes the line on as a command. Chat events alone run on the separate
 * single chat thread.
 */
public final class StandInServer {
    private final File dir;
    private final Server server;
    private final World world;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    /** Paper fires chat events off the main thread, one message after the other. */
    private final ExecutorService chatThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Async Chat Thread");
        t.setDaemon(true);
        return t;
    });
    /** The console has every permission; its replies print plain. */
    private final CommandSender console = new CommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public void sendMessage(Component message) { server.print(plain(message)); }
    };

    public StandInServer(File dir, Consumer<String> out) {
        this.dir = dir;
        this.server = new Server(out);
        this.world = server.getWorld("world");
        Bukkit.setServer(server);
    }

    /** Usage: StandInServer [serverDir]; loads every jar in serverDir/plugins and reads the console. */
    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer(new File(args.length > 0 ? args[0] : "run"), System.out::println);
        File[] jars = new File(s.dir, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            s.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        s.start();
        System.out.println("Done. Type a command, or stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.strip().equals("stop")) {
            if (!line.isBlank()) s.run(line);
        }
        s.stop();
        System.exit(0);
    }

    /** Loads the plug-in whose plugin.yml the class loader holds: main class, commands, permissions. */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws Exception {
        Map<String, Object> desc;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("no plugin.yml");
            desc = new Yaml().load(in);
        }
        String name = String.valueOf(desc.get("name"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(desc.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(server, name, new File(dir, "plugins/" + name), logger(name));
        ((Map<String, Map<String, Object>>) desc.getOrDefault("commands", Map.of())).forEach((cmd, spec) ->
                server.addCommand(new PluginCommand(cmd, String.valueOf(spec.getOrDefault("usage", "/" + cmd)))));
        ((Map<String, Map<String, Object>>) desc.getOrDefault("permissions", Map.of())).forEach((perm, spec) ->
                server.getPluginManager().addPermission(perm, String.valueOf(spec.getOrDefault("default", "op"))));
        plugin.getLogger().info("Loading " + name + " v" + desc.get("version"));
        plugins.add(plugin);
    }

    public void start() throws InterruptedException, ExecutionException {
        server.getScheduler().start();
        server.getScheduler().runNow(() -> plugins.forEach(p -> {
            p.getLogger().info("Enabling " + p.getName());
            try {
                p.onEnable();
            } catch (RuntimeException e) {
                // A failing onEnable is only logged here and the plug-in stays in the list, so
                // stop still calls its onDisable; Bukkit's plugin manager instead disables a
                // plug-in whose enabling throws.
                p.getLogger().log(Level.SEVERE, "Error enabling " + p.getName() + ": " + e, e);
            }
        }));
    }

    public void stop() throws InterruptedException, ExecutionException {
        server.getScheduler().runNow(() -> plugins.forEach(p -> {
            p.getLogger().info("Disabling " + p.getName());
            p.onDisable();
        }));
        server.getScheduler().shutdown();
        chatThread.shutdownNow();
    }

    public void run(String line) throws InterruptedException, ExecutionException {
        server.getScheduler().runNow(() -> {
            try {
                handle(line.stripLeading());
            } catch (RuntimeException e) {
                server.print("Error: " + e);
            }
        });
    }

    private void handle(String line) {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "join" -> join(w);
            case "op", "deop" -> player(w[1]).setOp(w[0].equals("op"));
            case "as" -> dispatch(player(w[1]), rest(line, 2));
            case "tab" -> tab(line.substring(3).stripLeading());
            case "chat" -> chat(player(w[1]), rest(line, 2));
            case "tp" -> player(w[1]).teleport(at(w, 2));
            case "give" -> player(w[1]).getInventory().addItem(new ItemStack(material(w[2]),
                    w.length > 3 ? Integer.parseInt(w[3]) : 1));
            case "inv" -> server.print(w[1] + ": " + player(w[1]).getInventory());
            case "click" -> server.getPluginManager().callEvent(
                    new PlayerInteractEntityEvent(player(w[1]), entity(w[2]), EquipmentSlot.HAND));
            case "hurt" -> report(new EntityDamageEvent(entity(w[1])), w[1]);
            case "zap" -> report(new EntityTransformEvent(entity(w[1])), w[1]);
            case "time" -> world.setTime(Long.parseLong(w[2]));
            case "weather" -> {
                world.setStorm(!w[1].equals("clear"));
                world.setThundering(w[1].equals("thunder"));
            }
            case "entities" -> world.getEntities().stream().filter(e -> !(e instanceof Player)).forEach(e ->
                    server.print(e.getType() + " '" + plain(e.customName()) + "' at " + e.getLocation()
                            + (e instanceof LivingEntity l ? (l.hasAI() ? " AI on" : " AI off") : "")));
            default -> dispatch(console, line);
        }
    }

    private void join(String[] w) {
        // Without coordinates the player appears at 0, 64, 0 rather than at the world's spawn
        // point, where Paper places a new player.
        Player p = new Player(w[1], w.length >= 5 ? at(w, 2) : new Location(world, 0, 64, 0, 0, 0));
        // Every joining player is made op here, unlike Paper, where a player is op only if the
        // server lists them as one.
        p.setOp(true);
        world.getPlayers().stream().filter(o -> o.getName().equals(w[1])).forEach(world::removeEntity);
        world.addEntity(p);
        server.print(w[1] + " joined the game");
    }

    /** Runs a command line as the sender, as "/jalronia ..." on Paper. */
    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.replaceFirst("^/", "").split(" ");
        PluginCommand command = server.getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + parts[0]));
            return;
        }
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private void tab(String commandLine) {
        String[] parts = commandLine.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = server.getPluginCommand(parts[0]);
        List<String> options = command == null ? List.of()
                : command.tabComplete(console, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        server.print(options.isEmpty() ? "(no completions)" : String.join(", ", options));
    }

    /** Fires the chat event off the main thread; unless cancelled, every player sees the line. */
    private void chat(Player player, String message) {
        chatThread.execute(() -> {
            AsyncChatEvent event = new AsyncChatEvent(player, Component.text(message));
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                world.getPlayers().forEach(p -> p.sendMessage(Component.text("<" + player.getName() + "> " + message)));
            }
        });
    }

    private void report(Event event, String name) {
        server.getPluginManager().callEvent(event);
        server.print(event.getClass().getSimpleName() + " on " + name + ": "
                + (event.isCancelled() ? "cancelled" : "not cancelled"));
    }

    private Player player(String name) {
        return world.getPlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no player " + name + " (join first)"));
    }

    private Entity entity(String name) {
        return world.getEntities().stream()
                .filter(e -> !(e instanceof Player) && plain(e.customName()).startsWith(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no entity named " + name));
    }

    private Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("no item " + name);
        return m;
    }

    private Location at(String[] w, int from) {
        return new Location(world, Double.parseDouble(w[from]), Double.parseDouble(w[from + 1]),
                Double.parseDouble(w[from + 2]), 0, 0);
    }

    private static String rest(String line, int words) {
        String[] parts = line.split("\\s+", words + 1);
        if (parts.length <= words) throw new IllegalArgumentException("missing text after " + line);
        return parts[words];
    }

    private static String plain(Component c) {
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
    }

    private Logger logger(String name) {
        Logger log = Logger.getLogger(name);
        log.setUseParentHandlers(false);
        for (Handler h : log.getHandlers()) log.removeHandler(h);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                server.print("[" + name + "] " + (r.getLevel() == Level.INFO ? "" : r.getLevel() + ": ") + r.getMessage());
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
        return log;
    }
}
