/*
 * Builds four inventory menus (a main menu, the viewer's own voice settings, admin-wide settings
 * and per-peer volumes) and turns clicks in them into setting changes. Each open method creates a
 * fresh holder, creates the inventory with it, stores the inventory back on the holder, fills the
 * slots and opens it. onClick tells the menus apart by holder class, cancels the click and maps
 * the raw slot to one action. Admin clicks pass a full snapshot of the plugin's setting fields to
 * MenuCommands.applySettings, while personal clicks send a JSON object holding only the changed
 * key through plugin.pushPlayerSettings. Both then redraw the same inventory in place, and moves
 * between menus go through runSync.
 */
package com.nortenor.vcmc;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Paper-only inventory menus.
 * Each menu is identified by its InventoryHolder type.
 */
public class JavaMenu implements Listener {

    /**
     * Source of the setting fields, the per-player configs and the group, player and voice-policy
     * managers that every menu reads.
     */
    private final VCMCPlugin plugin;
    /**
     * Translated strings may carry section-sign colour codes, so they are parsed into components
     * rather than wrapped as plain text.
     */
    private static final LegacyComponentSerializer legacySerializer = LegacyComponentSerializer.legacySection();

    // ── Inventory holders ──────────────────────────────────────────────────
    private static final class MainMenuHolder implements InventoryHolder {
        /**
         * Filled in right after Bukkit.createInventory, because the holder has to exist before the
         * inventory that points to it can be created.
         */
        Inventory inventory;
        @Override public Inventory getInventory() { return inventory; }
    }
    /**
     * Marker type: onClick recognises the personal settings menu only by this class.
     */
    private static final class MySettingsHolder implements InventoryHolder {
        Inventory inventory;
        @Override public Inventory getInventory() { return inventory; }
    }
    /**
     * Marker type for the admin menu; onClick re-checks the admin permission on every click in an
     * inventory with this holder.
     */
    private static final class GlobalSettingsHolder implements InventoryHolder {
        Inventory inventory;
        @Override public Inventory getInventory() { return inventory; }
    }
    /**
     * Each opened peer-volume menu gets its own holder, so the slot layout of one viewer never
     * leaks into another's.
     */
    private static final class UserVolumesHolder implements InventoryHolder {
        Inventory inventory;
        /**
         * Maps a slot index to the normalized key of the peer drawn there. It is rebuilt on every
         * fill and read on click, so slots missing from it are ignored.
         */
        final Map<Integer, String> slotPeers = new HashMap<>();
        @Override public Inventory getInventory() { return inventory; }
    }

    public JavaMenu(VCMCPlugin plugin) {
        this.plugin = plugin;
    }

    // ── Public API ────────────────────────────────────────────────────────

    public void openGlobalSettings(Player admin) {
        // Without the permission the call returns silently: no message is sent and no inventory
        // opens.
        if (!MenuCommands.hasAdminPermission(admin)) return;
        GlobalSettingsHolder holder = new GlobalSettingsHolder();
        // Thirty-six slots give four rows of nine, matching the four rows that fillGlobalSettings
        // lays out from slots 0, 9, 18 and 27.
        Inventory inv = Bukkit.createInventory(holder, 36,
                Component.text(Translations.translate(admin, "global_settings_title"), NamedTextColor.AQUA));
        holder.inventory = inv;
        fillGlobalSettings(admin, inv);
        admin.openInventory(inv);
    }

    public void openMainMenu(Player player) {
        MainMenuHolder holder = new MainMenuHolder();
        // A single row of nine; only slots 0 and 2 are filled, and this title is not translated.
        Inventory inv = Bukkit.createInventory(holder, 9, Component.text("VCMC Menu"));
        holder.inventory = inv;
        inv.setItem(0, buildItem(Material.COMPARATOR, NamedTextColor.YELLOW, Translations.translate(player, "btn_my_settings"), Translations.translate(player, "gui_my_settings_lore")));
        // Slot 2 shows one of three buttons. onClick repeats the same group lookup, so the button
        // drawn and the action taken agree unless membership changes in between.
        if (plugin.settingGroups) {
            // Player names pass through normalizeKey before every lookup, so configs, groups and
            // policies all share one key form.
            Integer gid = plugin.getGroupManager().getGroupNumberOf(PlayerManager.normalizeKey(player.getName()));
            if (gid != null) {
                inv.setItem(2, buildItem(Material.OAK_DOOR, NamedTextColor.RED, Translations.translateWithPlaceholder(player, "btn_leave_group", "num", String.valueOf(gid)), Translations.translate(player, "gui_click_leave")));
            } else {
                inv.setItem(2, buildItem(Material.CHEST, NamedTextColor.AQUA, Translations.translate(player, "btn_groups"), Translations.translate(player, "gui_groups_lore")));
            }
        } else {
            inv.setItem(2, buildItem(Material.BARRIER, NamedTextColor.GRAY, Translations.translate(player, "gui_groups_disabled"), Translations.translate(player, "groups_disabled")));
        }
        player.openInventory(inv);
    }

