package dev.jalronia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.jalronia.llm.AnthropicClient;
import dev.jalronia.llm.ChatMessage;
import dev.jalronia.llm.GenSettings;
import dev.jalronia.llm.LlmClient;
import dev.jalronia.llm.LlmResponse;
import dev.jalronia.llm.OpenAiClient;
import dev.jalronia.llm.ProviderConfig;
import dev.jalronia.llm.ToolCall;
import dev.jalronia.llm.ToolSpec;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.llm.StandInLlm;

/** Both clients' wire handling against the LLM stand-in. */
class LlmClientTest {
    private static final GenSettings GEN = new GenSettings(100, 0.5, 5);
    private static final List<ToolSpec> TOOLS = List.of(new ToolSpec("give_item", "Give an item", new JsonObject()));
    private static StandInLlm llm;

    @BeforeAll
    static void start() throws Exception {
        // Request lines are dropped, since these tests check only what the clients return.
        llm = new StandInLlm(0, line -> {});
        llm.start();
    }

    @AfterAll
    static void stop() {
        llm.stop();
    }

    private static Map<String, LlmClient> clients() {
        HttpClient http = HttpClient.newHttpClient();
        return Map.of("openai", new OpenAiClient(http), "anthropic", new AnthropicClient(http));
    }

    private static ProviderConfig provider(String type, String model) {
        // The name "p" is what shows up as the "[p]" prefix of error messages; the key is empty
        // and the model comes from each test.
        return new ProviderConfig("p", type, "http://localhost:" + llm.port() + "/v1/", "", model, Map.of());
    }

    @Test
    void streamedToolCallFragmentsAreJoined() {
        clients().forEach((type, client) -> {
            List<String> deltas = new ArrayList<>();
            LlmResponse r = client.chat(provider(type, "m"), "You are Bob.",
                    List.of(ChatMessage.user("give_item {\"item\":\"bread\",\"amount\":2}")), TOOLS, GEN, deltas::add).join();
            // The call is streamed, so the tool arguments arrive in pieces; the exact JSON the
            // user line held shows they were joined in order.
            assertEquals(1, r.toolCalls().size(), type);
            assertEquals("give_item", r.toolCalls().get(0).name());
            assertEquals("{\"item\":\"bread\",\"amount\":2}", r.toolCalls().get(0).argumentsJson(), type);

            deltas.clear();
            r = client.chat(provider(type, "m"), "You are Bob.", List.of(ChatMessage.user("hi")), TOOLS, GEN, deltas::add).join();
            // One message counted: the single user line, since the system prompt is passed apart.
            assertEquals("I am Bob. You said: hi. We have exchanged 1 messages.", r.text(), type);
            // The deltas joined must equal the final text, so no streamed piece is lost or sent
            // twice.
            assertEquals(r.text(), String.join("", deltas), type);
        });
    }

    @Test
    void consecutiveToolResultsGoBackTogether() {
        // One assistant turn with two tool calls, "a" and "b", then their two results back to
        // back; the expected reply holds both results in order, joined by "; ".
        List<ChatMessage> history = List.of(ChatMessage.user("give_item"),
                ChatMessage.assistantWithTools("", List.of(new ToolCall("a", "give_item", "{\"item\":\"bread\"}"),
                        new ToolCall("b", "give_item", "{}"))),
                ChatMessage.toolResult("a", "gave bread"), ChatMessage.toolResult("b", "gave nothing"));
        clients().forEach((type, client) -> assertEquals("Tool results: gave bread; gave nothing",
                client.chat(provider(type, "m"), "", history, TOOLS, GEN, null).join().text(), type));
    }

    @Test
    void statusOutside2xxFailsWithStatusAndBody() {
        clients().forEach((type, client) -> {
            for (boolean stream : new boolean[] {false, true}) {
                CompletionException e = assertThrows(CompletionException.class, () -> client.chat(provider(type, ""),
                        "", List.of(ChatMessage.user("hi")), List.of(), GEN, stream ? s -> {} : null).join());
                // join wraps the failure in CompletionException, so the message is on the cause:
                // the provider name, the status, then the start of the JSON body.
                assertTrue(e.getCause().getMessage().startsWith("[p] HTTP 400: {"), e.getCause().getMessage());
            }
        });
    }
}
