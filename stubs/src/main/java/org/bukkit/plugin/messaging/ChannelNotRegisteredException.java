// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit.plugin.messaging;

public class ChannelNotRegisteredException extends RuntimeException {
    public ChannelNotRegisteredException(String channel) {
        super("Attempted to send a plugin message through the unregistered channel '" + channel + "'.");
    }
}
