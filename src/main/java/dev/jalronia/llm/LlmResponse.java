package dev.jalronia.llm;

import java.util.List;

/** The model's answer to one round: its text (may be empty) and the tools it asks to call. */
public record LlmResponse(String text, List<ToolCall> toolCalls) {

    /**
     * Null and empty both mean this round asked for no tools.
     */
    public boolean hasToolCalls() {
        return toolCalls != null && !toolCalls.isEmpty();
    }
}
