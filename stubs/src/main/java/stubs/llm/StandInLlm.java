/*
 * Stand-in for an LLM service, speaking the OpenAI chat-completions and Anthropic Messages wire
 * formats. It is used because no LLM service is reachable here. Replies are never canned: each
 * one is computed from the request by the rules documented on reply(Conversation).
 */
package stubs.llm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** Loopback HTTP server answering {@code POST /v1/chat/completions} and {@code POST /v1/messages}. */
public final class StandInLlm {
    private static final Gson GSON = new GsonBuilder().setStrictness(Strictness.STRICT)
            .serializeNulls().disableHtmlEscaping().create();

    /** What the reply rules need from a request of either format. */
    private record Conversation(String model, boolean stream, int messages, List<String> tools,
            String system, String userText, List<String> toolResults, int exchanged) {
    }

    /** A text reply ({@code tool == null}) or a call of {@code tool} with {@code args}. */
    private record Reply(String text, String tool, JsonObject args) {
    }

    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(8);
    private final Consumer<String> log;

    public StandInLlm(int port, Consumer<String> log) throws IOException {
        this.log = log;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Runs the stand-in on the port in {@code args[0]} (default 11434). */
    public static void main(String[] args) throws IOException {
        StandInLlm llm = new StandInLlm(args.length > 0 ? Integer.parseInt(args[0]) : 11434, System.out::println);
        llm.start();
        System.out.println("LLM stand-in listening on http://localhost:" + llm.port() + "/v1");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean openAi = path.equals("/v1/chat/completions");
            // No API key or Authorization header is checked; the real OpenAI and Anthropic
            // services answer 401 to a request without one.
            if (!ex.getRequestMethod().equals("POST") || !(openAi || path.equals("/v1/messages"))) {
                log.accept(ex.getRequestMethod() + " " + path + " -> 404");
                ex.sendResponseHeaders(404, -1);
                return;
            }
            JsonObject req = GSON.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                    JsonObject.class);
            Conversation c = openAi ? fromOpenAi(req) : fromAnthropic(req);
            log.accept("POST " + path + " model=" + c.model() + " stream=" + c.stream()
                    + " messages=" + c.messages() + " tools=" + c.tools());
            // Only the model is checked; Anthropic also answers 400 when max_tokens is missing,
            // and sampling fields such as temperature are ignored here.
            if (c.model().isBlank()) {
                // Both error bodies lack the error type, such as invalid_request_error, that the
                // services send; OpenAI's error object also has param and code.
                sendJson(ex, 400, openAi ? obj("error", obj("message", "model is required"))
                        : obj("type", "error", "error", obj("message", "model: field required")));
            } else if (openAi) {
                answerOpenAi(ex, c, reply(c));
            } else {
                answerAnthropic(ex, c, reply(c));
            }
        } finally {
            ex.close();
        }
    }

    /**
     * The "model". 1: if the request ends with tool results, report them. 2: else, if an offered
     * tool's name occurs in the last user text, call the tool whose name occurs earliest (the longer
     * name on a tie) with the first balanced {@code {...}} after the name as arguments ({} if none or
     * not a JSON object). 3: else the first non-blank system line with "You are" → "I am", the last user text
     * and the number of user/assistant messages.
     */
    private static Reply reply(Conversation c) {
        if (!c.toolResults().isEmpty()) {
            String label = c.toolResults().size() == 1 ? "Tool result: " : "Tool results: ";
            return new Reply(label + String.join("; ", c.toolResults()), null, null);
        }
        String text = c.userText();
        String best = null;
        int at = -1;
        for (String name : c.tools()) {
            int i = name.isEmpty() ? -1 : text.indexOf(name);
            if (i >= 0 && (best == null || i < at || (i == at && name.length() > best.length()))) {
                best = name;
                at = i;
            }
        }
        if (best != null) {
            return new Reply(null, best, argsAfter(text, at + best.length()));
        }
        String first = c.system().lines().map(String::strip).filter(l -> !l.isEmpty()).findFirst().orElse("");
        String intro = first.isEmpty() ? "" : first.replace("You are", "I am") + " ";
        return new Reply(intro + "You said: " + text + ". We have exchanged " + c.exchanged() + " messages.",
                null, null);
    }

    /** The first balanced {@code {...}} at or after {@code from} if it is a JSON object, else {}. */
    private static JsonObject argsAfter(String text, int from) {
        int start = text.indexOf('{', from);
        for (int i = start, depth = 0; start >= 0 && i < text.length(); i++) {
            depth += text.charAt(i) == '{' ? 1 : text.charAt(i) == '}' ? -1 : 0;
            if (depth == 0) {
                try {
                    return GSON.fromJson(text.substring(start, i + 1), JsonObject.class);
                } catch (RuntimeException e) {
                    break;
                }
            }
        }
        return new JsonObject();
    }

    private static Conversation fromOpenAi(JsonObject req) {
        JsonArray msgs = array(req, "messages");
        String system = null;
        String user = "";
        int exchanged = 0;
        List<String> results = new ArrayList<>();
        for (JsonElement e : msgs) {
            String role = text(e.getAsJsonObject().get("role"));
            String content = text(e.getAsJsonObject().get("content"));
            system = system == null && role.equals("system") ? content : system;
            user = role.equals("user") ? content : user;
            exchanged += role.equals("user") || role.equals("assistant") ? 1 : 0;
            if (!role.equals("tool")) {
                results.clear();
            } else {
                results.add(content);
            }
        }
        List<String> tools = new ArrayList<>();
        array(req, "tools").forEach(t -> tools.add(text(t.getAsJsonObject().getAsJsonObject("function").get("name"))));
        return new Conversation(text(req.get("model")), text(req.get("stream")).equals("true"), msgs.size(), tools,
                system == null ? "" : system, user, results, exchanged);
    }

    private static Conversation fromAnthropic(JsonObject req) {
        JsonArray msgs = array(req, "messages");
        String user = "";
        List<String> results = new ArrayList<>();
        for (JsonElement e : msgs) {
            JsonObject m = e.getAsJsonObject();
            results.clear();
            if (text(m.get("role")).equals("user")) {
                user = text(m.get("content"));
                for (JsonElement b : m.get("content").isJsonArray() ? m.getAsJsonArray("content") : new JsonArray()) {
                    if (text(b.getAsJsonObject().get("type")).equals("tool_result")) {
                        results.add(text(b.getAsJsonObject().get("content")));
                    }
                }
            }
        }
        List<String> tools = new ArrayList<>();
        array(req, "tools").forEach(t -> tools.add(text(t.getAsJsonObject().get("name"))));
        return new Conversation(text(req.get("model")), text(req.get("stream")).equals("true"), msgs.size(), tools,
                text(req.get("system")), user, results, msgs.size());
    }

    private static void answerOpenAi(HttpExchange ex, Conversation c, Reply r) throws IOException {
        String callId = id("call_");
        String finish = r.tool() == null ? "stop" : "tool_calls";
        String args = GSON.toJson(r.args());
        if (!c.stream()) {
            JsonObject msg = obj("role", "assistant", "content", r.text());
            if (r.tool() != null) {
                msg.add("tool_calls", arr(obj("id", callId, "type", "function",
                        "function", obj("name", r.tool(), "arguments", args))));
            }
            // The completion has no created timestamp or usage counts, which OpenAI's
            // chat.completion objects carry.
            sendJson(ex, 200, obj("id", id("chatcmpl-"), "object", "chat.completion", "model", c.model(),
                    "choices", arr(obj("index", 0, "message", msg, "finish_reason", finish))));
            return;
        }
        List<JsonObject> deltas = new ArrayList<>();
        if (r.tool() == null) {
            pieces(r.text()).forEach(p -> deltas.add(obj("content", p)));
        } else {
            List<String> half = halves(args);
            deltas.add(obj("tool_calls", arr(obj("index", 0, "id", callId, "type", "function",
                    "function", obj("name", r.tool(), "arguments", half.get(0))))));
            deltas.add(obj("tool_calls", arr(obj("index", 0, "function", obj("arguments", half.get(1))))));
        }
        deltas.add(new JsonObject());
        OutputStream out = startSse(ex);
        for (int i = 0; i < deltas.size(); i++) {
            // Each chunk holds only choices; OpenAI's stream chunks also carry id, object
            // chat.completion.chunk, created and model.
            event(out, null, GSON.toJson(obj("choices", arr(obj("index", 0, "delta", deltas.get(i),
                    "finish_reason", i == deltas.size() - 1 ? finish : null)))));
        }
        event(out, null, "[DONE]");
    }

    private static void answerAnthropic(HttpExchange ex, Conversation c, Reply r) throws IOException {
        String toolId = id("toolu_");
        String stop = r.tool() == null ? "end_turn" : "tool_use";
        // No usage or stop_sequence field is set on the message, though Anthropic's responses
        // include both.
        JsonObject message = obj("id", id("msg_"), "type", "message", "role", "assistant", "model", c.model());
        if (!c.stream()) {
            message.add("content", arr(r.tool() == null ? obj("type", "text", "text", r.text())
                    : obj("type", "tool_use", "id", toolId, "name", r.tool(), "input", r.args())));
            message.addProperty("stop_reason", stop);
            sendJson(ex, 200, message);
            return;
        }
        message.add("content", new JsonArray());
        message.add("stop_reason", JsonNull.INSTANCE);
        List<JsonObject> events = new ArrayList<>(List.of(obj("type", "message_start", "message", message)));
        if (r.tool() == null) {
            events.add(obj("type", "content_block_start", "index", 0,
                    "content_block", obj("type", "text", "text", "")));
            pieces(r.text()).forEach(p -> events.add(obj("type", "content_block_delta", "index", 0,
                    "delta", obj("type", "text_delta", "text", p))));
        } else {
            events.add(obj("type", "content_block_start", "index", 0, "content_block",
                    obj("type", "tool_use", "id", toolId, "name", r.tool(), "input", new JsonObject())));
            halves(GSON.toJson(r.args())).forEach(p -> events.add(obj("type", "content_block_delta", "index", 0,
                    "delta", obj("type", "input_json_delta", "partial_json", p))));
        }
        events.add(obj("type", "content_block_stop", "index", 0));
        // Anthropic's message_delta also carries usage, and its streams may include ping events,
        // which are never sent here.
        events.add(obj("type", "message_delta", "delta", obj("stop_reason", stop)));
        events.add(obj("type", "message_stop"));
        OutputStream out = startSse(ex);
        for (JsonObject e : events) {
            event(out, e.get("type").getAsString(), GSON.toJson(e));
        }
    }

    private static void sendJson(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static OutputStream startSse(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        return ex.getResponseBody();
    }

    /** Writes one SSE event, with an {@code event:} line when {@code type} is given, and flushes. */
    private static void event(OutputStream out, String type, String data) throws IOException {
        String s = (type == null ? "" : "event: " + type + "\n") + "data: " + data + "\n\n";
        out.write(s.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Text in pieces of five characters, never splitting a surrogate pair. */
    private static List<String> pieces(String s) {
        List<String> out = new ArrayList<>();
        for (int i = 0, end; i < s.length(); i = end) {
            end = cut(s, Math.min(s.length(), i + 5));
            out.add(s.substring(i, end));
        }
        return out;
    }

    private static List<String> halves(String s) {
        int mid = cut(s, s.length() / 2);
        return List.of(s.substring(0, mid), s.substring(mid));
    }

    private static int cut(String s, int i) {
        return i > 0 && i < s.length() && Character.isHighSurrogate(s.charAt(i - 1)) ? i + 1 : i;
    }

    /** A string value, or the {@code text} blocks of a content array joined by newlines; "" if absent. */
    private static String text(JsonElement e) {
        if (e == null || e.isJsonNull() || e.isJsonPrimitive()) {
            return e == null || e.isJsonNull() ? "" : e.getAsString();
        }
        List<String> parts = new ArrayList<>();
        for (JsonElement b : e.isJsonArray() ? e.getAsJsonArray() : new JsonArray()) {
            if (b.isJsonObject() && text(b.getAsJsonObject().get("type")).equals("text")) {
                parts.add(text(b.getAsJsonObject().get("text")));
            }
        }
        return String.join("\n", parts);
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.get(key) == null || o.get(key).isJsonNull() ? new JsonArray() : o.getAsJsonArray(key);
    }

    private static String id(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    private static JsonArray arr(JsonElement item) {
        JsonArray a = new JsonArray();
        a.add(item);
        return a;
    }

    /** A JSON object from key/value pairs; values are JSON elements, strings, numbers or null. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement j ? j
                    : v instanceof Number n ? new JsonPrimitive(n) : new JsonPrimitive(v.toString()));
        }
        return o;
    }
}
