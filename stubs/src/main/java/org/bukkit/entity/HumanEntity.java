// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public interface HumanEntity extends Entity {
    GameMode getGameMode();

    Location getEyeLocation();

    InventoryView openInventory(Inventory inventory);

    void closeInventory();
}