    public void openMySettings(Player player) {
        MySettingsHolder holder = new MySettingsHolder();
        // Five rows: the settings use rows 0 to 3, and slots 42 and 44 on the last row hold the
        // peer-volume and back buttons.
        Inventory inv = Bukkit.createInventory(holder, 45,
                Component.text(Translations.translate(player, "my_settings_title"), NamedTextColor.AQUA));
        holder.inventory = inv;
        // The config can be null; fillMySettings reads null as "voice not connected" and shows
        // defaults.
        JsonObject config = plugin.getPlayerConfig(PlayerManager.normalizeKey(player.getName()));
        fillMySettings(player, inv, config);
        player.openInventory(inv);
    }

    public void openUserVolumes(Player player) {
        UserVolumesHolder holder = new UserVolumesHolder();
        // Six rows: slots 0 to 52 hold peers and slot 53 holds the back button.
        Inventory inv = Bukkit.createInventory(holder, 54,
                Component.text(Translations.translate(player, "user_volumes_title")));
        holder.inventory = inv;
        // The holder is passed along so the fill can record which peer sits in which slot.
        fillUserVolumes(inv, holder, player);
        player.openInventory(inv);
    }

    // ── Fill helpers ──────────────────────────────────────────────────────

    private void fillGlobalSettings(Player viewer, Inventory inv) {
        // The same inventory is refilled after each click, so clearing removes conditional items
        // (the forced-audio and environment sub-settings) when their parent toggle is turned off.
        inv.clear();

        // Row 0: Display
        inv.setItem(0, headerItem(Translations.translate(viewer, "header_admin_display")));
        inv.setItem(2, toggleItem(viewer, Translations.translate(viewer, "toggle_show_icons"), plugin.settingShowIcons));
        inv.setItem(4, toggleItem(viewer, Translations.translate(viewer, "toggle_show_tab_icons"), plugin.settingShowTabIcons));
        inv.setItem(6, toggleItem(viewer, Translations.translate(viewer, "toggle_show_titles"), plugin.settingShowTitles));
        inv.setItem(8, toggleItem(viewer, Translations.translate(viewer, "toggle_nametag_mic_only_while_speaking"), plugin.settingNametagMicOnlyWhileSpeaking));
        // Slot 1 is filled last but still belongs to row 0, next to the header at slot 0.
        inv.setItem(1, toggleItem(viewer, Translations.translate(viewer, "toggle_starter_books"), plugin.settingStarterBooks));

        // Row 1: Voice sources and global audio
        inv.setItem(9, headerItem(Translations.translate(viewer, "header_admin_voice")));
        inv.setItem(10, toggleItem(viewer, Translations.translate(viewer, "toggle_force_global_audio"), plugin.settingForceGlobalAudioSettings));
        // When groups are off the limit shows as 0; the click handler uses the same mapping, so
        // stepping up from 0 turns groups back on.
        int groupLimit = plugin.settingGroups ? plugin.settingMaxGroupsPerPlayer : 0;
        inv.setItem(11, buildItem(Material.CHEST, NamedTextColor.YELLOW, Translations.translate(viewer, "slider_group_limit") + ": " + groupLimit, Translations.translate(viewer, "gui_click_1")));
        inv.setItem(13, toggleItem(viewer, Translations.translate(viewer, "toggle_hear_spectators"), plugin.settingHearSpectators));
        inv.setItem(15, toggleItem(viewer, Translations.translate(viewer, "toggle_spatial_audio"), plugin.settingSpatialAudio));
        // The radius, intensity and mono items exist only while global audio is forced, and the
        // click handler ignores slots 14, 16 and 17 otherwise.
        if (plugin.settingForceGlobalAudioSettings) {
            inv.setItem(14, buildItem(Material.ENDER_EYE, NamedTextColor.YELLOW, Translations.translate(viewer, "slider_global_audio_radius") + ": " + Math.round(plugin.settingGlobalAudioRadius), Translations.translate(viewer, "gui_click_1")));
            // Intensity is stored as a fraction and shown as a rounded percent, e.g. 0.7 is
            // displayed as 70%.
            inv.setItem(16, buildItem(Material.COMPASS, NamedTextColor.YELLOW, Translations.translate(viewer, "slider_global_spatial_intensity") + ": " + Math.round(plugin.settingGlobalSpatialIntensity * 100) + "%", Translations.translate(viewer, "gui_click_5")));
            inv.setItem(17, toggleItem(viewer, Translations.translate(viewer, "toggle_global_mono_audio"), plugin.settingGlobalMonoAudio));
        }

        // Row 2: Environmental effects
        inv.setItem(18, headerItem(Translations.translate(viewer, "header_admin_environment")));
        inv.setItem(20, toggleItem(viewer, Translations.translate(viewer, "toggle_environmental_sfx"), plugin.settingEnvironmentalSfx));
        // The four environment sub-toggles appear only while environmental sound effects are on,
        // and their clicks are ignored otherwise.
        if (plugin.settingEnvironmentalSfx) {
            inv.setItem(21, toggleItem(viewer, Translations.translate(viewer, "toggle_environment_water"), plugin.settingEnvironmentWater));
            inv.setItem(22, toggleItem(viewer, Translations.translate(viewer, "toggle_environment_lava"), plugin.settingEnvironmentLava));
            inv.setItem(23, toggleItem(viewer, Translations.translate(viewer, "toggle_environment_dimensions"), plugin.settingEnvironmentDimensions));
            inv.setItem(24, toggleItem(viewer, Translations.translate(viewer, "toggle_environment_caves"), plugin.settingEnvironmentCaves));
        }

        // Row 3: Performance
        inv.setItem(27, headerItem(Translations.translate(viewer, "header_admin_performance")));
        // Coordinate interval in ticks; the click handler steps it by 2 within 4 to 40.
        inv.setItem(29, coordIntervalItem(viewer, plugin.settingCoordInterval));
    }

