// Stand-in for PlaceholderAPI (me.clip:placeholderapi): not served by any registry here. Only what VCMC
// calls and what resolving a placeholder needs; the stand-in PlaceholderAPI plug-in (standin.papi) keeps the expansions.
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import standin.papi.PlaceholderApiStandIn;

// Resolves %<identifier>_<params>% for a player.
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered when PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        // An online OfflinePlayer that is no Player gets null, unlike PlaceholderAPI's
        // getPlayer().
        return onPlaceholderRequest(player instanceof Player online && online.isOnline() ? online : null, params);
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    /** False when PlaceholderAPI is not enabled or the identifier is taken. */
    public boolean register() {
        PlaceholderApiStandIn papi = PlaceholderApiStandIn.current();
        return papi != null && papi.register(this);
    }
}
