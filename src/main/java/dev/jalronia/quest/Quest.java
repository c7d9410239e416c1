package dev.jalronia.quest;

import org.bukkit.Material;

/**
 * A single quest definition, loaded from quests.yml: the player brings the NPC a set
 * amount of an item and receives a reward.
 */
public record Quest(
        String id,
        String name,
        String description,
        Material requireItem,
        int requireAmount,
        Material rewardItem,
        int rewardAmount) {

    public String summary() {
        // One line meant to list the quest, e.g. "q1: "Wood" — ... (requires 10x OAK_LOG, reward
        // 1x DIAMOND)".
        return id + ": \"" + name + "\" — " + description
                + " (requires " + requireAmount + "x " + requireItem
                + ", reward " + rewardAmount + "x " + rewardItem + ")";
    }
}
