package dev.jalronia.llm;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * One chat-completion round. The client owns provider differences
 * (request/response shaping); everything else is uniform.
 */
public interface LlmClient {
    /**
     * @param systemPrompt   the NPC persona prompt (may be blank/null)
     * @param history        conversation so far, oldest first
     * @param tools          tool declarations (empty = none offered)
     * @param onDelta        streamed text fragments, or null for no streaming
     * @return LlmResponse: text or tool calls
     */
    CompletableFuture<LlmResponse> chat(ProviderConfig provider,
                                        String systemPrompt,
                                        List<ChatMessage> history,
                                        List<ToolSpec> tools,
                                        GenSettings gen,
                                        Consumer<String> onDelta);
}