    private void fillMySettings(Player player, Inventory inv, JsonObject config) {
        inv.clear();

        // Every config read below is guarded by this flag, so a null config yields defaults
        // instead of a NullPointerException.
        boolean voiceConnected = config != null;
        String key = PlayerManager.normalizeKey(player.getName());
        VoicePolicyStore vps = plugin.getVoicePolicyManager();
        // A null policy store means nothing is forced. A forced value replaces the player's own
        // value on display and also blocks the matching click.
        boolean volumeForced = vps != null && vps.hasGlobalVolume(key);
        boolean radiusForced = vps != null && vps.hasAudioRadius(key);

        // Defaults used when the config or key is missing: volume 1.0 (100%) and audio radius 15.
        double globalVolRaw = voiceConnected && config.has("globalVolume") ? config.get("globalVolume").getAsDouble() : 1.0;
        double audioRadiusRaw = voiceConnected && config.has("audioRadius") ? config.get("audioRadius").getAsDouble() : 15.0;
        // The raw value is passed to the store as a second argument. Unforced, a raw 0.85 gives
        // round(85.0) = 85 percent.
        int volPct = (int) Math.round((volumeForced ? vps.getGlobalVolume(key, globalVolRaw) : globalVolRaw) * 100);

        // The player limit is shown as at least 10, so a stored 5 is drawn as 10.
        int maxPlayers = voiceConnected && config.has("maxPlayers") ? Math.max(10, config.get("maxPlayers").getAsInt()) : 10;
        int radius = (int) Math.round(radiusForced ? vps.getAudioRadius(key, audioRadiusRaw) : audioRadiusRaw);
        int spatialIntensity = (int) Math.round((voiceConnected && config.has("spatialIntensity") ? config.get("spatialIntensity").getAsDouble() : 0.7) * 100);
        boolean monoAudio = voiceConnected && config.has("monoAudio") && config.get("monoAudio").getAsBoolean();
        // Noise suppression and speaker output default to on: they read true when disconnected or
        // when the key is absent, and false only when stored as false.
        boolean noiseSuppression = !voiceConnected || !config.has("noiseSuppression") || config.get("noiseSuppression").getAsBoolean();
        boolean audioToSpeaker = !voiceConnected || !config.has("audioToSpeaker") || config.get("audioToSpeaker").getAsBoolean();
        String language = voiceConnected && config.has("language") ? config.get("language").getAsString() : "en";
        String platform = voiceConnected && config.has("platform") ? config.get("platform").getAsString() : "unknown";
        // Platform names outside these six strings match none of the three groups, so row 2 stays
        // empty for them.
        boolean isDesktop = "windows".equals(platform) || "macos".equals(platform) || "linux".equals(platform);
        boolean isMobile = "ios".equals(platform) || "android".equals(platform);
        boolean isUnknown = "unknown".equals(platform);

        // Row 0: General
        inv.setItem(0, headerItem(Translations.translate(player, "header_general")));
        // A forced volume is drawn as a red barrier with an empty lore line, matching the click
        // handler's refusal to change it.
        inv.setItem(2, volumeForced
                ? buildItem(Material.BARRIER, NamedTextColor.RED, Translations.translateWithPlaceholder(player, "forced_global_volume_value", "value", String.valueOf(volPct)), "")
                : buildItem(Material.NOTE_BLOCK, NamedTextColor.YELLOW, Translations.translateWithPlaceholder(player, "gui_global_volume_value", "value", String.valueOf(volPct)), Translations.translate(player, "gui_click_5")));
        inv.setItem(4, buildItem(Material.PLAYER_HEAD, NamedTextColor.YELLOW, Translations.translateWithPlaceholder(player, "gui_player_limit_value", "value", String.valueOf(maxPlayers)), Translations.translate(player, "gui_click_1")));

        // Row 1: Spatial audio
        inv.setItem(9, headerItem(Translations.translate(player, "header_spatial_audio")));
        // Global forcing takes priority over a per-player forced radius. The spatial intensity
        // item appears only when neither applies.
        if (plugin.settingForceGlobalAudioSettings) {
            inv.setItem(11, buildItem(Material.BARRIER, NamedTextColor.RED, Translations.translate(player, "player_global_audio_locked"), ""));
        } else if (radiusForced) {
            inv.setItem(11, buildItem(Material.BARRIER, NamedTextColor.RED, Translations.translateWithPlaceholder(player, "forced_audio_radius_value", "value", String.valueOf(radius)), ""));
        } else {
            inv.setItem(11, buildItem(Material.ENDER_EYE, NamedTextColor.YELLOW, Translations.translateWithPlaceholder(player, "gui_audio_radius_value", "value", String.valueOf(radius)), Translations.translate(player, "gui_click_1")));
            inv.setItem(13, buildItem(Material.COMPASS, NamedTextColor.YELLOW, Translations.translate(player, "slider_spatial_intensity") + ": " + spatialIntensity + "%", Translations.translate(player, "gui_click_5")));
        }
        // Mono audio is hidden while global audio is forced, because the global mono setting takes
        // its place.
        if (!plugin.settingForceGlobalAudioSettings) {
            inv.setItem(15, toggleItem(player, Translations.translate(player, "toggle_mono_audio"), monoAudio));
        }
        inv.setItem(17, toggleItem(player, Translations.translate(player, "toggle_noise_suppression"), noiseSuppression));

        // Row 2: Output
        if (isDesktop || isMobile || isUnknown) {
            inv.setItem(18, headerItem(Translations.translate(player, "header_output")));
        }
        if (isMobile || isUnknown) {
            // Mobile and unknown platforms share the speaker toggle; desktop platforms get the two
            // device pickers instead.
            inv.setItem(20, toggleItem(player, Translations.translate(player, "toggle_speaker_output"), audioToSpeaker));
        } else if (isDesktop) {
            // deviceItem copes with a null config, although this branch is reached only when the
            // platform, and so the config, is present.
            inv.setItem(20, deviceItem(player, config, "micDevices", "selectedMicId", "dropdown_input_device"));
            inv.setItem(22, deviceItem(player, config, "speakerDevices", "selectedSpeakerId", "dropdown_output_device"));
        }

        // Row 3: Other
        inv.setItem(27, headerItem(Translations.translate(player, "header_other")));
        // CallKit is offered only on iOS with callKitAvailable true. It shows as enabled unless
        // callKitDisabled is stored as true.
        if ("ios".equals(platform) && voiceConnected && config.has("callKitAvailable") && config.get("callKitAvailable").getAsBoolean()) {
            boolean callKitEnabled = !config.has("callKitDisabled") || !config.get("callKitDisabled").getAsBoolean();
            inv.setItem(29, toggleItem(player, Translations.translate(player, "toggle_callkit"), callKitEnabled));
        }
        // The stored language code is shown through Languages.displayName; "en" is used when none
        // is stored.
        inv.setItem(31, buildItem(Material.BOOK, NamedTextColor.AQUA, Translations.translateWithPlaceholder(player, "gui_language_value", "value", Languages.displayName(language)), Translations.translate(player, "gui_click_change")));

        // Slots 42 and 44 are handled before the settings switch in onClick, so these two buttons
        // work even without a config.
        inv.setItem(42, buildItem(Material.JUKEBOX, NamedTextColor.LIGHT_PURPLE, Translations.translate(player, "btn_user_volumes"), Translations.translate(player, "user_volumes_body")));
        inv.setItem(44, buildItem(Material.ARROW, NamedTextColor.WHITE, Translations.translate(player, "btn_back"), Translations.translate(player, "gui_back_menu")));
    }

