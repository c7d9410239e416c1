package dev.jalronia.tools;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.jalronia.config.Settings;
import dev.jalronia.llm.ToolSpec;
import dev.jalronia.quest.Quest;
import dev.jalronia.quest.QuestManager;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A function the model may call. It runs on the server's main thread and answers with a short
 * sentence for the model; a failure is an IllegalArgumentException whose message the model reads.
 */
public interface Tool {

    /** The arguments of the quest tools. */
    String QUEST_ID_SCHEMA = """
            {"type":"object","properties":{
              "quest_id":{"type":"string","description":"id of the quest"}},
             "required":["quest_id"]}""";

    /**
     * The registry keys tools by this name, so names must differ.
     */
    ToolSpec spec();

    /**
     * args is always a JSON object; the returned sentence is sent back to the model as the tool
     * result.
     */
    String execute(ToolContext ctx, JsonObject args);

    /** Parses a JSON schema written as text. */
    static JsonObject schema(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    static String stringArg(JsonObject args, String name) {
        JsonElement v = args.get(name);
        // Any primitive is accepted, with numbers and booleans read as text. A missing key, JSON
        // null, object or array is rejected.
        if (v == null || !v.isJsonPrimitive()) throw new IllegalArgumentException("missing argument '" + name + "'");
        return v.getAsString();
    }

    static int intArg(JsonObject args, String name) {
        try {
            // Parsing goes through the string, so 3, "3" and " 3 " all work. "3.5", 3.0 and values
            // beyond int range are rejected.
            return Integer.parseInt(stringArg(args, name).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("'" + name + "' must be a whole number");
        }
    }

    static Material material(String name) {
        // Air is rejected because a stack of it holds nothing to give or take.
        Material mat = Material.matchMaterial(name);
        if (mat == null || mat.isAir()) throw new IllegalArgumentException("there is no item called '" + name + "'");
        return mat;
    }

    /** An item the NPC may hand out: allowed by tools.allowed-items, 1 to tools.max-give-amount of it. */
    static ItemStack givable(Settings settings, String item, int amount) {
        Material mat = material(item);
        if (!settings.isItemAllowed(mat)) throw new IllegalArgumentException("you may not give " + mat.name().toLowerCase());
        // With a max-give-amount of 16, amounts 0 and 17 are rejected and 1 through 16 pass.
        if (amount < 1 || amount > settings.maxGiveAmount()) {
            throw new IllegalArgumentException("the amount must be from 1 to " + settings.maxGiveAmount());
        }
        return new ItemStack(mat, amount);
    }

    /** Takes the stack from the player, who must hold all of it. */
    static void take(Player player, ItemStack stack) {
        // containsAtLeast counts matching items across all stacks. An error here leaves the
        // inventory untouched.
        if (!player.getInventory().containsAtLeast(stack, stack.getAmount())) {
            throw new IllegalArgumentException(player.getName() + " does not have " + stack.getAmount() + "x "
                    + stack.getType().name().toLowerCase());
        }
        // Reached only after the check, so the full amount is removed.
        player.getInventory().removeItem(stack);
    }

    static Quest quest(QuestManager quests, JsonObject args) {
        String id = stringArg(args, "quest_id");
        Quest quest = quests.quest(id);
        // An unknown quest id becomes an error the model can read and correct.
        if (quest == null) throw new IllegalArgumentException("there is no quest '" + id + "'");
        return quest;
    }
}
