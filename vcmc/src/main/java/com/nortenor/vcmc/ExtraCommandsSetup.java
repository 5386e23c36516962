/*
 * Installs one handler as both executor and tab completer of the vcmc command, if that command is
 * declared for the plugin. The handler checks op or vcmc.admin first, then chooses by argument
 * count and first word: "room" alone shows the room, "room" with two more words switches the relay
 * room through plugin.setRoom, and "routes" prints the last voice and megaphone routes.
 */
package com.nortenor.vcmc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;

/**
 * Admin commands for the relay room, beside the ones VCMCPlugin registers itself:
 * /vcmc room shows the room, /vcmc room <room> <token> moves the server to another relay room,
 * /vcmc routes shows the voice and megaphone routes the relay reported last.
 */
final class ExtraCommandsSetup {

    private ExtraCommandsSetup() {}

    static void register(VCMCPlugin plugin) {
        PluginCommand command = plugin.getCommand("vcmc");
        // Without a declared vcmc command, getCommand gives null and nothing is registered.
        if (command == null) return;
        VcmcCommand executor = new VcmcCommand(plugin);
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    private static final class VcmcCommand implements CommandExecutor, TabCompleter {
        private final VCMCPlugin plugin;

        VcmcCommand(VCMCPlugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public boolean onCommand(CommandSender sender, Command command, String alias, String[] args) {
            if (!sender.isOp() && !sender.hasPermission("vcmc.admin")) {
                sender.sendMessage(Translations.translate(sender, "admin_only"));
                return true;
            }
            // The first word ignores case, so "ROOM" works too.
            if (args.length == 1 && "room".equalsIgnoreCase(args[0])) {
                sender.sendMessage(Translations.translateWithPlaceholder(sender, "vcmc_room_current", "room", plugin.getCurrentRoomId()));
                return true;
            }
            if (args.length == 3 && "room".equalsIgnoreCase(args[0])) {
                // The room is upper-cased before the check, so "abc1234" is stored as "ABC1234";
                // the token keeps its case and must be one or more ASCII letters or digits, so
                // "abc-12" is refused with the usage.
                String room = args[1].toUpperCase(Locale.ROOT);
                // Same shape as the rooms VCMCPlugin generates.
                if (!room.matches("[A-Z0-9]{7}") || !args[2].matches("[A-Za-z0-9]+")) return false;
                plugin.setRoom(room, args[2]);
                sender.sendMessage(Translations.translateWithPlaceholder(sender, "vcmc_room_set", "room", room));
                return true;
            }
            if (args.length == 1 && "routes".equalsIgnoreCase(args[0])) {
                // Both route values are shown in their toString form.
                sender.sendMessage(Translations.translateWithPlaceholder(sender, "vcmc_routes_voice", "routes", plugin.getLastVoiceRoutes().toString()));
                sender.sendMessage(Translations.translateWithPlaceholder(sender, "vcmc_routes_megaphone", "routes", plugin.getLastMegaphoneRoute().toString()));
                return true;
            }
            // Any other shape, such as "room" with one extra word, shows the usage.
            return false;
        }

        @Override
        public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
            // Only the first word is completed; the room and token get no suggestions.
            if (args.length != 1) return Collections.emptyList();
            List<String> suggestions = new ArrayList<String>();
            for (String option : new String[] { "room", "routes" }) {
                // The typed prefix is lower-cased, so "RO" still suggests "room".
                if (option.startsWith(args[0].toLowerCase(Locale.ROOT))) suggestions.add(option);
            }
            return suggestions;
        }
    }
}
