package com.nortenor.vcmc;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class PlayerManager implements Listener {

    // delay before sending the resource pack to a joining player
    private static final int RESOURCE_PACK_DELAY_TICKS = 40;

    private final VCMCPlugin plugin;
    private final Map<String, PlayerState> playerStates = new ConcurrentHashMap<>();
    private final Map<String, String> statusByUuid = new ConcurrentHashMap<>();
    private final Map<String, Boolean> speakingByName = new ConcurrentHashMap<>();

    private final Map<String, Long> graceUntil = new ConcurrentHashMap<>();
    private final Map<String, Long> scheduledTimes = new ConcurrentHashMap<>();
    private final Map<String, Integer> voiceScores = new ConcurrentHashMap<>();

    private final Set<String> listNameEdited = ConcurrentHashMap.newKeySet();
    private final Map<String, String> playerListPrefixes = new ConcurrentHashMap<>();
    private final Map<String, Boolean> resourcePackExternal = new ConcurrentHashMap<>();

    public PlayerManager(VCMCPlugin plugin) { this.plugin = plugin; }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        playerStates.put(normalizeKey(player.getName()), new PlayerState());
        plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
                @Override
                public void run() {
                    if (player.isOnline()
                            && plugin.getGroupManager() != null) {
                        plugin.getGroupManager().handleJoin(player);
                    }
                }
            }, 1L);

        ResourcePackManager rp = VCMCPlugin.getInstance().getRpManager();
        if (rp != null && !rp.getPacks().isEmpty()) {
            if (!isBedrockPlayer(player)) {
                plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
                        @Override
                        public void run() {
                            if (player.isOnline())
                                sendResourcePack(player);
                        }
                    }, RESOURCE_PACK_DELAY_TICKS);
                }
            }
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            Player player = event.getPlayer();
            String key = normalizeKey(player.getName());
            playerStates.remove(key);
            if (plugin.getGroupManager() != null) {
                plugin.getGroupManager().handleQuit(key);
            }
            plugin.removePlayerConfig(key);
            plugin.clearMegaphone(key);
            if (plugin.getSfxManager() != null) {
                plugin.getSfxManager().clearPlayer(key);
            }
            statusByUuid.remove(player.getUniqueId().toString());
            speakingByName.remove(key);
            graceUntil.remove(key);
            scheduledTimes.remove(key);
            voiceScores.remove(key);
            resourcePackExternal.remove(player.getUniqueId().toString());
            removePlayerDisplay(player);
        }

        @EventHandler
        public void onResourcePackStatus(PlayerResourcePackStatusEvent event) {
            if (event.getStatus() == PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED) {
                refreshVoiceState(event.getPlayer());
            }
        }

        public void refreshVoiceState(Player player) {
            PlayerState state = getState(normalizeKey(player.getName()));
            if (state == null) return;

            String statusString = "disconnected";

            if (state.state == PlayerState.ConnectionState.CONNECTED) {
                statusString = (state.deafened || state.serverDeafened || state.selfDeafened) ? "deafened" : ((state.muted || state.localMuted || state.muteRequested) ? "off" : "on");
            }

            applyStatus(player, statusString, true);
        }

        public PlayerState getState(String key) { return playerStates.get(key); }

        public PlayerState getOrCreateState(String key) {
            return playerStates.computeIfAbsent(key, k -> new PlayerState());
        }

        public void resetVoiceStates() {
            for (PlayerState state : playerStates.values()) {
                state.state = PlayerState.ConnectionState.PENDING;
                state.reported = false;
                state.disconnectNotified = false;
                state.connectedAt = 0L;
                state.muted = false;
                state.localMuted = false;
                state.localMutePending = 0;
                state.deafened = false;
                state.serverDeafened = false;
                state.serverDeafenPending = 0;
                state.selfDeafened = false;
                state.selfDeafenPending = 0;
                state.lastX = Integer.MIN_VALUE;
                state.lastY = Integer.MIN_VALUE;
                state.lastZ = Integer.MIN_VALUE;
                state.lastIndex = -1;
            }
            statusByUuid.clear();
            speakingByName.clear();
            graceUntil.clear();
            scheduledTimes.clear();
            voiceScores.clear();
            connectedSnapshot = null;
        }

        private Set<String> connectedSnapshot;

        public boolean updateVoiceStates(Set<String> connectedNames,
                                         Set<String> mutedNames, Set<String> deafenedNames, Map<String, Double> voiceLevels, boolean authoritative) {
            // when set, players missing from the report keep their last connected state
            connectedNames = new HashSet<>(connectedNames);
            mutedNames = new HashSet<>(mutedNames);
            deafenedNames = new HashSet<>(deafenedNames);

            if (authoritative) {
                if (connectedSnapshot == null) {
                    connectedSnapshot = new HashSet<>();
                    for (Map.Entry<String, PlayerState> e : playerStates.entrySet()) {
                        if (e.getValue().state == PlayerState.ConnectionState.CONNECTED)
                            connectedSnapshot.add(e.getKey());
                    }
                }

                for (String player : new HashSet<>(connectedSnapshot)) {
                    if (connectedNames.contains(player)) {
                        connectedSnapshot.remove(player);
                    } else {
                        connectedNames.add(player);

                        PlayerState st = playerStates.get(player);
                        if (st != null && st.muted)
                            mutedNames.add(player);
                        if (st != null && st.serverDeafened)
                            deafenedNames.add(player);
                    }
                }
            } else {
                connectedSnapshot = null;
            }

            boolean connectionChanged = false;
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                String key = normalizeKey(player.getName());
                PlayerState state = getOrCreateState(key);

                boolean wasConnected =
                    state.state == PlayerState.ConnectionState.CONNECTED;

                boolean reportedByClient = connectedNames.contains(key);
                if (!state.reported && reportedByClient)
                    state.lastX = Integer.MIN_VALUE;
                state.reported = reportedByClient;

                DirectVoiceServer dvs = plugin.getDirectVoiceServer();
                boolean direct = dvs != null && dvs.isConnected(player);
                VoiceInterop interop = plugin.getVoiceInterop();
                boolean external =
                    interop != null && interop.isExternalClient(player.getUniqueId());
                boolean connected = reportedByClient || direct || external;

                boolean reportedMuted = mutedNames.contains(key);
                state.localMuted = resolveLatched(
                    state.localMuted, reportedByClient, reportedMuted, state.muteRequested, state.localMutePending);
                boolean muted = reportedMuted
                    || ((direct || external) && (state.muteRequested || state.localMuted));
                if (external) {
                    boolean externalDeafened =
                        interop.isExternalDeafened(player.getUniqueId());
                    if (state.serverDeafened != externalDeafened) {
                        state.serverDeafened = externalDeafened;
                        state.serverDeafenPending = 3;
                    }
                } else if (state.serverDeafenPending <= 0) {
                    state.serverDeafened = deafenedNames.contains(key);
                }
                boolean deafened = state.serverDeafened || state.selfDeafened;
                // Keep a just-toggled local mute authoritative
                // while its attempts converge
                if (state.localMutePending > 0)
                    muted = state.localMuted;
                if (state.serverDeafenPending > 0)
                    deafened = state.serverDeafened || state.selfDeafened;

                if (!wasConnected && connected) {
                    connectionChanged = true;
                    state.state = PlayerState.ConnectionState.CONNECTED;
                    state.disconnectNotified = false;
                    state.connectedAt = System.currentTimeMillis();
                    state.muted = muted;
                    state.deafened = deafened;
                    state.lastX = Integer.MIN_VALUE;
                    if (!usesVoiceUi(player)) {
                        player.sendMessage(Messages.get(player, "connected"));
                    }
                    applyStatus(player, deafened ? "deafened" : (muted ? "off" : "on"), true);
                } else if (wasConnected && !connected) {
                    state.state = PlayerState.ConnectionState.PENDING;
                    state.disconnectNotified = true;
                    state.connectedAt = 0L;
                    state.muted = false;
                    state.deafened = false;
                    state.lastX = Integer.MIN_VALUE;
                    plugin.removePlayerConfig(key);
                    boolean wasMegaphone = plugin.isMegaphone(key);
                    plugin.clearMegaphone(key);
                    setStatus(player, "disconnected");
                    if (wasMegaphone) {
                        plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
                                @Override
                                public void run() {
                                    if (player.isOnline() && !usesVoiceUi(player)) {
                                        player.sendTitle("vcmc_meg_off;", "", 0, 20, 5);
                                    }
                                }
                            }, 1L);
                    }
                    if (!usesVoiceUi(player)) {
                        player.sendMessage(Messages.get(player, "app_disconnected"));
                    }
                } else if (!connected) {
                    boolean fresh = !isBedrockPlayer(player)
                        && System.currentTimeMillis() - state.createdAt < 2000L;
                    if (!state.disconnectNotified && !fresh) {
                        state.disconnectNotified = true;
                        setStatus(player, "disconnected");
                        if (!usesVoiceUi(player)) {
                            player.sendMessage(
                                Messages.get(player, "not_in_app"));
                        }
                    }
                } else {
                    state.muted = muted;
                    state.deafened = deafened;
                    setStatus(player, deafened ? "deafened" : (muted ? "off" : "on"));
                }

                double level =
                    voiceLevels.containsKey(key) ? voiceLevels.get(key) : 0.0;
                if (direct && dvs != null) {
                    level = Math.max(level, dvs.getVoiceLevel(player));
                }
                if (external && interop != null) {
                    level =
                        Math.max(level, interop.getVoiceLevel(player.getUniqueId()));
                }
                updateNametag(player, level, connected, muted, deafened);

                int score =
                    !connected ? -2 : deafened ? -3 : muted ? -1 : (int) Math.round(level);
                updateScore(player, score, !connected || muted);
                if (plugin.isMegaphone(key)) {
                    sendActionBarHint(player);
                }
                if (dvs != null) {
                    dvs.syncPlayer(player);
                }
            }
            return connectionChanged;
        }

        static boolean resolveLatched(
                boolean current, boolean reportedConnected,
                boolean reportedMuted, boolean muteRequested, int pending) {
            return (!reportedConnected || muteRequested || pending > 0)
                ? current : reportedMuted;
        }

        public void sendActionBarHint(Player player) {
            if (isBedrockPlayer(player) || usesVoiceUi(player)) return;

            player.sendActionBar(
                net.kyori.adventure.text.Component.text("\uE710")
                    .style(net.kyori.adventure.text.format.Style.style()
                        .font(net.kyori.adventure.key.Key.key("minecraft", "vcmc"))
                        .build()));
        }

        private void updateNametag(Player player, double level, boolean connected,
                                   boolean muted, boolean deafened) {
            String key = normalizeKey(player.getName());
            boolean isSpeakingForIcon =
                VoiceIcons.isSpeaking(level, connected, muted, deafened);

            Boolean previous = speakingByName.put(key, isSpeakingForIcon);
            if (!isNativeNameEnabled()) return;
            String nametagIcon = VoiceIcons.getNametagIcon(plugin.settingNametagMicOnlyWhileSpeaking, connected, muted, deafened, isSpeakingForIcon);
            String tabIcon = plugin.settingShowTabIcons
                ? VoiceIcons.getIcon(connected, muted, deafened, isSpeakingForIcon)
                : "";

            if (previous != null && previous == isSpeakingForIcon
                    && !needsTeamUpdate(player, nametagIcon, tabIcon)) return;

            updateTeamAndPrefix(player, nametagIcon, tabIcon);
        }

        private void scheduleVoiceTimeout(Player player, String key, long graceUntil) {
            Long existingTime = scheduledTimes.get(key);
            if (existingTime != null && existingTime == graceUntil) return;
            scheduledTimes.put(key, graceUntil);

            long delayMillis = Math.max(1L, graceUntil - System.currentTimeMillis());
            long delayTicks = Math.max(1L, (delayMillis + 49L) / 50L);

            plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
                    @Override public void run() {
                        Long activeTime = scheduledTimes.get(key);
                        if (activeTime == null || activeTime != graceUntil) return;

                        if (!player.isOnline()) {
                            scheduledTimes.remove(key);
                        } else if (System.currentTimeMillis() < graceUntil) {
                            scheduledTimes.remove(key);
                            scheduleVoiceTimeout(player, key, graceUntil);
                        } else {
                            scheduledTimes.remove(key);
                            updateScore(player, 0, false);
                        }
                    }
                }, delayTicks);
        }

        private void updateScore(Player player, int score, boolean immediate) {
            String key = normalizeKey(player.getName());

            int clamped = Math.max(-3, Math.min(100, score));
            long now = System.currentTimeMillis();
            long timeout =
                graceUntil.getOrDefault(key, 0L);

            if (clamped < 0) {
                graceUntil.remove(key);
                scheduledTimes.remove(key);
            } else if (clamped > 0) {
                graceUntil.put(key, now + 1000L);
                scheduledTimes.remove(key);
            } else if (immediate || now >= timeout) {
                graceUntil.remove(key);
                scheduledTimes.remove(key);
            } else {
                clamped =
                    voiceScores.containsKey(key) ? voiceScores.get(key) : 0;
                scheduleVoiceTimeout(player, key, timeout);
            }

            if (Integer.valueOf(clamped).equals(voiceScores.get(key))) return;

            try {
                Scoreboard sb = plugin.getServer().getScoreboardManager().getMainScoreboard();
                Objective obj = sb.getObjective("vcmc_voice");
                if (obj == null)
                    obj = sb.registerNewObjective("vcmc_voice", "dummy", "VCMC Voice");
                obj.getScore(player.getName()).setScore(clamped);
                voiceScores.put(key, clamped);
            } catch (Throwable e) {
                plugin.getLogger().warning("[VCMC] Could not update vcmc_voice: " + e.getMessage());
            }
        }

        public void setMuted(Player player, boolean muted) {
            PlayerState state = getOrCreateState(normalizeKey(player.getName()));
            state.muteRequested = muted;
            state.muteRequestPending = 3;
            applyStateSnapshot(player, state);

            DirectVoiceServer dvs = plugin.getDirectVoiceServer();
            if (dvs != null) dvs.syncPlayer(player);
        }

        public void setLocalMuted(Player player, boolean muted) {
            PlayerState state = getOrCreateState(normalizeKey(player.getName()));
            state.localMuted = muted;
            state.muted = muted;
            state.localMutePending = 3;
            applyStateSnapshot(player, state);

            DirectVoiceServer dvs = plugin.getDirectVoiceServer();
            if (dvs != null) dvs.syncPlayer(player);
        }

        public void setSelfDeafened(Player player, boolean deafened) {
            PlayerState state = getOrCreateState(normalizeKey(player.getName()));
            state.selfDeafened = deafened;
            state.deafened = deafened || state.serverDeafened;
            state.selfDeafenPending = 3;
            applyStateSnapshot(player, state);

            DirectVoiceServer dvs = plugin.getDirectVoiceServer();
            if (dvs != null) dvs.syncPlayer(player);
        }

        public void setServerDeafened(Player player, boolean deafened) {
            PlayerState state = getOrCreateState(normalizeKey(player.getName()));
            state.serverDeafened = deafened;
            state.deafened = deafened || state.selfDeafened;
            state.serverDeafenPending = 3;
            applyStateSnapshot(player, state);

            DirectVoiceServer dvs = plugin.getDirectVoiceServer();
            if (dvs != null) dvs.syncPlayer(player);
        }

        public void setDeafenedIfOnline(Player player, boolean deafened) {
            if (player == null || !player.isOnline()) return;

            PlayerState state = getOrCreateState(normalizeKey(player.getName()));
            if (state.serverDeafened == deafened) return;

            state.serverDeafened = deafened;
            state.deafened = deafened || state.selfDeafened;
            state.serverDeafenPending = 3;
            applyStateSnapshot(player, state);

            DirectVoiceServer dvs = plugin.getDirectVoiceServer();
            if (dvs != null) dvs.syncPlayer(player);
        }

        public void resetPlayerState(Player player) {
            if (player == null || !player.isOnline() || isBedrockPlayer(player)) return;
            sendResourcePack(player);
            statusByUuid.remove(player.getUniqueId().toString());
        }

        private void applyStateSnapshot(Player player, PlayerState state) {
            if (player == null || !player.isOnline()) return;

            boolean connected = isConnected(player);
            boolean muted = connected && (state.muted || state.localMuted || state.muteRequested);
            boolean deafened = connected && (state.deafened || state.serverDeafened || state.selfDeafened);
            if (deafened) muted = true;

            speakingByName.put(normalizeKey(player.getName()), false);
            applyStatus(player, !connected ? "disconnected" : (deafened ? "deafened" : (muted ? "off" : "on")), true);
            updateScore(player, !connected ? -2 : (deafened ? -3 : (muted ? -1 : 0)), true);
        }

        private void setStatus(Player player, String status) { applyStatus(player, status, false); }

        private void applyStatus(Player player, String status, boolean force) {
            String uuid = player.getUniqueId().toString();
            if (!force && status.equals(statusByUuid.get(uuid))) return;
            statusByUuid.put(uuid, status);

            String actionBarIcon = status.equals("on") ? "\uE700" : status.equals("off") ? "\uE701" : status.equals("deafened") ? "\uE705" : "\uE703";

            if (plugin.settingShowTitles && !usesVoiceUi(player)) {
                if (isBedrockPlayer(player)) {
                    String bedrockKey = status.equals("on") ? "vcmc_on;" : status.equals("off") ? "vcmc_off;" : status.equals("deafened") ? "vcmc_deaf;" : "vcmc_di;";
                    player.sendTitle(bedrockKey, "", 0, 20, 5);
                } else {
                    player.sendActionBar(net.kyori.adventure.text.Component.text(actionBarIcon).style(net.kyori.adventure.text.format.Style.style().font(net.kyori.adventure.key.Key.key("minecraft", "vcmc")).build()));
                }
            }

            if (isNativeNameEnabled()) {
                boolean connected = !status.equals("disconnected");
                boolean muted = status.equals("off");
                boolean deafened = status.equals("deafened");
                boolean speaking = connected && !muted && !deafened && Boolean.TRUE.equals(speakingByName.get(normalizeKey(player.getName())));
                updateTeamAndPrefix(player, VoiceIcons.getNametagIcon(plugin.settingNametagMicOnlyWhileSpeaking, connected, muted, deafened, speaking),
                    plugin.settingShowTabIcons ? VoiceIcons.getIcon(connected, muted, deafened, speaking) : "");
            } else {
                removePlayerDisplay(player);
            }
        }

        public void clearStatuses() {
            statusByUuid.clear();
            speakingByName.clear();
            if (!isNativeNameEnabled()) {
                for (Player player : plugin.getServer().getOnlinePlayers())
                    removePlayerDisplay(player);
            }
        }

        private void updateTeamAndPrefix(Player player, String nametag, String tab) {
            Scoreboard scoreboard = plugin.getServer().getScoreboardManager().getMainScoreboard();
            String teamName = getIdTeamName(player);

            // if another plugin has the player in their team leave them alone
            Team existing = scoreboard.getEntryTeam(player.getName());
            if (existing == null || isOwnTeam(existing, player)) {
                if (nametag.isEmpty()) {
                    clearOtherTeams(scoreboard, player, "");
                } else {
                    // remove player from our other teams
                    clearOtherTeams(scoreboard, player, teamName);

                    Team team = scoreboard.getTeam(teamName);
                    if (team == null) team = scoreboard.registerNewTeam(teamName);
                    team.addEntry(player.getName());
                    team.setPrefix(nametag + " ");
                }
            }

            updatePlayerListName(player, tab);
        }

        private void updatePlayerListName(Player player, String tab) {
            if (isBedrockPlayer(player)) return;

            String key = normalizeKey(player.getName());
            if (tab.isEmpty()) {
                playerListPrefixes.put(key, "");

                if (listNameEdited.remove(key))
                    player.playerListName(null);
                return;
            }

            player.playerListName(net.kyori.adventure.text.Component.text(tab + " ")
                .append(net.kyori.adventure.text.Component.text(player.getName())));
            listNameEdited.add(key);
            playerListPrefixes.put(key, tab);
        }

        private void clearOtherTeams(Scoreboard scoreboard, Player player, String keepTeamName) {
            String[] names = { getIdTeamName(player), getNameTeamName(player) };
            for (String name : names) {
                Team team = scoreboard.getTeam(name);
                if (team != null && !team.getName().equals(keepTeamName)
                        && team.hasEntry(player.getName())) {
                    team.removeEntry(player.getName());
                    if (team.getEntries().isEmpty()) team.unregister();
                }
            }
        }

        private void removePlayerDisplay(Player player) {
            Scoreboard scoreboard =
                plugin.getServer().getScoreboardManager().getMainScoreboard();
            clearOtherTeams(scoreboard, player, "");

            String key = normalizeKey(player.getName());
            playerListPrefixes.remove(key);
            if (!isBedrockPlayer(player) && listNameEdited.remove(key))
                player.playerListName(null);
        }

        private boolean needsTeamUpdate(Player p, String nametag, String tab) {
            Scoreboard scoreboard = plugin.getServer().getScoreboardManager().getMainScoreboard();
            Team existing = scoreboard.getEntryTeam(p.getName());

            // check if the player is overridden or changed icon
            if (nametag.isEmpty()) {
                if (existing != null && isOwnTeam(existing, p)) return true;
            } else if (existing == null || isOwnTeam(existing, p)) {
                if (existing == null || !existing.getName().equals(getIdTeamName(p))) return true;
                if (!existing.hasEntry(p.getName())) return true;
                if (!(nametag + " ").equals(existing.getPrefix())) return true;
            }

            if (!isBedrockPlayer(p)) {
                String stored =
                    playerListPrefixes.get(normalizeKey(p.getName()));

                if (stored == null || !stored.equals(tab)) return true;
            }
            return false;
        }

        private boolean isOwnTeam(Team team, Player player) {
            if (team == null) return false;
            String name = team.getName();
            return name.equals(getIdTeamName(player)) || name.equals(getNameTeamName(player));
        }

        private String getIdTeamName(Player p) {
            String clean = p.getUniqueId().toString().replace("-", "");
            return "vi" + clean.substring(0, Math.min(14, clean.length()));
        }

        private String getNameTeamName(Player p) {
            return "vc" + p.getName().substring(0, Math.min(14, p.getName().length()));
        }

        private boolean isNativeNameEnabled() {
            return plugin.settingShowIcons && plugin.settingNativeNameIcons;
        }

        private boolean usesVoiceUi(Player player) {
            DirectVoiceServer dvs = plugin.getDirectVoiceServer();
            return dvs != null && dvs.usesOwnUi(player)
                || player != null
                    && plugin.getVoiceInterop().usesExternalUi(player.getUniqueId());
        }

        private void sendResourcePack(Player player) {
            ResourcePackManager rp = plugin.getRpManager();
            if (rp == null)
                return;

            boolean external = plugin.getVoiceInterop()
                .usesExternalUi(player.getUniqueId());
            String url = rewriteLocalhost(
                player, rp.getUrl(external));
            String hash = rp.getHash(external);
            if (url.isEmpty() || hash.isEmpty())
                return;

            String uuid = player.getUniqueId().toString();
            Boolean previous = resourcePackExternal.put(uuid, external);
            if (previous != null && previous == external)
                return;
            player.setResourcePack(url, hash);
        }

        public boolean isConnected(Player player) {
            PlayerState state = player == null ? null : getState(normalizeKey(player.getName()));
            DirectVoiceServer dvs = plugin.getDirectVoiceServer();
            return (state != null && state.state == PlayerState.ConnectionState.CONNECTED)
                    || (dvs != null && dvs.isConnected(player))
                    || (player != null
                        && plugin.getVoiceInterop().isExternalClient(player.getUniqueId()));
        }

        public boolean isMuted(Player player) {
            PlayerState state = player == null ? null : getState(normalizeKey(player.getName()));
            if (state == null || !isConnected(player)) return false;
            DirectVoiceServer dvs = plugin.getDirectVoiceServer();
            return state.muted
                || (dvs != null && dvs.isConnected(player) && (state.muteRequested || state.localMuted))
                || (plugin.getVoiceInterop()
                    .isExternalClient(player.getUniqueId())
                    && (state.muteRequested || state.localMuted));
        }

        public boolean isDeafened(Player player) {
            PlayerState state = player == null ? null : getState(normalizeKey(player.getName()));
            return state != null && isConnected(player) && (state.deafened || state.serverDeafened || state.selfDeafened);
        }

        public String getTabIcon(Player player) {
            return plugin.settingShowTabIcons ? getIconString(player) : "";
        }

        public boolean isSpeaking(Player player) {
            return player != null
                && isConnected(player)
                && !isMuted(player)
                && !isDeafened(player)
                && Boolean.TRUE.equals(
                    speakingByName.get(normalizeKey(player.getName())));
        }

        public int getVoiceLevel(Player player) {
            if (player == null) return 0;

            Integer score = voiceScores.get(normalizeKey(player.getName()));
            return score != null && score >= 0 ? score : 0;
        }

        public String getVoiceStatusName(Player player) {
            if (!isConnected(player)) {
                return "disconnected";
            }
            if (isDeafened(player)) {
                return "deafened";
            }
            if (isMuted(player)) {
                return "muted";
            }
            return isSpeaking(player) ? "speaking" : "idle";
        }

        public String getNametagIcon(Player player) {
            if (player == null || !player.isOnline() || !plugin.settingShowIcons)
                return "";
            return VoiceIcons.getNametagIcon(plugin.settingNametagMicOnlyWhileSpeaking, isConnected(player), isMuted(player), isDeafened(player), isSpeaking(player));
        }

        private String getIconString(Player player) {
            if (player == null || !player.isOnline() || !plugin.settingShowIcons) return "";
            return VoiceIcons.getIcon(isConnected(player), isMuted(player), isDeafened(player), isSpeaking(player));
        }

        private String rewriteLocalhost(Player player, String url) {
            try {
                if (!player.getAddress().getAddress().isLoopbackAddress()) return url;
                return url.replaceFirst("//[^:/]+", "//localhost");
            } catch (Exception ignored) {
                return url;
            }
        }

        private boolean isBedrockPlayer(Player player) {
            if (plugin.isGeyserAvailable()) {
                try {
                    return GeyserBridge.isBedrock(player);
                } catch (Throwable ignored) {
                }
            }
            return player.getName().startsWith(".");
        }

        public static String normalizeKey(String name) {
            return name.toLowerCase().replaceAll("[^a-z0-9]", "");
        }
    }
