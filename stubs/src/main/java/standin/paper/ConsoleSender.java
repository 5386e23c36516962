// Stand-in for the Paper server (Paper is not served by any registry here): the console as a command sender.
package standin.paper;

import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;

public class ConsoleSender implements CommandSender {
    private final StandInServer server;

    ConsoleSender(StandInServer server) {
        this.server = server;
    }

    @Override public void sendMessage(String message) { server.getLogger().info(Text.plain(message)); }

    @Override public void sendMessage(Component message) { server.getLogger().info(Text.plain(message)); }

    @Override public String getName() { return "CONSOLE"; }

    @Override public boolean isOp() { return true; }

    @Override public boolean hasPermission(String permission) { return true; }
}
