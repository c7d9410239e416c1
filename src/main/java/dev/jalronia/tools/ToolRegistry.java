package dev.jalronia.tools;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.jalronia.JalroniaPlugin;
import dev.jalronia.llm.ToolCall;
import dev.jalronia.llm.ToolSpec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.bukkit.Bukkit;

/** The tools offered to the model, by name, in registration order. */
public final class ToolRegistry {
    private final Map<String, Tool> tools = new LinkedHashMap<>();

    public void register(Tool tool) {
        // A second tool with the same name replaces the first but keeps its original position.
        tools.put(tool.spec().name(), tool);
    }

    public List<ToolSpec> specs() {
        // Registration order is the order the specs are offered to the model.
        return tools.values().stream().map(Tool::spec).toList();
    }

    /**
     * Runs the call on the server's main thread and waits for it; called from the chat worker
     * thread. Every failure comes back as an "Error: ..." sentence for the model, never a throw.
     */
    public String executeSync(JalroniaPlugin plugin, ToolContext ctx, ToolCall call) {
        Tool tool = tools.get(call.name());
        if (tool == null) return "Error: there is no tool called '" + call.name() + "'.";
        JsonObject args;
        try {
            // Unparsable JSON and non-object JSON such as an array both become an error sentence.
            args = JsonParser.parseString(call.argumentsJson()).getAsJsonObject();
        } catch (RuntimeException e) {
            return "Error: the arguments are not a JSON object.";
        }
        try {
            // Blocks this thread until the main thread has run the tool. Calling it on the main
            // thread would wait forever.
            return Bukkit.getScheduler().callSyncMethod(plugin, () -> tool.execute(ctx, args)).get();
        } catch (ExecutionException e) {
            // The tool's exception message becomes the reply, e.g. "Error: there is no quest 'x'."
            return "Error: " + e.getCause().getMessage() + ".";
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the worker that called this.
            Thread.currentThread().interrupt();
            return "Error: interrupted.";
        }
    }
}
