/*
 * Shows a named emotion as particles above the NPC's entity and tells the model what was shown.
 * The emotion is lowercased and looked up in a fixed table; an unknown emotion or an NPC with no
 * entity in the world gives an IllegalArgumentException.
 */
package dev.jalronia.tools;

import com.google.gson.JsonObject;

import dev.jalronia.llm.ToolSpec;

import java.util.Locale;
import java.util.Map;

import org.bukkit.Particle;
import org.bukkit.entity.Entity;

/** emote: shows an emotion as particles above the NPC. */
public final class EmoteTool implements Tool {
    /**
     * The keys match the schema's enum; a name outside this map is refused below.
     */
    private static final Map<String, Particle> PARTICLES = Map.of(
            "happy", Particle.HAPPY_VILLAGER, "angry", Particle.ANGRY_VILLAGER, "love", Particle.HEART);
    private static final ToolSpec SPEC = new ToolSpec("emote",
            "Show an emotion with particles above your head.",
            Tool.schema("""
                    {"type":"object","properties":{
                      "emotion":{"type":"string","enum":["happy","angry","love"]}},
                     "required":["emotion"]}"""));

    @Override
    public ToolSpec spec() { return SPEC; }

    @Override
    public String execute(ToolContext ctx, JsonObject args) {
        // Lowercasing lets "Happy" or "LOVE" match the keys.
        String emotion = Tool.stringArg(args, "emotion").toLowerCase(Locale.ROOT);
        Particle particle = PARTICLES.get(emotion);
        if (particle == null) throw new IllegalArgumentException("emotion must be happy, angry or love");
        Entity entity = ctx.plugin().npcs().resolveEntity(ctx.npc());
        // resolveEntity gives null when the NPC has no entity, which is reported to the model as
        // an error.
        if (entity == null) throw new IllegalArgumentException("you are not in the world right now");
        // Eight particles appear 2.2 blocks above the entity's location, roughly over its head.
        entity.getWorld().spawnParticle(particle, entity.getLocation().add(0, 2.2, 0), 8);
        return "Particles above you show that you feel " + emotion + ".";
    }
}
