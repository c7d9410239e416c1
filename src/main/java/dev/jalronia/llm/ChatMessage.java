package dev.jalronia.llm;

import java.util.List;

/**
 * One turn of a conversation in a provider-neutral form. Role is "user", "assistant" or "tool";
 * toolCallId is set on tool results, toolCalls on assistant turns that call tools.
 */
public record ChatMessage(String role, String content, String toolCallId, List<ToolCall> toolCalls) {

    /**
     * The factories always give an empty tool-call list, never null.
     */
    public static ChatMessage user(String text) {
        return new ChatMessage("user", text, null, List.of());
    }

    public static ChatMessage assistant(String text) {
        return new ChatMessage("assistant", text, null, List.of());
    }

    public static ChatMessage assistantWithTools(String text, List<ToolCall> calls) {
        // List.copyOf snapshots the calls and throws on a null list or null element.
        return new ChatMessage("assistant", text, null, List.copyOf(calls));
    }

    public static ChatMessage toolResult(String toolCallId, String result) {
        return new ChatMessage("tool", result, toolCallId, List.of());
    }

    /**
     * Null and empty both mean the turn calls no tools.
     */
    public boolean hasToolCalls() {
        return toolCalls != null && !toolCalls.isEmpty();
    }
}
