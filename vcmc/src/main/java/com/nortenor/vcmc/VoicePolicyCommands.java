package com.nortenor.vcmc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Admin voice policies:
 * /force-volume <player> <volume|clear> [peer] forces (or clears) the volume, in percent 0-200,
 * at which the player hears everyone or only that peer;
 * /force-distance <player> <distance|clear> forces (or clears) the player's audio radius in blocks.
 */
public class VoicePolicyCommands implements CommandExecutor, TabCompleter {
    private final VCMCPlugin plugin;
    private final VoicePolicyStore store;

    public VoicePolicyCommands(VCMCPlugin plugin, VoicePolicyStore store) {
        this.plugin = plugin;
        this.store = store;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.isOp() && !sender.hasPermission("vcmc.admin")) {
            sender.sendMessage(Translations.translate(sender, "admin_only"));
            return true;
        }
        boolean distance = "force-distance".equals(command.getName());
        if (args.length < 2 || args.length > (distance ? 2 : 3)) return false;
        String player = displayName(args[0]);
        String key = PlayerManager.normalizeKey(player);
        if (key.isEmpty()) return false;
        Double value = null;
        if (!"clear".equalsIgnoreCase(args[1])) {
            try {
                value = Double.parseDouble(args[1]);
            } catch (NumberFormatException error) {
                return false;
            }
            if (!Double.isFinite(value)) return false;
        }

        if (distance) {
            if (value != null && !store.hasAudioRadius(key) && !store.canAddEntries(1)) {
                sender.sendMessage(Translations.translate(sender, "voice_policy_limit"));
                return true;
            }
            store.setAudioRadius(key, value);
            store.save();
            sender.sendMessage(value == null
                    ? AdvancedCommands.formatMessage(sender, "force_distance_cleared", "player", player)
                    : AdvancedCommands.formatMessage(sender, "force_distance_set", "player", player,
                            "value", String.valueOf(Math.round(store.getAudioRadius(key, value)))));
            return true;
        }

        Double volume = value == null ? null : value / 100.0;
        if (args.length == 3) {
            String peer = displayName(args[2]);
            String peerKey = PlayerManager.normalizeKey(peer);
            if (peerKey.isEmpty()) return false;
            if (volume != null && !store.hasPeerVolume(key, peerKey) && !store.canAddEntries(1)) {
                sender.sendMessage(Translations.translate(sender, "voice_policy_limit"));
                return true;
            }
            store.setPeerVolume(key, peerKey, volume);
            store.save();
            sender.sendMessage(volume == null
                    ? AdvancedCommands.formatMessage(sender, "force_peer_volume_cleared", "player", player, "peer", peer)
                    : AdvancedCommands.formatMessage(sender, "force_peer_volume_set", "player", player, "peer", peer,
                            "value", String.valueOf(Math.round(store.getPeerVolume(key, peerKey, volume) * 100.0))));
            return true;
        }
        if (volume != null && !store.hasGlobalVolume(key) && !store.canAddEntries(1)) {
            sender.sendMessage(Translations.translate(sender, "voice_policy_limit"));
            return true;
        }
        store.setGlobalVolume(key, volume);
        store.save();
        sender.sendMessage(volume == null
                ? AdvancedCommands.formatMessage(sender, "force_volume_cleared", "player", player)
                : AdvancedCommands.formatMessage(sender, "force_volume_set", "player", player,
                        "value", String.valueOf(Math.round(store.getGlobalVolume(key, volume) * 100.0))));
        return true;
    }

    // The online player's own spelling of a typed name, or the name as typed.
    private String displayName(String typed) {
        Player online = plugin.getServer().getPlayerExact(typed);
        return online == null ? typed : online.getName();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> suggestions = new ArrayList<String>();
        if (args.length == 1 || args.length == 3 && "force-volume".equals(command.getName())) {
            String prefix = args[args.length - 1].toLowerCase();
            for (Player online : plugin.getServer().getOnlinePlayers()) {
                if (online.getName().toLowerCase().startsWith(prefix)) suggestions.add(online.getName());
            }
            return suggestions;
        }
        if (args.length == 2) {
            if ("clear".startsWith(args[1].toLowerCase())) suggestions.add("clear");
            return suggestions;
        }
        return Collections.emptyList();
    }
}
