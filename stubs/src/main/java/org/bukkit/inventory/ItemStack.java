// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() { return type; }

    public ItemMeta getItemMeta() {
        if (meta != null) return meta.clone();
        if (type == Material.AIR) return null;
        // Only WRITTEN_BOOK gets specialised meta here; in Bukkit other kinds get it too, such as
        // BOOK with book meta and PLAYER_HEAD with skull meta.
        return type == Material.WRITTEN_BOOK ? new Book() : new Meta();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    public boolean hasItemMeta() { return meta != null; }

    private static class Meta implements ItemMeta {
        private Component displayName;
        private List<Component> lore;

        @Override public Component displayName() { return displayName; }

        @Override public void displayName(Component displayName) { this.displayName = displayName; }

        @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }

        @Override public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

        @Override public Meta clone() {
            Meta copy = this instanceof Book ? new Book() : new Meta();
            copy.displayName = displayName;
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            return copy;
        }
    }

    private static final class Book extends Meta implements BookMeta {
        private String title;
        private String author;
        private List<String> pages = new ArrayList<>();

        @Override public String getTitle() { return title; }

        @Override public boolean setTitle(String title) {
            if (title != null && title.length() > 32) return false;
            this.title = title;
            return true;
        }

        @Override public String getAuthor() { return author; }

        @Override public void setAuthor(String author) { this.author = author; }

        @Override public List<String> getPages() { return new ArrayList<>(pages); }

        @Override public void addPage(String... added) {
            // Pages are kept whole and uncounted here; CraftBukkit's book meta shortens overlong
            // pages and caps the number of pages.
            for (String page : added) pages.add(page == null ? "" : page);
        }

        @Override public Book clone() {
            Book copy = (Book) super.clone();
            copy.title = title;
            copy.author = author;
            copy.pages = new ArrayList<>(pages);
            return copy;
        }
    }
}
