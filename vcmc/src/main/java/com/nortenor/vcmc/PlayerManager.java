/*
 * Tracks each online player's voice-chat state on a Bukkit server and shows it through titles or
 * action bars, scoreboard team entries, tab-list names and a "vcmc_voice" scoreboard objective.
 * Periodic calls to updateAllPlayers pass in connected, muted and deafened name sets and voice
 * levels. Each player's flags then go through hold, hysteresis and mute/deafen resolution, and
 * state transitions trigger messages, display updates and score writes. Join and quit handlers
 * create and tear down the per-player entries in the shared maps. The manual setters push state at
 * once and start 3-tick counters; while a counter is positive, sweeps keep the set value instead
 * of the reported one.
 */
package com.nortenor.vcmc;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

import com.nortenor.vcmc.PlayerAudioFlags.ConnectionState;

public class PlayerManager implements Listener {

    private final VCMCPlugin plugin;
    /**
     * Per-player flags keyed by normalizeKey(name). Join replaces the entry and quit removes it;
     * getOrCreateState also creates one for any online player the sweep meets without an entry.
     */
    private final Map<String, PlayerAudioFlags> playerStates = new ConcurrentHashMap<>();
    /**
     * Last state string applied per player, keyed by UUID string rather than normalized name, so
     * non-forced applyVoiceState calls can skip repeats.
     */
    private final Map<String, String> lastStates = new ConcurrentHashMap<>();
    /**
     * Speaking flag per player after the 750 ms hold; pushState sets it to false, and
     * applyVoiceState and isSpeaking read it.
     */
    private final Map<String, Boolean> speaking = new ConcurrentHashMap<>();
    /**
     * Time until which a zero score keeps showing the last positive score; each positive score
     * sets it 1000 ms ahead.
     */
    private final Map<String, Long> levelExpiry = new ConcurrentHashMap<>();
    /**
     * Expiry for which a delayed score task is pending; the task acts only if this value still
     * matches when it runs.
     */
    private final Map<String, Long> pendingUpdates = new ConcurrentHashMap<>();
    /**
     * Last value written to the objective per player, used to skip identical writes and returned
     * by getScore.
     */
    private final Map<String, Integer> scores = new ConcurrentHashMap<>();
    /**
     * Players whose tab-list name this class replaced, so only those are reset to the default
     * name.
     */
    private final Set<String> customListNames = ConcurrentHashMap.newKeySet();
    /**
     * Last tab icon shown per player, with "" after it is cleared, compared in needsDisplayUpdate.
     */
    private final Map<String, String> tabIcons = new ConcurrentHashMap<>();
    /**
     * UUID string to whether the pack sent was the external-UI variant; the same variant is not
     * sent twice.
     */
    private final Map<String, Boolean> resourcePackState = new ConcurrentHashMap<>();
    /**
     * Starts empty, so the first getScoreboards call fills it.
     */
    private Set<Scoreboard> scoreboards = Collections.emptySet();
    /**
     * Names that were CONNECTED when keepDisconnectedActive took effect; null while that mode is
     * off.
     */
    private Set<String> connectedSnapshot;
    /**
     * Volatile because join events write it and sweeps read it, possibly on different threads.
     */
    private volatile long joinGraceUntil;

    public PlayerManager(VCMCPlugin plugin) {
        this.plugin = plugin;
    }

