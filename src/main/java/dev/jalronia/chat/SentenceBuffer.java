package dev.jalronia.chat;

import java.util.function.Consumer;

/**
 * Buffers streamed LLM text deltas and emits complete sentences (or a length-capped
 * chunk at a soft boundary). Call {@link #append} from any thread; emission happens
 * on the caller's thread, so route the output consumer appropriately.
 */
final class SentenceBuffer {

    private static final String BOUNDARIES = ".!?…。\n";
    private static final int MAX_CHUNK = 150;

    private final StringBuilder buf = new StringBuilder();
    private final Consumer<String> out;

    SentenceBuffer(Consumer<String> out) {
        this.out = out;
    }

    /** Feed a streamed fragment (synchronized). */
    synchronized void append(String fragment) {
        buf.append(fragment);
        flushSentences();
    }

    /** Flush remaining text as the last chunk. */
    synchronized void finish() {
        flushSentences();
        String rest = buf.toString().trim();
        if (!rest.isEmpty()) out.accept(rest);
        buf.setLength(0);
    }

    private void flushSentences() {
        int i = 0;
        while (i < buf.length()) {
            char c = buf.charAt(i);
            // A punctuation mark counts as a boundary only when whitespace follows it, so "3.5" or
            // a mark at the end of the buffer waits for more text. A newline always counts.
            boolean boundary = BOUNDARIES.indexOf(c) >= 0
                    && (c == '\n' || (i + 1 < buf.length() && Character.isWhitespace(buf.charAt(i + 1))));
            if (boundary) {
                String sentence = buf.substring(0, i + 1).trim();
                buf.delete(0, i + 1);
                if (!sentence.isEmpty()) out.accept(sentence);
                // Scanning restarts at 0 because the emitted prefix was deleted from the buffer.
                i = 0;
            } else {
                i++;
            }
        }
        // Length safety valve: flush at a soft whitespace boundary.
        if (buf.length() > MAX_CHUNK) {
            int space = buf.lastIndexOf(" ");
            // Splits only when the last space is past position 75; otherwise the text keeps
            // growing until a boundary or finish.
            if (space > MAX_CHUNK / 2) {
                String chunk = buf.substring(0, space).trim();
                // Deleting one extra character drops the space used as the split point.
                buf.delete(0, space + 1);
                if (!chunk.isEmpty()) out.accept(chunk);
            }
        }
    }
}
