// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
