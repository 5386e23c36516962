// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private String usageMessage;
    private String permission;

    protected Command(String name) {
        this.name = name;
        this.usageMessage = "/" + name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /**
     * Returns null here, whereas Bukkit's default completes the last argument with the names of
     * visible online players that start with it.
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return null;
    }

    public String getName() { return name; }

    public String getUsage() { return usageMessage; }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    public void setPermission(String permission) { this.permission = permission; }

    public boolean testPermissionSilent(CommandSender target) {
        return permission == null || permission.isEmpty() || target.hasPermission(permission);
    }

    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) return true;
        target.sendMessage("§cI'm sorry, but you do not have permission to perform this command. "
            + "Please contact the server administrators if you believe that this is in error.");
        return false;
    }
}
