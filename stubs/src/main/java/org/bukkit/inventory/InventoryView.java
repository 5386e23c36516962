// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();
}
