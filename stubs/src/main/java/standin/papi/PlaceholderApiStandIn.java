// Stand-in for the PlaceholderAPI plug-in (not served by any registry here): enabled by the stand-in server
// with --with PlaceholderAPI, it keeps the registered expansions and resolves placeholders for the console
// ("papi <player> <text>") and for tests (resolve).
package standin.papi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderApiStandIn extends JavaPlugin {
    private static volatile PlaceholderApiStandIn current;
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    public static PlaceholderApiStandIn current() {
        return current;
    }

    @Override
    public void onEnable() {
        current = this;
    }

    @Override
    public void onDisable() {
        if (current == this) current = null;
        expansions.clear();
    }

    public boolean register(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier() == null ? "" : expansion.getIdentifier().toLowerCase(Locale.ROOT);
        if (id.isEmpty() || expansions.putIfAbsent(id, expansion) != null) return false;
        getLogger().info("Registered expansion: " + id + " [" + expansion.getVersion() + "] by " + expansion.getAuthor());
        return true;
    }

    public PlaceholderExpansion expansion(String identifier) {
        return expansions.get(identifier.toLowerCase(Locale.ROOT));
    }

    /** For tests: the text with every placeholder a registered expansion answers replaced. */
    public String resolve(OfflinePlayer player, String text) {
        return PlaceholderAPI.setPlaceholders(player, text);
    }
}