    // ═══════════════════════════════════════════════════════════════
    // Event handlers
    // ═══════════════════════════════════════════════════════════════

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player player = e.getPlayer();
        // Math.max lets a later join extend the window but never shorten it: a join at t=1000 sets
        // 6000, and another at t=3000 sets 8000. During the window, isHoldActive keeps players
        // already in hysteresis active even when they are not reported.
        joinGraceUntil = Math.max(joinGraceUntil, System.currentTimeMillis() + 5000);
        // Fresh flags replace any stale entry left under the same normalized name.
        playerStates.put(normalizeKey(player.getName()), new PlayerAudioFlags());
        // Deferred one tick, with an isOnline recheck because the player may already have left.
        plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
            public void run() { if (player.isOnline() && plugin.getGroupManager() != null) plugin.getGroupManager().onPlayerJoin(player); }
        }, 1L);
        ResourcePackServer rp = VCMCPlugin.getInstance().getRpManager();
        // Pack delivery is skipped for Bedrock players and when no pack URL is set; it runs 40
        // ticks later, about two seconds at the normal 20 ticks per second.
        if (rp != null && !rp.getPackUrl().isEmpty() && !isBedrockPlayer(player))
            plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
                public void run() { if (player.isOnline()) updateResourcePack(player); }
            }, 40L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player player = e.getPlayer();
        // Most maps use this normalized key, but lastStates and resourcePackState are keyed by
        // UUID string below; removing with the wrong key would leave stale entries.
        String key = normalizeKey(player.getName());
        playerStates.remove(key);
        if (plugin.getGroupManager() != null) plugin.getGroupManager().onPlayerQuit(key);
        plugin.removePlayerConfig(key);
        plugin.clearMegaphone(key);
        if (plugin.getSfxManager() != null) plugin.getSfxManager().clearOverride(key);
        lastStates.remove(player.getUniqueId().toString());
        speaking.remove(key);
        levelExpiry.remove(key);
        pendingUpdates.remove(key);
        scores.remove(key);
        resourcePackState.remove(player.getUniqueId().toString());
        // Removes the player's team entries on every tracked scoreboard and any replaced tab name.
        clearDisplay(player);
    }

    @EventHandler
    public void onResourcePackStatus(PlayerResourcePackStatusEvent e) {
        // Other statuses are ignored; after a successful load, the current state is re-sent with
        // force so the display is rebuilt.
        if (e.getStatus() == PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED)
            refreshState(e.getPlayer());
    }

    /**
     * Maps the stored flags to a state string, with deafened ranked above muted; for example,
     * CONNECTED with only selfMuted set yields "off". Returns quietly when the player has no
     * entry.
     */
    public void refreshState(Player player) {
        PlayerAudioFlags state = getState(normalizeKey(player.getName()));
        if (state == null) return;
        applyVoiceState(player, state.connectionState == ConnectionState.CONNECTED
                ? (!state.effectiveDeafened && !state.deafened && !state.serverDeafened
                    ? (!state.muted && !state.selfMuted && !state.latched ? "on" : "off") : "deafened")
                : "disconnected", true);
    }

    public PlayerAudioFlags getState(String name) {
        return playerStates.get(name);
    }

    /**
     * ConcurrentHashMap.computeIfAbsent is atomic, so concurrent callers get the same flags object
     * for a key.
     */
    public PlayerAudioFlags getOrCreateState(String name) {
        return playerStates.computeIfAbsent(name, new Function<String, PlayerAudioFlags>() {
            public PlayerAudioFlags apply(String key) { return new PlayerAudioFlags(); }
        });
    }

    /**
     * Keeps each entry but drops it back to PENDING, so the next sweep sees it as not yet
     * connected and can announce the connection again. latched and joinTime are left as they are,
     * and position markers return to Integer.MIN_VALUE.
     */
    public void resetStates() {
        for (PlayerAudioFlags s : playerStates.values()) {
            s.connectionState = ConnectionState.PENDING;
            s.hysteresis = false;
            s.onCount = 0;
            s.offCount = 0;
            s.holdUntil = 0;
            s.disconnectNotified = false;
            s.connectedSince = 0;
            s.muted = false;
            s.selfMuted = false;
            s.selfMuteTicks = 0;
            s.effectiveDeafened = false;
            s.deafened = false;
            s.selfDeafenTicks = 0;
            s.serverDeafened = false;
            s.forceDeafenTicks = 0;
            s.lastX = Integer.MIN_VALUE;
            s.lastY = Integer.MIN_VALUE;
            s.lastZ = Integer.MIN_VALUE;
            s.lastDimension = -1;
        }
        lastStates.clear();
        speaking.clear();
        levelExpiry.clear();
        pendingUpdates.clear();
        scores.clear();
        connectedSnapshot = null;
        joinGraceUntil = 0;
    }

    /**
     * Returns true when at least one player moved to CONNECTED during this sweep. All name inputs
     * are normalized first, and a null set or map counts as empty.
     */
    public boolean updateAllPlayers(Set<String> connectedPlayers, Set<String> mutedPlayers,
                                    Set<String> deafenedPlayers,
                                    Map<String, Double> activeLevels, boolean keepDisconnectedActive) {
        // Re-collected before any display write so that boards players switched to since the last
        // sweep are covered.
        refreshScoreboards();
        Set<String> active = normalizeNames(connectedPlayers);
        Set<String> muted = normalizeNames(mutedPlayers);
        Set<String> deafened = normalizeNames(deafenedPlayers);
        Map<String, Double> levels = normalizeLevels(activeLevels);
        if (keepDisconnectedActive) {
            // The snapshot is taken only on the first sweep with the flag on; turning the flag off
            // nulls it, so the next enable takes a new one.
            if (connectedSnapshot == null) {
                connectedSnapshot = new HashSet<>();
                for (Map.Entry<String, PlayerAudioFlags> e : playerStates.entrySet())
                    if (e.getValue().connectionState == ConnectionState.CONNECTED)
                        connectedSnapshot.add(e.getKey());
            }
            // Iterates over a copy because names are removed from the snapshot inside the loop. A
            // name reported again leaves the snapshot for good; a missing one is added back to
            // active.
            for (String name : new HashSet<>(connectedSnapshot)) {
                if (active.contains(name)) { connectedSnapshot.remove(name); continue; }
                active.add(name);
                PlayerAudioFlags s = playerStates.get(name);
                // Carries stored mute and deafen flags over, so a kept player is not shown as
                // unmuted.
                if (s != null && s.muted) muted.add(name);
                if (s != null && s.deafened) deafened.add(name);
            }
        } else {
            connectedSnapshot = null;
        }

        boolean shouldNudge = false;
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            String name = normalizeKey(player.getName());
            PlayerAudioFlags state = getOrCreateState(name);
            boolean wasConnected = state.connectionState == ConnectionState.CONNECTED;
            Double reportedLevel = levels.get(name);

            // hasLevel counts a positive, finite level as presence even without a connected-set
            // entry; isHoldActive then also keeps hysteresis players active during the join grace
            // window.
            boolean rawActive = isHoldActive(state, hasLevel(active.contains(name), reportedLevel),
                    System.currentTimeMillis(), joinGraceUntil);
            boolean wasHysteresis = state.hysteresis;
            // Needs 2 consecutive active sweeps to enter and 3 inactive sweeps to leave; see
            // applyHysteresis.
            boolean isInHysteresis = applyHysteresis(state, rawActive);
            if (!wasHysteresis && isInHysteresis) state.lastX = Integer.MIN_VALUE;
            DirectVoiceServer dvs = plugin.getDirectVoiceServer();
            boolean sfu = dvs != null && dvs.isVoiceConnected(player);
            VoiceInterop bridge = plugin.getVoiceInterop();
            boolean externalClient = bridge != null && bridge.isExternalClient(player.getUniqueId());
            // A direct-server or external-client connection counts right away, bypassing
            // hysteresis.
            boolean connected = isInHysteresis || sfu || externalClient;

            // When the player is not reported this sweep, the stored muted flag is kept instead of
            // reading absence from the muted set as unmuted.
            boolean mutedNow = rawActive ? muted.contains(name) : state.muted;
            state.selfMuted = resolveSelfMuted(
                    state.selfMuted, isInHysteresis, mutedNow, state.latched, state.selfMuteTicks);
            boolean rawMuted = resolveMuted(
                    mutedNow, sfu || externalClient, state.latched, state.selfMuted, state.selfMuteTicks);
            // For external clients the bridge is the source of deafen; a change also restarts the
            // 3-tick counter.
            if (externalClient) {
                boolean externalDeafened = bridge.isExternalDeafened(player.getUniqueId());
                if (state.deafened != externalDeafened) {
                    state.deafened = externalDeafened;
                    state.selfDeafenTicks = 3;
                }
            } else if (state.selfDeafenTicks <= 0 && rawActive) {
                state.deafened = deafened.contains(name);
            }
            // serverDeafened always forces deafened, whatever the client reports.
            boolean rawDeaf = state.deafened || state.serverDeafened;
            if (state.selfDeafenTicks > 0) rawDeaf = state.deafened || state.serverDeafened;

            // Four cases: newly connected, newly disconnected, still disconnected, still
            // connected.
            if (!wasConnected && connected) {
                shouldNudge = true;
                state.connectionState = ConnectionState.CONNECTED;
                state.disconnectNotified = false;
                state.connectedSince = System.currentTimeMillis();
                // Flags are seeded before the forced apply so the shown state matches them.
                state.muted = rawMuted;
                state.effectiveDeafened = rawDeaf;
                state.lastX = Integer.MIN_VALUE;
                if (!isUsingExternalUi(player)) player.sendMessage(Translations.translate(player, "connected"));
                applyVoiceState(player, rawDeaf ? "deafened" : rawMuted ? "off" : "on", true);
            } else if (wasConnected && !connected) {
                state.connectionState = ConnectionState.PENDING;
                state.disconnectNotified = true;
                state.connectedSince = 0;
                state.muted = false;
                state.effectiveDeafened = false;
                state.lastX = Integer.MIN_VALUE;
                // Per-player config and megaphone are cleared on disconnect; wasMegaphone is read
                // first because clearMegaphone would reset it.
                plugin.removePlayerConfig(name);
                boolean wasMegaphone = plugin.isMegaphone(name);
                plugin.clearMegaphone(name);
                setVoiceState(player, "disconnected");
                if (wasMegaphone) plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
                    public void run() { if (player.isOnline() && !isUsingExternalUi(player)) player.sendTitle("vcmc_meg_off;", "", 0, 20, 5); }
                }, 1L);
                if (!isUsingExternalUi(player)) player.sendMessage(Translations.translate(player, "app_disconnected"));
            } else if (!connected) {
                // Non-Bedrock players within 2000 ms of state.joinTime get no "not in app" notice
                // yet. disconnectNotified stays false, so the notice goes out on the first sweep
                // after the grace period.
                boolean graceProtected = !isBedrockPlayer(player)
                        && System.currentTimeMillis() - state.joinTime < 2000;
                if (!state.disconnectNotified && !graceProtected) {
                    state.disconnectNotified = true;
                    setVoiceState(player, "disconnected");
                    if (!isUsingExternalUi(player)) player.sendMessage(Translations.translate(player, "not_in_app"));
                }
            } else {
                // Non-forced, so an unchanged state string is not re-sent every sweep.
                state.muted = rawMuted;
                state.effectiveDeafened = rawDeaf;
                setVoiceState(player, rawDeaf ? "deafened" : rawMuted ? "off" : "on");
            }

            // Uses the highest of the reported, direct-server and bridge levels.
            double level = levels.containsKey(name) ? levels.get(name) : 0.0;
            if (sfu && dvs != null) level = Math.max(level, dvs.getVoiceLevel(player));
            if (externalClient && bridge != null) level = Math.max(level, bridge.getVoiceLevel(player.getUniqueId()));
            updateNameTagState(player, level, connected, rawMuted, rawDeaf);
            // Encodes status in the score: -2 disconnected, -3 deafened, -1 muted, otherwise the
            // rounded level (42.6 becomes 43). updateScore clamps the result to -3..100.
            int score = !connected ? -2 : rawDeaf ? -3 : (rawMuted ? -1 : (int) Math.round(level));
            // The immediate flag only changes the handling of a zero score, letting it skip the
            // hold.
            updateScore(player, score, !connected || rawMuted);
            // The megaphone hint is re-sent on every sweep while the megaphone is active.
            if (plugin.isMegaphone(name)) showActionBarHint(player);
            if (dvs != null) dvs.sendVoiceState(player);
        }
        return shouldNudge;
    }

    /**
     * Counts consecutive samples, and a sample of the opposite kind resets the other counter. When
     * off, active samples raise onCount to 1 (still false) and then 2 (true). When on, inactive
     * samples raise offCount to 1 and 2 (still true) and then 3 (false).
     */
    static boolean applyHysteresis(PlayerAudioFlags s, boolean rawActive) {
        if (rawActive) {
            s.offCount = 0;
            if (s.hysteresis) s.onCount = 0; else if (++s.onCount >= 2) { s.hysteresis = true; s.onCount = 0; }
            return s.hysteresis;
        }
        s.onCount = 0;
        if (!s.hysteresis) { s.offCount = 0; return false; }
        if (++s.offCount >= 3) { s.hysteresis = false; s.offCount = 0; }
        return s.hysteresis;
    }

    /**
     * Reports active when the raw signal is present, or when the player is already in hysteresis
     * and now is before the deadline.
     */
    static boolean isHoldActive(PlayerAudioFlags state, boolean rawActive, long now,
                                long uiRefreshDeadline) {
        return rawActive || (state.hysteresis && now < uiRefreshDeadline);
    }

    /**
     * A null, NaN, infinite, zero or negative level does not count as presence.
     */
    static boolean hasLevel(boolean active, Double level) {
        return active || (level != null && !level.isNaN() && !level.isInfinite()
                && level.doubleValue() > 0.0D);
    }

    /**
     * Adopts the reported mute only when the player is present, not latched and has no running
     * counter; otherwise keeps the previous value.
     */
    static boolean resolveSelfMuted(boolean previous, boolean refreshPresent, boolean reportedMuted,
                                    boolean latched, int ttl) {
        return refreshPresent && !latched && ttl <= 0 ? reportedMuted : previous;
    }

    /**
     * Latch always wins. A running counter keeps the manually set selfMuted. Otherwise the
     * reported mute applies, and selfMuted also counts for direct-server or external clients.
     */
    static boolean resolveMuted(boolean reportedMuted, boolean sfuOrNative, boolean latched,
                                boolean selfMuted, int ttl) {
        if (latched) return true;
        if (ttl > 0) return selfMuted;
        return reportedMuted || (sfuOrNative && selfMuted);
    }

    /**
     * Returns a new mutable set, which the sweep later adds to. Null entries and names that
     * normalize to "" (for example "__") are dropped.
     */
    private static Set<String> normalizeNames(Set<String> names) {
        Set<String> out = new HashSet<>();
        if (names == null) return out;
        for (String name : names) {
            String key = normalizeKey(name == null ? "" : name);
            if (!key.isEmpty()) out.add(key);
        }
        return out;
    }

    /**
     * Keys that collide after normalization keep the highest level: "Bob"=0.2 and "bob_"=0.5 give
     * "bob"=0.5. Null values are skipped.
     */
    private static Map<String, Double> normalizeLevels(Map<String, Double> levels) {
        Map<String, Double> out = new HashMap<>();
        if (levels == null) return out;
        for (Map.Entry<String, Double> entry : levels.entrySet()) {
            String key = normalizeKey(entry.getKey() == null ? "" : entry.getKey());
            Double level = entry.getValue();
            if (key.isEmpty() || level == null) continue;
            Double old = out.get(key);
            if (old == null || level > old) out.put(key, level);
        }
        return out;
    }

    public void showActionBarHint(Player p) {
        if (isBedrockPlayer(p) || isUsingExternalUi(p)) {
            // Bedrock players and external UI clients get no action bar hint.
        } else {
            // Drawn from the "vcmc" font in the minecraft namespace, which the server resource
            // pack provides.
            p.sendActionBar(net.kyori.adventure.text.Component.text("\ue710").style(net.kyori.adventure.text.format.Style.style().font(net.kyori.adventure.key.Key.key("minecraft", "vcmc")).build()));
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // Speaking hold + score
    // ═══════════════════════════════════════════════════════════════

    private void updateNameTagState(Player player, double level, boolean connected, boolean muted, boolean deafened) {
        // Holds speaking for 750 ms after the last speaking sample, but only while the player is
        // connected, unmuted and undeafened. A sample at t=1000 keeps the flag true at 1500 and
        // false at 1800; muting clears the hold at once.
        String name = normalizeKey(player.getName());
        PlayerAudioFlags state = getOrCreateState(name);
        long now = System.currentTimeMillis();
        boolean current = VoiceDisplay.speakingFromLevel(level, connected, muted, deafened);
        if (current) {
            state.holdUntil = now + 750;
        } else if (connected && !muted && !deafened) {
            current = now < state.holdUntil;
        } else {
            state.holdUntil = 0;
        }

        // Stored even with icons disabled, so isSpeaking and applyVoiceState still see it.
        Boolean old = speaking.put(name, current);
        if (!isIconsEnabled()) return;

        String nametag = VoiceDisplay.nametagIcon(plugin.settingNametagMicOnlyWhileSpeaking, connected, muted, deafened, current);
        String tab = plugin.settingShowTabIcons ? VoiceDisplay.tabIcon(connected, muted, deafened, current) : "";
        // Also redraws when the stored team or tab state differs from what would be shown, not
        // only when speaking changes.
        if (old == null || old != current || needsDisplayUpdate(player, nametag, tab)) {
            updateDisplay(player, nametag, tab);
        }
    }

    /**
     * Skips scheduling when a task for the same expiry is already pending. The delay rounds up to
     * ticks: 120 ms gives (120+49)/50 = 3 ticks, and at least 1 tick is used.
     */
    private void scheduleExpiry(final Player p, final String name, long expiry) {
        Long prev = pendingUpdates.get(name);
        if (prev != null && prev == expiry) return;

        pendingUpdates.put(name, expiry);
        long delayMs = Math.max(1, expiry - System.currentTimeMillis());
        long delayTicks = (delayMs + 49) / 50;

        plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
            public void run() {
                Long cur = pendingUpdates.get(name);
                // A newer positive score removes the pending entry, so a superseded task stops
                // here.
                if (cur == null || cur != expiry) return;
                if (!p.isOnline()) { pendingUpdates.remove(name); return; }
                long now2 = System.currentTimeMillis();
                if (now2 < expiry) {
                    // The entry is removed before rescheduling; otherwise scheduleExpiry would see
                    // the same expiry and return without scheduling.
                    pendingUpdates.remove(name);
                    scheduleExpiry(p, name, expiry);
                    return;
                }
                pendingUpdates.remove(name);
                // By now the hold has passed, so updateScore takes its clearing branch and writes
                // 0.
                updateScore(p, 0, false);
            }
        }, delayTicks);
    }

    /**
     * Clamps to -3..100. Negative scores drop any hold, and positive ones set a 1000 ms hold. A
     * non-immediate zero within the hold keeps the last stored score and schedules the clear: 40
     * at t=0, then 0 at t=300, keeps 40 and writes 0 about 14 ticks later.
     */
    private void updateScore(Player player, int score, boolean immediate) {
        String name = normalizeKey(player.getName());
        int normalized = Math.max(-3, Math.min(100, score));
        long now = System.currentTimeMillis();
        long expiry = levelExpiry.getOrDefault(name, 0L);
        if (normalized < 0) {
            levelExpiry.remove(name);
            pendingUpdates.remove(name);
        } else if (normalized > 0) {
            levelExpiry.put(name, now + 1000);
            pendingUpdates.remove(name);
        } else {
            if (!immediate && now < expiry) {
                normalized = scores.containsKey(name) ? scores.get(name) : 0;
                scheduleExpiry(player, name, expiry);
            } else {
                levelExpiry.remove(name);
                pendingUpdates.remove(name);
            }
        }

        // A missing stored score never equals, so the first value is always written.
        if (Integer.valueOf(normalized).equals(scores.get(name))) return;
        try {
            Scoreboard main = plugin.getServer().getScoreboardManager().getMainScoreboard();
            Objective objective = main.getObjective("vcmc_voice");
            // The objective is created lazily on the main scoreboard with a dummy criterion.
            if (objective == null) objective = main.registerNewObjective("vcmc_voice", "dummy", "VCMC Voice");
            objective.getScore(player.getName()).setScore(normalized);
            // Recorded only after a successful write, so a failed write is retried on the next
            // call.
            scores.put(name, normalized);
        } catch (Throwable t) {
            plugin.getLogger().warning("[VCMC] Could not update vcmc_voice: " + t.getMessage());
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // Latch / forced state
    // ═══════════════════════════════════════════════════════════════

    public void setLatched(Player player, boolean val) {
        // Unlatching restores muted from selfMuted. The new state is then pushed to displays and
        // the direct server at once instead of waiting for a sweep.
        PlayerAudioFlags state = getOrCreateState(normalizeKey(player.getName()));
        state.latched = val;
        if (!val) state.muted = state.selfMuted;
        state.forceMuteTicks = 3;
        pushState(player, state);
        DirectVoiceServer dvs = plugin.getDirectVoiceServer();
        if (dvs != null) dvs.sendVoiceState(player);
    }

    public void setSelfMuted(Player player, boolean val) {
        // The 3-tick counter makes resolveSelfMuted and resolveMuted keep this manual value over
        // the reported one.
        PlayerAudioFlags state = getOrCreateState(normalizeKey(player.getName()));
        state.selfMuted = val;
        state.muted = val;
        state.selfMuteTicks = 3;
        pushState(player, state);
        DirectVoiceServer dvs = plugin.getDirectVoiceServer();
        if (dvs != null) dvs.sendVoiceState(player);
    }

    public void setServerDeafened(Player player, boolean val) {
        // The effective deafen flag is recomputed from both sources so clearing server deafen
        // leaves a client deafen in place.
        PlayerAudioFlags state = getOrCreateState(normalizeKey(player.getName()));
        state.serverDeafened = val;
        state.effectiveDeafened = val || state.deafened;
        state.forceDeafenTicks = 3;
        pushState(player, state);
        DirectVoiceServer dvs = plugin.getDirectVoiceServer();
        if (dvs != null) dvs.sendVoiceState(player);
    }

    public void setDeafened(Player player, boolean val) {
        // Starting the counter stops non-external sweeps from reading deafen back from the
        // reported set until it expires.
        PlayerAudioFlags state = getOrCreateState(normalizeKey(player.getName()));
        state.deafened = val;
        state.effectiveDeafened = val || state.serverDeafened;
        state.selfDeafenTicks = 3;
        pushState(player, state);
        DirectVoiceServer dvs = plugin.getDirectVoiceServer();
        if (dvs != null) dvs.sendVoiceState(player);
    }

    public void setDeafenedIfChanged(Player player, boolean val) {
        // Returns for a null or offline player, or when the value is unchanged, so the counter is
        // not restarted needlessly.
        if (player == null || !player.isOnline()) return;
        PlayerAudioFlags state = getOrCreateState(normalizeKey(player.getName()));
        if (state.deafened == val) return;
        state.deafened = val;
        state.effectiveDeafened = val || state.serverDeafened;
        state.selfDeafenTicks = 3;
        pushState(player, state);
        DirectVoiceServer dvs = plugin.getDirectVoiceServer();
        if (dvs != null) dvs.sendVoiceState(player);
    }

    public void forceResourcePack(Player player) {
        if (player == null || !player.isOnline() || isBedrockPlayer(player)) return;
        updateResourcePack(player);
        // Clearing the last state lets the next non-forced apply re-send the display; the pack
        // itself is sent only if its variant differs from the one recorded.
        lastStates.remove(player.getUniqueId().toString());
    }

    /**
     * Derives state from the flags alone, without hysteresis. Deafened implies muted; for example,
     * connected and latched gives "off" and score -1. Speaking is reset, and the zero score is
     * written immediately, dropping any hold.
     */
    private void pushState(Player player, PlayerAudioFlags state) {
        if (player == null || !player.isOnline()) return;
        boolean connected = isConnected(player);
        boolean mutedNow = connected && (state.muted || state.selfMuted || state.latched);
        boolean deafenedNow = connected && (state.effectiveDeafened || state.deafened || state.serverDeafened);
        if (deafenedNow) mutedNow = true;
        speaking.put(normalizeKey(player.getName()), false);
        applyVoiceState(player, !connected ? "disconnected" : deafenedNow ? "deafened" : mutedNow ? "off" : "on", true);
        updateScore(player, !connected ? -2 : deafenedNow ? -3 : mutedNow ? -1 : 0, true);
    }

    // ═══════════════════════════════════════════════════════════════
    // Display
    // ═══════════════════════════════════════════════════════════════

    private void setVoiceState(Player player, String state) { applyVoiceState(player, state, false); }

    /**
     * Non-forced calls return when the state equals the last one applied; forced calls always
     * re-send. Bedrock players get a title, others an action-bar glyph, and both are skipped for
     * external-UI players or when titles are off.
     */
    private void applyVoiceState(Player player, String state, boolean force) {
        String uuid = player.getUniqueId().toString();
        if (!force && state.equals(lastStates.get(uuid))) return;
        lastStates.put(uuid, state);
        String icon = state.equals("on") ? VoiceDisplay.ICON_ON : state.equals("off") ? VoiceDisplay.ICON_MUTED : state.equals("deafened") ? VoiceDisplay.ICON_DEAFENED : VoiceDisplay.ICON_DISCONNECTED;
        if (plugin.settingShowTitles && !isUsingExternalUi(player)) {
            if (isBedrockPlayer(player)) {
                String title = state.equals("on") ? "vcmc_on;" : state.equals("off") ? "vcmc_off;" : state.equals("deafened") ? "vcmc_deaf;" : "vcmc_di;";
                player.sendTitle(title, "", 0, 20, 5);
            } else {
                player.sendActionBar(net.kyori.adventure.text.Component.text(icon).style(net.kyori.adventure.text.format.Style.style().font(net.kyori.adventure.key.Key.key("minecraft", "vcmc")).build()));
            }
        }
        if (isIconsEnabled()) {
            boolean connected = !state.equals("disconnected");
            boolean mt = state.equals("off");
            boolean df = state.equals("deafened");
            // The speaking part comes from the stored hold flag and only counts while the player
            // is connected, unmuted and undeafened.
            boolean spk = connected && !mt && !df
                    && Boolean.TRUE.equals(speaking.get(normalizeKey(player.getName())));
            updateDisplay(player,
                    VoiceDisplay.nametagIcon(plugin.settingNametagMicOnlyWhileSpeaking, connected, mt, df, spk),
                    plugin.settingShowTabIcons ? VoiceDisplay.tabIcon(connected, mt, df, spk) : "");
        } else {
            clearDisplay(player);
        }
    }

    /**
     * Clearing the caches makes the next sweep redraw every player. When icons are off, existing
     * displays are removed now.
     */
    public void refreshAllPlayers() {
        refreshScoreboards();
        lastStates.clear();
        speaking.clear();
        if (!isIconsEnabled())
            for (Player player : plugin.getServer().getOnlinePlayers()) clearDisplay(player);
    }

    private void updateDisplay(Player player, String nameTag, String tabIcon) {
        // Writes the team entry on every tracked scoreboard, not just the main one.
        ScoreboardTeams.updateEntry(getScoreboards(), player.getName(), uniqueEntryId(player), nameEntryId(player), nameTag);
        updateTabName(player, tabIcon);
    }

    private void updateTabName(Player player, String tabIcon) {
        // Bedrock players' tab names are never changed.
        if (isBedrockPlayer(player)) return;
        String name = normalizeKey(player.getName());
        if (tabIcon.isEmpty()) {
            tabIcons.put(name, "");
            // Resets the list name only if this class had replaced it, leaving names set elsewhere
            // alone.
            if (customListNames.remove(name)) player.playerListName(null);
            return;
        }
        player.playerListName(Component.text(tabIcon).append(Component.text(player.getName())));
        customListNames.add(name);
        tabIcons.put(name, tabIcon);
    }

    private void clearDisplay(Player player) {
        ScoreboardTeams.clearEntry(getScoreboards(), player.getName(), uniqueEntryId(player), nameEntryId(player));
        String name = normalizeKey(player.getName());
        tabIcons.remove(name);
        // As in updateTabName, only a tab name this class replaced is reset, and Bedrock players
        // are skipped.
        if (!isBedrockPlayer(player) && customListNames.remove(name)) player.playerListName(null);
    }

    private boolean needsDisplayUpdate(Player player, String nameTag, String tabIcon) {
        if (ScoreboardTeams.entryDiffers(getScoreboards(), player.getName(), uniqueEntryId(player), nameEntryId(player), nameTag)) return true;
        if (!isBedrockPlayer(player)) {
            // A missing stored icon counts as different, so the first check after a clear always
            // redraws.
            String old = tabIcons.get(normalizeKey(player.getName()));
            if (old == null || !old.equals(tabIcon)) return true;
        }
        return false;
    }

    private Set<Scoreboard> getScoreboards() {
        // Filled lazily, so display calls made before the first sweep still reach the boards.
        if (scoreboards.isEmpty()) refreshScoreboards();
        return scoreboards;
    }

    private void refreshScoreboards() {
        // The identity-based set counts a board shared by many players, such as the main one, only
        // once.
        Set<Scoreboard> found = Collections.newSetFromMap(new IdentityHashMap<Scoreboard, Boolean>());
        found.add(plugin.getServer().getScoreboardManager().getMainScoreboard());
        for (Player player : plugin.getServer().getOnlinePlayers()) found.add(player.getScoreboard());
        scoreboards = found;
    }

    private String uniqueEntryId(Player player) {
        // "vi" plus the first 14 hex digits of the dashless UUID, 16 characters in all; for
        // example "vi123e4567e89b12".
        String id = player.getUniqueId().toString().replace("-", "");
        return "vi" + id.substring(0, Math.min(14, id.length()));
    }
    private String nameEntryId(Player player) {
        // "vc" plus at most 14 characters of the name, for example "vcSteve".
        String n = player.getName();
        return "vc" + n.substring(0, Math.min(14, n.length()));
    }

    /**
     * Both settings must be on for name-tag and tab icons to be drawn.
     */
    private boolean isIconsEnabled() { return plugin.settingShowIcons && plugin.settingNativeNameIcons; }
    private boolean isUsingExternalUi(Player player) {
        DirectVoiceServer dvs = plugin.getDirectVoiceServer();
        // True when the direct server holds a native session or the interop layer reports an
        // external UI.
        return (dvs != null && dvs.hasNativeSession(player)) || player != null && plugin.getVoiceInterop().usesExternalUi(player.getUniqueId());
    }

    private void updateResourcePack(Player player) {
        if (player == null || !player.isOnline() || isBedrockPlayer(player)) return;
        ResourcePackServer rp = plugin.getRpManager();
        if (rp == null) return;
        // Selects the pack variant for external-UI players. An empty URL or hash below means
        // nothing is sent.
        boolean svcPack = VoiceDisplay.resolveExternalUi(false,
                plugin.getVoiceInterop().usesExternalUi(player.getUniqueId()));
        String url = rewriteLoopbackUrl(player, rp.selectPackUrl(svcPack));
        String hash = rp.selectPackHash(svcPack);
        if (url.isEmpty() || hash.isEmpty()) return;
        applyResourcePack(player, svcPack, url, hash, resourcePackState);
    }

    /**
     * Sends the pack only the first time or when the variant changes; entries are keyed by UUID
     * string.
     */
    static void applyResourcePack(Player player, boolean svcPack, String url, String hash,
                                  Map<String, Boolean> states) {
        String key = player.getUniqueId().toString();
        Boolean previous = states.get(key);
        if (previous != null && previous == svcPack) return;
        player.setResourcePack(url, hash);
        states.put(key, svcPack);
    }

    public boolean isConnected(Player player) {
        PlayerAudioFlags state = player == null ? null : getState(normalizeKey(player.getName()));
        DirectVoiceServer dvs = plugin.getDirectVoiceServer();
        // Any one source is enough: a CONNECTED entry, a direct-server connection or an external
        // client.
        return (state != null && state.connectionState == ConnectionState.CONNECTED) ||
               (dvs != null && dvs.isVoiceConnected(player)) ||
               (player != null && plugin.getVoiceInterop().isExternalClient(player.getUniqueId()));
    }

    /**
     * False when not connected. latched and selfMuted count only for direct-server or external
     * clients, matching resolveMuted.
     */
    public boolean isMuted(Player player) {
        PlayerAudioFlags state = player == null ? null : getState(normalizeKey(player.getName()));
        if (state == null || !isConnected(player)) return false;
        DirectVoiceServer dvs = plugin.getDirectVoiceServer();
        return state.muted ||
               (dvs != null && dvs.isVoiceConnected(player) && (state.latched || state.selfMuted)) ||
               (plugin.getVoiceInterop().isExternalClient(player.getUniqueId()) && (state.latched || state.selfMuted));
    }

    public boolean isDeafened(Player player) {
        PlayerAudioFlags state = player == null ? null : getState(normalizeKey(player.getName()));
        // Any of the three deafen flags counts, but only while connected.
        return state != null && isConnected(player) && (state.effectiveDeafened || state.deafened || state.serverDeafened);
    }

    public String getTabIcon(Player player) {
        // Needs both the tab-icon setting and settingShowIcons, which getIcon checks.
        return plugin.settingShowTabIcons ? getIcon(player) : "";
    }

    /**
     * Combines the stored hold flag with the live connection, mute and deafen checks.
     */
    public boolean isSpeaking(Player player) {
        return player != null && isConnected(player) && !isMuted(player) && !isDeafened(player)
                && Boolean.TRUE.equals(speaking.get(normalizeKey(player.getName())));
    }
    public int getScore(Player player) {
        if (player == null) return 0;
        Integer score = scores.get(normalizeKey(player.getName()));
        // Negative scores are status codes, so they are reported as 0.
        return score != null && score >= 0 ? score : 0;
    }

    public String getVoiceStatus(Player player) {
        // Checks run in priority order: disconnected, deafened, muted, then speaking or idle.
        if (!isConnected(player)) return "disconnected";
        if (isDeafened(player)) return "deafened";
        if (isMuted(player)) return "muted";
        return isSpeaking(player) ? "speaking" : "idle";
    }

    public String getNametagIcon(Player player) {
        // Only settingShowIcons is checked here, not the native-name-icon setting used for
        // drawing.
        return player == null || !player.isOnline() || !plugin.settingShowIcons ? ""
                : VoiceDisplay.nametagIcon(plugin.settingNametagMicOnlyWhileSpeaking, isConnected(player), isMuted(player), isDeafened(player), isSpeaking(player));
    }

    private String getIcon(Player player) {
        return player == null || !player.isOnline() || !plugin.settingShowIcons ? ""
                : VoiceDisplay.tabIcon(isConnected(player), isMuted(player), isDeafened(player), isSpeaking(player));
    }

    private String rewriteLoopbackUrl(Player player, String url) {
        try {
            if (!player.getAddress().getAddress().isLoopbackAddress()) return url;
            return url.replaceFirst("//[^:/]+", "//localhost");
        } catch (Exception e) { return url; }
    }

    private boolean isBedrockPlayer(Player player) {
        // Geyser decides when it is available; if that call throws, the check falls back to a "."
        // name prefix.
        if (plugin.isGeyserAvailable()) {
            try { return GeyserBridge.isBedrock(player); } catch (Throwable t) { /* fall back to the name check */ }
        }
        return player.getName().startsWith(".");
    }

    /**
     * Lowercases with the default locale, then removes every character outside a-z and 0-9:
     * "Steve_01" becomes "steve01". Names differing only in case or symbols, such as "a_b" and
     * "ab", share a key.
     */
    public static String normalizeKey(String name) {
        return name.toLowerCase().replaceAll("[^a-z0-9]", "");
    }

}
