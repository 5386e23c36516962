// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    void clear();

    InventoryHolder getHolder();
}
