// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
