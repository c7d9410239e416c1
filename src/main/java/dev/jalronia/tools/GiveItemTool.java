/*
 * Gives the talking player a stack of one item, after checking that the item is on the allowed
 * list and that the amount is in range. It needs a player, so a call made from the console fails.
 */
package dev.jalronia.tools;

import com.google.gson.JsonObject;

import dev.jalronia.llm.ToolSpec;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** give_item: hands the player an allowed item. */
public final class GiveItemTool implements Tool {
    private static final ToolSpec SPEC = new ToolSpec("give_item",
            "Give the player you are talking to an item, such as bread.",
            Tool.schema("""
                    {"type":"object","properties":{
                      "item":{"type":"string","description":"Minecraft item id, e.g. bread"},
                      "amount":{"type":"integer","minimum":1}},
                     "required":["item","amount"]}"""));

    @Override
    public ToolSpec spec() { return SPEC; }

    @Override
    public String execute(ToolContext ctx, JsonObject args) {
        Player player = ctx.requirePlayer();
        // givable enforces the limits: with a maximum of 16, an amount of 20 or 0 throws, and so
        // does an item that is not allowed.
        ItemStack stack = Tool.givable(ctx.plugin().settings(), Tool.stringArg(args, "item"), Tool.intArg(args, "amount"));
        player.getInventory().addItem(stack);
        // The reply is built from the stack itself, so it reports the material name that was
        // resolved, in lowercase.
        return "Gave " + player.getName() + " " + stack.getAmount() + "x " + stack.getType().name().toLowerCase() + ".";
    }
}
