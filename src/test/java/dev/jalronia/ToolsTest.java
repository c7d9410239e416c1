package dev.jalronia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The five tools, called by the LLM stand-in when a chat line names them, through the tool loop. */
class ToolsTest {
    @TempDir
    File dir;

    /** Alice chats the line near Bob and waits for Bob's reply holding the text. */
    private static void say(Harness h, String line, String reply) throws Exception {
        // The mark keeps an earlier reply with the same text from satisfying the wait.
        int m = h.mark();
        h.run("chat Alice " + line);
        h.await(m, "[to Alice] [Bob] " + reply);
    }

    @Test
    void eachToolThroughTheToolLoop() throws Exception {
        try (Harness h = new Harness(dir, Map.of())) {
            // The wheat is what the trade takes later.
            h.run("join Alice", "as Alice jalronia create Bob", "give Alice wheat 5");
            say(h, "please give_item {\"item\":\"bread\",\"amount\":2}", "Tool result: Gave Alice 2x bread.");
            say(h, "trade {\"take_item\":\"wheat\",\"take_amount\":5,\"give_item\":\"apple\",\"give_amount\":1}",
                    "Tool result: Traded: took 5x wheat from Alice and gave 1x apple.");
            say(h, "emote {\"emotion\":\"love\"}", "Tool result: Particles above you show that you feel love.");
            h.await("(particles 8x HEART at 0.0 66.2 0.0");
            say(h, "offer_quest {\"quest_id\":\"lumber\"}",
                    "Tool result: Alice accepted the quest 'Lumber for the Village': bring 10x oak_log.");
            // The quest list shows the EMERALD reward and the quest's state.
            assertTrue(h.print("as Alice jalronia quest list").contains("get 2x EMERALD) [in progress]"));
            // Ten oak logs meet the quest's demand before it is completed.
            h.run("give Alice oak_log 10");
            say(h, "complete_quest {\"quest_id\":\"lumber\"}",
                    "Tool result: Alice completed the quest 'Lumber for the Village' and got 2x emerald.");
            assertTrue(h.print("as Alice jalronia quest list").contains("get 2x EMERALD) [completed]"));
            // Wheat and oak logs were taken, leaving only what Bob handed over.
            assertEquals("Alice: bread x2, apple x1, emerald x2", h.print("inv Alice"));
        }
    }

    @Test
    void toolErrorsReachTheModel() throws Exception {
        try (Harness h = new Harness(dir, Map.of())) {
            h.run("join Alice", "as Alice jalronia create Bob");
            say(h, "give_item {\"item\":\"diamond\",\"amount\":1}", "Tool result: Error: you may not give diamond.");
            // The amount must lie between 1 and 16, so 17 is turned down.
            say(h, "give_item {\"item\":\"bread\",\"amount\":17}", "Tool result: Error: the amount must be from 1 to 16.");
            say(h, "trade {\"take_item\":\"wheat\",\"take_amount\":5,\"give_item\":\"apple\",\"give_amount\":1}",
                    "Tool result: Error: Alice does not have 5x wheat.");
            say(h, "offer_quest {\"quest_id\":\"dragons\"}", "Tool result: Error: there is no quest 'dragons'.");
            // Completing a quest Alice never accepted gives an error, not a reward.
            say(h, "complete_quest {\"quest_id\":\"harvest\"}", "Tool result: Error: Alice has no active quest 'Harvest Help'.");
            say(h, "offer_quest {\"quest_id\":\"harvest\"}", "Tool result: Alice accepted the quest 'Harvest Help'");
            // Harvest Help asks for 5x wheat and Alice holds none in this test.
            say(h, "complete_quest {\"quest_id\":\"harvest\"}", "Tool result: Error: Alice does not have 5x wheat.");
            int m = h.mark();
            h.run("jalronia talk Bob give_item {\"item\":\"bread\",\"amount\":1}");
            // Talking from the console leaves no player to give to, and the tool says so.
            h.await(m, "[Bob] Tool result: Error: no player is talking to you, only the console.");

            h.run("jalronia tools Bob off");
            say(h, "give_item {\"item\":\"bread\",\"amount\":1}", "We have exchanged");
            // With tools off, the request lists none, so Bob only answers in words.
            assertTrue(h.llmLog.get(h.llmLog.size() - 1).endsWith("tools=[]"));
            h.run("jalronia tools Bob on");
            h.reconfigure(Map.of("tools.max-rounds", 0));
            say(h, "give_item {\"item\":\"bread\",\"amount\":1}", "We have exchanged");
            assertTrue(h.llmLog.get(h.llmLog.size() - 1).endsWith("tools=[]"));
            // No tool call in this test gave Alice anything.
            assertEquals("Alice: (empty)", h.print("inv Alice"));
        }
    }
}
