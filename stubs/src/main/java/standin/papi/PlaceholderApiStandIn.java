// Stand-in for the PlaceholderAPI plug-in (not served by any registry here): enabled by the stand-in server
// with --with PlaceholderAPI, it keeps the registered expansions and resolves placeholders for the console
// ("papi <player> <text>") and for tests (resolve).
package standin.papi;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;
import standin.paper.StandInServer;

public final class PlaceholderApiStandIn extends JavaPlugin {
    private static volatile PlaceholderApiStandIn current;
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    public static PlaceholderApiStandIn current() {
        return current;
    }

    @Override
    public void onEnable() {
        current = this;
        StandInServer.current().addConsoleHandler("papi", this::console);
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

    // papi <player> <text>: prints the text as the player would see it (as PlaceholderAPI's /papi parse).
    private void console(String[] line) {
        if (line.length < 3) {
            getLogger().info("papi <player> <text with %placeholders%>");
            return;
        }
        OfflinePlayer player = getServer().getPlayerExact(line[1]);
        for (OfflinePlayer known : getServer().getOfflinePlayers()) {
            if (player == null && line[1].equalsIgnoreCase(known.getName())) player = known;
        }
        if (player == null) {
            getLogger().info(line[1] + " has never played here");
            return;
        }
        String text = String.join(" ", Arrays.copyOfRange(line, 2, line.length));
        getLogger().info(player.getName() + ": " + resolve(player, text));
    }

    /** For tests: the text with every placeholder a registered expansion answers replaced. */
    public String resolve(OfflinePlayer player, String text) {
        return PlaceholderAPI.setPlaceholders(player, text);
    }
}
