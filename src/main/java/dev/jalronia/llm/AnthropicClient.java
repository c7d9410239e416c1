/*
 * Builds requests in the Anthropic Messages format from a provider-neutral history and tool list,
 * sends them through the shared HttpClient, and turns the reply into one LlmResponse of text plus
 * tool calls. chat assembles the JSON body and headers, then takes one of two paths: a whole-body
 * reply read by parseSingle, or a line stream read by parseStream, which also passes each text
 * piece to the caller as it arrives. buildMessages changes the neutral tool turns into tool_use
 * blocks inside assistant turns and groups tool results into one user turn. Both parsers produce
 * trimmed text and report failures as an IllegalStateException naming the provider key.
 */
package dev.jalronia.llm;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
 * Speaks the Anthropic /messages wire format: the system prompt as a top-level field, tool calls
 * as tool_use content blocks and their results as tool_result blocks in a user turn.
 */
public final class AnthropicClient implements LlmClient {
    /**
     * A single Gson instance is shared by every call; it turns the body into text and
     * re-serializes tool inputs.
     */
    private static final Gson GSON = new Gson();

    /**
     * Supplied by the caller and used for every request this client sends.
     */
    private final HttpClient http;

    public AnthropicClient(HttpClient http) {
        this.http = http;
    }

    /** A non-null onDelta switches the request to streaming, as in {@link OpenAiClient}. */
    @Override
    public CompletableFuture<LlmResponse> chat(ProviderConfig provider, String systemPrompt,
                                               List<ChatMessage> history, List<ToolSpec> tools,
                                               GenSettings gen, Consumer<String> onDelta) {
        // A null onDelta means one whole JSON reply; a non-null one means a line stream, and the
        // same flag is written into the body.
        boolean stream = onDelta != null;

        JsonObject body = new JsonObject();
        body.addProperty("model", provider.model());
        body.addProperty("max_tokens", gen.maxTokens());
        body.addProperty("temperature", gen.temperature());
        body.addProperty("stream", stream);
        // A null or blank system prompt leaves the field out completely instead of sending an
        // empty string.
        if (systemPrompt != null && !systemPrompt.isBlank()) body.addProperty("system", systemPrompt);
        body.add("messages", buildMessages(history));
        // The tools field is sent only when at least one tool exists, so a null or empty list
        // produces a plain chat request.
        if (tools != null && !tools.isEmpty()) {
            JsonArray toolArr = new JsonArray();
            for (ToolSpec spec : tools) {
                JsonObject tool = new JsonObject();
                tool.addProperty("name", spec.name());
                tool.addProperty("description", spec.description());
                // The schema goes in as a JSON object, not as a string, under the input_schema
                // name this format expects.
                tool.add("input_schema", spec.schema());
                toolArr.add(tool);
            }
            body.add("tools", toolArr);
        }

        // The timeout comes from gen.timeoutSeconds(), and the path "/messages" is added to the
        // base URL after its trailing slashes are removed.
        HttpRequest.Builder req = HttpRequest.newBuilder()
                .uri(URI.create(provider.cleanBaseUrl() + "/messages"))
                .timeout(Duration.ofSeconds(gen.timeoutSeconds()))
                .header("anthropic-version", "2023-06-01")
                .header("Content-Type", "application/json")
                .header("User-Agent", "JALRONIA-Minecraft-Plugin")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
        // x-api-key is set only when a key is present and not blank; otherwise the request has no
        // key header.
        if (provider.apiKey() != null && !provider.apiKey().isBlank()) {
            req.header("x-api-key", provider.apiKey());
        }
        // The extra headers are added after the fixed ones, and HttpRequest.Builder.header adds
        // rather than replaces, so a name repeated here is sent twice.
        provider.extraHeaders().forEach(req::header);

        // Streaming reads the body as lines so parseStream can handle each event as it arrives.
        if (stream) {
            return http.sendAsync(req.build(), HttpResponse.BodyHandlers.ofLines())
                    .thenApply(resp -> parseStream(provider, resp, onDelta));
        }
        return http.sendAsync(req.build(), HttpResponse.BodyHandlers.ofString())
                .thenApply(resp -> parseSingle(provider, resp));
    }

