/*
 * Routes menu commands and UI actions to whichever menu front end a player can use. The order is
 * the native UI bridge when the direct voice server reports a native session, then a Geyser form
 * for Bedrock players, then the Java menu, and finally chat text. Static helpers let other UI code
 * share the same routing without an instance. applySettings writes admin choices into the plugin's
 * setting fields, clamps numeric ones, saves them and pushes the result to refreshers, the
 * coordinate task and the voice server. The group helpers pass normalized player-name keys to the
 * group manager.
 */
package com.nortenor.vcmc;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Acts as both command executor and tab completer. The instance only keeps the plugin; every menu
 * routine is static and takes the plugin explicitly.
 */
public class MenuCommands implements CommandExecutor, TabCompleter {

    private final VCMCPlugin plugin;

    public MenuCommands(VCMCPlugin plugin) {
        this.plugin = plugin;
    }

    // /menu opens the player menu, /admin the admin menu
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Menus need a player. Returning true marks the command as handled, so Bukkit does not
        // also print the usage text.
        if (!(sender instanceof Player)) {
            sender.sendMessage(Translations.translate(sender, "only_players"));
            return true;
        }
        Player player = (Player) sender;
        // The decision uses the command's registered name rather than the typed label, so aliases
        // still reach the right menu. Any command other than admin opens the player menu.
        if ("admin".equalsIgnoreCase(command.getName())) openAdminMenu(plugin, player);
        else openPlayerMenu(plugin, player);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Returning an empty list rather than null suppresses Bukkit's default player-name
        // suggestions.
        return Collections.emptyList();
    }

    /**
     * Offline players fail without a message. Ops and holders of vcmc.admin pass. Everyone else is
     * told admin_only here, so callers just return on false.
     */
    static boolean hasAdminPermission(Player player) {
        if (!player.isOnline()) return false;
        if (player.isOp() || player.hasPermission("vcmc.admin")) return true;

        player.sendMessage(Translations.translate(player, "admin_only"));
        return false;
    }

    public static void openAdminMenu(VCMCPlugin plugin, Player player) {
        // The permission check comes before every route, so the native and Geyser admin menus are
        // gated as well.
        if (!hasAdminPermission(player)) return;
        // All three conditions are needed because either component may be null. A native session
        // wins even over Bedrock detection.
        if (plugin.getDirectVoiceServer() != null && plugin.getDirectVoiceServer().hasNativeSession(player)
                && plugin.getNativeUiBridge() != null) {
            plugin.getNativeUiBridge().showAdminMenu(player);
            return;
        }

        // Bedrock: open via Geyser
        if (plugin.isGeyserAvailable() && GeyserBridge.isBedrock(player)) {
            // If the Geyser form reports failure, control falls through to the Java menu or text,
            // so a Bedrock admin still sees something.
            if (GeyserBridge.openAdmin(plugin, player)) return;
        }

        // Java: use the Java menu
        if (plugin.getJavaMenu() != null) {
            plugin.getJavaMenu().openGlobalSettings(player);
        } else {
            // Fallback text
            player.sendMessage(Translations.translate(player, "admin_fallback_settings"));
            // The text fallback is read-only. Each flag is shown as a translated on/off word and
            // the coordinate interval as a raw number.
            player.sendMessage(Translations.translate(player, "admin_fallback_values")
                    .replace("{icons}", formatOnOff(player, plugin.settingShowIcons))
                    .replace("{tab}", formatOnOff(player, plugin.settingShowTabIcons))
                    .replace("{titles}", formatOnOff(player, plugin.settingShowTitles))
                    .replace("{groups}", formatOnOff(player, plugin.settingGroups))
                    .replace("{spectators}", formatOnOff(player, plugin.settingHearSpectators))
                    .replace("{interval}", String.valueOf(plugin.settingCoordInterval)));

            player.sendMessage(Translations.translate(player, "admin_fallback_nametag_speaking")
                    .replace("{state}", formatOnOff(player, plugin.settingNametagMicOnlyWhileSpeaking)));
        }
    }

    /**
     * Null or offline players and null actions are ignored. The action is trimmed and lower-cased
     * with Locale.ROOT, so " Open_Menu " matches open_menu. Unknown actions do nothing.
     */
    public static void runUiAction(VCMCPlugin plugin, Player player, String action) {
        if (player == null || !player.isOnline() || action == null) {
            return;
        }

        switch (action.trim().toLowerCase(Locale.ROOT)) {
            case "open_menu":
                openPlayerMenu(plugin, player);
                break;
        }
    }

    /**
     * There is no permission check here. Players with a native session skip the voice-connected
     * check below because that route returns first.
     */
    public static void openPlayerMenu(VCMCPlugin plugin, Player player) {
        if (plugin.getDirectVoiceServer() != null && plugin.getDirectVoiceServer().hasNativeSession(player)
                && plugin.getNativeUiBridge() != null) {
            plugin.getNativeUiBridge().showMainMenu(player);
            return;
        }
        // Every other route requires the player to be connected to the voice app first.
        if (!plugin.isVoiceConnected(player)) {
            player.sendMessage(Translations.translate(player, "not_in_app"));
            return;
        }

        if (plugin.isGeyserAvailable() && GeyserBridge.isBedrock(player)) {
            // A failed Geyser form falls through to the Java menu, as in the admin menu.
            if (GeyserBridge.openPlayerMenu(plugin, player)) return;
        }

        if (plugin.getJavaMenu() != null) {
            plugin.getJavaMenu().openMainMenu(player);
        } else {
            player.sendMessage(Translations.translate(player, "player_menu_fallback"));
        }
    }

    public static void openGroupsMenu(VCMCPlugin plugin, Player player) {
        // The groups switch is checked before any route, so disabled groups block native and
        // Bedrock players too.
        if (!plugin.settingGroups) {
            player.sendMessage(Translations.translate(player, "groups_disabled"));
            return;
        }
        if (plugin.getDirectVoiceServer() != null && plugin.getDirectVoiceServer().hasNativeSession(player)
                && plugin.getNativeUiBridge() != null) {
            plugin.getNativeUiBridge().showGroupsMenu(player);
            return;
        }

        if (plugin.isGeyserAvailable() && GeyserBridge.isBedrock(player)) {
            // Bedrock players return here whatever the Geyser call reports, so they never get the
            // chat help below.
            GeyserBridge.openGroups(plugin, player);
            return;
        }

        // Java players get chat help for the group commands instead of a menu.
        player.sendMessage(Translations.translate(player, "java_groups_help_title"));
        player.sendMessage(Translations.translate(player, "java_groups_help_create"));
        player.sendMessage(Translations.translate(player, "java_groups_help_join"));
        player.sendMessage(Translations.translate(player, "java_groups_help_leave"));
        player.sendMessage(Translations.translate(player, "java_groups_help_list"));
    }

    /**
     * Overwrites every setting in one call. Numeric inputs are clamped: radius to 1–50 (80 becomes
     * 50), intensity to 0–1, max groups to 1–20 (0 becomes 1), and interval to 4–40 (2 becomes 4).
     */
    public static void applySettings(VCMCPlugin plugin, boolean icons, boolean nametagSpeaking,
                                      boolean tab, boolean titles, boolean starterBooks, boolean groups,
                                      boolean hearSpec, boolean spatialAudio,
                                      boolean forceGlobalAudioSettings, double audioRadius,
                                      double spatialIntensity, boolean monoMode, int maxGroups,
                                      boolean environmentalSfx, boolean envWater, boolean envLava,
                                      boolean envDimensions, boolean envCaves,
                                      int coordIntervalInput) {
        boolean spatialChanged = plugin.settingSpatialAudio != spatialAudio;
        plugin.settingShowIcons = icons;
        plugin.settingNametagMicOnlyWhileSpeaking = nametagSpeaking;
        plugin.settingShowTabIcons = tab;
        plugin.settingShowTitles = titles;
        plugin.settingStarterBooks = starterBooks;
        plugin.settingGroups = groups;
        plugin.settingHearSpectators = hearSpec;
        plugin.settingSpatialAudio = spatialAudio;
        plugin.settingForceGlobalAudioSettings = forceGlobalAudioSettings;
        plugin.settingGlobalAudioRadius = Math.max(1.0, Math.min(50.0, audioRadius));
        plugin.settingGlobalSpatialIntensity = Math.max(0.0, Math.min(1.0, spatialIntensity));
        plugin.settingGlobalMonoAudio = monoMode;
        plugin.settingMaxGroupsPerPlayer = Math.max(1, Math.min(20, maxGroups));
        plugin.settingEnvironmentalSfx = environmentalSfx;
        plugin.settingEnvironmentWater = envWater;
        plugin.settingEnvironmentLava = envLava;
        plugin.settingEnvironmentDimensions = envDimensions;
        plugin.settingEnvironmentCaves = envCaves;
        int newInterval = Math.max(4, Math.min(40, coordIntervalInput));
        // The comparison uses the clamped value, so submitting 100 when the interval is already 40
        // counts as unchanged.
        boolean intervalChanged = newInterval != plugin.settingCoordInterval;
        plugin.settingCoordInterval = newInterval;
        // Settings are persisted before players are refreshed, so the refresh sees the saved
        // state.
        plugin.saveSettings();
        plugin.getPlayerManager().refreshAllPlayers();
        // Disabling environmental sounds stops any that are already playing. Enabling them starts
        // nothing here.
        if (!environmentalSfx && plugin.getSfxManager() != null) {
            plugin.getSfxManager().stopAll();
        }
        // The coordinate task is restarted for the current room only when its interval or spatial
        // mode changed.
        if (intervalChanged || spatialChanged) {
            plugin.startCoordTask(plugin.getCurrentRoomId());
        }
        // The max distance is refreshed first so every online player's voice state is sent with
        // the new limits.
        if (plugin.getDirectVoiceServer() != null) {
            plugin.getDirectVoiceServer().refreshMaxDistance();
            for (Player online : plugin.getServer().getOnlinePlayers()) {
                plugin.getDirectVoiceServer().sendVoiceState(online);
            }
        }
    }

    private static String formatOnOff(Player p, boolean on) {
        // Reuses the groups_settings on/off translation keys for every flag in the fallback text.
        return Translations.translate(p, on ? "groups_settings_on" : "groups_settings_off");
    }

    public static int createGroup(VCMCPlugin plugin, Player player, String name, String password,
                                  boolean globalVoice, boolean proximityOutside) {
        // Returns the group manager's result unchanged. It passes the display name, the normalized
        // key and the current per-player group limit.
        return plugin.getGroupManager().createGroup(player.getName(),
                PlayerManager.normalizeKey(player.getName()), name, password, globalVoice, proximityOutside,
                plugin.settingMaxGroupsPerPlayer);
    }

    public static boolean leaveGroup(VCMCPlugin plugin, Player player) {
        // Any false result from the group manager is reported with the managed_group_locked
        // message.
        if (plugin.getGroupManager().leaveUnlessAdminManaged(PlayerManager.normalizeKey(player.getName()))) {
            return true;
        }
        player.sendMessage(Translations.translate(player, "managed_group_locked"));
        return false;
    }

}
