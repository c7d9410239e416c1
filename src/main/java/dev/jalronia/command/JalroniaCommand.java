/*
 * Runs the /jalronia command and its tab completion. onCommand lowercases the first argument,
 * sends "talk" and "quest" to handlers that check jalronia.talk themselves, and gates every other
 * subcommand behind jalronia.admin before a switch picks the handler. Most handlers follow the
 * same steps: check the argument count, look up the NPC by name through plugin.npcs(), change it,
 * then call save() so the change is stored. Some handlers also clear that NPC's conversation
 * memory through plugin.conversations(). onTabComplete suggests subcommands, NPC names, on/off,
 * provider keys or living spawnable entity types, and filter() narrows each list by a
 * case-insensitive prefix.
 */
package dev.jalronia.command;

import dev.jalronia.JalroniaPlugin;
import dev.jalronia.npc.Npc;
import dev.jalronia.quest.Quest;
import dev.jalronia.quest.QuestManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/**
 * Handles /jalronia: "talk" and "quest" are routed before the admin check and do their own jalronia.talk
 * check; every other subcommand needs jalronia.admin. Every path returns true, so Bukkit never prints
 * the plugin.yml usage line.
 */
public final class JalroniaCommand implements TabExecutor {

    /**
     * Offered as first-argument completions; holds the twelve switch cases plus "talk" and
     * "quest", so a new subcommand belongs both here and in a route in onCommand.
     */
    private static final List<String> SUBS = List.of(
            "create", "remove", "list", "info", "persona", "provider", "model",
            "talk", "tp", "tools", "greet", "clearmemory", "quest", "reload");

    /**
     * Single access point for NPC storage, conversation memory, settings, quests and chat; the
     * command keeps no other state.
     */
    private final JalroniaPlugin plugin;

    public JalroniaCommand(JalroniaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /jalronia shows help rather than an error.
        if (args.length == 0) return help(sender);
        // Locale.ROOT keeps matching independent of the server locale (a Turkish default would
        // turn "LIST" into a dotless-i string); so "LIST" or "List" still match "list".
        String sub = args[0].toLowerCase(Locale.ROOT);

        // /jalronia talk does not require admin (it checks jalronia.talk itself; console works too)
        if (sub.equals("talk")) return talk(sender, args);

        // /jalronia quest list - does not require admin (it checks jalronia.talk itself)
        if (sub.equals("quest")) return quest(sender, args);

        // Anything unknown is also gated here, so a sender without jalronia.admin sees the permission
        // message, not help.
        if (!sender.hasPermission("jalronia.admin")) {
            sender.sendMessage(Component.text("You need the jalronia.admin permission.", NamedTextColor.RED));
            return true;
        }

        // Unknown subcommands from admins fall through to help.
        return switch (sub) {
            case "create" -> create(sender, args);
            case "remove" -> remove(sender, args);
            case "list" -> list(sender);
            case "info" -> info(sender, args);
            case "persona" -> persona(sender, args);
            case "provider" -> provider(sender, args);
            case "model" -> model(sender, args);
            case "tp" -> tp(sender, args);
            case "tools" -> toggle(sender, args, "tools");
            case "greet" -> toggle(sender, args, "greet");
            case "clearmemory" -> clearMemory(sender, args);
            case "reload" -> reload(sender);
            default -> help(sender);
        };
    }

    private boolean help(CommandSender s) {
        s.sendMessage(Component.text("JALRONIA — AI-powered conversational NPCs", NamedTextColor.GOLD));
        // The text block is sent as one component with embedded newlines, so each usage line shows
        // as a separate chat line.
        s.sendMessage(Component.text("""
                /jalronia create <name> [entityType] - spawn an NPC where you stand
                /jalronia remove <name> - delete an NPC
                /jalronia list - list all NPCs
                /jalronia info <name> - show NPC details
                /jalronia persona <name> <text> - set personality/role
                /jalronia provider <name> <key|default> - set LLM provider
                /jalronia model <name> <model|default> - override the model
                /jalronia talk <name> <msg> - talk via command (console works)
                /jalronia tp <name> - move the NPC to you
                /jalronia tools <name> on|off - allow giving items/trading/quests
                /jalronia greet <name> on|off - greet players who come close
                /jalronia clearmemory <name> - wipe conversation memory
                /jalronia quest list - list quests + your progress
                /jalronia reload - reload config + quests""", NamedTextColor.GRAY));
        return true;
    }

