/*
 * Handles one prompt to an NPC from start to finish. The three public entry points all call
 * handle, which enforces a per-sender cooldown and a busy lock per sender-and-NPC pair, appends
 * the prompt to stored history and assembles a system prompt from the template, live world context
 * and the quest list. handle then runs runToolLoop on a background thread. Results return to the
 * server thread through the Bukkit scheduler, where the lock is released, the thinking marker is
 * cleared and the reply is stored and delivered, either privately or to players within the reply
 * radius. With streaming on, a SentenceBuffer sends each sentence as it arrives.
 */
package dev.jalronia.chat;

import dev.jalronia.JalroniaPlugin;
import dev.jalronia.config.Settings;
import dev.jalronia.llm.AnthropicClient;
import dev.jalronia.llm.ChatMessage;
import dev.jalronia.llm.LlmClient;
import dev.jalronia.llm.LlmResponse;
import dev.jalronia.llm.OpenAiClient;
import dev.jalronia.llm.ProviderConfig;
import dev.jalronia.llm.ToolCall;
import dev.jalronia.llm.ToolSpec;
import dev.jalronia.npc.Npc;
import dev.jalronia.quest.Quest;
import dev.jalronia.quest.QuestManager;
import dev.jalronia.tools.ToolContext;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Orchestrates an NPC conversation: builds the prompt, calls the LLM (streaming when
 * enabled), sends progressive sentence-chunked replies and plays a reply sound.
 */
public final class ChatService {

    /**
     * Parses the configured message strings, including their formatting tags, into components in
     * msg.
     */
    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final JalroniaPlugin plugin;
    private final LlmClient openAi;
    private final LlmClient anthropic;

    /** Keys "senderId:npcName" with an in-flight request. */
    private final Set<String> busy = ConcurrentHashMap.newKeySet();
    /** Last request time per sender, for the cooldown. */
    private final Map<UUID, Long> lastRequest = new ConcurrentHashMap<>();

    public ChatService(JalroniaPlugin plugin) {
        this.plugin = plugin;
        // Both LLM clients share this one HttpClient with a 10 second connect timeout;
        // resolveProvider decides per request which one is used.
        HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        this.openAi = new OpenAiClient(http);
        this.anthropic = new AnthropicClient(http);
    }

    /** Handles a proximity chat from a player: broadcast to nearby players, sentence-chunked. */
    public void ask(Player player, Npc npc, String text) {
        // Broadcast and not system-triggered, so the cooldown applies and nearby players see the
        // reply.
        handle(player, player.getUniqueId(), player.getName(), npc, text, true, false);
    }

    /**
     * Every non-player sender gets this one id, so all of them share a single cooldown, busy lock
     * and conversation history per NPC.
     */
    private static final UUID CONSOLE_UUID = new UUID(0, 0);

    /** Handles a private prompt from any CommandSender (player or console). */
    public void askDirect(CommandSender sender, Npc npc, String question) {
        UUID id = sender instanceof Player p ? p.getUniqueId() : CONSOLE_UUID;
        handle(sender, id, sender.getName(), npc, question, false, false);
    }

    /** Proximity greeting triggered when a player approaches a greet-enabled NPC. */
    public void greet(Player player, Npc npc) {
        // System-triggered: skips the cooldown check, leaves lastRequest untouched and sends no
        // thinking or cooldown messages. The instruction text is still stored in history as a user
        // message.
        handle(player, player.getUniqueId(), player.getName(), npc,
                "(You notice " + player.getName()
                        + " approaching you. Greet them in character, one short sentence.)",
                true, true);
    }

    public boolean isBusy(UUID senderId, Npc npc) {
        // Must build the key exactly as handle does, or a check made before greeting would never
        // see an in-flight request.
        return busy.contains(senderId + ":" + npc.name());
    }