    /**
     * Example: user, assistant calling two tools, tool r1, tool r2, user gives four turns: user,
     * assistant with two tool_use blocks, one user turn holding both tool_result blocks, and user.
     */
    private JsonArray buildMessages(List<ChatMessage> history) {
        JsonArray messages = new JsonArray();
        // Non-null only while a run of consecutive tool messages is being collected.
        JsonArray results = null; // the tool_result blocks of the user turn being built
        for (ChatMessage m : history) {
            String content = m.content() == null ? "" : m.content();
            if ("tool".equals(m.role())) {
                // Consecutive tool results share one user turn.
                if (results == null) {
                    // The turn is added to messages before it is filled; it holds this same array,
                    // so blocks added later still appear in it.
                    results = new JsonArray();
                    JsonObject turn = new JsonObject();
                    turn.addProperty("role", "user");
                    turn.add("content", results);
                    messages.add(turn);
                }
                JsonObject block = block("tool_result");
                block.addProperty("tool_use_id", m.toolCallId());
                block.addProperty("content", content);
                results.add(block);
                continue;
            }
            // Any message that is not a tool result ends the run, so a later tool result starts a
            // new user turn.
            results = null;
            JsonObject msg = new JsonObject();
            msg.addProperty("role", m.role());
            if (!m.hasToolCalls()) {
                // A turn without tool calls sends its content as a plain string, an empty one when
                // the content was null.
                msg.addProperty("content", content);
            } else {
                JsonArray blocks = new JsonArray();
                // A blank text part is left out, so an assistant turn that only calls tools has
                // tool_use blocks alone.
                if (!content.isBlank()) {
                    JsonObject text = block("text");
                    text.addProperty("text", content);
                    blocks.add(text);
                }
                for (ToolCall c : m.toolCalls()) {
                    JsonObject use = block("tool_use");
                    use.addProperty("id", c.id());
                    use.addProperty("name", c.name());
                    // The stored argument text is parsed back into JSON because input must be an
                    // object; text that is not valid JSON throws here, before any request is sent.
                    use.add("input", JsonParser.parseString(c.argumentsJson()));
                    blocks.add(use);
                }
                msg.add("content", blocks);
            }
            messages.add(msg);
        }
        return messages;
    }

    /**
     * Makes an empty content block carrying only its type, for the caller to fill.
     */
    private static JsonObject block(String type) {
        JsonObject block = new JsonObject();
        block.addProperty("type", type);
        return block;
    }

    private LlmResponse parseSingle(ProviderConfig provider, HttpResponse<String> resp) {
        // A null body becomes "" so the error messages below can still quote it.
        String bodyText = resp.body() == null ? "" : resp.body();
        // Integer division keeps the hundreds digit: 200 or 201 gives 2 and passes, while 429
        // gives 4 and throws.
        if (resp.statusCode() / 100 != 2) {
            throw new IllegalStateException("[" + provider.key() + "] HTTP " + resp.statusCode()
                    + ": " + OpenAiClient.snippet(bodyText));
        }
        try {
            StringBuilder text = new StringBuilder();
            List<ToolCall> calls = new ArrayList<>();
            // Only text and tool_use blocks are read; any other block type is skipped.
            for (JsonElement el : JsonParser.parseString(bodyText).getAsJsonObject().getAsJsonArray("content")) {
                JsonObject block = el.getAsJsonObject();
                String type = block.get("type").getAsString();
                if (type.equals("text")) {
                    text.append(block.get("text").getAsString());
                } else if (type.equals("tool_use")) {
                    calls.add(new ToolCall(block.get("id").getAsString(), block.get("name").getAsString(),
                            block.has("input") ? GSON.toJson(block.get("input")) : "{}"));
                }
            }
            // Text blocks are joined in order, and surrounding whitespace is trimmed only once, at
            // the end.
            return new LlmResponse(text.toString().trim(), calls);
        } catch (IllegalStateException | NullPointerException | ClassCastException e) {
            // A reply whose shape is wrong, such as a missing content array or missing fields, is
            // rethrown with the provider key and a part of the body.
            throw new IllegalStateException("[" + provider.key() + "] unexpected response: "
                    + OpenAiClient.snippet(bodyText), e);
        }
    }

