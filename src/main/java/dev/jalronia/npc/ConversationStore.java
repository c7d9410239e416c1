/*
 * Keeps a bounded chat history in memory for each player and NPC pair. append adds to the tail of
 * a deque and trims from the head. history copies the deque out, and the clear methods drop whole
 * histories. The map is concurrent and each deque is locked on itself, so appends and snapshots
 * from different threads do not interleave.
 */
package dev.jalronia.npc;

import dev.jalronia.llm.ChatMessage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the in-memory chat history keyed per (player, npc) pair.
 * History is capped at a maximum number of messages, dropping the oldest first.
 */
public final class ConversationStore {

    private final Map<String, Deque<ChatMessage>> conversations = new ConcurrentHashMap<>();
    private volatile int maxMessages = 20;

    public void setMaxMessages(int maxMessages) {
        // Values below 2 become 2. A lower cap only trims an existing history at its next append.
        this.maxMessages = Math.max(2, maxMessages);
    }

    private String key(UUID player, String npcName) {
        // The NPC part is lowercased, so "Bob" and "bob" share one history under a key like
        // "<player uuid>:bob".
        return player + ":" + npcName.toLowerCase(Locale.ROOT);
    }

    public void append(UUID player, String npcName, ChatMessage message) {
        Deque<ChatMessage> deque = conversations.computeIfAbsent(key(player, npcName), k -> new ArrayDeque<>());
        synchronized (deque) {
            deque.addLast(message);
            while (deque.size() > maxMessages) {
                deque.removeFirst();
            }
        }
    }

    /** Snapshot of the history in chronological order. */
    public List<ChatMessage> history(UUID player, String npcName) {
        Deque<ChatMessage> deque = conversations.get(key(player, npcName));
        if (deque == null) return List.of();
        synchronized (deque) {
            // The copy is taken under the lock, so callers can iterate it while appends continue.
            return new ArrayList<>(deque);
        }
    }

    public void clear(String npcName) {
        // Matches on the key suffix, so the NPC's history with every player is removed.
        conversations.keySet().removeIf(k -> k.endsWith(":" + npcName.toLowerCase(Locale.ROOT)));
    }

    public void clearAll() {
        conversations.clear();
    }
}
