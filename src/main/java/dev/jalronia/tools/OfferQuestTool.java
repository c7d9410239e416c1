/*
 * Starts a quest for the talking player by setting its status to ACTIVE, and tells the model what
 * the player must bring. A quest that is already active or completed is reported in a plain
 * sentence instead of an error, and its status is left as it is.
 */
package dev.jalronia.tools;

import com.google.gson.JsonObject;

import dev.jalronia.llm.ToolSpec;
import dev.jalronia.quest.Quest;
import dev.jalronia.quest.QuestManager;

import org.bukkit.entity.Player;

/** offer_quest: gives the player a quest, which becomes active. */
public final class OfferQuestTool implements Tool {
    private static final ToolSpec SPEC = new ToolSpec("offer_quest",
            "Offer the player one of the quests you can offer; they accept it at once.",
            Tool.schema(QUEST_ID_SCHEMA));

    @Override
    public ToolSpec spec() { return SPEC; }

    @Override
    public String execute(ToolContext ctx, JsonObject args) {
        Player player = ctx.requirePlayer();
        QuestManager quests = ctx.plugin().quests();
        Quest quest = Tool.quest(quests, args);
        QuestManager.Status status = quests.status(player.getUniqueId(), quest.id());
        // Offering a quest that is already running is not an error; the model is simply told so.
        if (status == QuestManager.Status.ACTIVE) return player.getName() + " already has the quest '" + quest.name() + "' in progress.";
        // A completed quest is never reopened by this tool.
        if (status == QuestManager.Status.COMPLETED) return player.getName() + " has already completed the quest '" + quest.name() + "'.";
        // Any other status, such as not yet accepted, moves to ACTIVE.
        quests.setStatus(player.getUniqueId(), quest.id(), QuestManager.Status.ACTIVE);
        return player.getName() + " accepted the quest '" + quest.name() + "': bring " + quest.requireAmount() + "x "
                + quest.requireItem().name().toLowerCase() + ".";
    }
}
