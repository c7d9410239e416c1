/*
 * Starts the plugin in a Harness on a temporary folder and drives it with console-style commands,
 * checking the printed output, the entities and the saved files. The tests cover start and
 * restart, the admin commands, tab completion and permissions, and NPC protection. Each test gets
 * a fresh folder, and the first test reopens the same folder to check that NPCs are reloaded.
 */
package dev.jalronia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start and stop, the /jalronia commands, tab completion, permissions and NPC protection. */
class CommandTest {
    /**
     * JUnit supplies a new empty folder for each test, so every test starts with no NPCs and
     * default files.
     */
    @TempDir
    File dir;

    @Test
    void startWritesDefaultsAndRestartRespawnsNpcs() throws Exception {
        // The plugin's data folder under the test folder, where the saved files are checked.
        File data = new File(dir, "plugins/JALRONIA");
        try (Harness h = new Harness(dir, Map.of())) {
            // A first start with an empty folder reports 0 NPCs, 2 quests and three providers,
            // which are the written defaults.
            h.await("JALRONIA enabled — 0 NPC(s), 2 quest(s), providers: ollama, openai, anthropic");
            assertTrue(new File(data, "quests.yml").exists());
            h.run("join Alice 5 64 5", "as Alice jalronia create Mr.Bob", "jalronia persona Mr.Bob a baker");
        }
        // npcs.yml is read after the first Harness is closed, so the test checks what was saved on
        // shutdown.
        assertTrue(Files.readString(new File(data, "npcs.yml").toPath()).contains("persona: a baker"));
        assertTrue(new File(data, "quest-data.yml").exists());
        // A second Harness on the same folder acts as a server restart.
        try (Harness h = new Harness(dir, Map.of())) {
            h.await("JALRONIA enabled — 1 NPC(s)");
            // The NPC is spawned again at the place it was created, 5 64 5, with yaw 0 and AI off.
            assertTrue(h.print("entities").contains("VILLAGER 'Mr.Bob' at 5.0 64.0 5.0 yaw 0 AI off"));
        }
    }

    @Test
    void adminCommands() throws Exception {
        try (Harness h = new Harness(dir, Map.of())) {
            h.run("join Alice");
            assertTrue(h.print("jalronia list").contains("No NPCs yet"));
            assertTrue(h.print("jalronia create Bob").contains("Players only"));
            assertTrue(h.print("as Alice jalronia create Bob").contains("NPC 'Bob' created!"));
            // Creating "bob" after "Bob" is refused, so NPC names are compared without regard to
            // case.
            assertTrue(h.print("as Alice jalronia create bob").contains("already exists"));
            // An unknown type name and a known type that cannot be an NPC give different messages.
            assertTrue(h.print("as Alice jalronia create Rex dragon").contains("Unknown entity type: dragon"));
            assertTrue(h.print("as Alice jalronia create Rex arrow").contains("cannot be used as an NPC"));
            assertTrue(h.print("as Alice jalronia create Zed zombie").contains("NPC 'Zed' created!"));
            assertTrue(h.print("entities").contains("ZOMBIE 'Zed'"));
            assertTrue(h.print("jalronia list").contains(" - Bob [VILLAGER] @world | provider: ollama (default)"));

            h.run("jalronia persona Bob a grumpy smith", "jalronia model Bob tiny", "jalronia tools Bob off",
                    "jalronia greet Bob OFF");
            assertTrue(h.print("jalronia provider Bob nope").contains(
                    "Provider 'nope' is not defined in config.yml (available: ollama, openai, anthropic)"));
            // "Anthropic" matches the provider key without regard to case and is stored as
            // "anthropic".
            assertTrue(h.print("jalronia provider Bob Anthropic").contains("Provider of 'Bob' set to anthropic"));
            String info = h.print("jalronia info Bob");
            for (String part : new String[] {"type: VILLAGER", "provider: anthropic", "model: tiny", "tools: off",
                    "greet: off", "persona: a grumpy smith"}) {
                assertTrue(info.contains(part), info);
            }
            // The word default removes the provider and model overrides, and info then shows the
            // fallbacks.
            h.run("jalronia provider Bob default", "jalronia model Bob default");
            assertTrue(h.print("jalronia info Bob").contains("provider: ollama (default)\n model: (provider default)"));
            assertTrue(h.print("jalronia tools Bob maybe").contains("Usage: /jalronia tools <name> on|off"));

            // Alice moves to 30 64 0 first, so the following tp shows Bob moving to her.
            h.run("tp Alice 30 64 0");
            assertTrue(h.print("as Alice jalronia tp Bob").contains("Moved 'Bob' to you."));
            assertTrue(h.print("entities").contains("VILLAGER 'Bob' at 30.0 64.0 0.0"));
            assertTrue(h.print("jalronia clearmemory Bob").contains("Memory of 'Bob' cleared."));
            assertTrue(h.print("jalronia quest list").contains(
                    "Lumber for the Village: Bring wood to repair the village hall. (bring 10x OAK_LOG → get 2x EMERALD)"));
            assertTrue(h.print("jalronia reload").contains("Config reloaded (providers: ollama, openai, anthropic)"));
            assertTrue(h.print("jalronia").contains("/jalronia create <name> [entityType]"));
            assertTrue(h.print("jalronia remove Bob").contains("NPC 'Bob' removed."));
            // A second remove of the same name reports "not found" instead of failing.
            assertTrue(h.print("jalronia remove Bob").contains("NPC 'Bob' not found."));
            assertFalse(h.print("entities").contains("'Bob'"));
        }
    }

    @Test
    void tabCompletionAndPermissions() throws Exception {
        try (Harness h = new Harness(dir, Map.of())) {
            // Alice is deopped after creating Bob, so the checks below run without operator
            // rights.
            h.run("join Alice", "as Alice jalronia create Bob", "deop Alice");
            assertEquals("create", h.print("tab jalronia cr"));
            assertEquals("Bob", h.print("tab jalronia info b"));
            assertEquals("on, off", h.print("tab jalronia greet Bob "));
            // Provider completion lists the configured keys in their order, then "default".
            assertEquals("ollama, openai, anthropic, default", h.print("tab jalronia provider Bob "));
            // Only VILLAGER and ZOMBIE are offered as entity types for create.
            assertEquals("VILLAGER, ZOMBIE", h.print("tab jalronia create Rex "));
            assertEquals("[to Alice] You need the jalronia.admin permission.", h.print("as Alice jalronia list"));
            // quest list still works for a player without admin rights and shows each quest's
            // status for that player.
            assertTrue(h.print("as Alice jalronia quest list").contains("[not accepted]"));
        }
    }

    @Test
    void npcsAreProtected() throws Exception {
        try (Harness h = new Harness(dir, Map.of())) {
            h.run("join Alice", "as Alice jalronia create Bob", "tp Alice 4 64 0");
            assertEquals("[to Alice] Chat near Bob to talk, or use /jalronia talk Bob followed by your message.",
                    h.print("click Alice Bob"));
            // After the click, Bob is still at 0 64 0 but has yaw -90, turned toward Alice four
            // blocks away along x.
            assertTrue(h.print("entities").contains("at 0.0 64.0 0.0 yaw -90"));
            // Damage to Bob and transforming it are both cancelled, so the NPC cannot be hurt or
            // turned into another entity.
            assertEquals("EntityDamageEvent on Bob: cancelled", h.print("hurt Bob"));
            assertEquals("EntityTransformEvent on Bob: cancelled", h.print("zap Bob"));
        }
    }
}
