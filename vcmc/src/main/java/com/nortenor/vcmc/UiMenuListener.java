/*
 * Runs a JSON menu protocol over plugin message channels: clients ask to open a screen or report
 * an action, and the listener answers with a screen description on an outgoing channel.
 * onPluginMessageReceived parses and version-checks each message. Open requests then pick one of
 * three top-level menus, and action messages go to handleMenuAction, which routes on the screen id
 * the client sends back together with the chosen action and any submitted field values. Many
 * screen ids carry a suffix such as a group number, a page or a UUID, so the position in a flow
 * travels in the id rather than in this class. The show methods build a simple screen (buttons) or
 * a custom screen (fields) with the static builders and pass it to sendScreen; group and setting
 * changes are delegated to the plugin's group manager and MenuCommands before a screen is re-sent.
 */
package com.nortenor.vcmc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Keeps no per-player state; everything it reads comes from the plugin, Bukkit's player lists or
 * the incoming message itself.
 */
public final class UiMenuListener implements PluginMessageListener {

    /**
     * Source of the settings fields, the group manager, per-player configs, the voice policy
     * store, the logger and the messenger used for channel registration.
     */
    private final VCMCPlugin plugin;

    public UiMenuListener(VCMCPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Must run before any menu traffic. The same listener instance is registered on both incoming
     * channels, so onPluginMessageReceived tells them apart by its channel argument. Bukkit only
     * lets sendScreen send on vcmc:ui_screen once that outgoing channel is registered here.
     */
    public void registerChannels() {
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, "vcmc:ui_open", this);
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, "vcmc:ui_action", this);
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, "vcmc:ui_screen");
    }

    /**
     * Mirrors registerChannels with the same three channel names and the same listener instance,
     * so this plugin stops receiving and sending menu messages.
     */
    public void unregisterChannels() {
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, "vcmc:ui_open", this);
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, "vcmc:ui_action", this);
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, "vcmc:ui_screen");
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Replies always go back to this player, so messages from players who are gone or that
        // have no body are dropped before any parsing.
        if (player == null || !player.isOnline() || message == null) {
            return;
        }
        JsonObject root;
        try {
            // A malformed body, or valid JSON whose root is not an object (getAsJsonObject
            // throws), lands in the catch and the message is ignored without a reply.
            root = JsonParser.parseString(new String(message, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException error) {
            return;
        }
        // A missing or non-numeric version reads as 0 through getIntOr and is rejected. Because
        // getIntOr rounds, a version of 1.4 becomes 1 and passes.
        if (getIntOr(root, "version", 0) != 1) {
            return;
        }
        // The contract fields are optional, but when present they must match.
        if (root.has("contract")
                && (!"vcmc.game".equals(getStringOr(root, "contract", ""))
                || getIntOr(root, "contractVersion", 0) != 1)) {
            return;
        }

        // For open requests a missing screen means main, and any name other than admin or groups
        // also falls back to the main menu.
        if ("vcmc:ui_open".equals(channel)) {
            String screen = getStringOr(root, "screen", "main");
            if ("admin".equals(screen)) {
                // No permission check here; showAdminMenu does its own and answers non-admins with
                // a chat message instead of a screen.
                showAdminMenu(player);
            } else if ("groups".equals(screen)) {
                showGroupsMenu(player);
            } else {
                showMainMenu(player);
            }
            return;
        }

        // Only the two registered incoming channels reach this method, so this guard just keeps
        // anything else out of action routing.
        if (!"vcmc:ui_action".equals(channel)) {
            return;
        }
        // Missing screen or action become empty strings, and values becomes an empty object when
        // absent or not an object. The handlers can then read every field through the get...Or
        // helpers with defaults and never see null.
        handleMenuAction(
                player,
                getStringOr(root, "screen", ""),
                getStringOr(root, "action", ""),
                root.has("values") && root.get("values").isJsonObject() ? root.getAsJsonObject("values") : new JsonObject());
    }

    /**
     * The body text names the player's group only for player-run groups. For an admin-managed
     * group the generic body is shown and the groups button is hidden, matching showGroupsMenu,
     * which refuses such members.
     */
    public void showMainMenu(Player player) {
        // Group membership, configs and policies are all keyed by this normalized name, not by
        // UUID; every lookup in this class uses the same key.
        String playerKey = PlayerManager.normalizeKey(player.getName());
        Integer groupNumber = plugin.getGroupManager().getGroupNumberOf(playerKey);
        // A number that no longer resolves to a group is treated the same as having no group.
        GroupManager.Group group = groupNumber == null ? null : plugin.getGroupManager().getGroup(groupNumber.intValue());
        JsonObject screen = buildSimpleScreen(
                "main",
                "VCMC Menu",
                group != null && !group.adminManaged
                        ? translate(
                                player,
                                "menu_in_group_body",
                                "name",
                                group.name,
                                "num",
                                String.valueOf(group.number))
                        : translate(player, "menu_body"));
        screen.addProperty("brand", true);
        buttonsOf(screen).add(buildButton("settings", translate(player, "btn_my_settings"), "gear"));
        // Shown only when the groups feature is on and the player is not in an admin-managed
        // group.
        if (plugin.settingGroups && (group == null || !group.adminManaged)) {
            buttonsOf(screen).add(buildButton("groups", translate(player, "btn_groups"), "people"));
        }
        sendScreen(player, screen);
    }

    /**
     * Re-checks the feature flag and admin-managed membership itself because many action handlers
     * fall back to it, not only the groups button. Each refusal sends a chat message and shows the
     * main menu instead.
     */
    public void showGroupsMenu(Player player) {
        if (!plugin.settingGroups) {
            player.sendMessage(translate(player, "groups_disabled"));
            showMainMenu(player);
            return;
        }
        String playerKey = PlayerManager.normalizeKey(player.getName());
        Integer groupNumber = plugin.getGroupManager().getGroupNumberOf(playerKey);
        GroupManager.Group group = groupNumber == null ? null : plugin.getGroupManager().getGroup(groupNumber.intValue());
        if (group != null && group.adminManaged) {
            player.sendMessage(translate(player, "managed_group_locked"));
            showMainMenu(player);
            return;
        }

        List<GroupManager.Group> invitations = plugin.getGroupManager().getInvitations(playerKey);
        JsonObject screen = buildSimpleScreen(
                "groups",
                translate(player, "groups_title"),
                group == null
                        ? translate(player, "groups_body")
                        : translate(player, "groups_current_body", "name", group.name, "num", String.valueOf(group.number)));
        JsonArray buttons = buttonsOf(screen);
        // Players outside any group get create and search. Members get the member list, and only
        // the owner, matched by normalized key, also gets invite and manage.
        if (group == null) {
            buttons.add(buildButton("create", translate(player, "btn_create_group"), "plus"));
            buttons.add(buildButton("search", translate(player, "btn_search_group"), "search"));
        } else {
            buttons.add(buildButton("members", translate(player, "btn_group_members", "name", group.name), "people"));
            if (group.ownerNorm.equals(playerKey)) {
                buttons.add(buildButton("invite", translate(player, "btn_invite_group"), "plus"));
                buttons.add(buildButton("manage", translate(player, "btn_manage_group"), "gear"));
            }
        }
        // Pending invitations are offered whether or not the player is already in a group; with
        // two pending the label gets count 2.
        if (!invitations.isEmpty()) {
            buttons.add(buildButton("invitations", translate(player, "btn_pending_invitations", "count", String.valueOf(invitations.size())), "mail"));
        }
        if (group != null) {
            buttons.add(buildButton("leave", translate(player, "btn_leave_group", "num", String.valueOf(group.number)), "x"));
        }
        // The back action from this screen matches no groups route in handleMenuAction and falls
        // through to showMainMenu.
        buttons.add(buildButton("back", translate(player, "btn_back"), "back"));
        sendScreen(player, screen);
    }

    /**
     * Every field id here is a key that applyAdminSettings reads back from the submitted values,
     * so renaming an id means renaming it there as well.
     */
    public void showAdminMenu(Player player) {
        if (!isAdmin(player)) {
            player.sendMessage(translate(player, "admin_only"));
            return;
        }
        JsonObject screen = buildCustomScreen("admin_settings", translate(player, "global_settings_title"));
        JsonArray fields = fieldsOf(screen);
        fields.add(buildLabel("display", translate(player, "header_admin_display")));
        fields.add(buildToggle("showIcons", translate(player, "toggle_show_icons"), plugin.settingShowIcons));
        fields.add(buildToggle("nametagMicOnlyWhileSpeaking", translate(player, "toggle_nametag_mic_only_while_speaking"), plugin.settingNametagMicOnlyWhileSpeaking));
        fields.add(buildToggle("showTabIcons", translate(player, "toggle_show_tab_icons"), plugin.settingShowTabIcons));
        fields.add(buildToggle("showTitles", translate(player, "toggle_show_titles"), plugin.settingShowTitles));
        fields.add(buildToggle("starterBooks", translate(player, "toggle_starter_books"), plugin.settingStarterBooks));
        fields.add(buildLabel("voice", translate(player, "header_admin_voice")));
        // The group limit slider also acts as the groups on/off switch. It shows 0 while groups
        // are disabled, and on save 0 turns groups off while any positive value turns them on with
        // that limit.
        fields.add(buildIntSlider("groupLimit", translate(player, "slider_group_limit"), 0, 20, 1, plugin.settingGroups ? plugin.settingMaxGroupsPerPlayer : 0));
        fields.add(buildToggle("hearSpectators", translate(player, "toggle_hear_spectators"), plugin.settingHearSpectators));
        fields.add(buildToggle("spatialAudio", translate(player, "toggle_spatial_audio"), plugin.settingSpatialAudio));
        fields.add(buildToggle("forceGlobalAudio", translate(player, "toggle_force_global_audio"), plugin.settingForceGlobalAudioSettings));
        // visibleWhen with true makes the client show this slider only while the forceGlobalAudio
        // toggle is on.
        fields.add(buildDoubleSlider("globalAudioRadius", translate(player, "slider_global_audio_radius"), 1, 50, 1, plugin.settingGlobalAudioRadius, "forceGlobalAudio", true));
        // Intensity is stored as a fraction but edited as a percent: a stored 0.7 shows as 70, and
        // applyAdminSettings divides the submitted value by 100 again.
        fields.add(buildDoubleSlider("globalSpatialIntensity", translate(player, "slider_global_spatial_intensity"), 0, 100, 5, plugin.settingGlobalSpatialIntensity * 100.0, "forceGlobalAudio", true));
        fields.add(buildConditionalToggle("globalMonoAudio", translate(player, "toggle_global_mono_audio"), plugin.settingGlobalMonoAudio, "forceGlobalAudio"));
        fields.add(buildLabel("environment", translate(player, "header_admin_environment")));
        fields.add(buildToggle("environmentalSfx", translate(player, "toggle_environmental_sfx"), plugin.settingEnvironmentalSfx));
        fields.add(buildConditionalToggle("environmentWater", translate(player, "toggle_environment_water"), plugin.settingEnvironmentWater, "environmentalSfx"));
        fields.add(buildConditionalToggle("environmentLava", translate(player, "toggle_environment_lava"), plugin.settingEnvironmentLava, "environmentalSfx"));
        fields.add(buildConditionalToggle("environmentDimensions", translate(player, "toggle_environment_dimensions"), plugin.settingEnvironmentDimensions, "environmentalSfx"));
        fields.add(buildConditionalToggle("environmentCaves", translate(player, "toggle_environment_caves"), plugin.settingEnvironmentCaves, "environmentalSfx"));
        fields.add(buildLabel("performance", translate(player, "header_admin_performance")));
        fields.add(buildIntSlider("coordInterval", translate(player, "slider_coord_interval"), 4, 40, 2, plugin.settingCoordInterval));
        // The submit label comes from localizedSaveLabel rather than from a translation key.
        screen.addProperty("submit", localizedSaveLabel(player));
        // The secondary button arrives as action admin_groups on an admin_settings submission, and
        // handleMenuAction opens the group list instead of saving.
        screen.addProperty("secondaryAction", "admin_groups");
        screen.addProperty("secondaryLabel", translate(player, "btn_groups"));
        sendScreen(player, screen);
    }

    /**
     * Hub for personal settings. In handleMenuAction any action other than general or volumes from
     * this screen, including back, returns to the main menu.
     */
    private void showMySettings(Player player) {
        JsonObject screen = buildSimpleScreen("my_settings", translate(player, "my_settings_title"), translate(player, "menu_body"));
        JsonArray buttons = buttonsOf(screen);
        buttons.add(buildButton("general", translate(player, "btn_general_settings"), "gear"));
        buttons.add(buildButton("volumes", translate(player, "btn_user_volumes"), "speaker"));
        buttons.add(buildButton("back", translate(player, "btn_back"), "back"));
        sendScreen(player, screen);
    }

    /**
     * Builds a form with the player's current voice values, but this class does not apply them: a
     * general_settings submission in handleMenuAction just shows showMySettings again, which is
     * why the submit button is labelled back.
     */
    private void showGeneralSettings(Player player) {
        String playerKey = PlayerManager.normalizeKey(player.getName());
        JsonObject config = plugin.getPlayerConfig(playerKey);
        // A player with no stored config sees the defaults below: volume 1.0, radius 15, 10
        // players, intensity 0.7.
        if (config == null) config = new JsonObject();

        VoicePolicyStore policy = plugin.getVoicePolicyManager();
        // With no policy store both locks stay false and the player's own values are shown.
        boolean lockVolume = policy != null && policy.hasGlobalVolume(playerKey);
        boolean lockRadius = policy != null && policy.hasAudioRadius(playerKey);
        double globalVolume = getDoubleOr(config, "globalVolume", 1.0);
        double audioRadius = getDoubleOr(config, "audioRadius", 15.0);
        // A locked volume shows the policy value, with the player's value passed as its fallback,
        // and either way it becomes a whole percent: 1.25 becomes 125.
        int globalVolumePercent = (int) Math.round((lockVolume ? policy.getGlobalVolume(playerKey, globalVolume) : globalVolume) * 100.0);
        // The radius is shown in whole blocks, so a stored 15.4 becomes 15.
        int audioRadiusBlocks = (int) Math.round(lockRadius ? policy.getAudioRadius(playerKey, audioRadius) : audioRadius);

        JsonObject screen = buildCustomScreen("general_settings", translate(player, "my_settings_title"));
        // The admin-side values are sent as raw screen properties alongside the fields.
        screen.addProperty("adminVoicePolicyActive", plugin.settingForceGlobalAudioSettings);
        screen.addProperty("adminGlobalVolumeLocked", lockVolume);
        screen.addProperty("adminAudioRadiusLocked", lockRadius);
        screen.addProperty("adminAudioRadius", plugin.settingGlobalAudioRadius);
        screen.addProperty("adminSpatialIntensity", plugin.settingGlobalSpatialIntensity);
        screen.addProperty("adminMonoAudio", plugin.settingGlobalMonoAudio);
        JsonArray fields = fieldsOf(screen);
        if (plugin.settingForceGlobalAudioSettings) {
            // The §c prefix is the Minecraft formatting code for red text.
            fields.add(buildLabel("adminPolicy", "§c" + translate(player, "player_global_audio_locked_short")));
        }
        fields.add(buildLabel("general", translate(player, "header_general")));
        if (lockVolume) {
            fields.add(buildLabel("globalVolumeFixed", "§c" + translate(player, "forced_global_volume_value", "value", String.valueOf(globalVolumePercent))));
        } else {
            // Clamped to the slider range, so a stored volume of 2.5 (250 percent) opens the
            // slider at 200.
            fields.add(buildIntSlider("globalVolume", translate(player, "slider_global_volume"), 0, 200, 5, Math.max(0, Math.min(200, globalVolumePercent))));
        }
        // The player limit is clamped to 10 to 40; a missing value opens at 10.
        fields.add(buildIntSlider("maxPlayers", translate(player, "slider_player_limit"), 10, 40, 1, Math.max(10, Math.min(40, getIntOr(config, "maxPlayers", 10)))));
        fields.add(buildLabel("spatial", translate(player, "header_spatial_audio")));
        // While admins force global audio, the radius and intensity controls are left out
        // completely rather than shown as locked.
        if (!plugin.settingForceGlobalAudioSettings) {
            if (lockRadius) {
                fields.add(buildLabel("audioRadiusFixed", "§c" + translate(player, "forced_audio_radius_value", "value", String.valueOf(audioRadiusBlocks))));
            } else {
                fields.add(buildIntSlider("audioRadius", translate(player, "slider_audio_radius"), 1, 50, 1, Math.max(1, Math.min(50, audioRadiusBlocks))));
            }
            // Intensity is clamped to 0 to 1 before becoming a percent: a stored 1.3 shows 100,
            // and the 0.7 default shows 70.
            fields.add(buildIntSlider("spatialIntensity", translate(player, "slider_spatial_intensity"), 0, 100, 5, (int) Math.round(Math.max(0.0, Math.min(1.0, getDoubleOr(config, "spatialIntensity", 0.7))) * 100.0)));
        }
        if (!plugin.settingForceGlobalAudioSettings) {
            fields.add(buildToggle("monoAudio", translate(player, "toggle_mono_audio"), getBooleanOr(config, "monoAudio", false)));
        }
        fields.add(buildToggle("noiseSuppression", translate(player, "toggle_noise_suppression"), getBooleanOr(config, "noiseSuppression", true)));
        screen.addProperty("submit", translate(player, "btn_back"));
        sendScreen(player, screen);
    }

    /**
     * Lists the other players who are voice-connected, nearest first, as buttons whose peer:<uuid>
     * action opens showPeerVolume for that player.
     */
    private void showUserVolumes(Player player) {
        String playerKey = PlayerManager.normalizeKey(player.getName());
        JsonObject config = plugin.getPlayerConfig(playerKey);
        // Per-peer volumes sit under peerVolumes keyed by the peer's normalized name; a missing or
        // non-object entry is read as an empty map.
        JsonObject peerVolumes = config != null && config.has("peerVolumes") && config.get("peerVolumes").isJsonObject()
                ? config.getAsJsonObject("peerVolumes")
                : new JsonObject();
        VoicePolicyStore policy = plugin.getVoicePolicyManager();

        List<Player> voiceConnectedPlayers = new ArrayList<Player>();
        for (Player other : Bukkit.getOnlinePlayers()) {
            // The viewer is skipped by comparing normalized names.
            if (PlayerManager.normalizeKey(other.getName()).equals(playerKey)) continue;
            // Either connection check is enough. The direct voice server is asked first when it
            // exists, then the plugin's own check.
            boolean voiceConnected = plugin.getDirectVoiceServer() != null && plugin.getDirectVoiceServer().isVoiceConnected(other);
            if (!voiceConnected) voiceConnected = plugin.isVoiceConnected(other);
            if (voiceConnected) {
                voiceConnectedPlayers.add(other);
            }
        }

        // Nearest players first.
        Collections.sort(voiceConnectedPlayers, new Comparator<Player>() {
            @Override
            public int compare(Player a, Player b) {
                // Players in another world get Double.MAX_VALUE and sort after everyone in the
                // viewer's world. Collections.sort is stable, so those keep the online-list order
                // among themselves.
                return Double.compare(distanceSquared(player, a), distanceSquared(player, b));
            }
        });

        JsonObject screen = buildSimpleScreen(
                "user_volumes",
                translate(player, "user_volumes_title"),
                translate(player, "user_volumes_body"));
        screen.addProperty("searchable", true);
        JsonArray buttons = buttonsOf(screen);
        for (Player other : voiceConnectedPlayers) {
            String otherKey = PlayerManager.normalizeKey(other.getName());
            // A peer with no stored volume counts as 1.0, shown as 100 percent.
            double volume = peerVolumes.has(otherKey) ? peerVolumes.get(otherKey).getAsDouble() : 1.0;
            boolean locked = policy != null && policy.hasPeerVolume(playerKey, otherKey);
            int volumePercent = (int) Math.round((locked ? policy.getPeerVolume(playerKey, otherKey, volume) : volume) * 100.0);
            // A locked peer's label gets a second, red line with the fixed percent, for example
            // the name followed by 50%.
            String label = locked ? other.getName() + "\n§c" + volumePercent + "%" : other.getName();
            // The UUID in the action is parsed back by parseUuid when the button is pressed.
            JsonObject button = buildButton("peer:" + other.getUniqueId(), label, "player");
            button.addProperty("playerUuid", other.getUniqueId().toString());
            button.addProperty("playerName", other.getName());
            // false exactly when the policy locks this peer's volume.
            button.addProperty("localPeerVolume", !locked);
            buttons.add(button);
        }
        // The empty text is set only when nobody qualifies; the back button is added in both
        // cases.
        if (voiceConnectedPlayers.isEmpty()) {
            screen.addProperty("empty", translate(player, "no_users_to_adjust"));
        }
        buttons.add(buildButton("back", translate(player, "btn_back"), "back"));
        sendScreen(player, screen);
    }

    /**
     * The target must still be online. A null or unknown UUID returns to the volume list instead
     * of showing a screen.
     */
    private void showPeerVolume(Player player, UUID targetId) {
        Player target = targetId == null ? null : Bukkit.getPlayer(targetId);
        if (target == null) {
            showUserVolumes(player);
            return;
        }
        // The UUID in this screen id is not read back: any peer_volume: submission in
        // handleMenuAction just returns to showUserVolumes.
        JsonObject screen = buildCustomScreen("peer_volume:" + targetId, translate(player, "user_volume_title", "name", target.getName()));
        String playerKey = PlayerManager.normalizeKey(player.getName());
        String targetKey = PlayerManager.normalizeKey(target.getName());
        JsonObject config = plugin.getPlayerConfig(playerKey);
        JsonObject peerVolumes = config != null && config.has("peerVolumes") && config.get("peerVolumes").isJsonObject()
                ? config.getAsJsonObject("peerVolumes")
                : new JsonObject();
        double volume = peerVolumes.has(targetKey) ? peerVolumes.get(targetKey).getAsDouble() : 1.0;
        VoicePolicyStore policy = plugin.getVoicePolicyManager();
        boolean locked = policy != null && policy.hasPeerVolume(playerKey, targetKey);
        int volumePercent = (int) Math.round((locked ? policy.getPeerVolume(playerKey, targetKey, volume) : volume) * 100.0);
        if (locked) {
            fieldsOf(screen).add(buildLabel("peerVolumeFixed", "§c" + translate(player, "forced_user_volume_value", "name", target.getName(), "value", String.valueOf(volumePercent))));
        } else {
            JsonObject field = buildIntSlider("peerVolume", translate(player, "slider_user_volume"), 0, 200, 5, Math.max(0, Math.min(200, volumePercent)));
            // Only the adjustable slider carries the peer's UUID; the locked variant is a plain
            // label.
            field.addProperty("localPeerUuid", targetId.toString());
            fieldsOf(screen).add(field);
        }
        screen.addProperty("submit", translate(player, "btn_back"));
        sendScreen(player, screen);
    }

    /**
     * Falls back to the groups menu when the player has no group. Members are listed by display
     * name, ignoring case, and only online members other than the viewer get a peer volume action.
     */
    private void showGroupMembers(Player player) {
        String playerKey = PlayerManager.normalizeKey(player.getName());
        Integer groupNumber = plugin.getGroupManager().getGroupNumberOf(playerKey);
        GroupManager.Group group = groupNumber == null ? null : plugin.getGroupManager().getGroup(groupNumber.intValue());
        if (group == null) {
            showGroupsMenu(player);
            return;
        }
        // Sorting works on a new list, leaving group.members in its own order.
        List<String> members = new ArrayList<String>(group.members);
        Collections.sort(members, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return displayName(group, a).compareToIgnoreCase(displayName(group, b));
            }
        });
        JsonObject screen = buildSimpleScreen(
                "group_members",
                translate(player, "group_members_title", "name", group.name),
                translate(player, "group_members_body", "count", String.valueOf(members.size())));
        screen.addProperty("searchable", true);
        JsonArray buttons = buttonsOf(screen);
        for (String memberKey : members) {
            Player onlineMember = findOnlinePlayer(memberKey);
            String displayName = displayName(group, memberKey);
            // An owner viewing their own entry gets the name, the owner suffix, a line break and
            // the you text.
            String markers = "";
            if (memberKey.equals(group.ownerNorm)) markers += translate(player, "group_owner_suffix");
            markers += "\n" + (memberKey.equals(playerKey)
                    ? translate(player, "group_member_you")
                    : translate(player, onlineMember == null ? "group_member_offline" : "group_member_online"));
            // noop buttons are routed back to showGroupMembers, so pressing the viewer's own or an
            // offline entry just redraws the list.
            String action = onlineMember == null || memberKey.equals(playerKey) ? "noop" : "peer:" + onlineMember.getUniqueId();
            JsonObject button = buildButton(action, displayName + markers, "player");
            // Offline members are resolved by scanning every offline player Bukkit knows; when no
            // name matches, the button gets neither a UUID nor a skin.
            UUID memberUuid = onlineMember == null ? findOfflineUuid(memberKey) : onlineMember.getUniqueId();
            if (memberUuid != null) {
                button.addProperty("playerUuid", memberUuid.toString());
                plugin.getNativeSkinCache().applySkin(button, memberUuid);
            }
            button.addProperty("playerName", displayName);
            buttons.add(button);
        }
        buttons.add(buildButton("back", translate(player, "btn_back"), "back"));
        sendScreen(player, screen);
    }

    /**
     * Only the owner of the player's current group gets this screen; anyone else lands on the
     * groups menu.
     */
    private void showInviteMenu(Player player) {
        String playerKey = PlayerManager.normalizeKey(player.getName());
        Integer groupNumber = plugin.getGroupManager().getGroupNumberOf(playerKey);
        GroupManager.Group group = groupNumber == null ? null : plugin.getGroupManager().getGroup(groupNumber.intValue());
        if (group == null || !group.ownerNorm.equals(playerKey)) {
            showGroupsMenu(player);
            return;
        }
        List<Player> candidates = new ArrayList<Player>();
        for (Player other : Bukkit.getOnlinePlayers()) {
            // Candidates are online players not in the group, which also drops the owner, who is a
            // member.
            if (!group.members.contains(PlayerManager.normalizeKey(other.getName()))) {
                candidates.add(other);
            }
        }
        Collections.sort(candidates, new Comparator<Player>() {
            @Override
            public int compare(Player a, Player b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        JsonObject screen = buildSimpleScreen(
                "invite",
                translate(player, "invite_group_title", "name", group.name),
                translate(player, "invite_group_body"));
        screen.addProperty("searchable", true);
        JsonArray buttons = buttonsOf(screen);
        for (Player other : candidates) {
            String otherKey = PlayerManager.normalizeKey(other.getName());
            // Players already invited stay in the list with a different label, and choosing them
            // calls invite again.
            String label = group.invites.contains(otherKey)
                    ? translate(player, "player_already_invited", "name", other.getName())
                    : other.getName();
            JsonObject button = buildButton("invite:" + other.getUniqueId(), label, "player");
            button.addProperty("playerUuid", other.getUniqueId().toString());
            buttons.add(button);
        }
        if (candidates.isEmpty()) {
            screen.addProperty("empty", translate(player, "no_players_to_invite"));
        }
        buttons.add(buildButton("back", translate(player, "btn_back"), "back"));
        sendScreen(player, screen);
    }

    /**
     * Lists every group with a pending invite for this player, each opening showGroupInvitation
     * through a group:<number> action.
     */
    private void showInvitations(Player player) {
        String playerKey = PlayerManager.normalizeKey(player.getName());
        List<GroupManager.Group> invitations = plugin.getGroupManager().getInvitations(playerKey);
        JsonObject screen = buildSimpleScreen(
                "invitations",
                translate(player, "group_invitations_title"),
                translate(player, "group_invitations_body"));
        screen.addProperty("searchable", true);
        JsonArray buttons = buttonsOf(screen);
        for (GroupManager.Group invitation : invitations) {
            // Label example: group 3 named Miners owned by Alex reads as #3 Miners, then Alex on a
            // second line.
            buttons.add(buildButton("group:" + invitation.number, "#" + invitation.number + " " + invitation.name + "\n" + invitation.owner, "mail"));
        }
        if (invitations.isEmpty()) {
            screen.addProperty("empty", translate(player, "no_pending_invitations"));
        }
        buttons.add(buildButton("back", translate(player, "btn_back"), "back"));
        sendScreen(player, screen);
    }

    /**
     * Re-checks that the invite is still pending and otherwise shows the invitation list. Players
     * already in a group get a body that also names their current group.
     */
    private void showGroupInvitation(Player player, int groupNumber) {
        String playerKey = PlayerManager.normalizeKey(player.getName());
        GroupManager.Group invitation = plugin.getGroupManager().getGroup(groupNumber);
        if (invitation == null || !invitation.invites.contains(playerKey)) {
            showInvitations(player);
            return;
        }
        Integer activeGroupNumber = plugin.getGroupManager().getGroupNumberOf(playerKey);
        GroupManager.Group activeGroup = activeGroupNumber == null ? null : plugin.getGroupManager().getGroup(activeGroupNumber.intValue());
        String description = activeGroup == null
                ? translate(player, "group_invitation_body", "owner", invitation.owner)
                : translate(
                        player,
                        "group_invitation_switch_body",
                        "owner",
                        invitation.owner,
                        "current",
                        activeGroup.name);
        // The group number rides in the screen id and is parsed back in handleMenuAction's
        // invitation: branch.
        JsonObject screen = buildSimpleScreen(
                "invitation:" + groupNumber,
                translate(player, "group_invitation_title", "name", invitation.name),
                description);
        JsonArray buttons = buttonsOf(screen);
        buttons.add(buildButton("accept", translate(player, "btn_accept_invitation"), "plus"));
        buttons.add(buildButton("decline", translate(player, "btn_decline_invitation"), "x"));
        buttons.add(buildButton("back", translate(player, "btn_back"), "back"));
        sendScreen(player, screen);
    }

    /**
     * Field ids match what createGroup reads. Global voice starts on and the two dependent toggles
     * start off.
     */
    private void showCreateGroup(Player player) {
        JsonObject screen = buildCustomScreen("create_group", translate(player, "create_group_title"));
        JsonArray fields = fieldsOf(screen);
        fields.add(buildInput("name", translate(player, "field_group_name"), translate(player, "field_group_name_ph"), ""));
        fields.add(buildInput("password", translate(player, "field_password_opt"), translate(player, "field_password_opt_ph"), ""));
        fields.add(buildToggle("globalVoice", translate(player, "toggle_group_global_voice"), true));
        fields.add(buildConditionalToggle("outsideProximity", translate(player, "toggle_group_outside_proximity"), false, "globalVoice"));
        fields.add(buildConditionalToggle("environmentalSfx", translate(player, "toggle_group_environmental_sfx"), false, "globalVoice"));
        screen.addProperty("submit", translate(player, "btn_create_group"));
        sendScreen(player, screen);
    }

    /**
     * Shows listed groups, the player's own first and then by name, 60 buttons per page, with
     * previous and next buttons that send page:<n>.
     */
    private void showSearchGroups(Player player, int requestedPage) {
        String playerKey = PlayerManager.normalizeKey(player.getName());
        List<GroupManager.Group> groups = plugin.getGroupManager().getListedGroups();
        // Own groups first, then by name.
        Collections.sort(groups, (first, second) -> {
            // Boolean.compare orders false before true, so negating ownership puts groups the
            // player owns first.
            int ownComparison = Boolean.compare(!first.ownerNorm.equals(playerKey), !second.ownerNorm.equals(playerKey));
            return ownComparison != 0 ? ownComparison : first.name.compareToIgnoreCase(second.name);
        });
        // Ceiling division: 61 groups give (61 + 59) / 60 = 2 pages; 0 groups give 0, which
        // Math.max raises to 1.
        int pageCount = Math.max(1, (groups.size() + 60 - 1) / 60);
        // Out-of-range requests are clamped: page -3 becomes 0, and page 99 with 2 pages becomes
        // 1.
        int page = Math.max(0, Math.min(requestedPage, pageCount - 1));
        JsonObject screen = buildSimpleScreen(
                "search_groups:" + page,
                translate(player, "search_group_title"),
                translate(player, "search_group_body"));
        screen.addProperty("searchable", true);
        JsonArray buttons = buttonsOf(screen);
        // Page 1 covers indices 60 to 119, cut off at the list size.
        int start = page * 60;
        int end = Math.min(groups.size(), start + 60);
        for (int index = start; index < end; index++) {
            GroupManager.Group group = groups.get(index);
            // Any non-empty password adds the lock suffix.
            String lock = group.password.isEmpty() ? "" : translate(player, "group_lock");
            String own = group.ownerNorm.equals(playerKey) ? translate(player, "group_mine_suffix") : "";
            String detail = translate(player, "group_by", "owner", group.owner, "count", String.valueOf(group.members.size()));
            // join:<number> is handled by joinGroup, which asks for a password when one is needed.
            buttons.add(buildButton("join:" + group.number, "#" + group.number + " " + group.name + lock + own + "\n" + detail, "people"));
        }
        if (groups.isEmpty()) {
            screen.addProperty("empty", translate(player, "no_active_groups"));
        }
        if (page > 0) {
            buttons.add(buildButton("page:" + (page - 1), translate(player, "btn_page_prev"), "back"));
        }
        if (page + 1 < pageCount) {
            buttons.add(buildButton("page:" + (page + 1), translate(player, "btn_page_next"), "next"));
        }
        buttons.add(buildButton("back", translate(player, "btn_back"), "back"));
        sendScreen(player, screen);
    }

    /**
     * Carries the group number in the id password:<n>. The submitted password field goes to
     * joinPasswordGroup, and a vanished group sends the player back to search.
     */
    private void showPasswordPrompt(Player player, int groupNumber) {
        GroupManager.Group group = plugin.getGroupManager().getGroup(groupNumber);
        if (group == null) {
            showSearchGroups(player, 0);
            return;
        }
        JsonObject screen = buildCustomScreen(
                "password:" + groupNumber,
                translate(player, "password_title", "name", group.name));
        fieldsOf(screen).add(buildInput("password", translate(player, "field_enter_password"), translate(player, "field_group_password_ph"), ""));
        screen.addProperty("submit", translate(player, "btn_accept_invitation"));
        sendScreen(player, screen);
    }

    /**
     * Owner-only, as decided by findOwnedGroup; anyone else gets the groups menu.
     */
    private void showManageGroup(Player player) {
        GroupManager.Group group = findOwnedGroup(player);
        if (group == null) {
            showGroupsMenu(player);
            return;
        }
        JsonObject screen = buildSimpleScreen(
                "manage_group",
                translate(player, "manage_group_title", "name", group.name),
                translate(player, "manage_group_body", "num", String.valueOf(group.number)));
        JsonArray buttons = buttonsOf(screen);
        buttons.add(buildButton("voice", translate(player, "btn_group_voice_settings"), "gear"));
        buttons.add(buildButton("delete", translate(player, "btn_delete_group"), "x"));
        buttons.add(buildButton("back", translate(player, "btn_back"), "back"));
        sendScreen(player, screen);
    }

    /**
     * The group number in this id is not used on submit; applyGroupSettings looks up the player's
     * owned group again.
     */
    private void showGroupSettings(Player player) {
        GroupManager.Group group = findOwnedGroup(player);
        if (group == null) {
            showGroupsMenu(player);
            return;
        }
        JsonObject screen = buildCustomScreen(
                "group_settings:" + group.number,
                translate(player, "group_voice_settings_title"));
        JsonArray fields = fieldsOf(screen);
        fields.add(buildToggle("globalVoice", translate(player, "toggle_group_global_voice"), group.globalVoice));
        fields.add(buildConditionalToggle("outsideProximity", translate(player, "toggle_group_outside_proximity"), group.proximityOutside, "globalVoice"));
        fields.add(buildConditionalToggle("environmentalSfx", translate(player, "toggle_group_environmental_sfx"), group.environmentalSfx, "globalVoice"));
        screen.addProperty("submit", translate(player, "btn_manage_group"));
        sendScreen(player, screen);
    }

    /**
     * As with the settings screen, the confirm handler resolves the group through findOwnedGroup
     * again instead of using the number in the id.
     */
    private void showDeleteGroup(Player player) {
        GroupManager.Group group = findOwnedGroup(player);
        if (group == null) {
            showGroupsMenu(player);
            return;
        }
        JsonObject screen = buildSimpleScreen(
                "delete_group:" + group.number,
                translate(player, "delete_group_title"),
                translate(player, "delete_group_body", "name", group.name, "num", String.valueOf(group.number)));
        JsonArray buttons = buttonsOf(screen);
        buttons.add(buildButton("confirm", translate(player, "btn_confirm_delete"), "x"));
        buttons.add(buildButton("back", translate(player, "btn_back"), "back"));
        sendScreen(player, screen);
    }

    /**
     * Routes by screen id, exactly or by prefix, and order matters. Personal settings screens come
     * before the groups-disabled gate so they keep working with groups off. Screens starting with
     * admin_ skip that gate and instead need isAdmin on each action.
     */
    private void handleMenuAction(Player player, String screen, String action, JsonObject values) {
        if ("main".equals(screen)) {
            if ("settings".equals(action)) showMySettings(player);
            else if ("groups".equals(action)) showGroupsMenu(player);
            return;
        }
        if ("my_settings".equals(screen)) {
            if ("general".equals(action)) showGeneralSettings(player);
            else if ("volumes".equals(action)) showUserVolumes(player);
            else showMainMenu(player);
            return;
        }
        if ("general_settings".equals(screen)) {
            showMySettings(player);
            return;
        }
        if ("user_volumes".equals(screen)) {
            if (action.startsWith("peer:")) showPeerVolume(player, parseUuid(action.substring(5)));
            else showMySettings(player);
            return;
        }
        if (screen.startsWith("peer_volume:")) {
            showUserVolumes(player);
            return;
        }
        // With groups off, every remaining non-admin screen ends in showGroupsMenu, which explains
        // that groups are disabled and shows the main menu.
        if (!plugin.settingGroups && !screen.startsWith("admin_")) {
            showGroupsMenu(player);
            return;
        }
        // create, search, members, invite, manage, invitations and leave are handled here; back
        // and unknown actions return to the main menu.
        if ("groups".equals(screen)) {
            if ("create".equals(action)) showCreateGroup(player);
            else if ("search".equals(action)) showSearchGroups(player, 0);
            else if ("members".equals(action)) showGroupMembers(player);
            else if ("invite".equals(action)) showInviteMenu(player);
            else if ("manage".equals(action)) showManageGroup(player);
            else if ("invitations".equals(action)) showInvitations(player);
            else if ("leave".equals(action)) { MenuCommands.leaveGroup(plugin, player); showGroupsMenu(player); }
            else showMainMenu(player);
            return;
        }
        if ("group_members".equals(screen)) {
            // Member buttons reuse the peer volume screen, whose submission returns to the user
            // volume list rather than to the member list.
            if (action.startsWith("peer:")) showPeerVolume(player, parseUuid(action.substring(5)));
            else if ("noop".equals(action)) showGroupMembers(player);
            else showGroupsMenu(player);
            return;
        }
        if ("invite".equals(screen)) {
            // substring(7) strips invite:, leaving the UUID.
            if (action.startsWith("invite:")) inviteToGroup(player, parseUuid(action.substring(7)));
            else showGroupsMenu(player);
            return;
        }
        if ("invitations".equals(screen)) {
            // A malformed number becomes 0 through parseIntOr.
            if (action.startsWith("group:")) showGroupInvitation(player, parseIntOr(action.substring(6), 0));
            else showGroupsMenu(player);
            return;
        }
        if (screen.startsWith("invitation:")) {
            // substring(11) strips invitation:, leaving the group number.
            int groupNumber = parseIntOr(screen.substring(11), 0);
            GroupManager.Group group = plugin.getGroupManager().getGroup(groupNumber);
            String playerKey = PlayerManager.normalizeKey(player.getName());
            // The pending invite is checked again at action time, so an old screen does nothing
            // after the invite is gone. Back or any other action just returns to the invitation
            // list.
            if (group != null && group.invites.contains(playerKey)) {
                if ("accept".equals(action)) {
                    plugin.getGroupManager().joinGroup(playerKey, player.getName(), groupNumber, false);
                } else if ("decline".equals(action)) {
                    plugin.getGroupManager().declineInvitation(playerKey, groupNumber);
                }
            }
            showInvitations(player);
            return;
        }
        if ("create_group".equals(screen)) {
            createGroup(player, values);
            return;
        }
        if (screen.startsWith("search_groups:")) {
            if (action.startsWith("page:")) showSearchGroups(player, parseIntOr(action.substring(5), 0));
            else if (action.startsWith("join:")) joinGroup(player, parseIntOr(action.substring(5), 0));
            else showGroupsMenu(player);
            return;
        }
        if (screen.startsWith("password:")) {
            // substring(9) strips password:, leaving the group number.
            joinPasswordGroup(player, parseIntOr(screen.substring(9), 0), getStringOr(values, "password", ""));
            return;
        }
        if ("manage_group".equals(screen)) {
            if ("voice".equals(action)) showGroupSettings(player);
            else if ("delete".equals(action)) showDeleteGroup(player);
            else showGroupsMenu(player);
            return;
        }
        if (screen.startsWith("rename_group:")) {
            showManageGroup(player);
            return;
        }
        if (screen.startsWith("group_settings:")) {
            // applyGroupSettings resolves the owned group itself; the number in the screen id is
            // ignored.
            applyGroupSettings(player, values);
            return;
        }
        if (screen.startsWith("delete_group:")) {
            // Deletes the player's currently owned group, not necessarily the number shown in the
            // screen id. Anything but confirm returns to the manage screen.
            GroupManager.Group group = findOwnedGroup(player);
            if (group != null && "confirm".equals(action)) {
                plugin.getGroupManager().deleteGroup(group.number);
                showGroupsMenu(player);
            } else {
                showManageGroup(player);
            }
            return;
        }
        // The admin check is repeated on every action because the screen id comes from the client.
        // A non-admin sending an admin screen id gets no reply at all.
        if ("admin_settings".equals(screen) && isAdmin(player)) {
            // admin_groups is the form's secondary button; any other action counts as submitting
            // the settings.
            if ("admin_groups".equals(action)) {
                showAdminGroups(player, 0);
            } else {
                applyAdminSettings(player, values);
            }
            return;
        }
        if (screen.startsWith("admin_groups:") && isAdmin(player)) {
            handleAdminGroupsAction(player, screen, action);
            return;
        }
        if (screen.startsWith("admin_group:") && isAdmin(player)) {
            handleAdminGroupAction(player, screen, action, values);
            return;
        }
        if (screen.startsWith("admin_delete:") && isAdmin(player)) {
            // substring(13) strips admin_delete:. Only confirm deletes; every action returns to
            // the first page of the admin group list.
            int groupNumber = parseIntOr(screen.substring(13), 0);
            if ("confirm".equals(action)) {
                plugin.getGroupManager().deleteGroup(groupNumber);
            }
            showAdminGroups(player, 0);
        }
    }

    /**
     * Validates the form, then asks the group manager to create the group with the per-player
     * limit. Negative results are error codes (-1, -2 and -3, each with its own message); any
     * other value is the new group number, and the groups menu follows in every non-validation
     * case.
     */
    private void createGroup(Player player, JsonObject values) {
        String name = getStringOr(values, "name", "").trim();
        String password = getStringOr(values, "password", "").trim();
        boolean globalVoice = getBooleanOr(values, "globalVoice", true);
        boolean outsideProximity = getBooleanOr(values, "outsideProximity", false);
        boolean environmentalSfx = environmentalSfxAllowed(player, getBooleanOr(values, "environmentalSfx", false));
        if (name.isEmpty()) {
            player.sendMessage(translate(player, "group_needs_name"));
            showCreateGroup(player);
            return;
        }
        // Outside proximity requires global voice. The combination is rejected and the form is
        // shown again with its defaults, not with what was submitted.
        if (!globalVoice && outsideProximity) {
            player.sendMessage(translate(player, "group_invalid_outside_without_global"));
            showCreateGroup(player);
            return;
        }
        int result = plugin.getGroupManager().createGroup(player.getName(), PlayerManager.normalizeKey(player.getName()), name, password, globalVoice, outsideProximity, plugin.settingMaxGroupsPerPlayer);
        if (result == -1) {
            player.sendMessage(translate(player, "group_limit_reached"));
        } else if (result == -3) {
            player.sendMessage(translate(player, "managed_group_locked"));
        } else if (result == -2) {
            player.sendMessage(translate(player, "group_own_limit_reached", "max", String.valueOf(plugin.settingMaxGroupsPerPlayer)));
        } else {
            // The flags are applied right after creation, since this call is the only place
            // environmentalSfx reaches the new group.
            plugin.getGroupManager().setGroupFlags(result, globalVoice, outsideProximity, environmentalSfx);
            player.sendMessage(translate(player, "group_created", "name", name, "num", String.valueOf(result)));
        }
        showGroupsMenu(player);
    }

    /**
     * Admin-managed or vanished groups send the player back to search. A password-protected group
     * prompts unless the group manager says this player may skip it.
     */
    private void joinGroup(Player player, int groupNumber) {
        GroupManager.Group group = plugin.getGroupManager().getGroup(groupNumber);
        if (group == null || group.adminManaged) {
            showSearchGroups(player, 0);
            return;
        }
        if (!group.password.isEmpty() && !plugin.getGroupManager().canJoinWithoutPassword(PlayerManager.normalizeKey(player.getName()), group)) {
            showPasswordPrompt(player, groupNumber);
            return;
        }
        plugin.getGroupManager().joinGroup(PlayerManager.normalizeKey(player.getName()), player.getName(), groupNumber, false);
        showGroupsMenu(player);
    }

    /**
     * The trimmed input must equal the stored password exactly, case included. A wrong entry
     * messages the player and shows the prompt again.
     */
    private void joinPasswordGroup(Player player, int groupNumber, String password) {
        GroupManager.Group group = plugin.getGroupManager().getGroup(groupNumber);
        if (group == null || group.adminManaged) {
            showSearchGroups(player, 0);
            return;
        }
        if (!group.password.equals(password.trim())) {
            player.sendMessage(translate(player, "wrong_password"));
            showPasswordPrompt(player, groupNumber);
            return;
        }
        plugin.getGroupManager().joinGroup(PlayerManager.normalizeKey(player.getName()), player.getName(), groupNumber, false);
        showGroupsMenu(player);
    }

    /**
     * Needs the target still online and the player owning a player-run group, otherwise the invite
     * menu is just redrawn. Only the result invited messages both players; other results re-show
     * the menu silently.
     */
    private void inviteToGroup(Player player, UUID targetId) {
        Player target = targetId == null ? null : Bukkit.getPlayer(targetId);
        GroupManager.Group group = findOwnedGroup(player);
        if (target == null || group == null) {
            showInviteMenu(player);
            return;
        }
        String result = plugin.getGroupManager().invite(PlayerManager.normalizeKey(player.getName()), PlayerManager.normalizeKey(target.getName()), target.getName());
        if ("invited".equals(result)) {
            player.sendMessage(translate(player, "group_invite_sent", "name", target.getName(), "group", group.name));
            target.sendMessage(translate(target, "group_invite_received", "owner", player.getName(), "group", group.name));
        }
        showInviteMenu(player);
    }

    /**
     * Each missing value defaults to the group's current flag, so a submission with only
     * globalVoice false keeps the stored outsideProximity; if that is true, the pair is rejected.
     */
    private void applyGroupSettings(Player player, JsonObject values) {
        GroupManager.Group group = findOwnedGroup(player);
        if (group == null) {
            showGroupsMenu(player);
            return;
        }
        boolean globalVoice = getBooleanOr(values, "globalVoice", group.globalVoice);
        boolean outsideProximity = getBooleanOr(values, "outsideProximity", group.proximityOutside);
        if (!globalVoice && outsideProximity) {
            player.sendMessage(translate(player, "group_invalid_outside_without_global"));
            showGroupSettings(player);
            return;
        }
        plugin.getGroupManager().setGroupFlags(
                group.number,
                globalVoice,
                outsideProximity,
                environmentalSfxAllowed(player, getBooleanOr(values, "environmentalSfx", group.environmentalSfx)));
        showManageGroup(player);
    }

    /**
     * Every setting not present in values keeps its current value. Argument order must match
     * MenuCommands.applySettings exactly, as most parameters are booleans that would not fail to
     * compile if swapped. The intensity percent is divided back down, so a submitted 70 becomes
     * 0.7.
     */
    private void applyAdminSettings(Player player, JsonObject values) {
        // The fallback is the same number showAdminMenu displayed, so an absent field leaves the
        // groups state unchanged.
        int groupLimit = getIntOr(values, "groupLimit", plugin.settingGroups ? plugin.settingMaxGroupsPerPlayer : 0);
        // A group limit of 0 disables groups but keeps the previous limit.
        MenuCommands.applySettings(
                plugin,
                getBooleanOr(values, "showIcons", plugin.settingShowIcons),
                getBooleanOr(values, "nametagMicOnlyWhileSpeaking", plugin.settingNametagMicOnlyWhileSpeaking),
                getBooleanOr(values, "showTabIcons", plugin.settingShowTabIcons),
                getBooleanOr(values, "showTitles", plugin.settingShowTitles),
                getBooleanOr(values, "starterBooks", plugin.settingStarterBooks),
                groupLimit > 0,
                getBooleanOr(values, "hearSpectators", plugin.settingHearSpectators),
                getBooleanOr(values, "spatialAudio", plugin.settingSpatialAudio),
                getBooleanOr(values, "forceGlobalAudio", plugin.settingForceGlobalAudioSettings),
                getDoubleOr(values, "globalAudioRadius", plugin.settingGlobalAudioRadius),
                getDoubleOr(values, "globalSpatialIntensity", plugin.settingGlobalSpatialIntensity * 100.0) / 100.0,
                getBooleanOr(values, "globalMonoAudio", plugin.settingGlobalMonoAudio),
                groupLimit > 0 ? groupLimit : plugin.settingMaxGroupsPerPlayer,
                getBooleanOr(values, "environmentalSfx", plugin.settingEnvironmentalSfx),
                getBooleanOr(values, "environmentWater", plugin.settingEnvironmentWater),
                getBooleanOr(values, "environmentLava", plugin.settingEnvironmentLava),
                getBooleanOr(values, "environmentDimensions", plugin.settingEnvironmentDimensions),
                getBooleanOr(values, "environmentCaves", plugin.settingEnvironmentCaves),
                getIntOr(values, "coordInterval", plugin.settingCoordInterval));
        // Redraws the settings form with the stored values after applying.
        showAdminMenu(player);
    }

    /**
     * Lists every group the manager returns, in that order, 60 per page with the same clamping as
     * showSearchGroups, below a create button. The guard repeats the admin check because it is
     * also reached from other handlers.
     */
    private void showAdminGroups(Player player, int requestedPage) {
        if (!isAdmin(player)) return;
        List<GroupManager.Group> groups = plugin.getGroupManager().getGroups();
        int pageCount = Math.max(1, (groups.size() + 60 - 1) / 60);
        int page = Math.max(0, Math.min(requestedPage, pageCount - 1));
        JsonObject screen = buildSimpleScreen(
                "admin_groups:" + page,
                translate(player, "admin_groups_title"),
                translate(
                        player,
                        "admin_groups_body",
                        "count",
                        String.valueOf(groups.size()),
                        "status",
                        translate(player, plugin.settingGroups ? "admin_groups_enabled" : "admin_groups_disabled")));
        screen.addProperty("searchable", true);
        JsonArray buttons = buttonsOf(screen);
        buttons.add(buildButton("create", translate(player, "btn_admin_create_group"), "plus"));
        int start = page * 60;
        int end = Math.min(groups.size(), start + 60);
        for (int i = start; i < end; i++) {
            GroupManager.Group group = groups.get(i);
            buttons.add(buildButton(
                    "group:" + group.number,
                    "#" + group.number + " " + group.name + "\n" + translate(player, "admin_group_members_short", "count", String.valueOf(group.members.size())),
                    "people"));
        }
        if (page > 0) {
            buttons.add(buildButton("page:" + (page - 1), translate(player, "btn_page_prev"), "back"));
        }
        if (page + 1 < pageCount) {
            buttons.add(buildButton("page:" + (page + 1), translate(player, "btn_page_next"), "next"));
        }
        buttons.add(buildButton("back", translate(player, "btn_back"), "back"));
        sendScreen(player, screen);
    }

    /**
     * create asks for the next free number; a non-positive number or a null from createGroup is
     * reported as the limit being reached. back and unknown actions return to the admin settings
     * form.
     */
    private void handleAdminGroupsAction(Player player, String screen, String action) {
        if ("create".equals(action)) {
            int newNumber = plugin.getGroupManager().nextGroupNumber();
            if (newNumber > 0 && plugin.getGroupManager().createGroup(player.getName(), newNumber) != null) {
                showAdminGroup(player, newNumber);
            } else player.sendMessage(translate(player, "group_limit_reached"));
        } else if (action.startsWith("group:")) {
            showAdminGroup(player, parseIntOr(action.substring(6), 0));
        } else if (action.startsWith("page:")) {
            showAdminGroups(player, parseIntOr(action.substring(5), 0));
        } else {
            showAdminMenu(player);
        }
    }

    /**
     * Edit form for any group, including admin-managed ones; the delete button arrives as the
     * secondary action delete.
     */
    private void showAdminGroup(Player player, int groupNumber) {
        GroupManager.Group group = plugin.getGroupManager().getGroup(groupNumber);
        if (group == null) {
            showAdminGroups(player, 0);
            return;
        }
        JsonObject screen = buildCustomScreen(
                "admin_group:" + groupNumber,
                translate(player, "admin_manage_group_title", "name", group.name));
        JsonArray fields = fieldsOf(screen);
        fields.add(buildInput("name", translate(player, "field_group_name"), translate(player, "field_group_name_ph"), group.name));
        fields.add(buildToggle("globalVoice", translate(player, "toggle_group_global_voice"), group.globalVoice));
        fields.add(buildConditionalToggle("outsideProximity", translate(player, "toggle_group_outside_proximity"), group.proximityOutside, "globalVoice"));
        fields.add(buildConditionalToggle("environmentalSfx", translate(player, "toggle_group_environmental_sfx"), group.environmentalSfx, "globalVoice"));
        screen.addProperty("submit", localizedSaveLabel(player));
        screen.addProperty("secondaryAction", "delete");
        screen.addProperty("secondaryLabel", translate(player, "btn_delete_group"));
        sendScreen(player, screen);
    }

    private void handleAdminGroupAction(Player player, String screen, String action, JsonObject values) {
        // substring(12) strips admin_group:, leaving the group number.
        int groupNumber = parseIntOr(screen.substring(12), 0);
        GroupManager.Group group = plugin.getGroupManager().getGroup(groupNumber);
        if (group == null) {
            showAdminGroups(player, 0);
            return;
        }
        if ("delete".equals(action)) {
            showAdminDeleteGroup(player, group);
            return;
        }
        // A blank or whitespace-only name leaves the current name untouched.
        String name = getStringOr(values, "name", group.name).trim();
        if (!name.isEmpty()) {
            plugin.getGroupManager().renameGroup(groupNumber, name);
        }
        boolean globalVoice = getBooleanOr(values, "globalVoice", group.globalVoice);
        boolean outsideProximity = getBooleanOr(values, "outsideProximity", group.proximityOutside);
        // Unlike the owner form, which rejects this combination, the admin form silently turns
        // outside proximity off when global voice is off.
        if (!globalVoice) outsideProximity = false;
        plugin.getGroupManager().setGroupFlags(
                groupNumber,
                globalVoice,
                outsideProximity,
                environmentalSfxAllowed(player, getBooleanOr(values, "environmentalSfx", group.environmentalSfx)));
        showAdminGroups(player, 0);
    }

    /**
     * Confirmation screen whose id carries the group number; the admin_delete: handler deletes it
     * only on confirm.
     */
    private void showAdminDeleteGroup(Player player, GroupManager.Group group) {
        JsonObject screen = buildSimpleScreen(
                "admin_delete:" + group.number,
                translate(player, "admin_delete_group_title"),
                translate(player, "admin_delete_group_body", "name", group.name, "num", String.valueOf(group.number), "count", String.valueOf(group.members.size())));
        JsonArray buttons = buttonsOf(screen);
        buttons.add(buildButton("confirm", translate(player, "btn_confirm_delete"), "x"));
        buttons.add(buildButton("back", translate(player, "btn_back"), "back"));
        sendScreen(player, screen);
    }

    // As in the Bedrock form and /groups-settings: refused while environmental effects are off server-wide.
    private boolean environmentalSfxAllowed(Player player, boolean requested) {
        // Only a true request while environmental effects are off server-wide is refused: false
        // always passes through, true with effects on returns true, and true with effects off
        // messages the player and returns false.
        if (!requested || plugin.settingEnvironmentalSfx) return requested;
        player.sendMessage(translate(player, "groups_settings_environment_disabled"));
        return false;
    }

    /**
     * Returns null unless the player's current group exists, is not admin-managed and is owned by
     * this player; every owner-only screen and action relies on this.
     */
    private GroupManager.Group findOwnedGroup(Player player) {
        String playerKey = PlayerManager.normalizeKey(player.getName());
        Integer groupNumber = plugin.getGroupManager().getGroupNumberOf(playerKey);
        GroupManager.Group group = groupNumber == null ? null : plugin.getGroupManager().getGroup(groupNumber.intValue());
        return group == null || group.adminManaged || !group.ownerNorm.equals(playerKey) ? null : group;
    }

    /**
     * Operators count as admins even without the vcmc.admin permission.
     */
    private boolean isAdmin(Player player) {
        return player.isOp() || player.hasPermission("vcmc.admin");
    }

    /**
     * Stamps the same version and contract fields that onPluginMessageReceived demands of incoming
     * messages. It adds them to the passed object, so the caller's screen is changed.
     */
    private void sendScreen(Player player, JsonObject screen) {
        screen.addProperty("version", 1);
        screen.addProperty("contract", "vcmc.game");
        screen.addProperty("contractVersion", 1);
        screen.addProperty("messageType", "ui.screen");
        byte[] payload = screen.toString().getBytes(StandardCharsets.UTF_8);
        // Stay below the plugin message payload limit.
        if (payload.length > 32700) {
            // An oversize form is logged and not sent, so the player gets no screen for that
            // request; paging at 60 entries keeps the long lists below this size.
            plugin.getLogger().warning("[VCMC UI] Form too large for " + player.getName() + " (" + payload.length + " bytes).");
            return;
        }
        player.sendPluginMessage(plugin, "vcmc:ui_screen", payload);
    }

    /**
     * Arguments come in name and value pairs, each replacing {name} in the translated text;
     * translate(p, key, "num", "3") turns {num} into 3. A trailing unpaired argument is ignored.
     */
    private String translate(Player player, String key, String... arguments) {
        String text = Translations.translate(player, key);
        for (int i = 0; i + 1 < arguments.length; i += 2) {
            text = text.replace("{" + arguments[i] + "}", arguments[i + 1]);
        }
        return text;
    }

    private String localizedSaveLabel(Player player) {
        // Picks the save label by language code; codes not listed get the English Save.
        switch (Translations.languageOf(player)) {
            case "id":
            case "ms": return "Simpan";
            case "vi": return "Lưu";
            case "ko": return "저장";
            case "ar": return "حفظ";
            case "tr": return "Kaydet";
            case "ru": return "Сохранить";
            case "uk": return "Зберегти";
            case "es": return "Guardar";
            case "pt": return "Salvar";
            case "fr": return "Enregistrer";
            case "de": return "Speichern";
            case "th": return "บันทึก";
            case "tl": return "I-save";
            default: return "Save";
        }
    }

    /**
     * Null content becomes an empty string. The empty buttons array is what buttonsOf returns and
     * callers fill in place.
     */
    private static JsonObject buildSimpleScreen(String id, String title, String content) {
        JsonObject screen = new JsonObject();
        screen.addProperty("type", "simple");
        screen.addProperty("id", id);
        screen.addProperty("title", title);
        screen.addProperty("content", content == null ? "" : content);
        screen.add("buttons", new JsonArray());
        return screen;
    }

    /**
     * Custom screens get a fields array instead of buttons, so only fieldsOf works on them.
     */
    private static JsonObject buildCustomScreen(String id, String title) {
        JsonObject screen = new JsonObject();
        screen.addProperty("type", "custom");
        screen.addProperty("id", id);
        screen.addProperty("title", title);
        screen.add("fields", new JsonArray());
        return screen;
    }

    /**
     * Returns the screen's own array, so adding to it changes the screen; on a custom screen there
     * is no buttons array.
     */
    private static JsonArray buttonsOf(JsonObject screen) {
        return screen.getAsJsonArray("buttons");
    }

    private static JsonArray fieldsOf(JsonObject screen) {
        return screen.getAsJsonArray("fields");
    }

    private static JsonObject buildButton(String action, String label, String icon) {
        JsonObject button = new JsonObject();
        button.addProperty("action", action);
        button.addProperty("label", label);
        button.addProperty("icon", icon);
        return button;
    }

    private static JsonObject buildLabel(String id, String text) {
        JsonObject field = new JsonObject();
        field.addProperty("type", "label");
        field.addProperty("id", id);
        field.addProperty("label", text);
        return field;
    }

    private static JsonObject buildToggle(String id, String label, boolean value) {
        JsonObject field = new JsonObject();
        field.addProperty("type", "toggle");
        field.addProperty("id", id);
        field.addProperty("label", label);
        field.addProperty("value", value);
        return field;
    }

    /**
     * The client shows this toggle only while the toggle with id visibleWhen is on.
     */
    private static JsonObject buildConditionalToggle(String id, String label, boolean value, String visibleWhen) {
        JsonObject field = buildToggle(id, label, value);
        field.addProperty("visibleWhen", visibleWhen);
        field.addProperty("visibleWhenValue", true);
        return field;
    }

    private static JsonObject buildIntSlider(String id, String label, int min, int max, int step, int value) {
        JsonObject field = new JsonObject();
        field.addProperty("type", "slider");
        field.addProperty("id", id);
        field.addProperty("label", label);
        field.addProperty("min", min);
        field.addProperty("max", max);
        field.addProperty("step", step);
        field.addProperty("value", value);
        return field;
    }

    /**
     * Like buildConditionalToggle, but the controlling toggle and its required value are both
     * passed in, and the value is a double.
     */
    private static JsonObject buildDoubleSlider(String id, String label, int min, int max, int step,
                                                double value, String visibleWhen, boolean visibleWhenValue) {
        JsonObject field = new JsonObject();
        field.addProperty("type", "slider");
        field.addProperty("id", id);
        field.addProperty("label", label);
        field.addProperty("min", min);
        field.addProperty("max", max);
        field.addProperty("step", step);
        field.addProperty("value", value);
        field.addProperty("visibleWhen", visibleWhen);
        field.addProperty("visibleWhenValue", visibleWhenValue);
        return field;
    }

    private static JsonObject buildInput(String id, String label, String placeholder, String value) {
        JsonObject field = new JsonObject();
        field.addProperty("type", "input");
        field.addProperty("id", id);
        field.addProperty("label", label);
        field.addProperty("placeholder", placeholder);
        field.addProperty("value", value);
        return field;
    }

    /**
     * Falls back to the normalized key when no display name is stored or it is empty.
     */
    private static String displayName(GroupManager.Group group, String key) {
        String name = group.memberNames.get(key);
        return name == null || name.isEmpty() ? key : name;
    }

    /**
     * Linear scan of online players by normalized name; the first match wins.
     */
    private static Player findOnlinePlayer(String key) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (PlayerManager.normalizeKey(player.getName()).equals(key)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Scans every player Bukkit has on record, skipping entries without a name, so its cost grows
     * with the number of players who ever joined.
     */
    private static UUID findOfflineUuid(String key) {
        for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
            String name = offline.getName();
            if (name != null && PlayerManager.normalizeKey(name).equals(key)) {
                return offline.getUniqueId();
            }
        }
        return null;
    }

    /**
     * Bukkit's Location.distanceSquared throws for locations in different worlds, so those pairs
     * get the largest distance instead.
     */
    private static double distanceSquared(Player first, Player second) {
        if (!first.getWorld().equals(second.getWorld())) return Double.MAX_VALUE;
        return first.getLocation().distanceSquared(second.getLocation());
    }

    /**
     * Malformed text gives null, which showPeerVolume and inviteToGroup treat as a missing player.
     */
    private static UUID parseUuid(String text) {
        try {
            return UUID.fromString(text);
        } catch (RuntimeException error) {
            return null;
        }
    }

    /**
     * Any parse failure gives the fallback; every caller passes 0, so 12abc becomes 0.
     */
    private static int parseIntOr(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (RuntimeException error) {
            return fallback;
        }
    }

    /**
     * Gson converts number primitives to text, so 5 reads as the string 5. Arrays and objects
     * throw inside getAsString and give the fallback.
     */
    private static String getStringOr(JsonObject values, String key, String fallback) {
        try {
            JsonElement value = values.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsString();
        } catch (RuntimeException error) {
            return fallback;
        }
    }

    /**
     * Reads the value as a double and rounds, so 4.6 becomes 5 and a numeric string such as 7
     * becomes 7. Non-numeric values throw and give the fallback.
     */
    private static int getIntOr(JsonObject values, String key, int fallback) {
        try {
            JsonElement value = values.get(key);
            return value == null || value.isJsonNull() ? fallback : (int) Math.round(value.getAsDouble());
        } catch (RuntimeException error) {
            return fallback;
        }
    }

    /**
     * Same handling as getIntOr without rounding; a numeric string such as 2.5 parses to 2.5.
     */
    private static double getDoubleOr(JsonObject values, String key, double fallback) {
        try {
            JsonElement value = values.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsDouble();
        } catch (RuntimeException error) {
            return fallback;
        }
    }

    /**
     * Gson reads a string primitive through Boolean.parseBoolean, so true in any case is true and
     * other text is false. Arrays and objects give the fallback.
     */
    private static boolean getBooleanOr(JsonObject values, String key, boolean fallback) {
        try {
            JsonElement value = values.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsBoolean();
        } catch (RuntimeException error) {
            return fallback;
        }
    }
}
