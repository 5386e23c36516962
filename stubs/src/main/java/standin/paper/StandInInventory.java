// Stand-in for the Paper server (Paper is not served by any registry here): an inventory (a chest-like menu, or the
// 36 slots a player carries) and the view of a menu open for a player.
package standin.paper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class StandInInventory implements PlayerInventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    public StandInInventory(InventoryHolder holder, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public Component title() { return title; }

    @Override public int getSize() { return items.length; }

    @Override public synchronized ItemStack getItem(int index) { return items[index]; }

    @Override public synchronized void setItem(int index, ItemStack item) { items[index] = item; }

    @Override public synchronized void clear() { java.util.Arrays.fill(items, null); }

    @Override public InventoryHolder getHolder() { return holder; }

    /**
     * Each added item goes whole into the first empty slot, or into the leftover map under its
     * argument index when no slot is free. Unlike Bukkit, it is never merged into a partial stack
     * of the same item or split by maximum stack size, so two separate stacks of one item fill two
     * slots.
     */
    @Override public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... added) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < added.length; i++) {
            int free = -1;
            for (int slot = 0; slot < items.length && free < 0; slot++) if (items[slot] == null) free = slot;
            if (free < 0) leftover.put(i, added[i]);
            else items[free] = added[i];
        }
        return leftover;
    }

    // One line per filled slot, e.g. '3: LIME_DYE "Mute" | lore line'.
    public synchronized List<String> describe() {
        List<String> lines = new ArrayList<>();
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null) lines.add(slot + ": " + describe(items[slot]));
        }
        return lines;
    }

    static String describe(ItemStack item) {
        StringBuilder sb = new StringBuilder(item.getType().name());
        if (!item.hasItemMeta()) return sb.toString();
        ItemMeta meta = item.getItemMeta();
        if (meta.displayName() != null) sb.append(" \"").append(Text.plain(meta.displayName())).append('"');
        if (meta.lore() != null) for (Component line : meta.lore()) sb.append(" | ").append(Text.plain(line));
        if (meta instanceof BookMeta book) {
            sb.append(" title=\"").append(book.getTitle()).append("\" author=\"").append(book.getAuthor())
                .append("\" pages=").append(book.getPages().size());
        }
        return sb.toString();
    }

    record View(Inventory top, Inventory bottom, HumanEntity player) implements InventoryView {
        @Override public Inventory getTopInventory() { return top; }

        @Override public Inventory getBottomInventory() { return bottom; }

        @Override public HumanEntity getPlayer() { return player; }
    }
}
