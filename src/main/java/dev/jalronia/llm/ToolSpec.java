package dev.jalronia.llm;

import com.google.gson.JsonObject;

/** Declaration of a function the model may call (OpenAI function-calling format). */
public record ToolSpec(String name, String description, JsonObject schema) {}
