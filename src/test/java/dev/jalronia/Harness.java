package dev.jalronia;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.configuration.file.YamlConfiguration;

import stubs.llm.StandInLlm;
import stubs.paper.StandInServer;

/**
 * The plug-in as the stand-in server loads it through plugin.yml from the test class path, with
 * the LLM stand-in on a free port. Each config.yml value given replaces the shipped one.
 */
final class Harness implements AutoCloseable {
    /**
     * Lines can be printed from any thread while a test reads them, hence the copy-on-write list.
     */
    final List<String> out = new CopyOnWriteArrayList<>();
    final List<String> llmLog = new CopyOnWriteArrayList<>();
    final StandInLlm llm;
    final StandInServer server;
    private final File config;

    Harness(File dir, Map<String, Object> settings) throws Exception {
        // Port 0 lets the system pick a free port, and llm.port() tells which one, so no fixed
        // port is needed.
        llm = new StandInLlm(0, llmLog::add);
        llm.start();
        config = new File(dir, "plugins/JALRONIA/config.yml");
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(
                new File(Harness.class.getClassLoader().getResource("config.yml").toURI()));
        cfg.set("providers.ollama.base-url", "http://localhost:" + llm.port() + "/v1");
        cfg.set("providers.anthropic.base-url", "http://localhost:" + llm.port() + "/v1");
        // No cooldown, so a test can talk to one NPC again at once. Greetings stay off unless a
        // test turns them on.
        cfg.set("chat.cooldown-seconds", 0);
        cfg.set("greeting.enabled", false);
        // Applied last, so a test's settings win over the defaults above.
        settings.forEach(cfg::set);
        cfg.save(config);
        server = new StandInServer(dir, out::add);
        server.load(Harness.class.getClassLoader());
        server.start();
    }

    /** Changes config.yml and reloads it with the plug-in's own command. */
    void reconfigure(Map<String, Object> settings) throws Exception {
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(config);
        settings.forEach(cfg::set);
        cfg.save(config);
        run("jalronia reload");
    }

    /** Runs console lines, each on the main thread. */
    void run(String... lines) throws Exception {
        for (String line : lines) server.run(line);
    }

    /** Runs the lines and returns what they printed at once. */
    String print(String... lines) throws Exception {
        // Only lines printed before run returns are included. Replies that come later from other
        // threads are left to await.
        int from = out.size();
        run(lines);
        return String.join("\n", out.subList(from, out.size()));
    }

    /** Waits up to ten seconds for a line holding the text, among lines printed from the mark on. */
    String await(int mark, String text) throws InterruptedException {
        // 200 rounds of 50 ms make the ten seconds.
        for (int i = 0; i < 200; i++) {
            for (String line : out.subList(mark, out.size())) {
                if (line.contains(text)) return line;
            }
            Thread.sleep(50);
        }
        // fail throws, so nothing is returned. Its generic return type lets it stand in a return
        // statement.
        return fail("no line with '" + text + "' in:\n" + String.join("\n", out.subList(mark, out.size())));
    }

    String await(String text) throws InterruptedException {
        return await(0, text);
    }

    int mark() {
        return out.size();
    }

    long count(String text) {
        return out.stream().filter(l -> l.contains(text)).count();
    }

    @Override
    public void close() throws Exception {
        server.stop();
        llm.stop();
    }
}
