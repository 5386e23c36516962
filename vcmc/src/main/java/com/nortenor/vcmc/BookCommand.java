/*
 * Builds a written guide book whose title, author and three pages are translated for the receiving
 * player, with the current room id and the player's name filled into each page. /book gives it to
 * the player who runs it, and the join listener gives it on a first join while
 * plugin.settingStarterBooks is on.
 */
package com.nortenor.vcmc;

import java.util.Collections;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

/**
 * The VCMC guide book (texts from book_lang.json): given by /book, and to players joining
 * for the first time while the starter-books setting is on.
 */
public class BookCommand implements CommandExecutor, TabCompleter, Listener {
    private static final String[] PAGES = { "book_page_1", "book_page_2", "book_page_3" };

    private final VCMCPlugin plugin;

    public BookCommand(VCMCPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(Translations.translate(sender, "only_players"));
            return true;
        }
        // Any argument makes Bukkit show the command's usage instead of giving a book.
        if (args.length > 0) return false;
        Player player = (Player) sender;
        giveBook(player);
        player.sendMessage(Translations.translate(player, "book_given"));
        return true;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // hasPlayedBefore is false only on the player's very first join, so returning players get
        // no book from here.
        if (plugin.settingStarterBooks && !player.hasPlayedBefore()) giveBook(player);
    }

    private void giveBook(Player player) {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();
        // When the item has no meta, the book is still handed over, but with no title or pages.
        if (meta != null) {
            meta.setTitle(Translations.translate(player, "book_title"));
            meta.setAuthor(Translations.translate(player, "book_author"));
            for (String page : PAGES) {
                meta.addPage(Translations.translateWithTwoPlaceholders(player, page,
                        "room", plugin.getCurrentRoomId(), "player", player.getName()));
            }
            book.setItemMeta(meta);
        }
        player.getInventory().addItem(book);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // An empty list means no suggestions, rather than Bukkit's default list of player names.
        return Collections.emptyList();
    }
}
