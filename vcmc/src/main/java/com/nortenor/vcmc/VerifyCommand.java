package com.nortenor.vcmc;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /verify <code>: queues the code shown in the VCMC app; the next heartbeat sends it to the
 * relay and VCMCPlugin.resolveVerification tells the player the relay's answer.
 */
public class VerifyCommand implements CommandExecutor, TabCompleter {
    private final VCMCPlugin plugin;

    public VerifyCommand(VCMCPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(Translations.translate(sender, "only_players"));
            return true;
        }
        if (args.length != 1 || args[0].trim().isEmpty()) return false;
        Player player = (Player) sender;
        plugin.addVerification(player.getName(), args[0].trim());
        player.sendMessage(Translations.translate(player, "verify_pending"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return Collections.emptyList();
    }
}
