/*
 * One model-requested function call; arguments remain an unparsed JSON string.
 */
package dev.jalronia.llm;

public record ToolCall(String id, String name, String argumentsJson) {}
