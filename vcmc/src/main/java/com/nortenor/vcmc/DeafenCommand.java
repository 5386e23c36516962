/*
 * Lets an admin set or toggle the server-deafen flag of an online player through PlayerManager,
 * reading the current flag by the player's normalized name key. Tab completion offers online names
 * for the first argument and true/false for the second.
 */
package com.nortenor.vcmc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** /deafen <player> [true|false]: an admin forces a player deafened (or lets them hear again). */
public final class DeafenCommand implements CommandExecutor, TabCompleter {
    private final PlayerManager playerManager;

    public DeafenCommand(PlayerManager playerManager) {
        this.playerManager = playerManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String alias, String[] args) {
        // Operators pass even without the vcmc.admin permission.
        if (!sender.isOp() && !sender.hasPermission("vcmc.admin")) {
            sender.sendMessage(Translations.translate(sender, "admin_only"));
            return true;
        }
        // No argument, or more than two, shows the usage.
        if (args.length < 1 || args.length > 2) return false;
        // Only online players can be targeted; a name of someone offline gives the no_matching
        // message.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(Translations.translate(sender, "no_matching"));
            return true;
        }
        // state is null for a player with no stored audio flags yet.
        PlayerAudioFlags state = playerManager.getState(PlayerManager.normalizeKey(target.getName()));
        boolean deafened;
        if (args.length == 2) {
            Boolean explicit = SelfMuteCommand.parseBoolean(args[1]);
            // A null result means the word was not understood, so the usage is shown and nothing
            // changes.
            if (explicit == null) return false;
            deafened = explicit.booleanValue();
        } else {
            // Without a second argument the flag toggles: no state or not deafened gives true,
            // already deafened gives false.
            deafened = state == null || !state.serverDeafened;
        }
        playerManager.setServerDeafened(target, deafened);
        sender.sendMessage(Translations.translateWithPlaceholder(sender, deafened ? "deafen_on" : "deafen_off", "player", target.getName()));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> suggestions = new ArrayList<String>();
        if (args.length == 1) {
            String prefix = args[0].toLowerCase();
            for (Player online : Bukkit.getOnlinePlayers()) {
                // Matching ignores case, so "st" suggests "Steve".
                if (online.getName().toLowerCase().startsWith(prefix)) suggestions.add(online.getName());
            }
            return suggestions;
        }
        if (args.length == 2) {
            String prefix = args[1].toLowerCase();
            for (String option : Arrays.asList("true", "false")) {
                if (option.startsWith(prefix)) suggestions.add(option);
            }
            return suggestions;
        }
        return Collections.emptyList();
    }
}
