// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Locale;
import net.kyori.adventure.text.Component;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scoreboard.Scoreboard;

// Paper's Player: an Adventure Audience (sendActionBar(Component), sendMessage(Component), showTitle...).
public interface Player extends HumanEntity, OfflinePlayer {
    String getLocale();

    Locale locale();

    @Deprecated
    void sendActionBar(String message);

    @Deprecated
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void playerListName(Component name);

    void setResourcePack(String url, String hash);

    InetSocketAddress getAddress();

    Scoreboard getScoreboard();

    void sendPluginMessage(Plugin source, String channel, byte[] message);

    PlayerProfile getPlayerProfile();

    PlayerInventory getInventory();
}
