// Stand-in for the Bukkit API.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

public class World {
    public final List<ItemStack> items = new ArrayList<>();
    private final String name;

    public World(String name) { this.name = name; }
    public String getName() { return name; }
    /**
     * Records the item and ignores the location, whereas Bukkit spawns an item entity.
     */
    public void dropItemNaturally(Location location, ItemStack item) { items.add(item); }
}
