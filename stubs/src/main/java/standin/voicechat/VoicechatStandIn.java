// Stand-in for the Simple Voice Chat plug-in "voicechat" (not served by any registry here). Enabled by the
// stand-in server with --with voicechat, it offers BukkitVoicechatService through the ServicesManager and runs a
// voice server on a loopback UDP socket (SvcServer) from the first tick. Console words (and the same as public
// methods for tests):
//   svc                                    the voice server, its connections, groups and audio senders
//   svc connect <player>                   the player's SVC mod connects (PlayerConnectedEvent)
//   svc disconnect <player>                it disconnects (PlayerDisconnectedEvent, PlayerStateChangedEvent)
//   svc disable <player> [on|off]          the mod's "disable voice chat" button (PlayerStateChangedEvent)
//   svc mic <player> [level] [frames]      the mod sends microphone frames of a tone (level 0..100, default 50;
//                                          10 frames = 200 ms by default)
//   svc group join <player> <group> [password]   joining a group in the mod's group screen (name or id)
//   svc group leave <player>
//   svc heard <player>                     what the player's mod received, by speaker
package standin.voicechat;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import standin.paper.StandInServer;

public final class VoicechatStandIn extends JavaPlugin implements Listener {
    /** A sound packet that a player's mod received: the speaker, entity/static/locational, Opus bytes, decoded level. */
    public record Heard(String from, String kind, int bytes, int level) {
    }

    /** A sound packet that a plug-in sent to a player through the API. */
    public record Sent(String to, String from, String kind, int bytes, boolean delivered) {
    }

    private static volatile VoicechatStandIn current;
    private SvcServer server;

    public static VoicechatStandIn current() {
        return current;
    }

    @Override
    public void onEnable() {
        current = this;
        server = new SvcServer(this);
        getServer().getServicesManager().register(BukkitVoicechatService.class, server, this, ServicePriority.Normal);
        getServer().getPluginManager().registerEvents(this, this);
        StandInServer.current().addConsoleHandler("svc", this::console);
        // SVC starts its voice server once the server runs, after every plug-in was enabled.
        getServer().getScheduler().runTask(this, () -> {
            try {
                server.start();
            } catch (Exception e) {
                getLogger().severe("Could not start the voice server: " + e);
            }
        });
    }

    @Override
    public void onDisable() {
        server.stop();
        getServer().getServicesManager().unregisterAll(this);
        if (current == this) current = null;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        server.playerQuit(event.getPlayer().getUniqueId());
    }

    void print(String text) {
        getLogger().info(text);
    }

    // --- for tests and the console

    public VoicechatServerApi api() {
        return server;
    }

    public boolean isRunning() {
        return server.isRunning();
    }

    public VoicechatConnection connection(String player) {
        return server.connection(online(player));
    }

    public void connect(String player) throws Exception {
        SvcConnection connection = server.connection(online(player));
        if (!server.isRunning()) throw new IllegalStateException("the voice server is not running");
        if (connection.client != null) return;
        connection.client = new SvcClient(this, connection, server.port(), server::nameOf);
        connection.installed = true;
        connection.disabled = false;
        connection.connected = true;
        print(connection.name + " connected with the SVC mod from " + connection.client.address());
        server.connected(connection);
    }

    public void disconnect(String player) {
        SvcConnection connection = server.connection(online(player));
        if (connection.client == null) return;
        connection.client.close();
        connection.client = null;
        connection.connected = false;
        print(connection.name + " disconnected from voice chat");
        server.disconnected(connection);
        server.stateChanged(connection);
    }

    public void setClientDisabled(String player, boolean disabled) {
        SvcConnection connection = server.connection(online(player));
        if (connection.client == null) throw new IllegalStateException(player + " has no connected SVC mod");
        if (connection.disabled == disabled) return;
        connection.disabled = disabled;
        print(connection.name + (disabled ? " disabled" : " enabled") + " voice chat");
        server.stateChanged(connection);
    }

    /** Sends frames from the player's mod; returns once they are sent (20 ms apart). */
    public void speak(String player, int level, int frames) throws Exception {
        SvcConnection connection = server.connection(online(player));
        if (connection.client == null) throw new IllegalStateException(player + " has no connected SVC mod");
        connection.client.speak(level, frames);
    }

    /** As the mod's group screen does; group is a name or an id. False when refused (password, event, unknown). */
    public boolean joinGroup(String player, String group, String password) {
        SvcConnection connection = server.connection(online(player));
        for (SvcGroup candidate : server.groups()) {
            if (candidate.name.equalsIgnoreCase(group) || candidate.id.toString().equals(group)) {
                return server.changeGroup(connection, candidate, password == null ? "" : password);
            }
        }
        return false;
    }

    public boolean leaveGroup(String player) {
        return server.changeGroup(server.connection(online(player)), null, null);
    }

    public List<Heard> heard(String player) {
        SvcConnection connection = server.connection(online(player));
        return connection.client == null ? List.of() : connection.client.heard();
    }

    public List<Sent> pluginPackets() {
        return server.pluginPackets();
    }

    public String describe() {
        StringBuilder out = new StringBuilder("voice server " + (server.isRunning() ? "on udp port " + server.port() : "stopped"));
        for (SvcConnection connection : server.connections()) out.append("\n  player ").append(connection);
        for (SvcGroup group : server.groups()) out.append("\n  group ").append(group);
        for (SvcServer.Sender sender : server.senders()) {
            out.append("\n  audio sender for ").append(sender.connection.name).append(sender.canSend() ? "" : " (cannot send)");
        }
        return out.toString();
    }

    private Player online(String name) {
        Player player = getServer().getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private void console(String[] line) {
        String[] args = Arrays.copyOfRange(line, 1, line.length);
        try {
            String word = args.length == 0 ? "" : args[0];
            switch (word) {
                case "" -> print(describe());
                case "connect" -> connect(args[1]);
                case "disconnect" -> disconnect(args[1]);
                case "disable" -> setClientDisabled(args[1], args.length < 3 || !args[2].equalsIgnoreCase("off"));
                case "mic" -> {
                    int level = args.length > 2 ? Integer.parseInt(args[2]) : 50;
                    int frames = args.length > 3 ? Integer.parseInt(args[3]) : 10;
                    speak(args[1], level, frames);
                    print(args[1] + " spoke " + frames + " frames at level " + level);
                }
                case "group" -> {
                    boolean done = args[1].equals("join")
                            ? joinGroup(args[2], args[3], args.length > 4 ? args[4] : null)
                            : args[1].equals("leave") && leaveGroup(args[2]);
                    if (!done) print("the group change was refused");
                }
                case "heard" -> {
                    Map<String, int[]> bySpeaker = new LinkedHashMap<>();
                    for (Heard h : heard(args[1])) {
                        int[] counts = bySpeaker.computeIfAbsent(h.from() + " (" + h.kind() + ")", k -> new int[2]);
                        counts[0]++;
                        counts[1] = Math.max(counts[1], h.level());
                    }
                    if (bySpeaker.isEmpty()) print(args[1] + " heard nothing");
                    bySpeaker.forEach((k, v) -> print(args[1] + " heard " + k + ": " + v[0] + " packets, loudest level " + v[1]));
                }
                default -> print("svc [connect|disconnect|disable|mic|group join|group leave|heard] <player> ...");
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            print("svc [connect|disconnect|disable|mic|group join|group leave|heard] <player> ...");
        } catch (Exception e) {
            print(e.getMessage());
        }
    }
}
