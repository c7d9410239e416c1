/*
 * Finishes a quest for the talking player when the quest is active: it takes the required items
 * from the player, gives the reward item and marks the quest completed. Every refusal is an
 * IllegalArgumentException, so the model reads the reason instead of the reply failing.
 */
package dev.jalronia.tools;

import com.google.gson.JsonObject;

import dev.jalronia.llm.ToolSpec;
import dev.jalronia.quest.Quest;
import dev.jalronia.quest.QuestManager;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** complete_quest: takes the required items of an active quest and gives the reward. */
public final class CompleteQuestTool implements Tool {
    private static final ToolSpec SPEC = new ToolSpec("complete_quest",
            "Complete the player's active quest when they bring the required items; they get the reward.",
            Tool.schema(QUEST_ID_SCHEMA));

    @Override
    public ToolSpec spec() { return SPEC; }

    @Override
    public String execute(ToolContext ctx, JsonObject args) {
        Player player = ctx.requirePlayer();
        QuestManager quests = ctx.plugin().quests();
        Quest quest = Tool.quest(quests, args);
        // Any status other than ACTIVE is refused, so a quest never accepted or already completed
        // cannot pay out.
        if (quests.status(player.getUniqueId(), quest.id()) != QuestManager.Status.ACTIVE) {
            throw new IllegalArgumentException(player.getName() + " has no active quest '" + quest.name() + "'");
        }
        // The items are taken first; if the player holds too few, take throws, and no reward is
        // given and the status stays unchanged.
        Tool.take(player, new ItemStack(quest.requireItem(), quest.requireAmount()));
        player.getInventory().addItem(new ItemStack(quest.rewardItem(), quest.rewardAmount()));
        // The quest is marked completed only after the items have been taken.
        quests.setStatus(player.getUniqueId(), quest.id(), QuestManager.Status.COMPLETED);
        return player.getName() + " completed the quest '" + quest.name() + "' and got " + quest.rewardAmount() + "x "
                + quest.rewardItem().name().toLowerCase() + ".";
    }
}
