// Stand-in for the Floodgate plug-in "floodgate" (not served by any registry here). Enabled by the stand-in server
// with --with floodgate, it is the FloodgateApi: a player who joined as Bedrock ("join <name> bedrock [xx_yy]") is
// a Floodgate player whose language code comes from the client's locale (en_us -> "en_US"). sendForm keeps the
// player's form and shows it ("[Alice] form: ..."); the player answers it as the Bedrock client would, which runs
// the form's handler. Console words (and the same as public methods for tests):
//   form <player>                  shows the player's open form again
//   form <player> <answer>         SimpleForm: the button index; CustomForm: the values of the components other
//                                  than labels in order, separated by '|' (true/false, numbers, text, dropdown
//                                  index; an empty value keeps the default)
//   form <player> close            the player closes the form (no handler runs: the project registers none)
package standin.floodgate;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.cumulus.form.Form;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.player.FloodgatePlayer;
import standin.paper.StandInPlayer;
import standin.paper.StandInServer;

public final class FloodgateStandIn extends JavaPlugin implements FloodgateApi, Listener {
    private final Map<UUID, Form> forms = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        FloodgateApi.Holder.instance = this;
        getServer().getPluginManager().registerEvents(this, this);
        StandInServer.current().addConsoleHandler("form", this::console);
    }

    @Override
    public void onDisable() {
        if (FloodgateApi.Holder.instance == this) FloodgateApi.Holder.instance = null;
        forms.clear();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        forms.remove(event.getPlayer().getUniqueId());
    }

    private StandInPlayer bedrock(UUID uuid) {
        Player player = uuid == null ? null : getServer().getPlayer(uuid);
        return player instanceof StandInPlayer p && p.isBedrock() ? p : null;
    }

    @Override
    public boolean isFloodgatePlayer(UUID uuid) {
        return bedrock(uuid) != null;
    }

    @Override
    public FloodgatePlayer getPlayer(UUID uuid) {
        StandInPlayer player = bedrock(uuid);
        if (player == null) return null;
        String[] locale = player.getLocale().split("_");
        String code = locale.length == 2 ? locale[0] + "_" + locale[1].toUpperCase(Locale.ROOT) : player.getLocale();
        return () -> code;
    }

    /** False for a player who is not on Bedrock (or not online), as Floodgate does. */
    @Override
    public boolean sendForm(UUID uuid, Form form) {
        StandInPlayer player = bedrock(uuid);
        if (player == null || form == null) return false;
        forms.put(uuid, form);
        player.show("form", form.describe());
        return true;
    }

    // --- for tests and the console

    /** The player's open form, or null. */
    public Form form(String player) {
        StandInPlayer p = online(player);
        return forms.get(p.getUniqueId());
    }

    /** Answers the player's open form (see the console word); IllegalArgumentException if the client could not send it. */
    public void answer(String player, String answer) {
        StandInPlayer p = online(player);
        Form form = forms.remove(p.getUniqueId());
        if (form == null) throw new IllegalStateException(player + " has no open form");
        try {
            form.respond(answer);
        } catch (IllegalArgumentException e) {
            forms.putIfAbsent(p.getUniqueId(), form);
            throw e;
        } catch (RuntimeException e) {
            // Cumulus logs a handler that fails.
            getLogger().warning("The form handler failed for " + player + ": " + e);
        }
    }

    public void close(String player) {
        StandInPlayer p = online(player);
        if (forms.remove(p.getUniqueId()) == null) throw new IllegalStateException(player + " has no open form");
        getLogger().info(player + " closed the form");
    }

    private StandInPlayer online(String name) {
        if (!(getServer().getPlayerExact(name) instanceof StandInPlayer p)) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private void console(String[] line) {
        try {
            if (line.length < 2) {
                getLogger().info("form <player> [<answer>|close]");
            } else if (line.length == 2) {
                Form form = form(line[1]);
                getLogger().info(form == null ? line[1] + " has no open form" : line[1] + "'s form: " + form.describe());
            } else if (line.length == 3 && line[2].equalsIgnoreCase("close")) {
                close(line[1]);
            } else {
                answer(line[1], String.join(" ", Arrays.copyOfRange(line, 2, line.length)));
            }
        } catch (RuntimeException e) {
            getLogger().info(e.getMessage());
        }
    }
}
