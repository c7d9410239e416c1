/*
 * Implements LlmClient for servers that speak the OpenAI chat-completions JSON format. chat()
 * turns the neutral history, tool specs and generation settings into a request body and adds
 * authorization and extra headers. It then sends the request asynchronously and parses the reply
 * into an LlmResponse of trimmed text plus tool calls. Passing a delta consumer switches the whole
 * call to server-sent-event streaming, parsed line by line by parseStream; without one,
 * parseSingle parses a single JSON body. A non-2xx status or an unparseable single reply completes
 * the future exceptionally with an IllegalStateException. requireSuccess and snippet are
 * package-level helpers.
 */
package dev.jalronia.llm;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Speaks the OpenAI /chat/completions wire format. Supports function/tool calling
 * (translated from the neutral types in this package) and optional SSE streaming.
 */
public final class OpenAiClient implements LlmClient {
    /**
     * One shared instance, used only to serialize request bodies.
     */
    private static final Gson GSON = new Gson();

    /**
     * Supplied by the caller and reused for every request.
     */
    private final HttpClient http;

    public OpenAiClient(HttpClient http) {
        this.http = http;
    }

    @Override
    public CompletableFuture<LlmResponse> chat(ProviderConfig provider, String systemPrompt,
                                               List<ChatMessage> history, List<ToolSpec> tools,
                                               GenSettings gen, Consumer<String> onDelta) {
        // Streaming depends only on whether a delta consumer was given; the "stream" flag in the
        // body and the response handler both follow from it.
        boolean stream = onDelta != null;

        JsonObject body = new JsonObject();
        body.addProperty("model", provider.model());
        body.addProperty("max_tokens", gen.maxTokens());
        body.addProperty("temperature", gen.temperature());
        body.addProperty("stream", stream);
        body.add("messages", buildMessages(systemPrompt, history));
        // The "tools" key is left out entirely when no tools are offered.
        if (tools != null && !tools.isEmpty()) {
            JsonArray toolArr = new JsonArray();
            for (ToolSpec spec : tools) {
                JsonObject fn = new JsonObject();
                fn.addProperty("name", spec.name());
                fn.addProperty("description", spec.description());
                fn.add("parameters", spec.schema());
                JsonObject tool = new JsonObject();
                tool.addProperty("type", "function");
                tool.add("function", fn);
                toolArr.add(tool);
            }
            body.add("tools", toolArr);
        }

        // The endpoint is the provider's cleaned base URL with "/chat/completions" appended; the
        // configured timeout applies to this request.
        HttpRequest.Builder req = HttpRequest.newBuilder()
                .uri(URI.create(provider.cleanBaseUrl() + "/chat/completions"))
                .timeout(Duration.ofSeconds(gen.timeoutSeconds()))
                .header("Content-Type", "application/json")
                .header("User-Agent", "JALRONIA-Minecraft-Plugin")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
        // Keyless providers, such as local servers configured with a blank key, get no
        // Authorization header at all.
        if (provider.apiKey() != null && !provider.apiKey().isBlank()) {
            req.header("Authorization", "Bearer " + provider.apiKey());
        }
        // builder.header adds rather than replaces, so an extra header with a name already set
        // here is sent twice.
        provider.extraHeaders().forEach(req::header);

        if (stream) {
            // ofLines yields a lazy line stream, so parseStream, and with it every onDelta call,
            // runs on the thread that completes the HTTP future rather than the caller's.
            return http.sendAsync(req.build(), HttpResponse.BodyHandlers.ofLines())
                    .thenApply(resp -> parseStream(provider, resp, onDelta));
        }
        return http.sendAsync(req.build(), HttpResponse.BodyHandlers.ofString())
                .thenApply(resp -> parseSingle(provider, resp));
    }

