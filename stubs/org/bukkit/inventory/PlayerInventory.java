// Stand-in for the Bukkit API: 36 storage slots, 4 armour slots, the off-hand.
package org.bukkit.inventory;

import java.util.Arrays;

public class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[41];

    public ItemStack[] getContents() { return slots.clone(); }
    public void clear() { Arrays.fill(slots, 0, 36, null); }
    public void setArmorContents(ItemStack[] armor) { System.arraycopy(armor, 0, slots, 36, 4); }
    public void setItemInOffHand(ItemStack item) { slots[40] = item; }

    /**
     * No stacking or leftover map, unlike Bukkit's addItem.
     */
    public void addItem(ItemStack item) { for (int i = 0; i < 36; i++) if (slots[i] == null) { slots[i] = item; return; } }
}
