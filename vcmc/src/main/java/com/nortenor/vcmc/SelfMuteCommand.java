/*
 * Handles a player's command to mute or unmute their own microphone, following the same checks as
 * the deafen command. onCommand rejects non-players and players without a connected
 * PlayerAudioFlags state, and refuses when the state is latched. Otherwise it sets an explicit
 * on/off value or toggles selfMuted through PlayerManager.setSelfMuted and sends a translated
 * confirmation. Tab completion offers true/false for the first argument.
 */
package com.nortenor.vcmc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class SelfMuteCommand implements CommandExecutor, TabCompleter {
    private final PlayerManager playerManager;

    public SelfMuteCommand(PlayerManager playerManager) {
        this.playerManager = playerManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String alias, String[] args) {
        // More than one argument returns false so Bukkit prints the usage text.
        if (args.length > 1) return false;
        if (!(sender instanceof Player)) {
            sender.sendMessage(Translations.translate(sender, "only_players"));
            return true;
        }
        Player player = (Player) sender;
        PlayerAudioFlags state = playerManager.getState(PlayerManager.normalizeKey(player.getName()));
        // A null state and a not-connected player share one reply, which also keeps the later
        // state reads from seeing null.
        if (state == null || !playerManager.isConnected(player)) {
            player.sendMessage(Translations.translate(player, "not_in_app"));
            return true;
        }
        // A latched state blocks both muting and unmuting; the player only gets the forced-mute
        // message.
        if (state.latched) {
            player.sendMessage(Translations.translate(player, "selfmute_forced"));
            return true;
        }
        boolean mute;
        // Because two or more arguments were already rejected, this branch only ever sees exactly
        // one argument.
        if (args.length >= 1) {
            Boolean explicit = parseBoolean(args[0]);
            if (explicit == null) return false;
            // Unboxing is reached only after the null check above, so an unknown word cannot cause
            // a NullPointerException here.
            mute = explicit;
        } else {
            // No argument toggles the current selfMuted value.
            mute = !state.selfMuted;
        }
        playerManager.setSelfMuted(player, mute);
        player.sendMessage(Translations.translate(player, mute ? "selfmute_on" : "selfmute_off"));
        return true;
    }

    /**
     * Package-private so other classes in the package can reuse it; "on" and "off" are accepted
     * besides true and false, case-insensitively, and anything else returns null.
     */
    static Boolean parseBoolean(String value) {
        if ("true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value)) return true;
        if ("false".equalsIgnoreCase(value) || "off".equalsIgnoreCase(value)) return false;
        return null;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            String prefix = args[0].toLowerCase();
            List<String> suggestions = new ArrayList<String>();
            // Completion lists only true and false even though on and off also parse.
            for (String option : Arrays.asList("true", "false")) {
                if (option.startsWith(prefix)) suggestions.add(option);
            }
            return suggestions;
        }
        return Collections.emptyList();
    }
}
