// Stand-in for the Paper server (Paper is not served by any registry here): plug-in messaging. A plug-in sends only on
// outgoing channels it registered; a player gets a message only on channels its client registered;
// messages from a player go to the listeners registered for that incoming channel.
package standin.paper;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class StandInMessenger implements Messenger {
    private final StandInServer server;
    private final Set<String> outgoing = ConcurrentHashMap.newKeySet();
    private final List<Incoming> incoming = new CopyOnWriteArrayList<>();

    private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) {
    }

    StandInMessenger(StandInServer server) {
        this.server = server;
    }

    static String validate(String channel) {
        // Only a lower-case namespace:name passes here, so the legacy name BungeeCord is refused,
        // whereas Bukkit's messenger accepts it and maps it to bungeecord:main.
        if (channel == null || channel.length() > 64 || !channel.matches("[a-z0-9._-]+:[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Invalid channel name '" + channel + "' (must be namespace:name, lower case)");
        }
        return channel;
    }

    @Override public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(plugin.getName() + "|" + validate(channel));
    }

    @Override public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.remove(plugin.getName() + "|" + validate(channel));
    }

    @Override public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        Incoming registration = new Incoming(plugin, validate(channel), listener);
        if (incoming.contains(registration)) throw new IllegalArgumentException("This registration already exists");
        incoming.add(registration);
    }

    @Override public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.remove(new Incoming(plugin, validate(channel), listener));
    }

    @Override public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.contains(plugin.getName() + "|" + channel);
    }

    void unregisterAll(Plugin plugin) {
        outgoing.removeIf(key -> key.startsWith(plugin.getName() + "|"));
        incoming.removeIf(r -> r.plugin() == plugin);
    }

    @Override public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Incoming r : incoming) {
            if (!r.channel().equals(channel)) continue;
            try {
                r.listener().onPluginMessageReceived(channel, source, message);
            } catch (Throwable t) {
                server.getLogger().log(Level.WARNING, "Could not pass incoming plugin message to " + r.plugin(), t);
            }
        }
    }
}