    /**
     * Builds the "messages" array: an optional system entry first, then the history in order.
     */
    private JsonArray buildMessages(String systemPrompt, List<ChatMessage> history) {
        JsonArray messages = new JsonArray();
        if (systemPrompt != null && !systemPrompt.isBlank()) {
            JsonObject sys = new JsonObject();
            sys.addProperty("role", "system");
            sys.addProperty("content", systemPrompt);
            messages.add(sys);
        }
        for (ChatMessage m : history) {
            JsonObject msg = new JsonObject();
            // Tool results carry tool_call_id so the server can link each result to the assistant
            // call that requested it; null content is sent as an empty string.
            if ("tool".equals(m.role())) {
                msg.addProperty("role", "tool");
                msg.addProperty("tool_call_id", m.toolCallId());
                msg.addProperty("content", m.content() == null ? "" : m.content());
            } else {
                msg.addProperty("role", m.role());
                if (m.content() != null && !m.content().isBlank()) {
                    msg.addProperty("content", m.content());
                } else {
                    // explicit content: null for tool-call messages, empty string otherwise
                    msg.add("content", m.hasToolCalls() ? JsonNull.INSTANCE : new JsonPrimitive(""));
                }
                if (m.hasToolCalls()) {
                    JsonArray calls = new JsonArray();
                    for (ToolCall c : m.toolCalls()) {
                        JsonObject fn = new JsonObject();
                        fn.addProperty("name", c.name());
                        // Arguments are sent as a JSON-encoded string, matching how parseSingle
                        // and parseStream receive them.
                        fn.addProperty("arguments", c.argumentsJson());
                        JsonObject call = new JsonObject();
                        call.addProperty("id", c.id());
                        call.addProperty("type", "function");
                        call.add("function", fn);
                        calls.add(call);
                    }
                    msg.add("tool_calls", calls);
                }
            }
            messages.add(msg);
        }
        return messages;
    }

    /**
     * Parses a non-streamed reply from the first choice only.
     */
    private LlmResponse parseSingle(ProviderConfig provider, HttpResponse<String> resp) {
        String bodyText = resp.body() == null ? "" : resp.body();
        // Integer division groups statuses by hundreds: 204 gives 2 and passes, while 404 gives 4
        // and fails with a trimmed body snippet.
        if (resp.statusCode() / 100 != 2) {
            throw new IllegalStateException("[" + provider.key() + "] HTTP " + resp.statusCode()
                    + ": " + snippet(bodyText));
        }
        try {
            // A non-object node throws IllegalStateException, a missing key ends in a
            // NullPointerException and an empty "choices" array throws IndexOutOfBoundsException;
            // all three are rethrown below with the provider key and body snippet.
            JsonObject json = JsonParser.parseString(bodyText).getAsJsonObject();
            JsonObject message = json.getAsJsonArray("choices").get(0).getAsJsonObject()
                    .getAsJsonObject("message");
            String content = "";
            JsonElement c = message.get("content");
            // Replies that only call tools may have null content; this becomes an empty string.
            if (c != null && !c.isJsonNull()) content = c.getAsString();

            List<ToolCall> calls = new ArrayList<>();
            JsonElement tc = message.get("tool_calls");
            if (tc != null && tc.isJsonArray()) {
                for (JsonElement el : tc.getAsJsonArray()) {
                    JsonObject call = el.getAsJsonObject();
                    JsonObject fn = call.getAsJsonObject("function");
                    calls.add(new ToolCall(
                            call.has("id") ? call.get("id").getAsString() : "call_" + calls.size(),
                            fn.get("name").getAsString(),
                            fn.has("arguments") ? fn.get("arguments").getAsString() : "{}"));
                }
            }
            return new LlmResponse(content.trim(), calls);
        } catch (IllegalStateException | NullPointerException | IndexOutOfBoundsException e) {
            throw new IllegalStateException("[" + provider.key() + "] unexpected response: "
                    + snippet(bodyText), e);
        }
    }