    private void handle(CommandSender sender, UUID senderId, String senderName, Npc npc,
                        String text, boolean broadcast, boolean systemTriggered) {
        Settings settings = plugin.settings();
        long now = System.currentTimeMillis();

        if (!systemTriggered) {
            long last = lastRequest.getOrDefault(senderId, 0L);
            // Example: with cooldownSeconds 5, a last request at 1000 ms and now at 4000 ms, 3000
            // < 5000 rejects the request. A first request compares against 0 and passes.
            if (now - last < settings.cooldownSeconds() * 1000L) {
                sender.sendMessage(msg("cooldown", npc));
                return;
            }
        }
        String busyKey = senderId + ":" + npc.name();
        // Set.add on the concurrent set is an atomic check-and-claim, so two quick messages cannot
        // both start a request for the same pair.
        if (!busy.add(busyKey)) {
            if (!systemTriggered) sender.sendMessage(msg("cooldown", npc));
            return;
        }
        // The time is recorded only after the lock is won, so a request refused as busy does not
        // restart the cooldown.
        if (!systemTriggered) lastRequest.put(senderId, now);

        ProviderConfig provider = resolveProvider(npc);
        if (provider == null) {
            // Every exit after the lock is claimed must remove the key: this one, the error path
            // and the success path. Otherwise the pair stays locked.
            busy.remove(busyKey);
            sender.sendMessage(Component.text("Provider '"
                    + (npc.providerKey() == null ? settings.defaultProvider() : npc.providerKey())
                    + "' not found in config.yml", NamedTextColor.RED));
            return;
        }

        Player player = sender instanceof Player p ? p : null;

        // The prompt is appended before history is read, so the history passed to the LLM ends
        // with this message.
        plugin.conversations().append(senderId, npc.name(), ChatMessage.user(text));
        List<ChatMessage> history = plugin.conversations().history(senderId, npc.name());
        // Quest info is added only with tools on, because its header tells the model to use the
        // quest tools.
        boolean toolsOn = settings.toolsEnabled() && npc.toolsEnabled();
        String systemPrompt = buildSystemPrompt(npc, senderName)
                + buildContext(npc, player)
                + (toolsOn ? buildQuestInfo(player) : "");
        List<ToolSpec> tools = toolsOn
                ? plugin.tools().specs() : List.of();

        if (settings.showThinking() && !systemTriggered) sender.sendMessage(msg("thinking", npc));
        setThinkingName(npc, true);

        if (player != null) plugin.npcs().faceTowards(npc, player.getLocation());

        boolean stream = settings.streaming();
        // SentenceBuffer emits on whichever thread calls append, here the streaming thread. Each
        // sentence is therefore moved to the server thread with runTask before it is sent.
        SentenceBuffer sentenceBuffer = !stream ? null : new SentenceBuffer(sentence ->
                Bukkit.getScheduler().runTask(plugin, () ->
                        deliver(npc, sender, broadcast, msg("prefix", npc).append(Component.text(sentence)))));
        Consumer<String> onDelta = sentenceBuffer == null ? null : sentenceBuffer::append;

        LlmClient client = provider.isAnthropic() ? anthropic : openAi;

        ToolContext toolCtx = new ToolContext(plugin, npc, player);
        // Runs on the common pool; runToolLoop blocks this worker with join and executeSync, not
        // the server thread.
        CompletableFuture.runAsync(() -> {
            String finalText;
            try {
                finalText = runToolLoop(client, provider, systemPrompt, history, tools, onDelta, toolCtx);
            } catch (Throwable err) {
                // Unwraps CompletionException so the log shows the underlying failure's message.
                Throwable cause = err instanceof CompletionException && err.getCause() != null
                        ? err.getCause() : err;
                Bukkit.getScheduler().runTask(plugin, () -> {
                    busy.remove(busyKey);
                    setThinkingName(npc, false);
                    plugin.getLogger().log(Level.WARNING,
                            "NPC '" + npc.name() + "' LLM call failed: " + cause.getMessage());
                    sender.sendMessage(msg("error", npc));
                });
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                busy.remove(busyKey);
                setThinkingName(npc, false);
                if (finalText != null && !finalText.isBlank()) {
                    plugin.conversations().append(senderId, npc.name(), ChatMessage.assistant(finalText));
                }
                // When streaming, sentences were already sent as they arrived, so only the
                // unfinished tail is flushed and finalText is not delivered a second time.
                if (sentenceBuffer != null) {
                    sentenceBuffer.finish();
                } else if (finalText != null && !finalText.isBlank()) {
                    deliver(npc, sender, broadcast, msg("prefix", npc).append(Component.text(finalText)));
                }
                playReplySound(npc);
            });
        });
    }

    /**
     * Runs the blocking tool loop: LLM turn -> execute requested tools -> next LLM turn,
     * up to {@code toolMaxRounds} tool rounds. Returns the final reply text.
     */
    private String runToolLoop(LlmClient client, ProviderConfig provider, String systemPrompt,
                               List<ChatMessage> history, List<ToolSpec> tools,
                               Consumer<String> onDelta, ToolContext toolCtx) {
        // Tool-call turns and tool results stay in this working copy. Only the final text is later
        // appended to stored history.
        List<ChatMessage> working = new ArrayList<>(history);
        int maxRounds = plugin.settings().toolMaxRounds();
        // Makes maxRounds + 1 LLM calls. With maxRounds 2, rounds 0 and 1 offer tools and round 2
        // offers none, which pushes the model to answer in text.
        for (int round = 0; round <= maxRounds; round++) {
            List<ToolSpec> roundTools = round < maxRounds ? tools : List.of();
            LlmResponse resp = client.chat(provider, systemPrompt, working, roundTools,
                    plugin.settings().gen(), onDelta).join();
            if (!resp.hasToolCalls()) {
                return resp.text();
            }
            // The assistant turn that requested the tools is added before their results, so each
            // result follows the call it answers.
            working.add(ChatMessage.assistantWithTools(resp.text(), resp.toolCalls()));
            for (ToolCall call : resp.toolCalls()) {
                // Runs the tool on the server thread while this worker thread waits.
                String result = plugin.tools().executeSync(plugin, toolCtx, call);
                plugin.getLogger().info("NPC '" + toolCtx.npc().name() + "' tool "
                        + call.name() + "(" + call.argumentsJson() + ") -> " + result);
                working.add(ChatMessage.toolResult(call.id(), result));
            }
        }
        // Reached only when even the tool-less last round still reports tool calls.
        return "...";
    }

    /** Resolves provider + per-NPC model override; null if unknown. */
    private ProviderConfig resolveProvider(Npc npc) {
        // A null return means the key is not in config; handle turns that into a red error message
        // for the sender.
        ProviderConfig provider = plugin.settings().provider(npc.providerKey());
        if (provider == null) return null;
        if (npc.modelOverride() != null && !npc.modelOverride().isBlank()) {
            // Copies every provider field except the model, so the shared ProviderConfig from
            // settings is left unchanged.
            provider = new ProviderConfig(provider.key(), provider.type(), provider.baseUrl(),
                    provider.apiKey(), npc.modelOverride(), provider.extraHeaders());
        }
        return provider;
    }

    private String buildSystemPrompt(Npc npc, String playerName) {
        String persona = npc.persona() == null || npc.persona().isBlank()
                ? "A friendly villager who chats with players." : npc.persona();
        // Placeholders are replaced literally. Any placeholder the template lacks is simply
        // skipped.
        return plugin.settings().systemPromptTemplate()
                .replace("%name%", npc.name())
                .replace("%persona%", persona)
                .replace("%player%", playerName)
                .replace("%world%", npc.worldName());
    }

    private String buildContext(Npc npc, Player player) {
        StringBuilder sb = new StringBuilder("\nCurrent in-game situation:\n");
        Entity entity = plugin.npcs().resolveEntity(npc);
        // Prefers the live entity's position and falls back to the stored location when the entity
        // is not loaded.
        Location loc = entity != null ? entity.getLocation() : npc.location();
        if (loc != null && loc.getWorld() != null) {
            World w = loc.getWorld();
            long t = w.getTime();
            // World time runs in ticks from 0 to 23999. For example, t = 12500 is below 13800 but
            // not below 12000, so it reads "sunset".
            String timeOfDay = t < 1000 ? "sunrise" : t < 6000 ? "morning" : t < 12000 ? "afternoon"
                    : t < 13800 ? "sunset" : t < 22200 ? "night" : "late night";
            sb.append("- Time: ").append(timeOfDay)
              .append(", weather: ").append(w.isThundering() ? "thunderstorm" : w.hasStorm() ? "rain" : "clear")
              .append(", biome: ").append(biomeName(loc)).append('\n');
        }
        if (player != null) {
            // Health is rounded up against an assumed maximum of 20, so 13.2 shows as 14/20.
            sb.append("- ").append(player.getName()).append(": health ")
              .append((int) Math.ceil(player.getHealth())).append("/20");
            ItemStack hand = player.getInventory().getItemInMainHand();
            if (!hand.getType().isAir()) {
                sb.append(", holding ").append(hand.getType().toString().toLowerCase())
                  .append(" x").append(hand.getAmount());
            }
            sb.append('\n');
        }
        if (loc != null && loc.getWorld() != null) {
            List<String> nearby = new ArrayList<>();
            for (Player p : loc.getWorld().getPlayers()) {
                if ((player == null || !p.equals(player))
                        && p.getLocation().distanceSquared(loc) <= 400) {
                    nearby.add(p.getName());
                }
            }
            if (!nearby.isEmpty()) {
                sb.append("- Other players nearby: ").append(String.join(", ", nearby)).append('\n');
            }
        }
        return sb.toString();
    }

    @SuppressWarnings("deprecation")
    private static String biomeName(Location loc) {
        try {
            Keyed keyed = loc.getBlock().getBiome();
            return keyed.getKey().getKey();
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    /** Lists the server's configured quests plus this player's status, for the prompt. */
    private String buildQuestInfo(Player player) {
        Collection<Quest> quests = plugin.quests().all();
        if (quests.isEmpty()) return "";
        StringBuilder sb = new StringBuilder("\nQuests you can offer (use offer_quest / complete_quest tools):\n");
        for (Quest q : quests) {
            sb.append("- ").append(q.summary());
            if (player != null) {
                QuestManager.Status st = plugin.quests().status(player.getUniqueId(), q.id());
                // A null status means no record for this player, so no status tag is added.
                if (st != null) sb.append(" [player status: ").append(st).append(']');
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** Sends a message to the asker when private, or to nearby players when broadcast. */
    private void deliver(Npc npc, CommandSender asker, boolean broadcast, Component out) {
        if (!broadcast) {
            asker.sendMessage(out);
            // Console and other non-player senders also get the reply written to the server log as
            // plain text.
            if (!(asker instanceof Player)) {
                plugin.getLogger().info("[" + npc.name() + "] "
                        + PlainTextComponentSerializer.plainText().serialize(out));
            }
            return;
        }
        Entity entity = plugin.npcs().resolveEntity(npc);
        // Without a loaded entity, the asker's position is the centre. Console with no entity gets
        // the reply privately.
        Location center = entity != null ? entity.getLocation()
                : (asker instanceof Player p ? p.getLocation() : null);
        if (center == null) {
            asker.sendMessage(out);
            return;
        }
        // Squared radius for comparison: radius 16 gives 256.
        double r2 = plugin.settings().replyRadius() * plugin.settings().replyRadius();
        boolean sent = false;
        for (Player online : center.getWorld().getPlayers()) {
            if (online.getLocation().distanceSquared(center) <= r2) {
                online.sendMessage(out);
                sent = true;
            }
        }
        // The asker still receives the reply when nobody, including the asker, is inside the
        // radius.
        if (!sent && asker instanceof Player p) p.sendMessage(out);
    }

    /** Marks the NPC as thinking (thought bubble after its name) while the LLM is working. */
    private void setThinkingName(Npc npc, boolean thinking) {
        Entity entity = plugin.npcs().resolveEntity(npc);
        if (entity == null) return;
        // The suffix is a thought-bubble emoji written as a surrogate pair. Clearing it restores
        // the plain gold name.
        entity.customName(thinking
                ? Component.text(npc.name() + " \uD83D\uDCAD", NamedTextColor.GOLD)
                : Component.text(npc.name(), NamedTextColor.GOLD));
    }

    private void playReplySound(Npc npc) {
        String sound = plugin.settings().replySound();
        if (sound != null && !sound.isBlank()) {
            Entity entity = plugin.npcs().resolveEntity(npc);
            if (entity != null) {
                // The sound is played by name at the NPC's position at full volume and normal
                // pitch.
                entity.getWorld().playSound(entity.getLocation(), sound, 1.0f, 1.0f);
            }
        }
    }

    private Component msg(String key, Npc npc) {
        // Message templates come from settings, and %npc% is replaced before tags are parsed.
        return MM.deserialize(plugin.settings().message(key).replace("%npc%", npc.name()));
    }
}
