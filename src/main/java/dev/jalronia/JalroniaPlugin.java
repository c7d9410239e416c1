/*
 * Starts the plugin on enable. It reads settings from config.yml, builds the conversation store,
 * the quest manager and the tool registry, then loads and spawns NPCs. After that it wires up the
 * chat service, two event listeners, a repeating greeting task and the "jalronia" command. The
 * accessors at the bottom return these shared instances, and each one stays null until onEnable
 * reaches its assignment, so construction order decides what later constructors can reach. On
 * disable, NPCs and quests are saved; reloadSettings reapplies config without recreating the chat
 * service or the tool registry.
 */
package dev.jalronia;

import dev.jalronia.chat.ChatService;
import dev.jalronia.chat.GreetingTask;
import dev.jalronia.command.JalroniaCommand;
import dev.jalronia.config.Settings;
import dev.jalronia.listener.ChatListener;
import dev.jalronia.listener.NpcProtectListener;
import dev.jalronia.npc.ConversationStore;
import dev.jalronia.npc.NpcManager;
import dev.jalronia.quest.QuestManager;
import dev.jalronia.tools.CompleteQuestTool;
import dev.jalronia.tools.EmoteTool;
import dev.jalronia.tools.GiveItemTool;
import dev.jalronia.tools.OfferQuestTool;
import dev.jalronia.tools.ToolRegistry;
import dev.jalronia.tools.TradeTool;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/** AI-powered NPC characters for Minecraft: LLM chat with persistent NPCs. */
public final class JalroniaPlugin extends JavaPlugin {

    private Settings settings;
    private NpcManager npcManager;
    private ConversationStore conversations;
    private ChatService chatService;
    private QuestManager questManager;
    private ToolRegistry toolRegistry;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, so getConfig on the next line
        // reads the server's own file.
        saveDefaultConfig();
        settings = new Settings(getConfig(), getLogger());
        conversations = new ConversationStore();
        conversations.setMaxMessages(settings.memoryMessages());
        questManager = new QuestManager(this);
        questManager.load();
        // These five tools are the ones whose specs ChatService offers to the LLM when tools are
        // enabled globally and per NPC.
        toolRegistry = new ToolRegistry();
        toolRegistry.register(new GiveItemTool());
        toolRegistry.register(new TradeTool());
        toolRegistry.register(new EmoteTool());
        toolRegistry.register(new OfferQuestTool());
        toolRegistry.register(new CompleteQuestTool());

        npcManager = new NpcManager(this);
        // Frozen state is applied before load and spawnAll, the same order reloadSettings repeats.
        npcManager.setFrozen(settings.frozen());
        npcManager.load();
        npcManager.spawnAll();

        chatService = new ChatService(this);

        getServer().getPluginManager().registerEvents(new ChatListener(this), this);
        getServer().getPluginManager().registerEvents(new NpcProtectListener(this), this);
        // Waits 100 ticks before the first run, then repeats every 40 ticks (5 s and 2 s at 20
        // ticks per second).
        new GreetingTask(this).runTaskTimer(this, 100L, 40L);

        JalroniaCommand cmd = new JalroniaCommand(this);
        PluginCommand command = getCommand("jalronia");
        // getCommand returns null when "jalronia" is not declared in plugin.yml, which would fail
        // here.
        command.setExecutor(cmd);
        command.setTabCompleter(cmd);

        getLogger().info("JALRONIA enabled — " + npcManager.all().size() + " NPC(s), "
                + questManager.all().size() + " quest(s), "
                + "providers: " + String.join(", ", settings.providers().keySet()));
    }

    @Override
    public void onDisable() {
        // The null checks cover onDisable running after an onEnable that failed before these
        // fields were assigned.
        if (npcManager != null) npcManager.save();
        if (questManager != null) questManager.save();
    }

    /** Reloads config.yml and re-applies settings and NPCs. */
    public void reloadSettings() {
        // Settings is replaced rather than mutated, and ChatService reads plugin.settings() on
        // each request, so new values apply to the next message.
        reloadConfig();
        this.settings = new Settings(getConfig(), getLogger());
        this.conversations.setMaxMessages(settings.memoryMessages());
        npcManager.setFrozen(settings.frozen());
        npcManager.load();
        npcManager.spawnAll();
        questManager.load();
    }

    public Settings settings() { return settings; }
    public NpcManager npcs() { return npcManager; }
    public ConversationStore conversations() { return conversations; }
    public ChatService chat() { return chatService; }
    public QuestManager quests() { return questManager; }
    public ToolRegistry tools() { return toolRegistry; }
}
