/*
 * Swaps items with the talking player: any existing item may be taken, while the item given must
 * pass the same allowed-list and amount checks as give_item. Both stacks are built and checked
 * before the inventory changes, and the player loses the items before receiving the new ones.
 */
package dev.jalronia.tools;

import com.google.gson.JsonObject;

import dev.jalronia.llm.ToolSpec;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** trade: takes items the player holds and gives an allowed item in return. */
public final class TradeTool implements Tool {
    private static final ToolSpec SPEC = new ToolSpec("trade",
            "Trade with the player: take some of their items and give an item in return.",
            Tool.schema("""
                    {"type":"object","properties":{
                      "take_item":{"type":"string","description":"item id the player gives you"},
                      "take_amount":{"type":"integer","minimum":1},
                      "give_item":{"type":"string","description":"item id you give the player"},
                      "give_amount":{"type":"integer","minimum":1}},
                     "required":["take_item","take_amount","give_item","give_amount"]}"""));

    @Override
    public ToolSpec spec() { return SPEC; }

    @Override
    public String execute(ToolContext ctx, JsonObject args) {
        Player player = ctx.requirePlayer();
        // The item to take is not checked against the allowed list; it only has to be an existing
        // item that is not air.
        ItemStack take = new ItemStack(Tool.material(Tool.stringArg(args, "take_item")), Tool.intArg(args, "take_amount"));
        // The item given goes through givable, so its item and amount follow the give limits.
        ItemStack give = Tool.givable(ctx.plugin().settings(), Tool.stringArg(args, "give_item"), Tool.intArg(args, "give_amount"));
        // Stops a take_amount of 0 or less before anything is taken.
        if (take.getAmount() < 1) throw new IllegalArgumentException("take_amount must be at least 1");
        // Taking happens before giving; if the player holds too few items, take throws and nothing
        // is given.
        Tool.take(player, take);
        player.getInventory().addItem(give);
        return "Traded: took " + take.getAmount() + "x " + take.getType().name().toLowerCase() + " from "
                + player.getName() + " and gave " + give.getAmount() + "x " + give.getType().name().toLowerCase() + ".";
    }
}
