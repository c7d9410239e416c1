// Stand-in for the Paper API.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Material;

/** Amounts per item, without slots or stack limits; the first item held is in the main hand. */
public final class PlayerInventory {
    private final Map<Material, Integer> items = new LinkedHashMap<>();

    public ItemStack getItemInMainHand() {
        return items.entrySet().stream().findFirst()
                .map(e -> new ItemStack(e.getKey(), e.getValue()))
                .orElse(new ItemStack(Material.AIR, 0));
    }

    public void addItem(ItemStack... stacks) {
        for (ItemStack s : stacks) items.merge(s.getType(), s.getAmount(), Integer::sum);
    }

    public boolean containsAtLeast(ItemStack item, int amount) {
        return items.getOrDefault(item.getType(), 0) >= amount;
    }

    /** Takes what there is of each stack. */
    public void removeItem(ItemStack... stacks) {
        // Returns nothing here; Bukkit returns a map of what could not be removed.
        for (ItemStack s : stacks) {
            items.computeIfPresent(s.getType(), (m, have) -> have > s.getAmount() ? have - s.getAmount() : null);
        }
    }

    @Override
    public String toString() {
        return items.isEmpty() ? "(empty)" : items.entrySet().stream()
                .map(e -> e.getKey().name().toLowerCase() + " x" + e.getValue()).collect(Collectors.joining(", "));
    }
}
