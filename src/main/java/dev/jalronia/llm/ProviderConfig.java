package dev.jalronia.llm;

import java.util.Map;

/**
 * One entry of config.yml's providers section: where and how to reach an LLM service. The type
 * "anthropic" selects the Anthropic Messages format; anything else is OpenAI-compatible.
 */
public record ProviderConfig(String key, String type, String baseUrl, String apiKey, String model,
                             Map<String, String> extraHeaders) {

    /** The base URL without trailing slashes, ready for a path such as "/chat/completions". */
    public String cleanBaseUrl() {
        return baseUrl.replaceAll("/+$", "");
    }

    public boolean isAnthropic() {
        // Matched ignoring case; a null type counts as OpenAI-compatible.
        return "anthropic".equalsIgnoreCase(type);
    }
}