    private boolean create(CommandSender s, String[] args) {
        // The new NPC is placed at the sender's own location, so the console cannot use this.
        if (!(s instanceof Player p)) {
            s.sendMessage(Component.text("Players only (a spawn location is needed).", NamedTextColor.RED));
            return true;
        }
        if (args.length < 2) {
            s.sendMessage(Component.text("Usage: /jalronia create <name> [entityType]", NamedTextColor.RED));
            return true;
        }
        String name = args[1];
        // Rejects a second NPC under an existing name; whether the lookup ignores case is up to
        // npcs().get.
        if (plugin.npcs().get(name) != null) {
            s.sendMessage(Component.text("An NPC named '" + name + "' already exists.", NamedTextColor.RED));
            return true;
        }
        // With no type argument the NPC is a villager; the checks below run only for a type the
        // sender named.
        EntityType type = EntityType.VILLAGER;
        if (args.length >= 3) {
            try {
                // Uppercased to match the enum constant, so "zombie" resolves to ZOMBIE; an
                // unknown name throws IllegalArgumentException.
                type = EntityType.valueOf(args[2].toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                s.sendMessage(Component.text("Unknown entity type: " + args[2], NamedTextColor.RED));
                return true;
            }
            // A type must both spawn and be alive; an entity type that is not alive is rejected
            // here even though it parses.
            if (!type.isSpawnable() || !type.isAlive()) {
                s.sendMessage(Component.text("This entity type cannot be used as an NPC.", NamedTextColor.RED));
                return true;
            }
        }
        plugin.npcs().create(name, type, p.getLocation());
        s.sendMessage(Component.text("NPC '" + name + "' created! Give it a personality with /jalronia persona "
                + name + " <text>", NamedTextColor.GREEN));
        return true;
    }

    private boolean remove(CommandSender s, String[] args) {
        if (args.length < 2) {
            s.sendMessage(Component.text("Usage: /jalronia remove <name>", NamedTextColor.RED));
            return true;
        }
        // Memory is cleared only when the NPC existed; the name is passed as the sender typed it,
        // whereas clearmemory uses the stored n.name().
        if (plugin.npcs().remove(args[1])) {
            plugin.conversations().clear(args[1]);
            s.sendMessage(Component.text("NPC '" + args[1] + "' removed.", NamedTextColor.GREEN));
        } else {
            s.sendMessage(Component.text("NPC '" + args[1] + "' not found.", NamedTextColor.RED));
        }
        return true;
    }

    private boolean list(CommandSender s) {
        Collection<Npc> all = plugin.npcs().all();
        if (all.isEmpty()) {
            s.sendMessage(Component.text("No NPCs yet — create one with /jalronia create <name>", NamedTextColor.YELLOW));
            return true;
        }
        s.sendMessage(Component.text("NPCs (" + all.size() + "):", NamedTextColor.GOLD));
        for (Npc n : all) {
            // A null provider key means the NPC follows the configured default, shown with a
            // "(default)" suffix.
            String prov = n.providerKey() == null ? plugin.settings().defaultProvider() + " (default)" : n.providerKey();
            s.sendMessage(Component.text(" - " + n.name() + " [" + n.entityType().name() + "] @"
                    + n.worldName() + " | provider: " + prov, NamedTextColor.GRAY));
        }
        return true;
    }

    private boolean info(CommandSender s, String[] args) {
        // The missing-name case folds into the null check, so "/jalronia info" and an unknown name
        // give the same message.
        Npc n = args.length >= 2 ? plugin.npcs().get(args[1]) : null;
        if (n == null) {
            s.sendMessage(Component.text("NPC not found.", NamedTextColor.RED));
            return true;
        }
        String prov = n.providerKey() == null ? plugin.settings().defaultProvider() + " (default)" : n.providerKey();
        String model = n.modelOverride() == null ? "(provider default)" : n.modelOverride();
        s.sendMessage(Component.text("NPC: " + n.name(), NamedTextColor.GOLD));
        s.sendMessage(Component.text(" type: " + n.entityType().name()
                + "\n provider: " + prov
                + "\n model: " + model
                + "\n tools: " + (n.toolsEnabled() ? "on" : "off")
                + "\n greet: " + (n.greet() ? "on" : "off")
                + "\n persona: " + (n.persona().isBlank() ? "(not set)" : n.persona()), NamedTextColor.GRAY));
        return true;
    }

    private boolean persona(CommandSender s, String[] args) {
        if (args.length < 3) {
            s.sendMessage(Component.text("Usage: /jalronia persona <name> <text>", NamedTextColor.RED));
            return true;
        }
        Npc n = plugin.npcs().get(args[1]);
        if (n == null) {
            s.sendMessage(Component.text("NPC '" + args[1] + "' not found.", NamedTextColor.RED));
            return true;
        }
        // Everything after the name is rejoined with single spaces, so "/jalronia persona Bob a
        // grumpy smith" stores "a grumpy smith"; repeated spaces collapse.
        n.setPersona(String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
        // The NPC is saved before its memory is cleared; clearing is the same call that
        // clearmemory makes.
        plugin.npcs().save();
        plugin.conversations().clear(n.name());
        s.sendMessage(Component.text("Persona of '" + n.name() + "' updated.", NamedTextColor.GREEN));
        return true;
    }

    private boolean provider(CommandSender s, String[] args) {
        if (args.length < 3) {
            s.sendMessage(Component.text("Usage: /jalronia provider <name> <providerKey|default>", NamedTextColor.RED));
            return true;
        }
        Npc n = plugin.npcs().get(args[1]);
        if (n == null) {
            s.sendMessage(Component.text("NPC '" + args[1] + "' not found.", NamedTextColor.RED));
            return true;
        }
        // Keys are matched in lower case, so "Default" or "DEFAULT" also resets to the configured
        // default.
        String key = args[2].toLowerCase(Locale.ROOT);
        if (key.equals("default")) {
            // Null restores the settings default, as list and info report it.
            n.setProviderKey(null);
        } else {
            // Only keys defined in config.yml are accepted; the error lists the available keys so
            // the sender can retry.
            if (plugin.settings().provider(key) == null) {
                s.sendMessage(Component.text("Provider '" + key + "' is not defined in config.yml (available: "
                        + String.join(", ", plugin.settings().providers().keySet()) + ")", NamedTextColor.RED));
                return true;
            }
            n.setProviderKey(key);
        }
        plugin.npcs().save();
        // Echoes the lowercased key, so a reset prints "set to default".
        s.sendMessage(Component.text("Provider of '" + n.name() + "' set to " + key, NamedTextColor.GREEN));
        return true;
    }

    private boolean model(CommandSender s, String[] args) {
        if (args.length < 3) {
            s.sendMessage(Component.text("Usage: /jalronia model <name> <model|default>", NamedTextColor.RED));
            return true;
        }
        Npc n = plugin.npcs().get(args[1]);
        if (n == null) {
            s.sendMessage(Component.text("NPC '" + args[1] + "' not found.", NamedTextColor.RED));
            return true;
        }
        // Unlike provider keys the model name keeps its original case; "default" in any case
        // clears the override.
        n.setModelOverride(args[2].equalsIgnoreCase("default") ? null : args[2]);
        plugin.npcs().save();
        s.sendMessage(Component.text("Model of '" + n.name() + "' updated.", NamedTextColor.GREEN));
        return true;
    }

    private boolean tp(CommandSender s, String[] args) {
        if (!(s instanceof Player p)) {
            s.sendMessage(Component.text("Players only.", NamedTextColor.RED));
            return true;
        }
        Npc n = args.length >= 2 ? plugin.npcs().get(args[1]) : null;
        if (n == null) {
            s.sendMessage(Component.text("NPC not found.", NamedTextColor.RED));
            return true;
        }
        // The stored location is updated first so that both the teleport and the respawn path, and
        // the save after them, agree on the new spot.
        n.setLocation(p.getLocation());
        // If no live entity is linked to the NPC, it is spawned or relinked instead of teleported.
        Entity e = plugin.npcs().resolveEntity(n);
        if (e != null) e.teleport(p.getLocation());
        else plugin.npcs().spawnOrRelink(n);
        plugin.npcs().save();
        s.sendMessage(Component.text("Moved '" + n.name() + "' to you.", NamedTextColor.GREEN));
        return true;
    }

    /**
     * Shared by "tools" and "greet"; what selects the setter, and any value other than "tools"
     * goes to setGreet.
     */
    private boolean toggle(CommandSender s, String[] args, String what) {
        // The on/off value is checked before the NPC lookup, so a bad value shows usage even when
        // the name is unknown.
        if (args.length < 3 || !(args[2].equalsIgnoreCase("on") || args[2].equalsIgnoreCase("off"))) {
            s.sendMessage(Component.text("Usage: /jalronia " + what + " <name> on|off", NamedTextColor.RED));
            return true;
        }
        Npc n = plugin.npcs().get(args[1]);
        if (n == null) {
            s.sendMessage(Component.text("NPC '" + args[1] + "' not found.", NamedTextColor.RED));
            return true;
        }
        // Only "on" or "off" reach here, so anything not "on" means off.
        boolean on = args[2].equalsIgnoreCase("on");
        if (what.equals("tools")) n.setToolsEnabled(on);
        else n.setGreet(on);
        plugin.npcs().save();
        s.sendMessage(Component.text(what + " for '" + n.name() + "' = " + (on ? "on" : "off"), NamedTextColor.GREEN));
        return true;
    }

    private boolean clearMemory(CommandSender s, String[] args) {
        if (args.length < 2) {
            s.sendMessage(Component.text("Usage: /jalronia clearmemory <name>", NamedTextColor.RED));
            return true;
        }
        Npc n = plugin.npcs().get(args[1]);
        if (n == null) {
            s.sendMessage(Component.text("NPC '" + args[1] + "' not found.", NamedTextColor.RED));
            return true;
        }
        // No save follows, because only conversation memory changes and the NPC's own settings
        // stay as they were.
        plugin.conversations().clear(n.name());
        s.sendMessage(Component.text("Memory of '" + n.name() + "' cleared.", NamedTextColor.GREEN));
        return true;
    }

    private boolean quest(CommandSender s, String[] args) {
        // Quest listing needs only jalronia.talk; any further arguments such as "list" are ignored.
        if (!s.hasPermission("jalronia.talk")) {
            s.sendMessage(Component.text("You need the jalronia.talk permission.", NamedTextColor.RED));
            return true;
        }
        Collection<Quest> quests = plugin.quests().all();
        if (quests.isEmpty()) {
            s.sendMessage(Component.text("No quests defined — add them in plugins/JALRONIA/quests.yml",
                    NamedTextColor.YELLOW));
            return true;
        }
        s.sendMessage(Component.text("Quests (" + quests.size() + "):", NamedTextColor.GOLD));
        for (Quest q : quests) {
            String status = "";
            // Progress is per player UUID, so the console gets the quest list without any status
            // suffix.
            if (s instanceof Player p) {
                QuestManager.Status st = plugin.quests().status(p.getUniqueId(), q.id());
                // No status means the player never accepted the quest; ACTIVE shows as in
                // progress, and any other status shows as completed.
                status = st == null ? " [not accepted]" : st == QuestManager.Status.ACTIVE
                        ? " [in progress]" : " [completed]";
            }
            s.sendMessage(Component.text(" - " + q.name() + ": " + q.description()
                    + " (bring " + q.requireAmount() + "x " + q.requireItem()
                    + " → get " + q.rewardAmount() + "x " + q.rewardItem() + ")" + status, NamedTextColor.GRAY));
        }
        return true;
    }

    private boolean talk(CommandSender s, String[] args) {
        // Checked here rather than in onCommand because talk is routed before the admin gate; the
        // console passes if it holds the permission.
        if (!s.hasPermission("jalronia.talk")) {
            s.sendMessage(Component.text("You need the jalronia.talk permission.", NamedTextColor.RED));
            return true;
        }
        if (args.length < 3) {
            s.sendMessage(Component.text("Usage: /jalronia talk <name> <message>", NamedTextColor.RED));
            return true;
        }
        Npc n = plugin.npcs().get(args[1]);
        if (n == null) {
            s.sendMessage(Component.text("NPC '" + args[1] + "' not found.", NamedTextColor.RED));
            return true;
        }
        // Words after the name are rejoined with single spaces into the message; askDirect
        // receives the sender itself, so any reply goes to that sender.
        plugin.chat().askDirect(s, n, String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
        return true;
    }

    private boolean reload(CommandSender s) {
        // The provider keys printed come from the settings after reloadSettings, so they reflect
        // the reloaded config.
        plugin.reloadSettings();
        s.sendMessage(Component.text("Config reloaded (providers: "
                + String.join(", ", plugin.settings().providers().keySet()) + ")", NamedTextColor.GREEN));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender s, Command command, String alias, String[] args) {
        // First argument: complete subcommand names.
        if (args.length == 1) return filter(SUBS, args[0]);
        String sub = args[0].toLowerCase(Locale.ROOT);
        // These subcommands take an existing NPC as their second argument; create is left out
        // because it takes a new name.
        if (args.length == 2 && List.of("remove", "info", "persona", "provider", "model", "talk", "tp",
                "tools", "greet", "clearmemory").contains(sub)) {
            return filter(plugin.npcs().all().stream().map(Npc::name).toList(), args[1]);
        }
        // Only "list" is suggested, though quest ignores whatever follows it.
        if (args.length == 2 && sub.equals("quest")) return filter(List.of("list"), args[1]);
        if (args.length == 3 && (sub.equals("tools") || sub.equals("greet"))) return filter(List.of("on", "off"), args[2]);
        if (args.length == 3 && sub.equals("provider")) {
            // Copied into a mutable list because "default" is appended, which the settings' key
            // set cannot take.
            List<String> keys = new ArrayList<>(plugin.settings().providers().keySet());
            keys.add("default");
            return filter(keys, args[2]);
        }
        if (args.length == 3 && sub.equals("create")) {
            // Uses the same spawnable-and-alive test as create, so every suggestion is a type
            // create accepts; names stay uppercase and filter matches them case-insensitively.
            return filter(Stream.of(EntityType.values())
                    .filter(t -> t.isSpawnable() && t.isAlive())
                    .map(Enum::name).toList(), args[2]);
        }
        // An empty list, rather than null, stops Bukkit from falling back to player-name
        // suggestions.
        return List.of();
    }

    private List<String> filter(List<String> options, String prefix) {
        // Both sides are lowercased, so prefix "Cl" keeps "clearmemory"; an empty prefix keeps
        // every option, and options are returned in their original case and order.
        String p = prefix.toLowerCase(Locale.ROOT);
        return options.stream().filter(o -> o.toLowerCase(Locale.ROOT).startsWith(p)).toList();
    }
}
