// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
