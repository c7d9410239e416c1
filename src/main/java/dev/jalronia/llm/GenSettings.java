/*
 * Immutable per-request generation limits: token cap, sampling temperature, timeout.
 */
package dev.jalronia.llm;

public record GenSettings(int maxTokens, double temperature, int timeoutSeconds) {}