    private LlmResponse parseStream(ProviderConfig provider, HttpResponse<Stream<String>> resp,
                                    Consumer<String> onDelta) {
        // The status is checked before any line is read.
        OpenAiClient.requireSuccess(provider, resp);
        StringBuilder text = new StringBuilder();
        // tool_use blocks by content index: their id and name, then the input JSON in fragments
        Map<Integer, String[]> ids = new LinkedHashMap<>();
        // Tool inputs arrive in pieces; for example "{\"emo" and "tion\":\"happy\"}" join into one
        // object under the same block index.
        Map<Integer, StringBuilder> argAcc = new LinkedHashMap<>();
        // The try-with-resources closes the line stream even when an error event throws partway
        // through.
        try (Stream<String> lines = resp.body()) {
            // The method reference is cast to Iterable so the stream can be walked with a for-each
            // loop that can throw out of it.
            for (String line : (Iterable<String>) lines::iterator) {
                // The event name is repeated as "type" in each data line, so "event:" lines are skipped.
                if (!line.startsWith("data:")) continue;
                JsonObject event;
                try {
                    // substring(5) removes the five characters "data:"; a data line that is not a
                    // JSON object is skipped instead of ending the stream.
                    event = JsonParser.parseString(line.substring(5).trim()).getAsJsonObject();
                } catch (Exception e) {
                    continue;
                }
                // An event without a type becomes "" and matches no branch, so it is ignored.
                String type = event.has("type") ? event.get("type").getAsString() : "";
                // Events without an index count as index 0.
                int idx = event.has("index") ? event.get("index").getAsInt() : 0;
                if (type.equals("error")) {
                    throw new IllegalStateException("[" + provider.key() + "] stream error: "
                            + OpenAiClient.snippet(event.toString()));
                } else if (type.equals("content_block_start")) {
                    JsonObject block = event.getAsJsonObject("content_block");
                    if (block != null && "tool_use".equals(block.get("type").getAsString())) {
                        // Only tool_use blocks are recorded, keyed by their content index, with id
                        // first and name second.
                        ids.put(idx, new String[]{block.get("id").getAsString(), block.get("name").getAsString()});
                    }
                } else if (type.equals("content_block_delta")) {
                    JsonObject delta = event.getAsJsonObject("delta");
                    String deltaType = delta.get("type").getAsString();
                    if (deltaType.equals("text_delta")) {
                        String piece = delta.get("text").getAsString();
                        // Empty pieces are skipped, so onDelta never receives "".
                        if (!piece.isEmpty()) {
                            text.append(piece);
                            // Each piece reaches the caller untrimmed and in stream order, while
                            // the returned text is trimmed once at the end.
                            onDelta.accept(piece);
                        }
                    } else if (deltaType.equals("input_json_delta")) {
                        argAcc.computeIfAbsent(idx, k -> new StringBuilder())
                                .append(delta.get("partial_json").getAsString());
                    }
                }
            }
        }
        List<ToolCall> calls = new ArrayList<>();
        // Calls come out in the order their blocks started; a tool_use that got no input pieces
        // gets "{}".
        for (Map.Entry<Integer, String[]> e : ids.entrySet()) {
            StringBuilder args = argAcc.get(e.getKey());
            calls.add(new ToolCall(e.getValue()[0], e.getValue()[1],
                    args == null || args.isEmpty() ? "{}" : args.toString()));
        }
        return new LlmResponse(text.toString().trim(), calls);
    }
}
