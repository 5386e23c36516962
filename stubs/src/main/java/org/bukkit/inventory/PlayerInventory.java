// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit.inventory;

import java.util.HashMap;

public interface PlayerInventory extends Inventory {
    // Returns the items that did not fit, by argument index.
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
