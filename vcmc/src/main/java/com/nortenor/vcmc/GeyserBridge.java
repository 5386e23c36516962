/*
 * Builds and sends the Bedrock form screens for the plugin's voice menus to players who joined
 * through Floodgate. There is an admin area for server settings and group management, and a player
 * area for personal audio settings, per-player volumes and voice groups. Each open method reads
 * current state from the plugin, GroupManager, VoicePolicyStore and the player's stored JSON
 * config, builds a SimpleForm or CustomForm, attaches a response handler and passes the form to
 * send. Handlers move back to the main server thread through runMain, recheck what they rely on
 * (permission, group existence, ownership), apply changes and usually open the next or previous
 * screen, so navigation is a chain of these calls. Paged and conditional lists keep a parallel
 * actions list so that a clicked button index maps back to what that button stood for.
 */
package com.nortenor.vcmc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.cumulus.util.FormImage;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

/**
 * Sends native Bedrock UI (Geyser/Floodgate cumulus forms) to Bedrock Edition
 * players.
 */
public final class GeyserBridge {

	// Image paths inside the Bedrock resource pack.
	private static final String ICON_BACK = "textures/ui/vcmc/icon_back";
	private static final String ICON_GEAR = "textures/ui/vcmc/icon_gear";
	private static final String ICON_PEOPLE = "textures/ui/vcmc/icon_people";
	private static final String ICON_PLUS = "textures/ui/vcmc/icon_plus";
	private static final String ICON_MINUS = "textures/ui/vcmc/icon_minus";
	private static final String ICON_SEARCH = "textures/ui/vcmc/icon_search";
	private static final String ICON_MAIL = "textures/ui/vcmc/icon_mail";
	private static final String ICON_X = "textures/ui/vcmc/icon_x";
	private static final String ICON_PENCIL = "textures/ui/vcmc/icon_pencil";
	private static final String ICON_SPEAKER = "textures/ui/vcmc/icon_speaker";
	private static final String ICON_NEXT = "textures/ui/vcmc/icon_next";
	private static final String ICON_PLAYER = "textures/ui/icon_steve";

	/** Invisible trailing color codes appended to form titles and buttons. */
	private static final String SEARCHABLE = "\u00a70";
	private static final String KEEP_VISIBLE = "\u00a71";
	/** Entries per page in paginated lists. */
	private static final int PAGE_SIZE = 20;

	/**
	 * Holds only static methods, so no instance is ever created.
	 */
	private GeyserBridge() {}

	/** Whether the player joined through Floodgate; false when the API is unavailable. */
	public static boolean isBedrock(Player p) {
		try {
			// Any Throwable counts as not Bedrock, so a missing or failing Floodgate API makes the
			// player look like a Java Edition player instead of raising an error.
			return FloodgateApi.getInstance().isFloodgatePlayer(p.getUniqueId());
		} catch (Throwable ignored) {
			return false;
		}
	}

	/**
	 * The player's self-reported Bedrock language code, or null when
	 * Floodgate cannot tell.
	 */
	static String languageCode(Player p) {
		try {
			// Returns null both when Floodgate has no entry for the player and when the API call
			// throws.
			FloodgatePlayer fp = FloodgateApi.getInstance().getPlayer(p.getUniqueId());
			return fp == null ? null : fp.getLanguageCode();
		} catch (Throwable ignored) {
			return null;
		}
	}

	/** True when Geyser/Floodgate is available and this player is on Bedrock. */
	public static boolean isAvailableFor(VCMCPlugin plugin, Player p) {
		// The plugin-wide availability flag is tested first, so isBedrock is consulted only when
		// the plugin already reports Geyser as present.
		return plugin.isGeyserAvailable() && isBedrock(p);
	}

	/**
	 * Returns true only when Floodgate accepted the form. A rejection or any thrown error is
	 * logged as a warning and yields false, so callers never get an exception from sending.
	 */
	private static boolean send(Player p, Form form) {
		try {
			if (!FloodgateApi.getInstance().sendForm(p.getUniqueId(), form)) {
				Bukkit.getLogger().warning("[VCMC] Floodgate rejected a form for " + p.getName());
				return false;
			}
			return true;
		} catch (Throwable t) { // NoClassDefFoundError when api is missing too
			Bukkit.getLogger().warning("[VCMC] Could not send Bedrock form: " + t.getMessage());
			return false;
		}
	}

	/**
	 * Response handlers wrap their work in this call, so it runs through the Bukkit scheduler on
	 * the main server thread on a later tick, where Bukkit and plugin state are normally touched.
	 */
	private static void runMain(VCMCPlugin plugin, Runnable r) {
		Bukkit.getScheduler().runTask(plugin, r);
	}

	/** Adds an image button, repairing mis-encoded section signs in its text. */
	private static SimpleForm.Builder button(SimpleForm.Builder builder, String combinedText, String imagePath) {
		// Every button loads its image by resource-pack path rather than by URL.
		return builder.button(combinedText.replace("Â§", "§"), FormImage.Type.PATH, imagePath);
	}