    /**
     * Accumulates streamed text and tool-call fragments until the body ends, then assembles the
     * same LlmResponse shape as parseSingle.
     */
    private LlmResponse parseStream(ProviderConfig provider, HttpResponse<Stream<String>> resp,
                                    Consumer<String> onDelta) {
        // Fails before reading any deltas when the status is not 2xx.
        requireSuccess(provider, resp);
        StringBuilder text = new StringBuilder();
        // indexed accumulators: tool calls stream in fragments keyed by "index"
        Map<Integer, String[]> ids = new LinkedHashMap<>();   // index -> {id, name}
        // Argument text per tool-call index, concatenated in arrival order.
        Map<Integer, StringBuilder> argAcc = new LinkedHashMap<>();
        // Closing the stream when the loop ends or throws releases the underlying response body.
        try (Stream<String> lines = resp.body()) {
            for (String line : (Iterable<String>) lines::iterator) {
                // Only "data:" lines carry payloads; event names, comments and blank separators
                // are skipped.
                if (!line.startsWith("data:")) continue;
                // For example, "data: {...}" becomes "{...}" after dropping the five-character
                // prefix and trimming.
                String data = line.substring(5).trim();
                // The [DONE] sentinel is skipped rather than breaking out of the loop; reading
                // ends when the server closes the body.
                if (data.isEmpty() || data.equals("[DONE]")) continue;
                JsonObject chunk;
                try {
                    chunk = JsonParser.parseString(data).getAsJsonObject();
                } catch (Exception e) {
                    continue; // ignore keep-alives / partial garbage
                }
                JsonArray choices = chunk.getAsJsonArray("choices");
                if (choices == null || choices.isEmpty()) continue;
                // Only the first choice is read; chunks without a delta object are skipped.
                JsonObject delta = choices.get(0).getAsJsonObject().getAsJsonObject("delta");
                if (delta == null) continue;
                JsonElement content = delta.get("content");
                if (content != null && !content.isJsonNull()) {
                    String piece = content.getAsString();
                    if (!piece.isEmpty()) {
                        text.append(piece);
                        // The callback gets each non-empty fragment as it arrives, while the
                        // builder keeps the full text for the final response.
                        onDelta.accept(piece);
                    }
                }
                JsonElement tc = delta.get("tool_calls");
                if (tc != null && tc.isJsonArray()) {
                    for (JsonElement el : tc.getAsJsonArray()) {
                        JsonObject call = el.getAsJsonObject();
                        // Fragments without an index are all merged into index 0.
                        int idx = call.has("index") ? call.get("index").getAsInt() : 0;
                        // The placeholder id "call_<index>" stays only if no fragment for this
                        // index ever carries a real id.
                        String[] idName = ids.computeIfAbsent(idx, k -> new String[]{"call_" + k, null});
                        if (call.has("id")) idName[0] = call.get("id").getAsString();
                        JsonObject fn = call.getAsJsonObject("function");
                        if (fn != null) {
                            // A later name fragment for the same index replaces an earlier one.
                            if (fn.has("name")) idName[1] = fn.get("name").getAsString();
                            if (fn.has("arguments")) {
                                // For example, the fragments {"item": and "stone"} join into
                                // {"item":"stone"}.
                                argAcc.computeIfAbsent(idx, k -> new StringBuilder())
                                        .append(fn.get("arguments").getAsString());
                            }
                        }
                    }
                }
            }
        }
        List<ToolCall> calls = new ArrayList<>();
        // Calls are emitted in the order their index was first seen, because both maps are
        // insertion-ordered.
        for (Map.Entry<Integer, String[]> e : ids.entrySet()) {
            String name = e.getValue()[1];
            if (name == null) continue; // fragment never carried a name: unusable
            StringBuilder args = argAcc.get(e.getKey());
            calls.add(new ToolCall(e.getValue()[0], name,
                    args == null || args.isEmpty() ? "{}" : args.toString()));
        }
        return new LlmResponse(text.toString().trim(), calls);
    }

    /** Fails a streamed response whose status is outside 200–299; shared with AnthropicClient. */
    static void requireSuccess(ProviderConfig provider, HttpResponse<Stream<String>> resp) {
        // Reads at most 50 lines of the error body, joined by spaces, before trimming them into
        // the message.
        if (resp.statusCode() / 100 != 2) {
            String err;
            try (Stream<String> lines = resp.body()) {
                err = snippet(String.join(" ", lines.limit(50).toList()));
            }
            throw new IllegalStateException("[" + provider.key() + "] HTTP " + resp.statusCode()
                    + ": " + err);
        }
    }

    /**
     * Collapses each run of whitespace to one space and cuts the result at 300 characters plus
     * "...", so a 500-character body becomes 303 characters.
     */
    static String snippet(String s) {
        s = s.replaceAll("\\s+", " ").trim();
        return s.length() > 300 ? s.substring(0, 300) + "..." : s;
    }
}
