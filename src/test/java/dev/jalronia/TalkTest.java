package dev.jalronia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Talking to NPCs by command and by chat, and greetings, answered by the LLM stand-in. */
class TalkTest {
    @TempDir
    File dir;

    @Test
    void talkByCommandThroughBothFormats() throws Exception {
        try (Harness h = new Harness(dir, Map.of())) {
            h.run("join Alice", "as Alice jalronia create Bob");
            int m = h.mark();
            h.run("jalronia talk Bob hello");
            h.await(m, "Bob is thinking...");
            h.await(m, "[Bob] We have exchanged 1 messages.");
            // Streaming prints the reply a sentence at a time, so the persona sentence is its own
            // line here.
            assertTrue(h.out.contains("[Bob] A friendly villager who chats with players."), "streamed in sentences");
            // Two messages: the system prompt and the one user line.
            assertTrue(h.llmLog.contains("POST /v1/chat/completions model=llama3.2 stream=true messages=2 "
                    + "tools=[give_item, trade, emote, offer_quest, complete_quest]"));

            h.reconfigure(Map.of("chat.streaming", false));
            m = h.mark();
            h.run("jalronia talk Bob again");
            // Three messages, hello, Bob's answer and again, show the memory outlived the reload.
            h.await(m, "[Bob] I am Bob. A friendly villager who chats with players. You said: again. "
                    + "We have exchanged 3 messages.");

            h.run("jalronia persona Bob a grumpy smith", "jalronia model Bob tiny", "jalronia provider Bob anthropic");
            m = h.mark();
            h.run("as Alice jalronia talk Bob hi");
            // Alice's first line counts one message, not continuing the console's three.
            h.await(m, "[to Alice] [Bob] I am Bob. a grumpy smith You said: hi. We have exchanged 1 messages.");
            assertTrue(h.llmLog.get(h.llmLog.size() - 1).startsWith("POST /v1/messages model=tiny stream=false"));

            h.reconfigure(Map.of("chat.streaming", true));
            m = h.mark();
            h.run("as Alice jalronia talk Bob more");
            h.await(m, "[to Alice] [Bob] We have exchanged 3 messages.");
            assertTrue(h.llmLog.get(h.llmLog.size() - 1).startsWith("POST /v1/messages model=tiny stream=true"));
            // After clearmemory the count goes back to one.
            h.run("jalronia clearmemory Bob");
            m = h.mark();
            h.run("as Alice jalronia talk Bob again");
            h.await(m, "[to Alice] [Bob] We have exchanged 1 messages.");
        }
    }