	/** Builds a placeholder map from alternating key/value pairs. */
	private static Map<String, String> vars(String... pairs) {
		Map<String, String> m = new HashMap<>();
		// The loop stops at the last complete pair, so an odd trailing key is dropped:
		// vars("a","1","b") gives {a=1}. A repeated key keeps its last value.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			m.put(pairs[i], pairs[i + 1]);
		}
		return m;
	}

	/**
	 * A non-admin gets a chat message instead of a form. True is returned whether or not a form
	 * was sent.
	 */
	public static boolean openAdmin(VCMCPlugin plugin, Player p) {
		if (!p.isOp() && !p.hasPermission("vcmc.admin")) {
			p.sendMessage(Translations.translate(p, "admin_only"));
			return true;
		}
		SimpleForm.Builder builder = SimpleForm.builder().title(Translations.translateColored(p, "global_settings_title"));
		builder = button(builder, Translations.translate(p, "global_settings_title"), ICON_GEAR);
		button(builder, Translations.translate(p, "admin_groups_title"), ICON_PEOPLE);
		// The permission is checked again when the answer arrives, because it may have been
		// revoked while the form was open. Button 0 opens global settings; any other index, which
		// here can only be the second button, opens page 0 of the group list.
		builder.validResultHandler(response -> runMain(plugin, () -> {
			if (!MenuCommands.hasAdminPermission(p)) return;
			if (response.clickedButtonId() == 0) openAdminSettings(plugin, p);
			else openAdminGroups(plugin, p, 0);
		}));
		send(p, builder.build());
		return true;
	}

	private static void openAdminSettings(VCMCPlugin plugin, Player p) {
		// These two flags are captured before building because they decide which optional controls
		// exist. The handler uses the same captured values, so its sequential reads line up with
		// the form the player actually saw, even if the settings change in the meantime.
		boolean envSfx = plugin.settingEnvironmentalSfx;
		boolean forceGlobal = plugin.settingForceGlobalAudioSettings;
		// The group-limit slider also acts as the groups switch. It starts at 0 when groups are
		// off and at the current per-player maximum otherwise.
		int initialGroupLimit = plugin.settingGroups ? plugin.settingMaxGroupsPerPlayer : 0;
		CustomForm.Builder builder = CustomForm.builder()
			.title(Translations.translateColored(p, "global_settings_title"))
			.label(Translations.translate(p, "header_admin_display"))
			.toggle(Translations.translate(p, "toggle_show_icons"), plugin.settingShowIcons)
			.toggle(Translations.translate(p, "toggle_nametag_mic_only_while_speaking"), plugin.settingNametagMicOnlyWhileSpeaking)
			.toggle(Translations.translate(p, "toggle_show_tab_icons"), plugin.settingShowTabIcons)
			.toggle(Translations.translate(p, "toggle_show_titles"), plugin.settingShowTitles)
			.toggle(Translations.translate(p, "toggle_starter_books"), plugin.settingStarterBooks)
			.label(Translations.translate(p, "header_admin_voice"))
			.slider(Translations.translate(p, "slider_group_limit"), 0, 20, 1, initialGroupLimit)
			.toggle(Translations.translate(p, "toggle_hear_spectators"), plugin.settingHearSpectators)
			.toggle(Translations.translate(p, "toggle_spatial_audio"), plugin.settingSpatialAudio)
			.toggle(Translations.translate(p, "toggle_force_global_audio"), plugin.settingForceGlobalAudioSettings);
		if (forceGlobal) {
			// Intensity is stored as a fraction but shown as a percent in steps of 5, so a stored
			// 0.7 starts the slider at 70.
			builder.slider(Translations.translate(p, "slider_global_audio_radius"), 1, 50, 1, (float) plugin.settingGlobalAudioRadius)
			.slider(Translations.translate(p, "slider_global_spatial_intensity"), 0, 100, 5,
				(float) (plugin.settingGlobalSpatialIntensity * 100.0))
			.toggle(Translations.translate(p, "toggle_global_mono_audio"), plugin.settingGlobalMonoAudio);
		}
		builder.label(Translations.translate(p, "header_admin_environment"))
			.toggle(Translations.translate(p, "toggle_environmental_sfx"), plugin.settingEnvironmentalSfx);
		if (envSfx) {
			builder.toggle(Translations.translate(p, "toggle_environment_water"), plugin.settingEnvironmentWater)
				.toggle(Translations.translate(p, "toggle_environment_lava"), plugin.settingEnvironmentLava)
				.toggle(Translations.translate(p, "toggle_environment_dimensions"), plugin.settingEnvironmentDimensions)
				.toggle(Translations.translate(p, "toggle_environment_caves"), plugin.settingEnvironmentCaves);
		}
		// The coordinate interval slider runs from 4 to 40 in steps of 2. It is the last
		// component, so the handler reads it last.
		builder.label(Translations.translate(p, "header_admin_performance"))
			.slider(Translations.translate(p, "slider_coord_interval"), 4, 40, 2, plugin.settingCoordInterval)
		.validResultHandler(response -> runMain(plugin, () -> {
			if (!MenuCommands.hasAdminPermission(p)) return;
			// Values are read in the exact order the components were added, with labels skipped.
			// Any change to the builder above must be mirrored here.
			boolean showIcons = response.asToggle();
			boolean nametagMicSpeaking = response.asToggle();
			boolean tabIcons = response.asToggle();
			boolean titles = response.asToggle();
			boolean books = response.asToggle();
			int limit = Math.round(response.asSlider());
			boolean spectators = response.asToggle();
			boolean spatial = response.asToggle();
			boolean globalForced = response.asToggle();
			// When the forced-global controls were not shown, the current plugin values pass
			// through unchanged.
			double forcedRange = plugin.settingGlobalAudioRadius;
			double forcedIntensity = plugin.settingGlobalSpatialIntensity;
			boolean forcedMono = plugin.settingGlobalMonoAudio;
			if (forceGlobal) {
				forcedRange = response.asSlider();
				// The percent slider is converted back to a fraction, so 65 becomes 0.65.
				forcedIntensity = response.asSlider() / 100.0;
				forcedMono = response.asToggle();
			}
			boolean globalEnv = response.asToggle();
			boolean environmentWater = plugin.settingEnvironmentWater;
			boolean environmentLava = plugin.settingEnvironmentLava;
			boolean environmentDimensions = plugin.settingEnvironmentDimensions;
			boolean environmentCaves = plugin.settingEnvironmentCaves;
			if (envSfx) {
				environmentWater = response.asToggle();
				environmentLava = response.asToggle();
				environmentDimensions = response.asToggle();
				environmentCaves = response.asToggle();
			}
			int coordInterval = Math.round(response.asSlider());
			// The form is reopened when the force-global toggle was flipped, or when environmental
			// effects were just switched on, because the form then needs controls it did not have.
			boolean mustReopen = forceGlobal != globalForced
				|| !envSfx && globalEnv;
			// A limit of 0 means groups are disabled, and the previous per-player maximum is kept.
			// For example, slider 0 with a stored maximum of 3 sends groups off and 3, while
			// slider 5 sends groups on and 5.
			MenuCommands.applySettings(plugin, showIcons, nametagMicSpeaking, tabIcons, titles, books,
				limit > 0, spectators, spatial, globalForced, forcedRange, forcedIntensity, forcedMono, limit > 0 ? limit : plugin.settingMaxGroupsPerPlayer, globalEnv,
				environmentWater, environmentLava, environmentDimensions, environmentCaves,
				coordInterval);
			p.sendMessage(Translations.translate(p, "global_saved"));
			// The form layout depends on these two toggles, so show it again with the new controls.
			if (mustReopen && p.isOnline()) openAdminSettings(plugin, p);
		}));

		send(p, builder.build());
	}

	private static void openAdminGroups(VCMCPlugin plugin, Player p, int page) {
		List<GroupManager.Group> groups = plugin.getGroupManager().getGroups();
		// This is ceiling division with a floor of one page. 45 groups give (45+19)/20 = 3 pages,
		// and no groups still give 1 page, so the clamp below stays valid.
		int maxPage = Math.max(1, (groups.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		// Any requested page is clamped into range, so a stale prev or next click lands on the
		// first or last page. With 45 groups, page 5 becomes page 2, which shows entries 40 to 44.
		page = Math.max(0, Math.min(page, maxPage - 1));
		int start = page * PAGE_SIZE;
		int end = Math.min(groups.size(), start + PAGE_SIZE);
		String state = Translations.translate(p, plugin.settingGroups ? "admin_groups_enabled" : "admin_groups_disabled");
		SimpleForm.Builder builder = SimpleForm.builder()
			.title(Translations.translateColored(p, "admin_groups_title") + SEARCHABLE)
			.content(Translations.translateWithTwoPlaceholders(p, "admin_groups_body",
				"count", String.valueOf(groups.size()), "status", state));
		// actions grows in lockstep with the buttons, so a clicked index keeps its meaning even
		// though prev and next appear only on some pages.
		List<String> actions = new ArrayList<>();
		builder = button(builder, Translations.translate(p, "btn_admin_create_group") + KEEP_VISIBLE, ICON_PLUS);
		actions.add("create");
		for (int i = start; i < end; i++) {
			GroupManager.Group g = groups.get(i);
			// Each row shows the group number and name in bold on the first line. The second line
			// shows whether the group is admin-managed and how many members it has.
			builder = button(builder, "§l#" + g.number + " " + g.name + "\n§r§7"
				+ Translations.translate(p, g.adminManaged ? "admin_groups_list_secret" : "admin_groups_list_normal")
				+ " §8• §7" + Translations.translateWithPlaceholder(p, "admin_group_members_short",
					"count", String.valueOf(g.members.size())), ICON_PEOPLE);
			actions.add("group:" + g.number);
		}
		if (page > 0) { builder = button(builder, Translations.translate(p, "btn_page_prev") + KEEP_VISIBLE, ICON_BACK); actions.add("prev"); }
		if (page + 1 < maxPage) { builder = button(builder, Translations.translate(p, "btn_page_next") + KEEP_VISIBLE, ICON_NEXT); actions.add("next"); }
		button(builder, Translations.translate(p, "btn_back") + KEEP_VISIBLE, ICON_BACK);
		actions.add("back");
		// The clamped page is copied into a final local so the lambda can capture it.
		final int shownPage = page;
		builder.validResultHandler(response -> runMain(plugin, () -> {
			if (!MenuCommands.hasAdminPermission(p)) return;
			int id = response.clickedButtonId();
			// Out-of-range indices are ignored and nothing is reopened.
			if (id < 0 || id >= actions.size()) return;
			String action = actions.get(id);
			if ("create".equals(action)) openAdminCreateGroup(plugin, p);
			else if ("prev".equals(action)) openAdminGroups(plugin, p, shownPage - 1);
			else if ("next".equals(action)) openAdminGroups(plugin, p, shownPage + 1);
			else if ("back".equals(action)) openAdmin(plugin, p);
			else openAdminManageGroup(plugin, p, Integer.parseInt(action.substring(6)));
		}));
		send(p, builder.build());
	}

	private static void openAdminCreateGroup(VCMCPlugin plugin, Player p) {
		send(p, CustomForm.builder()
			.title(Translations.translateColored(p, "admin_create_group_title"))
			.input(Translations.translate(p, "admin_group_number_field"), Translations.translate(p, "admin_group_number_placeholder"))
			.validResultHandler(response -> runMain(plugin, () -> {
				if (!MenuCommands.hasAdminPermission(p)) return;
				int number;
				// Whitespace and any # are stripped before parsing, so an input of #7 reads as 7.
				// Blank or non-numeric input throws; the exception is caught to show usage and
				// reopen the prompt.
				try { number = Integer.parseInt(response.asInput(0).trim().replace("#", "")); }
				catch (RuntimeException e) { p.sendMessage(Translations.translate(p, "admin_groups_create_usage")); openAdminCreateGroup(plugin, p); return; }
				// Numbers outside 1 to MAX_GROUP_NUMBER are rejected the same way.
				if (number < 1 || number > GroupManager.MAX_GROUP_NUMBER) { p.sendMessage(Translations.translate(p, "admin_groups_create_usage")); openAdminCreateGroup(plugin, p); return; }
				// A number already in use is reported, and the prompt reopens.
				if (plugin.getGroupManager().getGroup(number) != null) {
					p.sendMessage(Translations.translateWithPlaceholder(p, "admin_group_number_used", "num", String.valueOf(number)));
					openAdminCreateGroup(plugin, p); return;
				}
				// The admin's name is passed to createGroup. A null result is reported as the
				// group limit being reached and nothing reopens. On success the admin goes
				// straight to managing the new group.
				GroupManager.Group created = plugin.getGroupManager().createGroup(p.getName(), number);
				if (created == null) p.sendMessage(Translations.translate(p, "group_limit_reached"));
				else {
					p.sendMessage(Translations.translateWithTwoPlaceholders(p, "admin_group_created", "name", created.name, "num", String.valueOf(created.number)));
					openAdminManageGroup(plugin, p, created.number);
				}
			}))
			.build());
	}

	private static void openAdminManageGroup(VCMCPlugin plugin, Player p, int number) {
		GroupManager.Group group = plugin.getGroupManager().getGroup(number);
		// The group is looked up again on each open. If it has disappeared, the admin is told and
		// sent to the first page of the list.
		if (group == null) { p.sendMessage(Translations.translate(p, "admin_group_missing")); openAdminGroups(plugin, p, 0); return; }
		SimpleForm.Builder builder = SimpleForm.builder()
			.title(Translations.translateColoredWithPlaceholder(p, "admin_manage_group_title", "name", group.name))
			.content(Translations.translateWithArgs(p, "admin_manage_group_body", vars("num", String.valueOf(number), "count", String.valueOf(group.members.size()), "owner", group.owner)));
		builder = button(builder, Translations.translate(p, "btn_admin_add_players"), ICON_PLUS);
		builder = button(builder, Translations.translate(p, "btn_admin_remove_players"), ICON_MINUS);
		builder = button(builder, Translations.translate(p, "btn_admin_rename_group"), ICON_PENCIL);
		builder = button(builder, Translations.translate(p, "btn_group_voice_settings"), ICON_GEAR);
		builder = button(builder, Translations.translate(p, "btn_delete_group"), ICON_X);
		button(builder, Translations.translate(p, "btn_back"), ICON_BACK);
		builder.validResultHandler(response -> runMain(plugin, () -> {
			if (!MenuCommands.hasAdminPermission(p)) return;
			// Indices 0 to 4 match the five action buttons in order. Back and any other index fall
			// to the default and return to page 0 of the group list.
			switch (response.clickedButtonId()) {
				case 0 -> openAdminAddPlayer(plugin, p, number);
				case 1 -> openAdminRemovePlayer(plugin, p, number);
				case 2 -> openAdminRenameGroup(plugin, p, number);
				case 3 -> openAdminGroupSettings(plugin, p, number);
				case 4 -> openAdminDeleteGroup(plugin, p, number);
				default -> openAdminGroups(plugin, p, 0);
			}
		}));
		send(p, builder.build());
	}

	private static void openAdminAddPlayer(VCMCPlugin plugin, Player p, int number) {
		GroupManager.Group group = plugin.getGroupManager().getGroup(number);
		if (group == null) { openAdminGroups(plugin, p, 0); return; }
		// Candidates are every online player whose normalized name is not yet a member, the admin
		// included. This list is not paged.
		List<Player> candidates = new ArrayList<>();
		for (Player other : Bukkit.getOnlinePlayers()) {
			if (!group.members.contains(PlayerManager.normalizeKey(other.getName()))) candidates.add(other);
		}
		Collections.sort(candidates, Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER));
		SimpleForm.Builder builder = SimpleForm.builder().title(Translations.translateColored(p, "btn_admin_add_players") + SEARCHABLE);
		// Button 0 is the manual gamertag entry, so player buttons start at index 1.
		builder = button(builder, Translations.translate(p, "btn_admin_add_gamertag"), ICON_PLUS);
		for (Player target : candidates) {
			String targetKey = PlayerManager.normalizeKey(target.getName());
			// A player who is already in some group gets a second line naming that group and its
			// number.
			Integer currentNumber = plugin.getGroupManager().getGroupNumberOf(targetKey);
			GroupManager.Group current = currentNumber == null ? null : plugin.getGroupManager().getGroup(currentNumber);
			String label = target.getName();
			if (current != null) label += "\n§7" + current.name + " (#" + current.number + ")";
			builder = button(builder, label, ICON_PLAYER);
		}
		button(builder, Translations.translate(p, "btn_back") + KEEP_VISIBLE, ICON_BACK);
		builder.validResultHandler(response -> runMain(plugin, () -> {
			if (!MenuCommands.hasAdminPermission(p)) return;
			int id = response.clickedButtonId();
			if (id == 0) { openAdminAddGamertag(plugin, p, number); return; }
			// The index is shifted past the gamertag button. The Back button lands one past the
			// last candidate, so Back and any invalid index return to the group's management
			// screen.
			int playerIndex = id - 1;
			if (playerIndex < 0 || playerIndex >= candidates.size()) { openAdminManageGroup(plugin, p, number); return; }
			Player target = candidates.get(playerIndex);
			// The captured Player may have left since the form was sent, so isOnline is checked
			// before joinGroup. Both messages go out only when joinGroup reports success.
			if (target.isOnline() && plugin.getGroupManager().joinGroup(PlayerManager.normalizeKey(target.getName()),
					target.getName(), number, true)) {
				p.sendMessage(Translations.translateWithArgs(p, "admin_player_added", vars("name", target.getName(), "group", group.name, "num", String.valueOf(number))));
				target.sendMessage(Translations.translateWithTwoPlaceholders(target, "admin_player_added_notice", "group", group.name, "num", String.valueOf(number)));
			}
			// The list is rebuilt after every pick, so a player who was just added drops out of
			// it.
			openAdminAddPlayer(plugin, p, number);
		}));
		send(p, builder.build());
	}

	private static void openAdminAddGamertag(VCMCPlugin plugin, Player p, int number) {
		GroupManager.Group group = plugin.getGroupManager().getGroup(number);
		if (group == null) { openAdminGroups(plugin, p, 0); return; }
		send(p, CustomForm.builder()
			.title(Translations.translateColored(p, "admin_add_gamertag_title"))
			.input(Translations.translate(p, "admin_gamertag_field"), Translations.translate(p, "admin_gamertag_placeholder"))
			.validResultHandler(response -> runMain(plugin, () -> {
				if (!MenuCommands.hasAdminPermission(p)) return;
				// A null input is treated as empty. A name that normalizes to an empty key is
				// rejected with a message.
				String typed = response.asInput(0) == null ? "" : response.asInput(0).trim();
				if (PlayerManager.normalizeKey(typed).isEmpty()) p.sendMessage(Translations.translate(p, "admin_invalid_gamertag"));
				else if (plugin.getGroupManager().addByGamertag(typed, number)) {
					p.sendMessage(Translations.translateWithArgs(p, "admin_player_added", vars("name", typed, "group", group.name, "num", String.valueOf(number))));
					// If a player with the same normalized key is online, they get a notice. Names
					// of offline players are added without one.
					Player online = onlineByNorm(PlayerManager.normalizeKey(typed));
					if (online != null) online.sendMessage(Translations.translateWithTwoPlaceholders(online, "admin_player_added_notice", "group", group.name, "num", String.valueOf(number)));
				}
				// The admin returns to the add-player list whether or not the addition succeeded.
				openAdminAddPlayer(plugin, p, number);
			}))
			.build());
	}

	private static void openAdminRemovePlayer(VCMCPlugin plugin, Player p, int number) {
		GroupManager.Group group = plugin.getGroupManager().getGroup(number);
		if (group == null) { openAdminGroups(plugin, p, 0); return; }
		// Members are copied into a list and sorted by display name, ignoring case. The handler
		// indexes this same list, so button positions stay fixed.
		List<String> players = new ArrayList<>(group.members);
		Collections.sort(players, (a, b) -> displayName(group, a).compareToIgnoreCase(displayName(group, b)));
		// For an empty group no form is shown; the admin is told and sent back to the management
		// screen.
		if (players.isEmpty()) {
			p.sendMessage(Translations.translate(p, "admin_no_members"));
			openAdminManageGroup(plugin, p, number);
			return;
		}
		SimpleForm.Builder builder = SimpleForm.builder().title(Translations.translateColored(p, "btn_admin_remove_players") + SEARCHABLE);
		for (String playerKey : players) {
			Player online = onlineByNorm(playerKey);
			// Online members get a green prefix and offline ones dark gray, followed by the
			// translated status and the display name.
			builder = button(builder, (online != null ? "§a" : "§8")
				+ Translations.translate(p, online != null ? "group_member_online" : "group_member_offline")
				+ ": §f" + displayName(group, playerKey), ICON_PLAYER);
		}
		button(builder, Translations.translate(p, "btn_back") + KEEP_VISIBLE, ICON_BACK);
		builder.validResultHandler(response -> runMain(plugin, () -> {
			if (!MenuCommands.hasAdminPermission(p)) return;
			int id = response.clickedButtonId();
			// An index equal to the member count is the Back button.
			if (id < 0 || id >= players.size()) { openAdminManageGroup(plugin, p, number); return; }
			String key = players.get(id); String name = displayName(group, key);
			// Messages go out only if removeMember succeeds. The list reopens either way, and once
			// the last member is removed the reopen falls into the empty case above.
			if (plugin.getGroupManager().removeMember(number, key)) {
				p.sendMessage(Translations.translateWithTwoPlaceholders(p, "admin_player_removed", "name", name, "group", group.name));
				Player online = onlineByNorm(key);
				if (online != null) online.sendMessage(Translations.translateWithPlaceholder(online, "admin_player_removed_notice", "group", group.name));
			}
			openAdminRemovePlayer(plugin, p, number);
		}));
		send(p, builder.build());
	}

	private static void openAdminRenameGroup(VCMCPlugin plugin, Player p, int number) {
		GroupManager.Group group = plugin.getGroupManager().getGroup(number);
		if (group == null) { openAdminGroups(plugin, p, 0); return; }
		send(p, CustomForm.builder()
			.title(Translations.translateColored(p, "admin_rename_group_title"))
			.input(Translations.translate(p, "field_group_name"), Translations.translate(p, "field_group_name_ph"), group.name)
			.validResultHandler(response -> runMain(plugin, () -> {
				if (!MenuCommands.hasAdminPermission(p)) return;
				// The raw input is passed to renameGroup unchanged. A null return means no rename
				// happened and no message is shown. Either way the admin returns to the management
				// screen.
				String renamed = plugin.getGroupManager().renameGroup(number, response.asInput(0));
				if (renamed != null) p.sendMessage(Translations.translateWithPlaceholder(p, "admin_group_renamed", "name", renamed));
				openAdminManageGroup(plugin, p, number);
			}))
			.build());
	}

	private static void openAdminGroupSettings(VCMCPlugin plugin, Player p, int number) {
		GroupManager.Group group = plugin.getGroupManager().getGroup(number);
		if (group == null) { openAdminGroups(plugin, p, 0); return; }
		send(p, CustomForm.builder()
			.title(Translations.translateColored(p, "group_voice_settings_title"))
			.toggle(Translations.translate(p, "toggle_group_global_voice"), group.globalVoice)
			.toggle(Translations.translate(p, "toggle_group_outside_proximity"), group.proximityOutside)
			.validResultHandler(response -> runMain(plugin, () -> {
				if (!MenuCommands.hasAdminPermission(p)) return;
				boolean global = response.asToggle(0);
				boolean outsideProximity = response.asToggle(1);
				// Speaking outside proximity requires global voice, so that combination is refused
				// and the form is shown again with the stored values.
				if (!global && outsideProximity) {
					p.sendMessage(Translations.translate(p, "group_invalid_outside_without_global"));
					openAdminGroupSettings(plugin, p, number);
					return;
				}
				// This form has no environmental toggle, so the value held by the group object
				// fetched when the form opened is written back.
				plugin.getGroupManager().setGroupFlags(number, global, outsideProximity, group.environmentalSfx);
				p.sendMessage(Translations.translate(p, "admin_group_settings_saved"));
				openAdminManageGroup(plugin, p, number);
			}))
			.build());
	}

	private static void openAdminDeleteGroup(VCMCPlugin plugin, Player p, int number) {
		GroupManager.Group group = plugin.getGroupManager().getGroup(number);
		if (group == null) { openAdminGroups(plugin, p, 0); return; }
		SimpleForm.Builder builder = SimpleForm.builder()
			.title(Translations.translateColored(p, "admin_delete_group_title"))
			.content(Translations.translateWithArgs(p, "admin_delete_group_body", vars("name", group.name, "num", String.valueOf(number), "count", String.valueOf(group.members.size()))));
		builder = button(builder, Translations.translate(p, "btn_confirm_delete"), ICON_X);
		button(builder, Translations.translate(p, "btn_back"), ICON_BACK);
		builder.validResultHandler(response -> runMain(plugin, () -> {
			if (!MenuCommands.hasAdminPermission(p)) return;
			// Only button 0 confirms. A failed delete or Back returns to the management screen.
			// The message uses the name captured when the form was built.
			if (response.clickedButtonId() == 0 && plugin.getGroupManager().deleteGroup(number)) {
				p.sendMessage(Translations.translateWithTwoPlaceholders(p, "admin_group_deleted", "name", group.name, "num", String.valueOf(number)));
				openAdminGroups(plugin, p, 0);
			} else openAdminManageGroup(plugin, p, number);
		}));
		send(p, builder.build());
	}

	// --- Main player menu ----------------------------------------------------

	public static boolean openPlayerMenu(VCMCPlugin plugin, Player p) {
		// A player who is not connected to the voice app gets a chat notice and no menu, and true
		// is returned. Otherwise the result of send is returned.
		if (!plugin.isVoiceConnected(p)) {
			p.sendMessage(Translations.translate(p, "not_in_app"));
			return true;
		}

		String myNorm = PlayerManager.normalizeKey(p.getName());
		Integer groupNum = plugin.getGroupManager().getGroupNumberOf(myNorm);
		GroupManager.Group myGroup = groupNum == null ? null : plugin.getGroupManager().getGroup(groupNum);
		// Admin-managed groups are not shown to their members in this menu.
		boolean inVisibleGroup = myGroup != null && !myGroup.adminManaged;

		// Players whose language is ar get the same title with an extra color code appended.
		String title = "ar".equals(Translations.languageOf(p)) ? "VCMC Menu§2" : "VCMC Menu";
		SimpleForm.Builder builder = SimpleForm.builder()
			.title(title)
			.content(inVisibleGroup
				? Translations.translateWithTwoPlaceholders(p, "menu_in_group_body",
					"name", myGroup.name, "num", String.valueOf(myGroup.number))
				: Translations.translate(p, "menu_body"));

		List<String> actions = new ArrayList<>();
		builder = button(builder, Translations.translate(p, "btn_my_settings"), ICON_GEAR);
		actions.add("settings");
		// The Groups entry is offered only when groups are enabled and the player is not in an
		// admin-managed group.
		if (plugin.settingGroups && (myGroup == null || !myGroup.adminManaged)) {
			builder = button(builder, Translations.translate(p, "btn_groups"), ICON_PEOPLE);
			actions.add("groups");
		}

		builder.validResultHandler(response -> runMain(plugin, () -> {
			int id = response.clickedButtonId();
			if (id < 0 || id >= actions.size()) return;
			// Only two actions exist, so anything other than settings opens the groups screen.
			if ("settings".equals(actions.get(id))) openMySettings(plugin, p);
			else openGroups(plugin, p);
		}));

		return send(p, builder.build());
	}

	// --- My Settings ---------------------------------------------------------

	public static void openMySettings(VCMCPlugin plugin, Player p) {
		SimpleForm.Builder builder = SimpleForm.builder()
			.title(Translations.translateColored(p, "my_settings_title"))
			.content(Translations.translate(p, "menu_body"));
		builder = button(builder, Translations.translate(p, "btn_general_settings"), ICON_GEAR);
		builder = button(builder, Translations.translate(p, "btn_user_volumes"), ICON_SPEAKER);
		button(builder, Translations.translate(p, "btn_back"), ICON_BACK);
		builder.validResultHandler(response -> runMain(plugin, () -> {
			// Indices 0 and 1 open the two settings screens. Back or any other index returns to
			// the main menu.
			if (response.clickedButtonId() == 0) {
				openGeneralSettings(plugin, p);
			} else if (response.clickedButtonId() == 1) {
				openUserVolumes(plugin, p, 0);
			} else {
				openPlayerMenu(plugin, p);
			}
		}));
		send(p, builder.build());
	}

	// --- User Volumes (paginated) -------------------------------------------

	public static void openUserVolumes(VCMCPlugin plugin, Player p, int page) {
		String myNorm = PlayerManager.normalizeKey(p.getName());
		VoicePolicyStore policies = plugin.getVoicePolicyManager();
		List<Player> others = new ArrayList<>();
		// The list holds online players other than the viewer who are connected to voice, compared
		// by normalized name.
		for (Player other : Bukkit.getOnlinePlayers()) {
			if (!PlayerManager.normalizeKey(other.getName()).equals(myNorm) && plugin.isVoiceConnected(other)) others.add(other);
		}
		// Players are sorted nearest first by squared distance. Players in another world get
		// Double.MAX_VALUE, so they come after everyone in the viewer's world.
		Collections.sort(others, Comparator.comparingDouble(o -> distanceSq(p, o)));

		// With nobody to adjust, the player gets a message and no form.
		if (others.isEmpty()) { p.sendMessage(Translations.translate(p, "no_users_to_adjust")); return; }

		int maxPage = Math.max(1, (others.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		page = Math.max(0, Math.min(page, maxPage - 1));

		int start = page * PAGE_SIZE;
		int end = Math.min(others.size(), start + PAGE_SIZE);

		SimpleForm.Builder builder = SimpleForm.builder()
			.title(Translations.translateColored(p, "user_volumes_title") + SEARCHABLE)
			.content(Translations.translate(p, "user_volumes_body"));

		List<String> actions = new ArrayList<>();
		JsonObject peerVolumes = peerVolumes(plugin.getPlayerConfig(myNorm));
		for (int i = start; i < end; i++) {
			Player other = others.get(i);
			String norm = PlayerManager.normalizeKey(other.getName());
			// A peer with no stored entry counts as full volume, 1.0.
			double saved = peerVolumes.has(norm) ? peerVolumes.get(norm).getAsDouble() : 1.0;
			// Without a policy store, the stored value is shown. Otherwise the store decides,
			// using the stored value as its fallback. A value of 0.85 displays as 85%.
			double forcedVolume = policies == null ? saved : policies.getPeerVolume(myNorm, norm, saved);
			int percent = (int) Math.round(forcedVolume * 100.0);
			builder = button(builder, other.getName() + "\n§r§7" + percent + "%", ICON_PLAYER);
			// The action keeps both the normalized key and the shown name, as player:<key>:<name>.
			actions.add("player:" + norm + ":" + other.getName());
		}
		if (page > 0) { builder = button(builder, Translations.translate(p, "btn_page_prev") + KEEP_VISIBLE, ICON_BACK); actions.add("prev"); }
		if (page + 1 < maxPage) { builder = button(builder, Translations.translate(p, "btn_page_next") + KEEP_VISIBLE, ICON_NEXT); actions.add("next"); }
		builder = button(builder, Translations.translate(p, "btn_back") + KEEP_VISIBLE, ICON_BACK);
		actions.add("back");

		final int shownPage = page;
		builder.validResultHandler(response -> runMain(plugin, () -> {
			int id = response.clickedButtonId();
			if (id < 0 || id >= actions.size()) return;
			String action = actions.get(id);
			if ("prev".equals(action)) openUserVolumes(plugin, p, shownPage - 1);
			else if ("next".equals(action)) openUserVolumes(plugin, p, shownPage + 1);
			else if ("back".equals(action)) openMySettings(plugin, p);
			else {
				// Splitting with a limit of 3 keeps everything after the second colon as the
				// display name.
				String[] parts = action.split(":", 3);
				openUserVolumeSlider(plugin, p, parts[1], parts[2]);
			}
		}));
		send(p, builder.build());
	}

	public static void openUserVolumeSlider(VCMCPlugin plugin, Player p, String norm, String displayName) {
		String myNorm = PlayerManager.normalizeKey(p.getName());
		JsonObject peerVolumes = peerVolumes(plugin.getPlayerConfig(myNorm));
		double current = peerVolumes.has(norm) ? peerVolumes.get(norm).getAsDouble() : 1.0;
		VoicePolicyStore policies = plugin.getVoicePolicyManager();
		// A peer volume set by policy cannot be changed here. The player sees only a red label
		// with the forced percent, and submitting it returns to the first list page.
		boolean forced = policies != null && policies.hasPeerVolume(myNorm, norm);
		double displayedVolume = forced ? policies.getPeerVolume(myNorm, norm, current) : current;
		int initial = (int) Math.round(displayedVolume * 100.0);
		if (forced) {
			send(p, CustomForm.builder()
				.title(Translations.translateColoredWithPlaceholder(p, "user_volume_title", "name", displayName))
				.label("§c" + Translations.translateWithTwoPlaceholders(p,
					"forced_user_volume_value", "name", displayName, "value", String.valueOf(initial)))
				.validResultHandler(response -> runMain(plugin, () -> openUserVolumes(plugin, p, 0)))
				.build());
			return;
		}
		// The slider runs from 0 to 200 percent in steps of 5, and its starting value is clamped
		// into that range.
		send(p, CustomForm.builder()
			.title(Translations.translateColoredWithPlaceholder(p, "user_volume_title", "name", displayName))
			.slider(Translations.translate(p, "slider_user_volume"), 0, 200, 5, Math.max(0, Math.min(200, initial)))
			.validResultHandler(response -> runMain(plugin, () -> {
				// The handler works on a deep copy so the object held in the stored config is not
				// changed in place. The whole peer map, with the new entry, is pushed as one
				// partial update. A slider value of 150 is stored as 1.5.
				JsonObject pv = peerVolumes(plugin.getPlayerConfig(myNorm)).deepCopy();
				pv.addProperty(norm, response.asSlider(0) / 100.0);
				JsonObject partial = new JsonObject();
				partial.add("peerVolumes", pv);
				plugin.pushPlayerSettings(p, partial);
				p.sendMessage(Translations.translate(p, "sending_settings"));
				// After saving, the player returns to the first page of the volume list, not to
				// the page they came from.
				openUserVolumes(plugin, p, 0);
			}))
			.build());
	}

	// --- General Settings ----------------------------------------------------

	public static void openGeneralSettings(VCMCPlugin plugin, Player p) {
		String myNorm = PlayerManager.normalizeKey(p.getName());
		JsonObject playerConfig = plugin.getPlayerConfig(myNorm);
		// A missing config is replaced by an empty object, so every read below falls back to its
		// default.
		JsonObject config = playerConfig == null ? new JsonObject() : playerConfig;
		VoicePolicyStore policies = plugin.getVoicePolicyManager();
		boolean forceGlobal = policies != null && policies.hasGlobalVolume(myNorm);
		boolean forceRadius = policies != null && policies.hasAudioRadius(myNorm);
		// When nothing is stored, the defaults are full global volume and a radius of 15.
		double storedGlobal = number(config, "globalVolume", 1.0);
		double storedRadius = number(config, "audioRadius", 15.0);
		// Policy values override stored ones for display. A stored global volume of 0.8 shows as
		// 80.
		int globalVolume = (int) Math.round((forceGlobal ? policies.getGlobalVolume(myNorm, storedGlobal) : storedGlobal) * 100.0);
		int audioRadius = (int) Math.round(forceRadius ? policies.getAudioRadius(myNorm, storedRadius) : storedRadius);
		String platform = string(config, "platform", "unknown");
		// The platform decides the output controls. Desktop gets device dropdowns, mobile and
		// unknown get the speaker toggle, and any other platform string gets neither.
		boolean isDesktop = "windows".equals(platform) || "macos".equals(platform) || "linux".equals(platform);
		boolean isMobile = "ios".equals(platform) || "android".equals(platform);
		boolean unknownPlatform = "unknown".equals(platform);
		// Each device list has Default at index 0, followed by the devices that have a non-empty
		// id.
		DeviceOptions mics = devices(config.get("micDevices"), p);
		DeviceOptions speakers = devices(config.get("speakerDevices"), p);
		// The stored language code is mapped to its dropdown position, with en used when nothing
		// is stored.
		int languageIndex = Languages.indexOf(string(config, "language", "en"));
		// This flag is captured so the handler reads the same components this build added, even if
		// the setting changes before the answer arrives.
		boolean globalLocked = plugin.settingForceGlobalAudioSettings;
		CustomForm.Builder builder = CustomForm.builder().title(Translations.translateColored(p, "my_settings_title"))
			.label(plugin.settingForceGlobalAudioSettings ? "§c" + Translations.translate(p, "player_global_audio_locked_short") : Translations.translate(p, "header_general"));
		// When settings are locked, the red notice takes the first label and the normal header
		// follows as a second label.
		if (plugin.settingForceGlobalAudioSettings)
			builder.label(Translations.translate(p, "header_general"));
		// A forced global volume replaces the slider with a red label, and the handler then skips
		// reading a value for it.
		if (forceGlobal) {
			builder.label("§c" + Translations.translateWithPlaceholder(p,
				"forced_global_volume_value", "value", String.valueOf(globalVolume)));
		} else {
			builder.slider(Translations.translate(p, "slider_global_volume"), 0, 200, 5, Math.max(0, Math.min(200, globalVolume)));
		}
		// The player limit slider runs from 10 to 40. It starts from the stored maxPlayers clamped
		// into that range, defaulting to 10.
		builder.slider(Translations.translate(p, "slider_player_limit"), 10, 40, 1, (float) Math.max(10.0, Math.min(40.0, number(config, "maxPlayers", 10.0))))
			.label(Translations.translate(p, "header_spatial_audio"));
		// Radius, spatial intensity and mono are hidden while server-wide audio settings are
		// forced.
		if (!plugin.settingForceGlobalAudioSettings) {
			if (forceRadius) {
				builder.label("§c" + Translations.translateWithPlaceholder(p,
					"forced_audio_radius_value", "value", String.valueOf(audioRadius)));
			} else {
				builder.slider(Translations.translate(p, "slider_audio_radius"), 1, 50, 1, Math.max(1, Math.min(50, audioRadius)));
			}
			// Intensity is clamped to 0..1 and then shown as a percent, so the default 0.7 shows
			// as 70.
			builder.slider(Translations.translate(p, "slider_spatial_intensity"), 0, 100, 5,
				Math.round(Math.max(0.0, Math.min(1.0, number(config, "spatialIntensity", 0.7))) * 100.0));
		}
		if (!plugin.settingForceGlobalAudioSettings)
			builder.toggle(Translations.translate(p, "toggle_mono_audio"), bool(config, "monoAudio", false));
		builder.toggle(Translations.translate(p, "toggle_noise_suppression"), bool(config, "noiseSuppression", true));
		// The output header appears only for platforms that get an output control below it.
		if (isMobile || unknownPlatform || isDesktop) builder.label(Translations.translate(p, "header_output"));
		if (isMobile || unknownPlatform)
			builder.toggle(Translations.translate(p, "toggle_speaker_output"), bool(config, "audioToSpeaker", true));

		if (isDesktop) {
			// A stored device id that is unknown selects Default at index 0.
			builder.dropdown(Translations.translate(p, "dropdown_input_device"), mics.labels, mics.indexOf(string(config, "selectedMicId", "")));
			builder.dropdown(Translations.translate(p, "dropdown_output_device"), speakers.labels, speakers.indexOf(string(config, "selectedSpeakerId", "")));
			// This note is sent as a chat message when the form opens; it is not shown inside the
			// form.
			p.sendMessage(Translations.translate(p, "label_pc_keys_in_app"));
		}

		builder.label(Translations.translate(p, "header_other"));
		// The CallKit toggle exists only on iOS, and only when the stored config says CallKit is
		// available.
		if ("ios".equals(platform) && bool(config, "callKitAvailable", false)) {
			// The form carries the real CallKit preference: true means enabled.
			builder.toggle(Translations.translate(p, "toggle_callkit"), !bool(config, "callKitDisabled", false));
		}
		// The language dropdown is always the last component, so it is read last.
		builder.dropdown(Translations.translate(p, "dropdown_language"), Languages.labels, languageIndex);

		// Responses are read in component order; labels are skipped.
		builder.validResultHandler(response -> runMain(plugin, () -> {
			JsonObject out = new JsonObject();
			// Each read below is guarded by the same condition that added its component, which
			// keeps the handler's sequence aligned with the form.
			if (!forceGlobal) out.addProperty("globalVolume", response.asSlider() / 100.0);
			// maxPlayers is rounded to a whole number before it is stored.
			out.addProperty("maxPlayers", Math.round(response.asSlider()));
			if (!globalLocked) {
				if (!forceRadius) out.addProperty("audioRadius", Math.round(response.asSlider()));
				out.addProperty("spatialIntensity", response.asSlider() / 100.0);
				out.addProperty("monoAudio", response.asToggle());
			}
			out.addProperty("noiseSuppression", response.asToggle());
			if (isMobile || unknownPlatform) out.addProperty("audioToSpeaker", response.asToggle());
			if (isDesktop) {
				// Dropdown indices map back to device ids through idAt. Index 0 or an out-of-range
				// index gives the empty id, which stands for Default.
				out.addProperty("selectedMicId", mics.idAt(response.asDropdown()));
				out.addProperty("selectedSpeakerId", speakers.idAt(response.asDropdown()));
			}
			if ("ios".equals(platform) && bool(config, "callKitAvailable", false))
				out.addProperty("callKitDisabled", !response.asToggle());
			int selectedLanguage = response.asDropdown();
			// The index is clamped into the codes array, so an unexpected value still selects a
			// valid code.
			out.addProperty("language", Languages.codes[Math.max(0, Math.min(Languages.codes.length - 1, selectedLanguage))]);
			// Only the keys collected in out are pushed. Values whose controls were not shown,
			// such as a forced volume, are left out of the update.
			plugin.pushPlayerSettings(p, out);
			PlayerAudioFlags flags = plugin.getPlayerManager()
				.getState(PlayerManager.normalizeKey(p.getName()));
			if (flags != null) flags.forceRefreshAt = 0L;
			p.sendMessage(Translations.translate(p, "sending_settings"));
		}));

		send(p, builder.build());
	}

	// --- Groups --------------------------------------------------------------

	public static void openGroups(VCMCPlugin plugin, Player p) {
		// When groups are disabled server-wide, the player gets only a message.
		if (!plugin.settingGroups) { p.sendMessage(Translations.translate(p, "groups_disabled")); return; }
		String myNorm = PlayerManager.normalizeKey(p.getName());
		Integer groupNum = plugin.getGroupManager().getGroupNumberOf(myNorm);
		GroupManager.Group myGroup = groupNum == null ? null : plugin.getGroupManager().getGroup(groupNum);
		// Do not reveal hidden admin groups, membership or management controls to ordinary players.
		if (myGroup != null && myGroup.adminManaged) { p.sendMessage(Translations.translate(p, "managed_group_locked")); return; }
		// Pending invitations are fetched by the player's normalized name, whether or not the
		// player is in a group.
		List<GroupManager.Group> invitations = plugin.getGroupManager().getInvitations(myNorm);

		SimpleForm.Builder builder = SimpleForm.builder()
			.title(Translations.translateColored(p, "groups_title"))
			.content(myGroup == null ? Translations.translate(p, "groups_body")
				: Translations.translateWithTwoPlaceholders(p, "groups_current_body", "name", myGroup.name, "num", String.valueOf(myGroup.number)));

		List<String> actions = new ArrayList<>();
		if (myGroup != null) {
			builder = button(builder, Translations.translateWithPlaceholder(p, "btn_group_members", "name", myGroup.name), ICON_PEOPLE);
			actions.add("members");
			// Only the owner gets the invite and manage buttons.
			if (myGroup.ownerNorm.equals(myNorm)) {
				builder = button(builder, Translations.translate(p, "btn_invite_group"), ICON_PLUS); actions.add("invite");
				builder = button(builder, Translations.translate(p, "btn_manage_group"), ICON_GEAR); actions.add("manage");
			}
		} else {
			builder = button(builder, Translations.translate(p, "btn_create_group"), ICON_PLUS); actions.add("create");
			builder = button(builder, Translations.translate(p, "btn_search_group"), ICON_SEARCH); actions.add("search");
		}
		// Invitations are shown whether or not the player is already in a group.
		if (!invitations.isEmpty()) {
			builder = button(builder, Translations.translateWithPlaceholder(p, "btn_pending_invitations", "count", String.valueOf(invitations.size())), ICON_MAIL);
			actions.add("invitations");
		}
		if (myGroup != null) {
			// The leave button comes after invitations and just before Back.
			builder = button(builder, Translations.translateWithPlaceholder(p, "btn_leave_group", "num", String.valueOf(myGroup.number)), ICON_X);
			actions.add("leave");
		}
		button(builder, Translations.translate(p, "btn_back"), ICON_BACK);
		actions.add("back");

		builder.validResultHandler(response -> runMain(plugin, () -> {
			int id = response.clickedButtonId();
			if (id < 0 || id >= actions.size()) return;
			String action = actions.get(id);
			if ("members".equals(action)) openGroupMembers(plugin, p, 0);
			else if ("invite".equals(action)) openInvite(plugin, p, 0);
			else if ("manage".equals(action)) openManageGroup(plugin, p);
			else if ("create".equals(action)) openCreateGroup(plugin, p);
			else if ("search".equals(action)) openSearchGroup(plugin, p, 0);
			else if ("invitations".equals(action)) openInvitations(plugin, p, 0);
			else if ("leave".equals(action)) {
				// The left-group message uses the group number captured when the screen was built.
				// The screen is rebuilt afterwards either way.
				if (MenuCommands.leaveGroup(plugin, p)) p.sendMessage(
					Translations.translateWithPlaceholder(p, "left_group", "num", String.valueOf(myGroup.number)));
				openGroups(plugin, p);
			}
			else openPlayerMenu(plugin, p);
		}));

		send(p, builder.build());
	}

	private static void openGroupMembers(VCMCPlugin plugin, Player p, int page) {
		String myNorm = PlayerManager.normalizeKey(p.getName());
		Integer groupNum = plugin.getGroupManager().getGroupNumberOf(myNorm);
		GroupManager.Group group = groupNum == null ? null : plugin.getGroupManager().getGroup(groupNum);
		// A player who is no longer in a group is returned to the groups screen.
		if (group == null) { openGroups(plugin, p); return; }

		List<String> members = new ArrayList<>(group.members);
		Collections.sort(members, (a, b) -> displayName(group, a).compareToIgnoreCase(displayName(group, b)));

		int maxPage = Math.max(1, (members.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		page = Math.max(0, Math.min(page, maxPage - 1));

		int start = page * PAGE_SIZE;
		int end = Math.min(members.size(), start + PAGE_SIZE);

		SimpleForm.Builder builder = SimpleForm.builder()
			.title(Translations.translateColoredWithPlaceholder(p, "group_members_title", "name", group.name) + SEARCHABLE)
			.content(Translations.translateWithPlaceholder(p, "group_members_body", "count", String.valueOf(members.size())));

		List<String> actions = new ArrayList<>();
		for (int i = start; i < end; i++) {
			String norm = members.get(i);
			String display = displayName(group, norm);
			Player online = onlineByNorm(norm);
			// The owner's row gets a suffix. The status is checked in this order: you, then
			// offline, then online.
			String owner = norm.equals(group.ownerNorm) ? Translations.translate(p, "group_owner_suffix") : "";
			String status = norm.equals(myNorm) ? "§8" + Translations.translate(p, "group_member_you") + "§9"
				: (online == null ? "§8" + Translations.translate(p, "group_member_offline") : "§a" + Translations.translate(p, "group_member_online"));
			builder = button(builder, display + owner + "\n" + status, ICON_PLAYER);
			// Rows keep the normalized key and the display name for the volume slider, as
			// member:<key>:<name>.
			actions.add("member:" + norm + ":" + display);
		}
		if (page > 0) { builder = button(builder, Translations.translate(p, "btn_page_prev") + KEEP_VISIBLE, ICON_BACK); actions.add("prev"); }
		if (page + 1 < maxPage) { builder = button(builder, Translations.translate(p, "btn_page_next") + KEEP_VISIBLE, ICON_NEXT); actions.add("next"); }
		builder = button(builder, Translations.translate(p, "btn_back") + KEEP_VISIBLE, ICON_BACK); actions.add("back");

		final int shownPage = page;
		builder.validResultHandler(response -> runMain(plugin, () -> {
			int id = response.clickedButtonId();
			if (id < 0 || id >= actions.size()) return;
			String action = actions.get(id);
			if ("prev".equals(action)) openGroupMembers(plugin, p, shownPage - 1);
			else if ("next".equals(action)) openGroupMembers(plugin, p, shownPage + 1);
			else if ("back".equals(action)) openGroups(plugin, p);
			else {
				String[] parts = action.split(":", 3);
				// Tapping your own row has no volume to set, so the same page is shown again.
				if (!parts[1].equals(PlayerManager.normalizeKey(p.getName())))
					openUserVolumeSlider(plugin, p, parts[1], parts[2]);
				else openGroupMembers(plugin, p, shownPage);
			}
		}));

		send(p, builder.build());
	}

	private static void openInvite(VCMCPlugin plugin, Player p, int page) {
		String myNorm = PlayerManager.normalizeKey(p.getName());
		Integer groupNum = plugin.getGroupManager().getGroupNumberOf(myNorm);
		GroupManager.Group group = groupNum == null ? null : plugin.getGroupManager().getGroup(groupNum);
		// Only the group owner may invite; anyone else is sent back to the groups screen.
		if (group == null || !group.ownerNorm.equals(myNorm)) { openGroups(plugin, p); return; }

		List<Player> candidates = new ArrayList<>();
		for (Player other : Bukkit.getOnlinePlayers()) {
			// Candidates are online non-members. Players who are already invited stay in the list
			// but are labelled as invited.
			if (!group.members.contains(PlayerManager.normalizeKey(other.getName()))) candidates.add(other);
		}
		Collections.sort(candidates, Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER));

		// With no one to invite, the owner gets a message and returns to the groups screen.
		if (candidates.isEmpty()) { p.sendMessage(Translations.translate(p, "no_players_to_invite")); openGroups(plugin, p); return; }

		int maxPage = Math.max(1, (candidates.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		page = Math.max(0, Math.min(page, maxPage - 1));

		int start = page * PAGE_SIZE;
		int end = Math.min(candidates.size(), start + PAGE_SIZE);

		SimpleForm.Builder builder = SimpleForm.builder()
			.title(Translations.translateColoredWithPlaceholder(p, "invite_group_title", "name", group.name) + SEARCHABLE)
			.content(Translations.translate(p, "invite_group_body"));

		List<String> actions = new ArrayList<>();
		for (int i = start; i < end; i++) {
			Player other = candidates.get(i);
			String otherNorm = PlayerManager.normalizeKey(other.getName());
			String label = group.invites.contains(otherNorm)
				? Translations.translateWithPlaceholder(p, "player_already_invited", "name", other.getName())
				: other.getName();
			builder = button(builder, label, ICON_PLAYER);
			// The action holds the player's UUID, so the target is looked up fresh when the button
			// is pressed.
			actions.add("player:" + other.getUniqueId());
		}
		if (page > 0) { builder = button(builder, Translations.translate(p, "btn_page_prev") + KEEP_VISIBLE, ICON_BACK); actions.add("prev"); }
		if (page + 1 < maxPage) { builder = button(builder, Translations.translate(p, "btn_page_next") + KEEP_VISIBLE, ICON_NEXT); actions.add("next"); }
		builder = button(builder, Translations.translate(p, "btn_back") + KEEP_VISIBLE, ICON_BACK); actions.add("back");

		final int shownPage = page;
		builder.validResultHandler(response -> runMain(plugin, () -> {
			int id = response.clickedButtonId();
			if (id < 0 || id >= actions.size()) return;
			String action = actions.get(id);
			if ("prev".equals(action)) openInvite(plugin, p, shownPage - 1);
			else if ("next".equals(action)) openInvite(plugin, p, shownPage + 1);
			else if ("back".equals(action)) openGroups(plugin, p);
			else {
				// substring(7) drops the player: prefix. If the target has gone offline,
				// Bukkit.getPlayer returns null and no invitation is sent.
				Player target = Bukkit.getPlayer(UUID.fromString(action.substring(7)));
				if (target != null) {
					String result = plugin.getGroupManager().invite(myNorm,
						PlayerManager.normalizeKey(target.getName()), target.getName());
					// Only the invited and already_invited results produce a message; any other
					// result is silent. The list reopens on the same page afterwards.
					if ("invited".equals(result)) {
						p.sendMessage(Translations.translateWithTwoPlaceholders(p, "group_invite_sent", "name", target.getName(), "group", group.name));
						target.sendMessage(Translations.translateWithTwoPlaceholders(target, "group_invite_received", "owner", p.getName(), "group", group.name));
					} else if ("already_invited".equals(result)) {
						p.sendMessage(Translations.translateWithPlaceholder(p, "group_already_invited", "name", target.getName()));
					}
				}
				openInvite(plugin, p, shownPage);
			}
		}));

		send(p, builder.build());
	}

	private static void openInvitations(VCMCPlugin plugin, Player p, int page) {
		String myNorm = PlayerManager.normalizeKey(p.getName());
		List<GroupManager.Group> invitations = plugin.getGroupManager().getInvitations(myNorm);
		if (invitations.isEmpty()) {
			p.sendMessage(Translations.translate(p, "no_pending_invitations")); openGroups(plugin, p); return;
		}

		SimpleForm.Builder builder = SimpleForm.builder()
			.title(Translations.translateColored(p, "group_invitations_title") + SEARCHABLE)
			.content(Translations.translate(p, "group_invitations_body"));
		// All invitations are listed on one form, one button per group, in the order
		// getInvitations returns them.
		for (GroupManager.Group invitation : invitations) {
			builder = button(builder,
				"§e§l" + invitation.name + "\n§r§7" + invitation.owner + " - #" + invitation.number, ICON_MAIL);
		}
		button(builder, Translations.translate(p, "btn_back") + KEEP_VISIBLE, ICON_BACK);
		builder.validResultHandler(response -> runMain(plugin, () -> {
			int id = response.clickedButtonId();
			// The index maps straight into the invitations fetched when the form was built. Back
			// or any other index returns to the groups screen.
			if (id >= 0 && id < invitations.size()) openInvitationDecision(plugin, p, invitations.get(id).number);
			else openGroups(plugin, p);
		}));
		send(p, builder.build());
	}

	private static void openInvitationDecision(VCMCPlugin plugin, Player p, int groupNumber) {
		String myNorm = PlayerManager.normalizeKey(p.getName());
		GroupManager.Group group = plugin.getGroupManager().getGroup(groupNumber);
		// The invitation is checked again, so a deleted group or a withdrawn invite returns to the
		// list.
		if (group == null || !group.invites.contains(myNorm)) { openInvitations(plugin, p, 0); return; }
		Integer currentNumber = plugin.getGroupManager().getGroupNumberOf(myNorm);
		GroupManager.Group current = currentNumber == null ? null : plugin.getGroupManager().getGroup(currentNumber);
		// When the player is already in a group, the body names that current group as well as the
		// inviting owner.
		SimpleForm.Builder builder = SimpleForm.builder()
			.title(Translations.translateColoredWithPlaceholder(p, "group_invitation_title", "name", group.name))
			.content(current == null ? Translations.translateWithPlaceholder(p, "group_invitation_body", "owner", group.owner)
				: Translations.translateWithTwoPlaceholders(p, "group_invitation_switch_body", "owner", group.owner, "current", current.name));
		builder = button(builder, Translations.translate(p, "btn_accept_invitation"), ICON_PLUS);
		builder = button(builder, Translations.translate(p, "btn_decline_invitation"), ICON_X);
		button(builder, Translations.translate(p, "btn_back"), ICON_BACK);
		builder.validResultHandler(response -> runMain(plugin, () -> {
			if (response.clickedButtonId() == 0) {
				// A false result from joinGroup is reported as the group no longer being
				// available.
				if (plugin.getGroupManager().joinGroup(myNorm, p.getName(), groupNumber, false))
					p.sendMessage(Translations.translateWithTwoPlaceholders(p, "joined_group", "name", group.name, "num", String.valueOf(groupNumber)));
				else p.sendMessage(Translations.translate(p, "group_no_longer"));
				openGroups(plugin, p);
			} else if (response.clickedButtonId() == 1) {
				// Declining goes back to the invitations list, which falls back to the groups
				// screen when no invitations remain.
				plugin.getGroupManager().declineInvitation(myNorm, groupNumber);
				p.sendMessage(Translations.translateWithPlaceholder(p, "group_invitation_declined", "name", group.name));
				openInvitations(plugin, p, 0);
			} else openInvitations(plugin, p, 0);
		}));
		send(p, builder.build());
	}

	public static void openCreateGroup(VCMCPlugin plugin, Player p) {
		// Global voice starts on and outside-proximity starts off, which satisfies the rule that
		// the second needs the first.
		send(p, CustomForm.builder()
			.title(Translations.translateColored(p, "create_group_title"))
			.input(Translations.translate(p, "field_group_name"), Translations.translate(p, "field_group_name_ph"))
			.input(Translations.translate(p, "field_password_opt"), Translations.translate(p, "field_password_opt_ph"))
			.toggle(Translations.translate(p, "toggle_group_global_voice"), true)
			.toggle(Translations.translate(p, "toggle_group_outside_proximity"), false)
			.validResultHandler(response -> runMain(plugin, () -> {
				String name = response.asInput(0) == null ? "" : response.asInput(0).trim();
				String password = response.asInput(1) == null ? "" : response.asInput(1).trim();
				boolean globalVoice = response.asToggle(2);
				boolean outsideProximity = response.asToggle(3);
				// A blank name produces only a message; the form is not reopened.
				if (name.isEmpty()) { p.sendMessage(Translations.translate(p, "group_needs_name")); return; }
				if (!globalVoice && outsideProximity) {
					p.sendMessage(Translations.translate(p, "group_invalid_outside_without_global"));
					openCreateGroup(plugin, p);
					return;
				}
				// createGroup returns the new group number or a negative code. -2 shows the
				// per-player limit with the configured maximum, -1 the group limit message and -3
				// the managed-group lock. Only a success opens the groups screen.
				int result = MenuCommands.createGroup(plugin, p, name, password, globalVoice, outsideProximity);
				if (result == -2) {
					p.sendMessage(Translations.translateWithPlaceholder(p, "group_own_limit_reached",
						"max", String.valueOf(plugin.settingMaxGroupsPerPlayer)));
				}
				else if (result == -1) p.sendMessage(Translations.translate(p, "group_limit_reached"));
				else if (result == -3) p.sendMessage(Translations.translate(p, "managed_group_locked"));
				else {
					p.sendMessage(Translations.translateWithTwoPlaceholders(p, "group_created", "name", name, "num", String.valueOf(result)));
					openGroups(plugin, p);
				}
			}))
			.build());
	}

	private static void openManageGroup(VCMCPlugin plugin, Player p) {
		String myNorm = PlayerManager.normalizeKey(p.getName());
		Integer groupNum = plugin.getGroupManager().getGroupNumberOf(myNorm);
		GroupManager.Group group = groupNum == null ? null : plugin.getGroupManager().getGroup(groupNum);
		// Only the owner can reach management, and the group is read again each time this screen
		// opens.
		if (group == null || !group.ownerNorm.equals(myNorm)) { openGroups(plugin, p); return; }

		SimpleForm.Builder builder = SimpleForm.builder()
			.title(Translations.translateColoredWithPlaceholder(p, "manage_group_title", "name", group.name))
			.content(Translations.translateWithPlaceholder(p, "manage_group_body", "num", String.valueOf(group.number)));
		builder = button(builder, Translations.translate(p, "btn_group_voice_settings"), ICON_GEAR);
		builder = button(builder, Translations.translate(p, "btn_delete_group"), ICON_X);
		button(builder, Translations.translate(p, "btn_back"), ICON_BACK);
		builder.validResultHandler(response -> runMain(plugin, () -> {
			// Button 0 opens voice settings and 1 opens delete; anything else goes back.
			if (response.clickedButtonId() == 0) openEditGroupSettings(plugin, p, group.number);
			else if (response.clickedButtonId() == 1) openDeleteGroup(plugin, p, group.number);
			else openGroups(plugin, p);
		}));
		send(p, builder.build());
	}

	private static void openEditGroupSettings(VCMCPlugin plugin, Player p, int groupNumber) {
		GroupManager.Group group = plugin.getGroupManager().getGroup(groupNumber);
		// If the group has vanished, the flow ends without a message.
		if (group == null) return;
		send(p, CustomForm.builder()
			.title(Translations.translateColored(p, "group_voice_settings_title"))
			.toggle(Translations.translate(p, "toggle_group_global_voice"), group.globalVoice)
			.toggle(Translations.translate(p, "toggle_group_outside_proximity"), group.proximityOutside)
			.toggle(Translations.translate(p, "toggle_group_environmental_sfx"), group.environmentalSfx)
			.validResultHandler(response -> runMain(plugin, () -> {
				boolean global = response.asToggle(0);
				boolean outsideProximity = response.asToggle(1);
				boolean environmentalSfx = response.asToggle(2);
				if (!global && outsideProximity) {
					p.sendMessage(Translations.translate(p, "group_invalid_outside_without_global"));
					openEditGroupSettings(plugin, p, groupNumber);
					return;
				}
				// Environmental effects cannot be switched on for a group while they are off
				// server-wide. The toggle is forced off with a notice, and the other flags are
				// still saved.
				if (environmentalSfx && !plugin.settingEnvironmentalSfx) {
					p.sendMessage(Translations.translate(p, "groups_settings_environment_disabled"));
					environmentalSfx = false;
				}
				plugin.getGroupManager().setGroupFlags(groupNumber, global, outsideProximity, environmentalSfx);
				p.sendMessage(Translations.translate(p, "group_settings_saved"));
				openManageGroup(plugin, p);
			}))
			.build());
	}

	private static void openDeleteGroup(VCMCPlugin plugin, Player p, int groupNumber) {
		GroupManager.Group group = plugin.getGroupManager().getGroup(groupNumber);
		if (group == null) return;
		SimpleForm.Builder builder = SimpleForm.builder()
			.title(Translations.translateColored(p, "delete_group_title"))
			.content(Translations.translateWithTwoPlaceholders(p, "delete_group_body",
				"name", group.name, "num", String.valueOf(groupNumber)));
		builder = button(builder, Translations.translate(p, "btn_confirm_delete"), ICON_X);
		button(builder, Translations.translate(p, "btn_back"), ICON_BACK);
		builder.validResultHandler(response -> runMain(plugin, () -> {
			// Confirm is index 0. A failed delete or Back returns to the management screen.
			if (response.clickedButtonId() == 0 && plugin.getGroupManager().deleteGroup(groupNumber)) {
				p.sendMessage(Translations.translateWithTwoPlaceholders(p, "group_deleted", "name", group.name, "num", String.valueOf(groupNumber)));
				openGroups(plugin, p);
			} else openManageGroup(plugin, p);
		}));
		send(p, builder.build());
	}

	public static void openSearchGroup(VCMCPlugin plugin, Player p, int page) {
		String myNorm = PlayerManager.normalizeKey(p.getName());
		List<GroupManager.Group> groups = plugin.getGroupManager().getListedGroups();
		// Groups owned by the viewer come first, then the rest by name ignoring case.
		// Boolean.compare orders false before true, and the negated test is false for owned
		// groups.
		Collections.sort(groups, (a, b) -> {
			int mine = Boolean.compare(!a.ownerNorm.equals(myNorm), !b.ownerNorm.equals(myNorm));
			return mine != 0 ? mine : a.name.compareToIgnoreCase(b.name);
		});

		// With no listed groups, the player gets a message and no form.
		if (groups.isEmpty()) { p.sendMessage(Translations.translate(p, "no_active_groups")); return; }

		int maxPage = Math.max(1, (groups.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		page = Math.max(0, Math.min(page, maxPage - 1));

		int start = page * PAGE_SIZE;
		int end = Math.min(groups.size(), start + PAGE_SIZE);

		SimpleForm.Builder builder = SimpleForm.builder()
			.title(Translations.translateColored(p, "search_group_title") + SEARCHABLE)
			.content(Translations.translate(p, "search_group_body"));

		List<String> actions = new ArrayList<>();
		for (int i = start; i < end; i++) {
			GroupManager.Group g = groups.get(i);
			String mine = g.ownerNorm.equals(myNorm) ? Translations.translate(p, "group_mine_suffix") : "";
			// A lock marker is added when the group has a password, and a suffix when the viewer
			// owns it. The viewer's own rows are also shown in green.
			String lock = g.password.isEmpty() ? "" : Translations.translate(p, "group_lock");
			String row = g.ownerNorm.equals(myNorm) ? "§a§l" : "§l";
			builder = button(builder, row + "#" + g.number + " " + g.name + lock + mine + "\n"
				+ Translations.translateWithTwoPlaceholders(p, "group_by", "owner", g.owner, "count", String.valueOf(g.members.size())), ICON_PEOPLE);
			actions.add("group:" + g.number);
		}
		if (page > 0) { builder = button(builder, Translations.translate(p, "btn_page_prev") + KEEP_VISIBLE, ICON_BACK); actions.add("prev"); }
		if (page + 1 < maxPage) { builder = button(builder, Translations.translate(p, "btn_page_next") + KEEP_VISIBLE, ICON_NEXT); actions.add("next"); }
		builder = button(builder, Translations.translate(p, "btn_back") + KEEP_VISIBLE, ICON_BACK); actions.add("back");

		final int shownPage = page;
		builder.validResultHandler(response -> runMain(plugin, () -> {
			int id = response.clickedButtonId();
			if (id < 0 || id >= actions.size()) return;
			String action = actions.get(id);
			if ("prev".equals(action)) openSearchGroup(plugin, p, shownPage - 1);
			else if ("next".equals(action)) openSearchGroup(plugin, p, shownPage + 1);
			else if ("back".equals(action)) openGroups(plugin, p);
			else {
				// The action is group:<number>, and the six-character prefix is dropped before
				// parsing.
				int num = Integer.parseInt(action.substring(6));
				GroupManager.Group group = plugin.getGroupManager().getGroup(num);
				// The group is looked up fresh. If it is gone, the player is told and no screen
				// opens.
				if (group == null) { p.sendMessage(Translations.translate(p, "group_no_longer")); return; }
				// A password is needed only if one is set, the player is not invited, and
				// GroupManager does not allow joining without it. Admins get a warning screen
				// instead of the password prompt.
				if (!group.password.isEmpty() && !group.invites.contains(myNorm)
					&& !plugin.getGroupManager().canJoinWithoutPassword(myNorm, group)) {
					if (isAdmin(p)) openAdminPasswordWarning(plugin, p, num);
					else openPasswordPrompt(plugin, p, num);
					return;
				}
				joinAndNotify(plugin, p, group);
			}
		}));

		send(p, builder.build());
	}

	/**
	 * This is the same test as the gate in openAdmin: operator status or the vcmc.admin
	 * permission.
	 */
	private static boolean isAdmin(Player p) { return p.isOp() || p.hasPermission("vcmc.admin"); }

	private static void openAdminPasswordWarning(VCMCPlugin plugin, Player p, int number) {
		GroupManager.Group group = plugin.getGroupManager().getGroup(number);
		if (group == null) return;
		SimpleForm.Builder builder = SimpleForm.builder()
			.title(Translations.translateColoredWithPlaceholder(p, "admin_password_warning_title", "name", group.name))
			.content(Translations.translateWithPlaceholder(p, "admin_password_warning_body", "name", group.name));
		builder = button(builder, Translations.translate(p, "btn_admin_join_protected"), ICON_PEOPLE);
		button(builder, Translations.translate(p, "btn_back"), ICON_BACK);
		builder.validResultHandler(response -> runMain(plugin, () -> {
			// Anything other than the join button returns to the first search page.
			if (response.clickedButtonId() != 0) { openSearchGroup(plugin, p, 0); return; }
			GroupManager.Group current = plugin.getGroupManager().getGroup(number);
			if (current == null) { p.sendMessage(Translations.translate(p, "group_no_longer")); return; }
			// The password requirement is recomputed when the answer arrives. A player who lost
			// admin rights in the meantime gets the normal prompt; everyone else joins without a
			// password.
			String pname = PlayerManager.normalizeKey(p.getName()); boolean needsPassword = !current.password.isEmpty() && !current.invites.contains(pname) && !plugin.getGroupManager().canJoinWithoutPassword(pname, current);
			if (needsPassword && !isAdmin(p)) openPasswordPrompt(plugin, p, number);
			else joinAndNotify(plugin, p, current);
		}));
		send(p, builder.build());
	}

	private static void openPasswordPrompt(VCMCPlugin plugin, Player p, int number) {
		GroupManager.Group group = plugin.getGroupManager().getGroup(number);
		if (group == null) return;
		send(p, CustomForm.builder()
			.title(Translations.translateColoredWithPlaceholder(p, "password_title", "name", group.name))
			.input(Translations.translate(p, "field_enter_password"), Translations.translate(p, "field_group_password_ph"))
			.validResultHandler(response -> runMain(plugin, () -> {
				GroupManager.Group current = plugin.getGroupManager().getGroup(number);
				if (current == null) { p.sendMessage(Translations.translate(p, "group_no_longer")); return; }
				// The trimmed input must equal the stored password exactly, case included. A wrong
				// entry shows a message and nothing reopens.
				if (!current.password.equals(response.asInput(0) == null ? "" : response.asInput(0).trim()))
					p.sendMessage(Translations.translate(p, "wrong_password"));
				else joinAndNotify(plugin, p, current);
			}))
			.build());
	}

	private static void joinAndNotify(VCMCPlugin plugin, Player p, GroupManager.Group group) {
		// This join passes false, the same flag used when accepting an invitation. On success the
		// groups screen reopens; otherwise the group is reported as no longer available.
		if (plugin.getGroupManager().joinGroup(PlayerManager.normalizeKey(p.getName()), p.getName(), group.number, false)) {
			p.sendMessage(Translations.translateWithTwoPlaceholders(p, "joined_group", "name", group.name, "num", String.valueOf(group.number)));
			openGroups(plugin, p);
		} else p.sendMessage(Translations.translate(p, "group_no_longer"));
	}

	// --- Small local-data helpers for form option labels/device parsing ---

	private static Player onlineByNorm(String norm) {
		// A linear scan of online players that returns the first whose normalized name matches, or
		// null.
		for (Player pl : Bukkit.getOnlinePlayers()) {
			if (PlayerManager.normalizeKey(pl.getName()).equals(norm)) return pl;
		}
		return null;
	}

	private static String displayName(GroupManager.Group group, String norm) {
		// The live name of an online player comes first, then the owner's stored name, then the
		// stored member name, and finally the key itself.
		Player online = onlineByNorm(norm);
		if (online != null) return online.getName();
		if (norm.equals(group.ownerNorm)) return group.owner;
		return group.memberNames.containsKey(norm) ? group.memberNames.get(norm) : norm;
	}

	private static double distanceSq(Player a, Player b) {
		// Players in different worlds get the largest double, so any sort by this value puts them
		// last.
		return a.getWorld().equals(b.getWorld()) ? a.getLocation().distanceSquared(b.getLocation()) : Double.MAX_VALUE;
	}

	private static JsonObject peerVolumes(JsonObject config) {
		// Returns the stored object itself when present, not a copy. A fresh empty object is
		// returned when the config is null or the entry is missing or not an object.
		return config != null && config.has("peerVolumes") && config.get("peerVolumes").isJsonObject()
			? config.getAsJsonObject("peerVolumes") : new JsonObject();
	}

	private static String string(JsonObject object, String key, String fallback) {
		// A missing key gives the fallback. A value of the wrong type throws inside getAsString
		// and also yields the fallback, and so does a null object.
		try { return object.has(key) ? object.get(key).getAsString() : fallback; }
		catch (RuntimeException ignored) { return fallback; }
	}

	private static double number(JsonObject object, String key, double fallback) {
		// Missing, mistyped or non-numeric values give the fallback.
		try { return object.has(key) ? object.get(key).getAsDouble() : fallback; }
		catch (RuntimeException ignored) { return fallback; }
	}

	/**
	 * Missing or mistyped values give the fallback, the same as in the string and number readers.
	 */
	private static boolean bool(JsonObject object, String key, boolean fallback) {
		try { return object.has(key) ? object.get(key).getAsBoolean() : fallback; }
		catch (RuntimeException ignored) { return fallback; }
	}

	/** Device choices with a leading "Default" entry; an unknown stored ID falls back to it. */
	private static DeviceOptions devices(JsonElement value, Player player) {
		List<String> ids = new ArrayList<>();
		List<String> labels = new ArrayList<>();
		// Index 0 is always Default with an empty id, so ids and labels stay the same length and
		// line up by index for the dropdown.
		ids.add(""); labels.add(Translations.translate(player, "device_default"));
		if (value != null && value.isJsonArray()) {
			for (JsonElement element : value.getAsJsonArray()) {
				// Non-object entries and devices without an id are skipped. A device without a
				// label shows the translated unknown text.
				if (!element.isJsonObject()) continue;
				JsonObject device = element.getAsJsonObject();
				String id = string(device, "id", "");
				if (id.isEmpty()) continue;
				ids.add(id);
				String label = string(device, "label", "");
				labels.add(label.isEmpty() ? Translations.translate(player, "device_unknown") : label);
			}
		}
		return new DeviceOptions(ids, labels);
	}

	/**
	 * Pairs dropdown labels with device ids by position.
	 */
	private static class DeviceOptions {
		final List<String> ids;
		final List<String> labels;
		DeviceOptions(List<String> ids, List<String> labels) { this.ids = ids; this.labels = labels; }
		/**
		 * An id not in the list maps to 0, the Default entry, and the empty id also finds index 0.
		 */
		int indexOf(String id) { int index = ids.indexOf(id); return index < 0 ? 0 : index; }
		/**
		 * Out-of-range indices give the empty id, which is the same as choosing Default.
		 */
		String idAt(int index) { return index >= 0 && index < ids.size() ? ids.get(index) : ""; }
	}
}