    private void fillUserVolumes(Inventory inv, UserVolumesHolder holder, Player viewer) {
        inv.clear();
        // Old slot mappings are dropped first, so a click cannot reach a peer who left or moved
        // since the last draw.
        holder.slotPeers.clear();

        JsonObject config = plugin.getPlayerConfig(PlayerManager.normalizeKey(viewer.getName()));
        // Peer volumes are used only when stored as a JSON object; anything else counts as no
        // overrides.
        JsonObject peerVolumes = config != null && config.has("peerVolumes") && config.get("peerVolumes").isJsonObject()
                ? config.getAsJsonObject("peerVolumes") : null;

        String viewerKey = PlayerManager.normalizeKey(viewer.getName());
        VoicePolicyStore vps = plugin.getVoicePolicyManager();

        // Collect online connected players sorted by proximity, capped at 53 slots (leaving slot 53 for back button)
        List<Player> onlinePeers = new ArrayList<>();
        // The viewer and any player whose audio state is missing or not CONNECTED are skipped.
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            String pKey = PlayerManager.normalizeKey(p.getName());
            if (pKey.equals(viewerKey)) continue;
            PlayerAudioFlags flags = plugin.getPlayerManager().getState(pKey);
            if (flags == null || flags.connectionState != PlayerAudioFlags.ConnectionState.CONNECTED) continue;
            onlinePeers.add(p);
        }
        // Peers are ordered nearest first by squared distance; players in other worlds compare as
        // Double.MAX_VALUE and end up after all same-world players.
        onlinePeers.sort(Comparator.comparingDouble(p -> distanceSquared(viewer, p)));
        int slot = 0;
        for (Player p : onlinePeers) {
            // Stops at slot 53 so the back button slot is never overwritten; further peers are not
            // shown.
            if (slot >= 53) break;
            String pKey = PlayerManager.normalizeKey(p.getName());
            // A peer without a stored volume counts as 1.0, i.e. 100%.
            double volFrac = peerVolumes != null && peerVolumes.has(pKey) ? peerVolumes.get(pKey).getAsDouble() : 1.0;
            boolean forced = vps != null && vps.hasPeerVolume(viewerKey, pKey);
            // Forced volumes come from the policy store with the stored fraction as a second
            // argument. Unforced, 1.25 gives round(125.0) = 125 percent.
            int volPct = (int) Math.round((forced ? vps.getPeerVolume(viewerKey, pKey, volFrac) : volFrac) * 100);
            ItemStack item = forced
                    ? buildItem(Material.BARRIER, NamedTextColor.RED, p.getName() + ": " + volPct + "%",
                            Translations.translateWithTwoPlaceholders(viewer, "forced_user_volume_value", "name", p.getName(), "value", String.valueOf(volPct)))
                    : buildItem(Material.NOTE_BLOCK, NamedTextColor.YELLOW, p.getName() + ": " + volPct + "%", Translations.translate(viewer, "gui_click_10"));
            inv.setItem(slot, item);
            // Only slots that received a peer are recorded, so clicks on the empty-list notice or
            // on blank slots find no key.
            holder.slotPeers.put(slot, pKey);
            slot++;
        }
        // The notice sits at slot 22, near the middle of the grid, and is never mapped to a peer.
        if (onlinePeers.isEmpty()) {
            inv.setItem(22, buildItem(Material.BARRIER, NamedTextColor.GRAY, Translations.translate(viewer, "gui_no_voice_players"), Translations.translate(viewer, "gui_connected_appear_here")));
        }
        inv.setItem(53, buildItem(Material.ARROW, NamedTextColor.WHITE, Translations.translate(viewer, "btn_back"), Translations.translate(viewer, "gui_back_my_settings")));
    }

    private double distanceSquared(Player a, Player b) {
        // Bukkit's Location.distanceSquared throws when the two locations are in different worlds,
        // so those pairs return the largest double instead.
        if (!a.getWorld().equals(b.getWorld())) return Double.MAX_VALUE;
        return a.getLocation().distanceSquared(b.getLocation());
    }

    // ── Event handling ────────────────────────────────────────────────────

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // The top inventory decides which menu is open, even when the click lands in the player's
        // own inventory below it.
        Inventory topInv = event.getView().getTopInventory();
        if (topInv == null) return;
        InventoryHolder holder = topInv.getHolder();
        if (!(holder instanceof GlobalSettingsHolder)
                && !(holder instanceof MainMenuHolder)
                && !(holder instanceof MySettingsHolder)
                && !(holder instanceof UserVolumesHolder)) return;
        // Cancelling happens before the other checks, so no item can be taken from or moved into
        // any of these menus, including by clicks in the bottom inventory.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player)) return;
        // Clicks outside the menu, or in the player's own inventory, stop here after being
        // cancelled; the holder is compared by identity.
        if (event.getClickedInventory() == null || event.getClickedInventory().getHolder() != holder) return;

        Player player = (Player) event.getWhoClicked();
        // Because the clicked inventory is the top one, the raw slot equals the menu slot index.
        int slot = event.getRawSlot();

        if (holder instanceof GlobalSettingsHolder) {
            // Permission is checked again on each click, so someone who loses it while the menu is
            // open has it closed.
            if (!MenuCommands.hasAdminPermission(player)) { player.closeInventory(); return; }
            // Every current value is copied, because applySettings takes the whole set and each
            // click changes at most one of them.
            boolean showIcons = plugin.settingShowIcons;
            boolean showTab = plugin.settingShowTabIcons;
            boolean micOnly = plugin.settingNametagMicOnlyWhileSpeaking;
            boolean showTitles = plugin.settingShowTitles;
            boolean starterBooks = plugin.settingStarterBooks;
            boolean groups = plugin.settingGroups;
            boolean hearSpec = plugin.settingHearSpectators;
            boolean spatial = plugin.settingSpatialAudio;
            boolean forceGlobal = plugin.settingForceGlobalAudioSettings;
            double globalRadius = plugin.settingGlobalAudioRadius;
            double globalSpatial = plugin.settingGlobalSpatialIntensity;
            boolean globalMono = plugin.settingGlobalMonoAudio;
            boolean envSfx = plugin.settingEnvironmentalSfx;
            boolean envWater = plugin.settingEnvironmentWater;
            boolean envLava = plugin.settingEnvironmentLava;
            boolean envDim = plugin.settingEnvironmentDimensions;
            boolean envCaves = plugin.settingEnvironmentCaves;
            int groupLimit = plugin.settingMaxGroupsPerPlayer;
            // The same mapping as the display: disabled groups count as a limit of 0.
            int maxGroups = groups ? groupLimit : 0;
            int coordInterval = plugin.settingCoordInterval;
            boolean right = event.isRightClick();

            switch (slot) {
                case 2  -> showIcons = !showIcons;
                case 4  -> showTab = !showTab;
                case 6  -> showTitles = !showTitles;
                case 8  -> micOnly = !micOnly;
                case 1  -> starterBooks = !starterBooks;
                case 10 -> forceGlobal = !forceGlobal;
                // Clamped to 0–20. Left-click at 0 gives 1, which enables groups with limit 1;
                // right-click at 1 gives 0, which disables groups and keeps the old limit.
                case 11 -> { maxGroups = Math.max(0, Math.min(20, maxGroups + (right ? -1 : 1))); groups = maxGroups > 0; if (groups) groupLimit = maxGroups; }
                case 13 -> hearSpec = !hearSpec;
                case 15 -> spatial = !spatial;
                // Reads the current forcing state, since this click cannot toggle it; the radius
                // moves by 1 within 1 to 50.
                case 14 -> { if (!forceGlobal) return; globalRadius = Math.max(1, Math.min(50, globalRadius + (right ? -1 : 1))); }
                // Moves by 0.05 within 0 to 1, so five left clicks from 0.7 end at 0.95 and the
                // next stops at 1.0.
                case 16 -> { if (!forceGlobal) return; globalSpatial = Math.max(0, Math.min(1, globalSpatial + (right ? -0.05 : 0.05))); }
                case 17 -> { if (!forceGlobal) return; globalMono = !globalMono; }
                case 20 -> envSfx = !envSfx;
                case 21 -> { if (!envSfx) return; envWater = !envWater; }
                case 22 -> { if (!envSfx) return; envLava = !envLava; }
                case 23 -> { if (!envSfx) return; envDim = !envDim; }
                case 24 -> { if (!envSfx) return; envCaves = !envCaves; }
                // Moves by 2 ticks within 4 to 40, e.g. 40 plus a left-click stays at 40.
                case 29 -> coordInterval = Math.max(4, Math.min(40, coordInterval + (right ? -2 : 2)));
                // Unmapped slots return before applySettings, so clicking headers or blanks
                // changes nothing.
                default -> { return; }
            }
            // Arguments follow applySettings's parameter order, which puts micOnly before showTab
            // and groupLimit after globalMono; reordering them would swap settings.
            MenuCommands.applySettings(plugin, showIcons, micOnly, showTab, showTitles, starterBooks, groups, hearSpec,
                    spatial, forceGlobal, globalRadius, globalSpatial, globalMono, groupLimit, envSfx, envWater, envLava, envDim, envCaves, coordInterval);
            // Redraws the already-open inventory in place rather than opening a new one.
            fillGlobalSettings(player, topInv);

        } else if (holder instanceof MainMenuHolder) {
            if (slot == 0) {
                // Opening another inventory during a click event is deferred to the next tick
                // through runSync.
                runSync(() -> openMySettings(player));
            } else if (slot == 2 && plugin.settingGroups) {
                Integer gid = plugin.getGroupManager().getGroupNumberOf(PlayerManager.normalizeKey(player.getName()));
                if (gid != null) {
                    // The confirmation is sent only when leaveGroup reports success; the menu
                    // closes either way.
                    if (MenuCommands.leaveGroup(plugin, player)) player.sendMessage(Translations.translate(player, "left_group_plain"));
                    player.closeInventory();
                } else {
                    // The menu is closed first and the groups menu is opened directly, not through
                    // runSync.
                    player.closeInventory();
                    MenuCommands.openGroupsMenu(plugin, player);
                }
            }

        } else if (holder instanceof MySettingsHolder) {
            JsonObject config = plugin.getPlayerConfig(PlayerManager.normalizeKey(player.getName()));
            boolean voiceConnected = config != null;

            // Navigation buttons are handled before any config use and before a push object is
            // built.
            if (slot == 44) { runSync(() -> openMainMenu(player)); return; }
            if (slot == 42) { runSync(() -> openUserVolumes(player)); return; }

            boolean right = event.isRightClick();
            // Left-click steps up (+1) and right-click steps down (-1); the cases scale this step
            // as needed.
            int dir = right ? -1 : 1;
            // Carries only the one changed key, so the push leaves other settings alone.
            JsonObject sendObj = new JsonObject();

            switch (slot) {
                case 2 -> {
                    VoicePolicyStore vps = plugin.getVoicePolicyManager();
                    // A forced global volume blocks changes, matching the barrier drawn for it.
                    if (vps != null && vps.hasGlobalVolume(PlayerManager.normalizeKey(player.getName()))) return;
                    int vol = (int) Math.round((voiceConnected && config.has("globalVolume") ? config.get("globalVolume").getAsDouble() : 1.0) * 100);
                    // Computed in whole percents to avoid drift, e.g. 1.0 → 100 → 105 → 1.05,
                    // clamped to 0–200 percent.
                    sendObj.addProperty("globalVolume", Math.max(0, Math.min(200, vol + dir * 5)) / 100.0);
                }
                case 4 -> {
                    // Uses the raw stored value, so a stored 5 left-clicked becomes 6 and is
                    // clamped to 10, within the 10–40 range.
                    int mp = voiceConnected && config.has("maxPlayers") ? config.get("maxPlayers").getAsInt() : 10;
                    sendObj.addProperty("maxPlayers", Math.max(10, Math.min(40, mp + dir)));
                }
                case 11 -> {
                    if (plugin.settingForceGlobalAudioSettings) return;
                    VoicePolicyStore vps = plugin.getVoicePolicyManager();
                    if (vps != null && vps.hasAudioRadius(PlayerManager.normalizeKey(player.getName()))) return;
                    // The stored radius is rounded to an integer before stepping by 1 within 1 to
                    // 50.
                    int ar = voiceConnected && config.has("audioRadius") ? (int) Math.round(config.get("audioRadius").getAsDouble()) : 15;
                    sendObj.addProperty("audioRadius", Math.max(1, Math.min(50, ar + dir)));
                }
                case 13 -> {
                    if (plugin.settingForceGlobalAudioSettings) return;
                    VoicePolicyStore vps = plugin.getVoicePolicyManager();
                    if (vps != null && vps.hasAudioRadius(PlayerManager.normalizeKey(player.getName()))) return;
                    // Intensity steps by 5 percent within 0–100, e.g. 0.7 → 70 → 75 → 0.75.
                    int si = (int) Math.round((voiceConnected && config.has("spatialIntensity") ? config.get("spatialIntensity").getAsDouble() : 0.7) * 100);
                    sendObj.addProperty("spatialIntensity", Math.max(0, Math.min(100, si + dir * 5)) / 100.0);
                }
                case 15 -> {
                    if (plugin.settingForceGlobalAudioSettings) return;
                    boolean mono = voiceConnected && config.has("monoAudio") && config.get("monoAudio").getAsBoolean();
                    sendObj.addProperty("monoAudio", !mono);
                }
                case 17 -> {
                    // Flips the effective value, so a missing key (read as on) is sent as false.
                    boolean ns = !voiceConnected || !config.has("noiseSuppression") || config.get("noiseSuppression").getAsBoolean();
                    sendObj.addProperty("noiseSuppression", !ns);
                }
                case 20 -> {
                    String platform = voiceConnected && config.has("platform") ? config.get("platform").getAsString() : "unknown";
                    boolean isDesktop = "windows".equals(platform) || "macos".equals(platform) || "linux".equals(platform);
                    boolean isMobile = "ios".equals(platform) || "android".equals(platform);
                    boolean isUnknown = "unknown".equals(platform);
                    // Desktop cycles the microphone, mobile and unknown platforms flip the speaker
                    // toggle, and any other platform does nothing.
                    if (isDesktop) {
                        String nextId = cycleDeviceId(config, "micDevices", "selectedMicId", dir);
                        sendObj.addProperty("selectedMicId", nextId);
                    } else if (isMobile || isUnknown) {
                        boolean audioToSpk = !voiceConnected || !config.has("audioToSpeaker") || config.get("audioToSpeaker").getAsBoolean();
                        sendObj.addProperty("audioToSpeaker", !audioToSpk);
                    } else { return; }
                }
                case 22 -> {
                    String platform = voiceConnected && config.has("platform") ? config.get("platform").getAsString() : "unknown";
                    boolean isDesktop = "windows".equals(platform) || "macos".equals(platform) || "linux".equals(platform);
                    if (!isDesktop) return;
                    String nextId = cycleDeviceId(config, "speakerDevices", "selectedSpeakerId", dir);
                    sendObj.addProperty("selectedSpeakerId", nextId);
                }
                case 29 -> {
                    // Repeats the display conditions, so a click on slot 29 does nothing when no
                    // CallKit toggle was drawn.
                    if (!voiceConnected || !config.has("platform") || !"ios".equals(config.get("platform").getAsString())
                            || !config.has("callKitAvailable") || !config.get("callKitAvailable").getAsBoolean()) return;
                    boolean callKitDisabled = config.has("callKitDisabled") && config.get("callKitDisabled").getAsBoolean();
                    sendObj.addProperty("callKitDisabled", !callKitDisabled);
                }
                case 31 -> {
                    String curLang = voiceConnected && config.has("language") ? config.get("language").getAsString() : "en";
                    int idx = Languages.indexOf(curLang);
                    // Adding the array length before the modulo keeps the index non-negative, so
                    // right-click on the first code wraps to the last.
                    int next = (idx + dir + Languages.codes.length) % Languages.codes.length;
                    sendObj.addProperty("language", Languages.codes[next]);
                }
                default -> { return; }
            }

            // The push is sent before the redraw below.
            plugin.pushPlayerSettings(player, sendObj);

            // Redraw from the player's current config
            JsonObject updatedConfig = plugin.getPlayerConfig(PlayerManager.normalizeKey(player.getName()));
            // The redraw shows whatever getPlayerConfig returns right after the push.
            fillMySettings(player, topInv, updatedConfig);

        } else if (holder instanceof UserVolumesHolder) {
            UserVolumesHolder uvHolder = (UserVolumesHolder) holder;
            if (slot == 53) { runSync(() -> openMySettings(player)); return; }
            // Finds the peer drawn in this slot by the last fill; blank slots and the empty-list
            // notice give null.
            String peerKey = uvHolder.slotPeers.get(slot);
            if (peerKey == null) return;
            VoicePolicyStore vps = plugin.getVoicePolicyManager();
            // A forced volume for this viewer and peer blocks the change, matching the barrier
            // item.
            if (vps != null && vps.hasPeerVolume(PlayerManager.normalizeKey(player.getName()), peerKey)) return;
            JsonObject config = plugin.getPlayerConfig(PlayerManager.normalizeKey(player.getName()));
            // Existing peer volumes are copied into a new object, so the full map is sent back
            // with one entry changed and the fetched config is not modified.
            JsonObject peerVolumes = new JsonObject();
            if (config != null && config.has("peerVolumes") && config.get("peerVolumes").isJsonObject()) {
                for (java.util.Map.Entry<String, com.google.gson.JsonElement> e : config.getAsJsonObject("peerVolumes").entrySet())
                    peerVolumes.add(e.getKey(), e.getValue());
            }
            // Stored fractions become whole percents with 100 as default, e.g. 1.3 → 130 → 140 on
            // a left-click, clamped to 0–200 and sent as 1.4.
            int cur = peerVolumes.has(peerKey) ? (int) Math.round(peerVolumes.get(peerKey).getAsDouble() * 100) : 100;
            cur = Math.max(0, Math.min(200, cur + (event.isRightClick() ? -10 : 10)));
            peerVolumes.addProperty(peerKey, cur / 100.0);
            JsonObject sendObj = new JsonObject();
            sendObj.add("peerVolumes", peerVolumes);
            plugin.pushPlayerSettings(player, sendObj);
            // A full refill re-sorts peers by distance, so the clicked peer may move to a
            // different slot.
            fillUserVolumes(topInv, uvHolder, player);
        }
    }

    // ── ItemStack helpers ─────────────────────────────────────────────────

    private void runSync(Runnable r) { Bukkit.getScheduler().runTask(plugin, r); }

    /**
     * On and off differ in dye, name colour, state word and lore hint.
     */
    private ItemStack toggleItem(Player viewer, String name, boolean enabled) {
        return buildItem(enabled ? Material.LIME_DYE : Material.GRAY_DYE,
                enabled ? NamedTextColor.GREEN : NamedTextColor.GRAY,
                Translations.translateWithTwoPlaceholders(viewer, "gui_toggle_value", "name", name, "state", Translations.translate(viewer, enabled ? "gui_on" : "gui_off")),
                Translations.translate(viewer, enabled ? "gui_click_disable" : "gui_click_enable"));
    }

    /**
     * The value is shown in ticks as stored.
     */
    private ItemStack coordIntervalItem(Player viewer, int ticks) {
        return buildItem(Material.CLOCK, NamedTextColor.YELLOW, Translations.translateWithPlaceholder(viewer, "gui_coord_interval_value", "value", String.valueOf(ticks)), Translations.translate(viewer, "gui_coord_interval_lore"));
    }

    /**
     * Headers carry no lore lines and have no click action.
     */
    private ItemStack headerItem(String label) {
        return buildItem(Material.CYAN_STAINED_GLASS_PANE, NamedTextColor.AQUA, label);
    }

    /**
     * The label falls back to device_default when nothing selected matches a listed device, and to
     * device_unknown when the match has an empty or missing label.
     */
    private ItemStack deviceItem(Player viewer, JsonObject config, String devicesKey, String selectedKey, String labelKey) {
        String curId = config != null && config.has(selectedKey) ? config.get(selectedKey).getAsString() : "";
        String label = Translations.translate(viewer, "device_default");
        if (config != null && config.has(devicesKey) && config.get(devicesKey).isJsonArray()) {
            for (com.google.gson.JsonElement el : config.getAsJsonArray(devicesKey)) {
                if (!el.isJsonObject()) continue;
                JsonObject d = el.getAsJsonObject();
                String id = d.has("id") ? d.get("id").getAsString() : "";
                if (id.equals(curId)) {
                    label = d.has("label") && !d.get("label").getAsString().isEmpty()
                            ? d.get("label").getAsString() : Translations.translate(viewer, "device_unknown");
                    break;
                }
            }
        }
        return buildItem(Material.JUKEBOX, NamedTextColor.AQUA, Translations.translate(viewer, labelKey) + ": " + label, Translations.translate(viewer, "gui_click_change"));
    }

    /**
     * Returns the next device id in the given direction. Index 0 is always "" (the default
     * device); listed ids follow, skipping empty ones and duplicates. A selected id not in the
     * list counts as index 0, e.g. with ["", A, B] and B selected, left-click gives (2+1+3)%3 = 0,
     * i.e. "".
     */
    private String cycleDeviceId(JsonObject config, String devicesKey, String selectedKey, int dir) {
        List<String> ids = new ArrayList<>();
        ids.add("");
        if (config != null && config.has(devicesKey) && config.get(devicesKey).isJsonArray()) {
            for (com.google.gson.JsonElement el : config.getAsJsonArray(devicesKey)) {
                if (!el.isJsonObject()) continue;
                JsonObject d = el.getAsJsonObject();
                if (d.has("id")) {
                    String id = d.get("id").getAsString();
                    if (!id.isEmpty() && !ids.contains(id)) ids.add(id);
                }
            }
        }
        String curId = config != null && config.has(selectedKey) ? config.get(selectedKey).getAsString() : "";
        int idx = ids.indexOf(curId);
        if (idx < 0) idx = 0;
        int next = (idx + dir + ids.size()) % ids.size();
        return ids.get(next);
    }

    /**
     * Names and lore are parsed from legacy colour codes. The given colour is set on the root
     * component, and lore lines are grey. If the stack has no meta, the plain item is returned.
     */
    private ItemStack buildItem(Material mat, NamedTextColor nameColor, String name, String... loreLines) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(legacySerializer.deserialize(name).color(nameColor));
            List<Component> lore = new ArrayList<>();
            for (String l : loreLines) lore.add(legacySerializer.deserialize(l).color(NamedTextColor.GRAY));
            meta.lore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }
}