    @Test
    void errorCooldownAndBusyPaths() throws Exception {
        // The socket is bound and closed at once, leaving a port with nothing behind it, so a call
        // to the down provider is refused quickly.
        int down;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            down = closed.getLocalPort();
        }
        // The silent socket never accepts, so requests to it hang until the two-second timeout;
        // the default provider "gone" is not in the config at all.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
             Harness h = new Harness(dir, Map.of("default-provider", "gone", "chat.timeout-seconds", 2,
                     "providers.down", Map.of("base-url", "http://localhost:" + down + "/v1", "model", "m"),
                     "providers.silent", Map.of("base-url", "http://localhost:" + silent.getLocalPort(), "model", "m")))) {
            h.run("join Alice", "as Alice jalronia create Bob");
            // print returns only what the command printed at once, so these errors come before any
            // LLM call.
            assertTrue(h.print("jalronia talk Bob hi").contains("Provider 'gone' not found in config.yml"));
            assertTrue(h.print("jalronia talk Nobody hi").contains("NPC 'Nobody' not found."));

            h.run("jalronia provider Bob down");
            int m = h.mark();
            h.run("jalronia talk Bob hi");
            h.await(m, "Bob cannot answer right now.");
            h.await(m, "[JALRONIA] WARNING: NPC 'Bob' LLM call failed");

            h.reconfigure(Map.of("providers.ollama.model", ""));
            h.run("jalronia provider Bob ollama");
            m = h.mark();
            h.run("jalronia talk Bob hi");
            h.await(m, "LLM call failed: [ollama] HTTP 400: {\"error\":{\"message\":\"model is required\"");
            h.await(m, "Bob cannot answer right now.");

            h.run("jalronia provider Bob silent");
            m = h.mark();
            h.run("jalronia talk Bob one");
            // While "one" still waits on the silent provider, a second line is turned away.
            assertTrue(h.print("jalronia talk Bob two").contains("Please wait, Bob is still answering you."));
            h.await(m, "Bob cannot answer right now.");

            h.reconfigure(Map.of("chat.cooldown-seconds", 60));
            // Bob's call has already failed, yet a new line within the 60-second cooldown gets the
            // same wait message.
            assertTrue(h.print("jalronia talk Bob three").contains("Please wait, Bob is still answering you."));
        }
    }

    @Test
    void proximityChatRepliesToPlayersInRange() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
             Harness h = new Harness(dir, Map.of("chat.timeout-seconds", 2,
                     "providers.silent", Map.of("base-url", "http://localhost:" + silent.getLocalPort(), "model", "m")))) {
            // Dave joins 15 blocks from the origin and Carol 50 blocks away, so only Dave is
            // expected to hear Bob.
            h.run("join Alice", "as Alice jalronia create Bob", "join Dave 0 64 15", "join Carol 0 64 50");
            int m = h.mark();
            h.run("chat Alice hello there");
            h.await(m, "[to Alice] Bob is thinking...");
            h.await(m, "[to Dave] [Bob] You said: hello there.");
            h.await(m, "[to Alice] [Bob] We have exchanged 1 messages.");
            h.await(m, "(sound entity.villager.ambient at 0.0 64.0 0.0");
            assertEquals(0, h.count("[to Carol] [Bob]"));

            int requests = h.llmLog.size();
            m = h.mark();
            h.run("chat Carol anyone here?");
            h.await(m, "[to Alice] <Carol> anyone here?");
            // Gives any request Carol's line might start time to reach the log before the count is
            // compared.
            Thread.sleep(500);
            assertEquals(requests, h.llmLog.size(), "no NPC within chat.radius of Carol");

            h.run("jalronia provider Bob silent");
            m = h.mark();
            h.run("chat Alice are you there");
            h.await(m, "[to Alice] Bob is thinking...");
            // While the call waits, Bob's name carries an added mark, which is gone again once the
            // failure is reported.
            assertTrue(h.print("entities").contains("'Bob \uD83D\uDCAD'"));
            h.await(m, "[to Alice] Bob cannot answer right now.");
            assertTrue(h.print("entities").contains("'Bob' at"));
        }
    }

    @Test
    void greetsPlayersWhoComeClose() throws Exception {
        // Streaming is off, so each greeting arrives as one whole line to match.
        try (Harness h = new Harness(dir, Map.of("greeting.enabled", true, "chat.streaming", false))) {
            h.run("join Alice", "as Alice jalronia create Bob", "join Carol 100 64 0", "as Carol jalronia create Ann",
                    "jalronia greet Ann off");
            h.await("[to Alice] [Bob] I am Bob. A friendly villager who chats with players. "
                    + "You said: (You notice Alice approaching you.");
            // Waits through several proximity checks while Alice stays near, to show she is
            // greeted only once.
            Thread.sleep(2500);
            assertEquals(1, h.count("You notice Alice"), "greeted once while staying");
            assertFalse(h.out.stream().anyMatch(l -> l.contains("[Ann]")), "Ann does not greet");
            // Moving Carol close to Bob gets her a greeting of her own.
            h.run("tp Carol 3 64 0");
            h.await("[to Carol] [Bob] I am Bob. A friendly villager who chats with players. "
                    + "You said: (You notice Carol approaching you.");
        }
    }
}
