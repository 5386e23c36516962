package com.nortenor.vcmc.svc;

import com.nortenor.vcmc.GroupManager;
import com.nortenor.vcmc.PlayerState;
import com.nortenor.vcmc.PlayerManager;
import com.nortenor.vcmc.VCMCPlugin;
import com.nortenor.vcmc.VoiceInterop;
import com.nortenor.vcmc.VoicePolicyStore;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiosender.AudioSender;
import de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.JoinGroupEvent;
import de.maxhenkel.voicechat.api.events.LeaveGroupEvent;
import de.maxhenkel.voicechat.api.events.LocationalSoundPacketEvent;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.PlayerConnectedEvent;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;
import de.maxhenkel.voicechat.api.events.PlayerStateChangedEvent;
import de.maxhenkel.voicechat.api.events.SoundPacketEvent;
import de.maxhenkel.voicechat.api.events.StaticSoundPacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import de.maxhenkel.voicechat.api.packets.SoundPacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class SimpleVoiceChatBridge implements VoiceInterop, VoicechatPlugin {
    private static final long STREAM_IDLE_MILLIS = 30_000L;
    private static final long VCMC_SPEECH_RELEASE_MILLIS = 120L;
    private final VCMCPlugin plugin;
    private final boolean syncGroups;
    private final boolean serverSideEffects;
    private final Set<UUID> externalClients = ConcurrentHashMap.newKeySet();
    private final Set<UUID> installedClients = ConcurrentHashMap.newKeySet();
    private final Set<UUID> deafenedClients = ConcurrentHashMap.newKeySet();
    private final Set<UUID> appAudioAccepted = ConcurrentHashMap.newKeySet();
    private final Set<UUID> appAudioRejected = ConcurrentHashMap.newKeySet();
    private final Map<UUID, LevelStream> levels = new ConcurrentHashMap<UUID, LevelStream>();
    private final Map<UUID, OpusEncoder> webEncoders = new ConcurrentHashMap<UUID, OpusEncoder>();
    private final Map<UUID, AudioSender> appSenders = new ConcurrentHashMap<UUID, AudioSender>();
    private final Set<UUID> appSpeaking = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Long> appSilenceStartedMillis = new ConcurrentHashMap<UUID, Long>();
    private final Map<UUID, AtomicLong> appAudioSequences = new ConcurrentHashMap<UUID, AtomicLong>();
    private final Map<StreamKey, AudioStream> streams = new ConcurrentHashMap<StreamKey, AudioStream>();
    private final ThreadLocal<Boolean> injectingAppAudio = new ThreadLocal<Boolean>();
    private final ThreadLocal<Boolean> resendingProcessedAudio = new ThreadLocal<Boolean>();
    private final ThreadLocal<Boolean> syncingGroup = new ThreadLocal<Boolean>();
    private volatile VoicechatServerApi api;
    private volatile Map<UUID, UserState> users = Collections.emptyMap();
    private volatile Map<Integer, UUID> groupIds = Collections.emptyMap();
    private volatile Set<UUID> managedGroupIds = Collections.emptySet();
    private final Map<Integer, String> groupFingerprints = new HashMap<Integer, String>();
    private BukkitTask syncTask;

    private SimpleVoiceChatBridge(VCMCPlugin plugin) {
        this.plugin = plugin;
        this.syncGroups = plugin.getConfig().getBoolean("simple-voice-chat.sync-groups", true);
        this.serverSideEffects = plugin.getConfig().getBoolean("simple-voice-chat.server-side-effects", true);
    }

    public static VoiceInterop register(VCMCPlugin plugin) {
        BukkitVoicechatService service = Bukkit.getServicesManager().load(BukkitVoicechatService.class);
        if (service == null) {
            plugin.getLogger().warning("[VCMC/SVC] Simple Voice Chat did not expose its API service.");
            return VoiceInterop.NONE;
        }
        SimpleVoiceChatBridge bridge = new SimpleVoiceChatBridge(plugin);
        service.registerPlugin(bridge);
        plugin.getLogger().info("[VCMC/SVC] Optional Simple Voice Chat bridge registered.");
        return bridge;
    }

    @Override
    public String getPluginId() {
        return "vcmc";
    }

    @Override
    public void initialize(VoicechatApi api) {
    }

    @Override
    public void registerEvents(EventRegistration registrar) {
        registrar.registerEvent(VoicechatServerStartedEvent.class, this::serverStarted);
        registrar.registerEvent(VoicechatServerStoppedEvent.class, this::serverStopped);
        registrar.registerEvent(PlayerConnectedEvent.class, this::playerConnected);
        registrar.registerEvent(PlayerDisconnectedEvent.class, this::playerDisconnected);
        registrar.registerEvent(PlayerStateChangedEvent.class, this::playerStateChanged);
        registrar.registerEvent(MicrophonePacketEvent.class, this::microphonePacket);
        registerOptionalVoiceDistance(registrar);
        registrar.registerEvent(EntitySoundPacketEvent.class, this::entitySound);
        registrar.registerEvent(LocationalSoundPacketEvent.class, this::locationalSound);
        registrar.registerEvent(StaticSoundPacketEvent.class, this::staticSound);
        if (syncGroups) {
            registrar.registerEvent(JoinGroupEvent.class, this::joinedGroup);
            registrar.registerEvent(LeaveGroupEvent.class, this::leftGroup);
        }
    }

    private void serverStarted(VoicechatServerStartedEvent event) {
        api = event.getVoicechat();
        plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
            @Override
            public void run() {
                if (syncTask != null) {
                    syncTask.cancel();
                }
                syncTask = plugin.getServer().getScheduler().runTaskTimer(plugin, new Runnable() {
                    @Override
                    public void run() {
                        refreshState();
                    }
                }, 1L, 5L);
            }
        });
        plugin.getLogger().info("[VCMC/SVC] Audio bridge is ready; VCMC app fallback remains enabled.");
    }

    private void serverStopped(VoicechatServerStoppedEvent event) {
        closeRuntime();
    }

    private void playerConnected(PlayerConnectedEvent event) {
        updateConnection(event.getConnection());
    }

    private void playerDisconnected(PlayerDisconnectedEvent event) {
        externalClients.remove(event.getPlayerUuid());
        deafenedClients.remove(event.getPlayerUuid());
        closeLevel(event.getPlayerUuid());
        removeSender(event.getPlayerUuid());
    }

    private void playerStateChanged(PlayerStateChangedEvent event) {
        updateConnection(event.getConnection());
    }

    private void updateConnection(VoicechatConnection connection) {
        if (connection == null || connection.getPlayer() == null) {
            return;
        }
        UUID playerId = connection.getPlayer().getUuid();
        boolean installed = connection.isInstalled();
        boolean connected = installed && connection.isConnected();
        boolean disabled = connected && connection.isDisabled();
        boolean packRefreshNeeded = installed ? installedClients.add(playerId) : installedClients.remove(playerId);
        boolean deafenedChanged = disabled
                ? deafenedClients.add(playerId)
                : deafenedClients.remove(playerId);
        if (connected) {
            externalClients.add(playerId);
            removeSender(playerId);
        } else {
            externalClients.remove(playerId);
        }
        if (packRefreshNeeded || deafenedChanged) {
            synchronizeExternalState(playerId, packRefreshNeeded, disabled);
        }
    }

    private void synchronizeExternalState(final UUID playerId, final boolean refreshPack, final boolean deafened) {
        plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
            @Override
            public void run() {
                Player player = plugin.getServer().getPlayer(playerId);
                PlayerManager playerManager = plugin.getPlayerManager();
                if (player == null || playerManager == null) {
                    return;
                }
                if (refreshPack) {
                    playerManager.refreshPack(player);
                }
                playerManager.setExternalDeafened(player, deafened);
            }
        });
    }

    private void microphonePacket(MicrophonePacketEvent event) {
        VoicechatConnection senderConnection = event.getSenderConnection();
        if (senderConnection == null || senderConnection.getPlayer() == null) {
            return;
        }
        UUID sourceId = senderConnection.getPlayer().getUuid();
        boolean appAudio = Boolean.TRUE.equals(injectingAppAudio.get());
        byte[] opus = event.getPacket().getOpusEncodedData();
        if (opus == null || opus.length == 0) {
            return;
        }
        UserState source = users.get(sourceId);
        if (source == null || source.muted || source.deafened) {
            event.cancel();
            return;
        }
        short[] webRelayAudio = appAudio ? null : updateVoiceLevel(sourceId, opus);
        if (webRelayAudio != null && plugin.getWebVoiceRelayClient() != null) {
            plugin.getWebVoiceRelayClient().relayVoice(sourceId, webRelayAudio, 48000, 1);
        }
        if (!appAudio && plugin.getDirectVoiceServer() != null) {
            plugin.getDirectVoiceServer().forwardOpus(sourceId, opus);
        }
        if (!source.megaphone) {
            return;
        }
        event.cancel();
        VoicechatServerApi currentApi = api;
        if (currentApi == null) {
            return;
        }
        StaticSoundPacket staticPacket = event.getPacket().toStaticSoundPacket();
        for (UUID targetId : externalClients) {
            if (sourceId.equals(targetId)) {
                continue;
            }
            VoicechatConnection target = currentApi.getConnectionOf(targetId);
            if (target != null) {
                currentApi.sendStaticSoundPacketTo(target, staticPacket);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void registerOptionalVoiceDistance(EventRegistration registrar) {
        try {
            Class eventType = Class.forName("de.maxhenkel.voicechat.api.events.VoiceDistanceEvent", false,
                    SimpleVoiceChatBridge.class.getClassLoader());
            registrar.registerEvent(eventType, new Consumer() {
                @Override
                public void accept(Object event) {
                    voiceDistance(event);
                }
            });
        } catch (ClassNotFoundException exception) {
            plugin.getLogger().info("[VCMC/SVC] Legacy SVC detected; its configured max_voice_distance remains the upper proximity limit.");
        }
    }

    private void voiceDistance(Object event) {
        try {
            VoicechatConnection connection = (VoicechatConnection) event.getClass()
                    .getMethod("getSenderConnection")
                    .invoke(event);
            if (connection == null || connection.getPlayer() == null) {
                return;
            }
            UserState source = users.get(connection.getPlayer().getUuid());
            if (source == null) {
                return;
            }
            VoicePolicyStore policyManager = plugin.getVoicePolicyManager();
            double base = baseAudioRadius();
            double configured = policyManager == null ? base : policyManager.getMaxAudioRadius(base);
            if (source.megaphone && api != null) {
                configured = Math.max(configured, api.getBroadcastRange());
            }
            Object getterResult = event.getClass().getMethod("getDistance").invoke(event);
            double current = ((Number) getterResult).floatValue();
            event.getClass().getMethod("setDistance", float.class).invoke(event, (float) Math.max(current, configured));
        } catch (ReflectiveOperationException ignored) {
            // The distance stays as SVC computed it.
        }
    }

    private void entitySound(EntitySoundPacketEvent event) {
        processSound(event, event.getPacket(), SoundKind.ENTITY);
    }

    private void locationalSound(LocationalSoundPacketEvent event) {
        processSound(event, event.getPacket(), SoundKind.LOCATIONAL);
    }

    private void staticSound(StaticSoundPacketEvent event) {
        processSound(event, event.getPacket(), SoundKind.STATIC);
    }

    private void processSound(SoundPacketEvent<? extends SoundPacket> event, SoundPacket packet, SoundKind kind) {
        if (Boolean.TRUE.equals(resendingProcessedAudio.get())) {
            return;
        }
        VoicechatConnection receiverConnection = event.getReceiverConnection();
        if (receiverConnection == null || receiverConnection.getPlayer() == null || packet == null) {
            return;
        }
        UserState source = users.get(packet.getSender());
        UserState listener = users.get(receiverConnection.getPlayer().getUuid());
        if (source == null || listener == null) {
            return;
        }
        if (!canHear(source, listener, event.getSource())) {
            event.cancel();
            return;
        }
        String sourceEffect = "water".equals(source.effect) ? "water" : "normal";
        String listenerEffect = listener.effect;
        float volume = listener.volumeFor(source.normalizedName);
        boolean changesAudio = !"normal".equals(sourceEffect) || !"normal".equals(listenerEffect);
        boolean changesLevel = Math.abs(volume - 1F) >= 0.001F;
        if ((serverSideEffects && changesAudio) || changesLevel) {
            VoicechatServerApi currentApi = api;
            if (currentApi == null) {
                return;
            }
            String appliedSourceEffect = serverSideEffects ? sourceEffect : "normal";
            String appliedListenerEffect = serverSideEffects ? listenerEffect : "normal";
            String signature = appliedSourceEffect + '|' + appliedListenerEffect + '|' + volume;
            StreamKey key = new StreamKey(source.playerId, listener.playerId, kind);
            AudioStream stream = streams.get(key);
            if (stream == null || !stream.signature.equals(signature)) {
                AudioStream replacement = new AudioStream(currentApi, signature);
                AudioStream previous = streams.put(key, replacement);
                if (previous != null) {
                    previous.close();
                }
                stream = replacement;
            }
            byte[] processed;
            try {
                short[] pcm = stream.decoder.decode(packet.getOpusEncodedData());
                if (!"normal".equals(appliedSourceEffect)) {
                    stream.sourceEffect.process(pcm, plugin.getSfxManager().getEffect(appliedSourceEffect), 1F);
                }
                stream.listenerEffect.process(pcm, plugin.getSfxManager().getEffect(appliedListenerEffect), volume);
                processed = stream.encoder.encode(pcm);
                stream.lastUsed = System.currentTimeMillis();
            } catch (RuntimeException exception) {
                streams.remove(key, stream);
                stream.close();
                return;
            }
            if (processed == null || processed.length == 0) {
                return;
            }
            event.cancel();
            resend(currentApi, receiverConnection, packet, processed, kind);
        }
    }

    private boolean canHear(UserState source, UserState listener, String soundSource) {
        if (listener.deafened || source.muted || source.deafened) {
            return false;
        }
        if (source.playerId.equals(listener.playerId)) {
            return false;
        }
        if (source.megaphone) {
            return true;
        }
        if (source.spectator && !plugin.settingHearSpectators) {
            return false;
        }
        if (plugin.settingGroups) {
            if (source.group > 0 && source.group == listener.group && source.groupGlobal) {
                return true;
            }
            if (!canShareOutsideProximity(source, listener)) {
                return false;
            }
        }
        if ("group".equals(soundSource)) {
            return false;
        }
        if (!source.worldId.equals(listener.worldId)) {
            return false;
        }
        double dx = source.x - listener.x;
        double dy = source.y - listener.y;
        double dz = source.z - listener.z;
        double radius = listener.audioRadius;
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    private static boolean canShareOutsideProximity(UserState source, UserState listener) {
        if (source.group == listener.group) {
            return true;
        }
        if (source.group == 0) {
            return listener.group > 0 && listener.groupOutside;
        }
        if (listener.group == 0) {
            return source.groupOutside;
        }
        return source.groupOutside && listener.groupOutside;
    }

    private void resend(VoicechatServerApi currentApi, VoicechatConnection receiver, SoundPacket original,
            byte[] opus, SoundKind kind) {
        resendingProcessedAudio.set(Boolean.TRUE);
        try {
            if (kind == SoundKind.ENTITY) {
                currentApi.sendEntitySoundPacketTo(receiver, ((EntitySoundPacket) original).entitySoundPacketBuilder()
                        .opusEncodedData(opus).build());
            } else if (kind == SoundKind.LOCATIONAL) {
                currentApi.sendLocationalSoundPacketTo(receiver, ((LocationalSoundPacket) original)
                        .locationalSoundPacketBuilder().opusEncodedData(opus).build());
            } else {
                currentApi.sendStaticSoundPacketTo(receiver, ((StaticSoundPacket) original)
                        .staticSoundPacketBuilder().opusEncodedData(opus).build());
            }
        } finally {
            resendingProcessedAudio.remove();
        }
    }

    private void refreshState() {
        VoicechatServerApi currentApi = api;
        if (currentApi == null) {
            return;
        }
        Map<UUID, UserState> snapshot = new HashMap<UUID, UserState>();
        Set<UUID> onlineIds = new HashSet<UUID>();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            onlineIds.add(player.getUniqueId());
            updateConnection(currentApi.getConnectionOf(player.getUniqueId()));
            String key = PlayerManager.normalizeKey(player.getName());
            PlayerState state = plugin.getPlayerManager() == null ? null : plugin.getPlayerManager().getState(key);
            boolean deafened = state != null && (state.serverDeafened || state.clientDeafened || state.voiceDeafened);
            boolean muted = state != null
                    && (state.serverMuted || state.clientMuted || state.voiceMuted || deafened);
            Integer groupNumber = plugin.getGroupManager() == null
                    ? null
                    : plugin.getGroupManager().getGroupNumberOf(key);
            GroupManager.Group group = groupNumber == null || plugin.getGroupManager() == null
                    ? null
                    : plugin.getGroupManager().getGroup(groupNumber.intValue());
            Location location = player.getLocation();
            World world = location.getWorld();
            if (world == null) {
                continue;
            }
            VoicePolicyStore policyManager = plugin.getVoicePolicyManager();
            double baseRadius = baseAudioRadius();
            double radius = policyManager == null ? baseRadius : policyManager.getAudioRadius(key, baseRadius);
            double globalVolume = policyManager == null ? 1D : policyManager.getGlobalVolume(key, 1D);
            Map<String, Double> peerVolumes = policyManager == null
                    ? Collections.<String, Double>emptyMap()
                    : policyManager.getPeerVolumes(key);
            snapshot.put(player.getUniqueId(), new UserState(player.getUniqueId(), key, world.getUID(),
                    location.getX(), location.getY(), location.getZ(),
                    groupNumber == null ? 0 : groupNumber.intValue(), group != null && group.globalVoice,
                    group != null && group.proximityOutside, muted, deafened,
                    player.getGameMode() == GameMode.SPECTATOR, plugin.isMegaphone(key),
                    plugin.getSfxManager() == null ? "normal" : plugin.getSfxManager().getEffectName(key),
                    (float) radius, (float) globalVolume, peerVolumes));
        }
        installedClients.retainAll(onlineIds);
        externalClients.retainAll(onlineIds);
        deafenedClients.retainAll(onlineIds);
        users = Collections.unmodifiableMap(snapshot);
        for (UserState state : snapshot.values()) {
            if (state.muted || state.deafened) {
                finishVcmcSpeech(state.playerId, true);
            }
            VoicechatConnection connection = currentApi.getConnectionOf(state.playerId);
            if (connection != null && !connection.isInstalled() && appSenders.containsKey(state.playerId)
                    && connection.isDisabled() != state.deafened) {
                connection.setDisabled(state.deafened);
            }
        }
        if (syncGroups) {
            synchronizeGroups(currentApi, snapshot);
        }
        cleanStreams();
    }

    private void synchronizeGroups(VoicechatServerApi currentApi, Map<UUID, UserState> snapshot) {
        syncingGroup.set(Boolean.TRUE);
        try {
            Map<Integer, UUID> nextIds = new HashMap<Integer, UUID>();
            Set<UUID> nextManaged = new HashSet<UUID>();
            Set<UUID> previousManaged = managedGroupIds;
            Collection<GroupManager.Group> permanentGroups = plugin.settingGroups
                    ? plugin.getGroupManager().getGroups()
                    : Collections.<GroupManager.Group>emptyList();
            for (GroupManager.Group group : permanentGroups) {
                if (!group.globalVoice) {
                    continue;
                }
                UUID id = groupId(group.number);
                Group nativeGroup = currentApi.getGroup(id);
                String fingerprint = group.name + '\0' + group.password + '\0' + group.adminManaged
                        + '\0' + group.proximityOutside;
                if (nativeGroup != null && !fingerprint.equals(groupFingerprints.get(group.number))) {
                    currentApi.removeGroup(id);
                    nativeGroup = null;
                }
                if (nativeGroup == null) {
                    Group.Builder builder = currentApi.groupBuilder()
                            .setId(id)
                            .setName(group.name)
                            .setPersistent(true)
                            .setHidden(group.adminManaged)
                            .setType(group.proximityOutside ? Group.Type.OPEN : Group.Type.ISOLATED);
                    if (group.password != null && !group.password.isEmpty()) {
                        builder.setPassword(group.password);
                    }
                    builder.build();
                }
                groupFingerprints.put(group.number, fingerprint);
                nextIds.put(group.number, id);
                nextManaged.add(id);
            }
            for (UUID oldId : previousManaged) {
                if (!nextManaged.contains(oldId)) {
                    currentApi.removeGroup(oldId);
                }
            }
            groupIds = Collections.unmodifiableMap(nextIds);
            managedGroupIds = Collections.unmodifiableSet(nextManaged);
            groupFingerprints.keySet().retainAll(nextIds.keySet());
            for (UserState state : snapshot.values()) {
                VoicechatConnection connection = currentApi.getConnectionOf(state.playerId);
                if (connection == null) {
                    continue;
                }
                UUID targetId = state.groupGlobal ? nextIds.get(state.group) : null;
                Group currentGroup = connection.getGroup();
                UUID currentId = currentGroup == null ? null : currentGroup.getId();
                if (targetId != null && !targetId.equals(currentId)) {
                    connection.setGroup(currentApi.getGroup(targetId));
                } else if (targetId == null && currentId != null
                        && (nextManaged.contains(currentId) || previousManaged.contains(currentId))) {
                    connection.setGroup(null);
                }
            }
        } finally {
            syncingGroup.remove();
        }
    }

    private void joinedGroup(JoinGroupEvent event) {
        if (Boolean.TRUE.equals(syncingGroup.get()) || event.getConnection() == null
                || event.getConnection().getPlayer() == null) {
            return;
        }
        final UUID requestedGroupId = event.getGroup() == null ? null : event.getGroup().getId();
        final Integer number = numberFor(requestedGroupId);
        if (number == null) {
            return;
        }
        final UUID playerId = event.getConnection().getPlayer().getUuid();
        plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
            @Override
            public void run() {
                VoicechatServerApi currentApi = api;
                VoicechatConnection currentConnection = currentApi == null
                        ? null
                        : currentApi.getConnectionOf(playerId);
                Group currentGroup = currentConnection == null ? null : currentConnection.getGroup();
                if (!isConfirmedNativeGroupJoin(requestedGroupId, currentGroup)) {
                    return;
                }
                Player player = plugin.getServer().getPlayer(playerId);
                if (player != null) {
                    plugin.getGroupManager().joinGroup(PlayerManager.normalizeKey(player.getName()),
                            player.getName(), number.intValue(), false);
                }
            }
        });
    }

    static boolean isConfirmedNativeGroupJoin(UUID requestedGroupId, Group currentGroup) {
        return requestedGroupId != null && currentGroup != null
                && requestedGroupId.equals(currentGroup.getId());
    }

    private void leftGroup(LeaveGroupEvent event) {
        if (Boolean.TRUE.equals(syncingGroup.get()) || event.getConnection() == null
                || event.getConnection().getPlayer() == null) {
            return;
        }
        Integer number = numberFor(event.getGroup() == null ? null : event.getGroup().getId());
        if (number == null) {
            return;
        }
        GroupManager.Group group = plugin.getGroupManager().getGroup(number.intValue());
        if (group != null && group.adminManaged) {
            return;
        }
        final UUID playerId = event.getConnection().getPlayer().getUuid();
        plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
            @Override
            public void run() {
                Player player = plugin.getServer().getPlayer(playerId);
                if (player != null) {
                    plugin.getGroupManager().leaveGroup(player.getName());
                }
            }
        });
    }

    private Integer numberFor(UUID id) {
        if (id == null) {
            return null;
        }
        for (Map.Entry<Integer, UUID> entry : groupIds.entrySet()) {
            if (id.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    private UUID groupId(int group) {
        String room = plugin.getCurrentRoomId() == null ? "" : plugin.getCurrentRoomId();
        return UUID.nameUUIDFromBytes(("vcmc:" + room + ":group:" + group).getBytes(StandardCharsets.UTF_8));
    }

    private void cleanStreams() {
        long idleBefore = System.currentTimeMillis() - STREAM_IDLE_MILLIS;
        for (Map.Entry<StreamKey, AudioStream> entry : streams.entrySet()) {
            AudioStream stream = entry.getValue();
            if (stream.lastUsed < idleBefore && streams.remove(entry.getKey(), stream)) {
                stream.close();
            }
        }
        for (Map.Entry<UUID, LevelStream> entry : levels.entrySet()) {
            LevelStream stream = entry.getValue();
            if (stream.lastUsed < idleBefore && levels.remove(entry.getKey(), stream)) {
                stream.close();
            }
        }
        for (UUID playerId : appSpeaking) {
            finishVcmcSpeech(playerId, false);
        }
    }

    private short[] updateVoiceLevel(UUID playerId, byte[] opus) {
        VoicechatServerApi currentApi = api;
        if (currentApi == null) {
            return null;
        }
        LevelStream stream = levels.get(playerId);
        if (stream == null) {
            LevelStream replacement = new LevelStream(currentApi);
            LevelStream previous = levels.putIfAbsent(playerId, replacement);
            if (previous != null) {
                replacement.close();
                stream = previous;
            } else {
                stream = replacement;
            }
        }
        try {
            return stream.update(opus);
        } catch (RuntimeException exception) {
            if (levels.remove(playerId, stream)) {
                stream.close();
            }
            return null;
        }
    }

    private void closeLevel(UUID playerId) {
        LevelStream stream = levels.remove(playerId);
        if (stream != null) {
            stream.close();
        }
    }

    private double baseAudioRadius() {
        return plugin.getDirectVoiceServer() == null
                ? 15D
                : Math.max(1D, Math.min(50D, plugin.getDirectVoiceServer().getMaxDistance()));
    }

    @Override
    public boolean isAvailable() {
        return api != null;
    }

    @Override
    public boolean isExternalClient(UUID playerId) {
        return playerId != null && externalClients.contains(playerId);
    }

    @Override
    public boolean usesExternalUi(UUID playerId) {
        return playerId != null && installedClients.contains(playerId);
    }

    @Override
    public boolean isExternalDeafened(UUID playerId) {
        return playerId != null && deafenedClients.contains(playerId);
    }

    @Override
    public int getVoiceLevel(UUID playerId) {
        LevelStream stream = playerId == null ? null : levels.get(playerId);
        return stream != null && System.currentTimeMillis() - stream.lastUsed <= 350L ? stream.level : 0;
    }

    @Override
    public boolean connectVcmc(UUID playerId) {
        VoicechatServerApi currentApi = api;
        if (currentApi == null || playerId == null || externalClients.contains(playerId)) {
            return false;
        }
        VoicechatConnection connection = currentApi.getConnectionOf(playerId);
        if (connection == null || connection.isInstalled()) {
            return false;
        }
        AudioSender sender = senderFor(currentApi, playerId, connection);
        if (sender == null) {
            return false;
        }
        if (!connection.isConnected()) {
            connection.setConnected(true);
        }
        PlayerManager playerManager = plugin.getPlayerManager();
        Player player = plugin.getServer().getPlayer(playerId);
        boolean deafened = playerManager != null && player != null && playerManager.isDeafened(player);
        if (connection.isDisabled() != deafened) {
            connection.setDisabled(deafened);
        }
        return true;
    }

    @Override
    public boolean acceptVcmcOpus(UUID playerId, byte[] opus) {
        VoicechatServerApi currentApi = api;
        if (playerId == null || opus == null || opus.length == 0) {
            return false;
        }
        if (currentApi == null) {
            return rejectVcmcOpus(playerId, "the SVC API is unavailable");
        }
        if (externalClients.contains(playerId)) {
            return rejectVcmcOpus(playerId, "the player is already using the SVC client");
        }
        VoicechatConnection connection = currentApi.getConnectionOf(playerId);
        if (connection == null) {
            return rejectVcmcOpus(playerId, "SVC has no player connection");
        }
        if (connection.isInstalled()) {
            return rejectVcmcOpus(playerId, "SVC reports a native client for the player");
        }
        AudioSender sender = senderFor(currentApi, playerId, connection);
        if (sender == null) {
            return rejectVcmcOpus(playerId, "the virtual microphone could not be registered");
        }
        if (!connection.isConnected()) {
            connection.setConnected(true);
        }
        if (connection.isDisabled()) {
            connection.setDisabled(false);
        }
        if (!sender.canSend()) {
            return rejectVcmcOpus(playerId, "the virtual microphone is unavailable");
        }
        injectingAppAudio.set(Boolean.TRUE);
        try {
            boolean sent;
            synchronized (sender) {
                sender.sequenceNumber(appAudioSequences
                        .computeIfAbsent(playerId, ignored -> new AtomicLong())
                        .getAndIncrement());
                sent = sender.send(opus);
                if (sent) {
                    appSpeaking.add(playerId);
                    appSilenceStartedMillis.remove(playerId);
                }
            }
            if (!sent) {
                return rejectVcmcOpus(playerId, "SVC rejected the Opus frame");
            }
            appAudioRejected.remove(playerId);
            if (appAudioAccepted.add(playerId)) {
                plugin.getLogger().info("[VCMC/SVC] Forwarding VCMC app audio through Simple Voice Chat for "
                        + playerName(playerId) + ".");
            }
            return true;
        } finally {
            injectingAppAudio.remove();
        }
    }

    @Override
    public boolean acceptVcmcPcm(UUID playerId, short[] audio, int sampleRate, int channels) {
        VoicechatServerApi currentApi = api;
        if (currentApi == null || playerId == null || audio == null || audio.length == 0
                || sampleRate != 48000 || channels != 1 && channels != 2) {
            return false;
        }
        short[] mono = audio;
        if (channels == 2) {
            mono = new short[audio.length / 2];
            for (int i = 0; i < mono.length; i++) {
                mono[i] = (short) ((audio[i * 2] + audio[i * 2 + 1]) / 2);
            }
        }
        // Only 20 ms frames at 48 kHz are accepted.
        if (mono.length != 960) {
            return false;
        }
        if (VoiceLevelMeter.measure(mono) <= 15) {
            finishVcmcSpeech(playerId);
            return true;
        }
        OpusEncoder encoder = webEncoders.get(playerId);
        if (encoder == null) {
            OpusEncoder replacement = currentApi.createEncoder();
            OpusEncoder previous = webEncoders.putIfAbsent(playerId, replacement);
            if (previous != null) {
                replacement.close();
                encoder = previous;
            } else {
                encoder = replacement;
            }
        }
        try {
            byte[] opus;
            synchronized (encoder) {
                opus = encoder.encode(mono);
            }
            return acceptVcmcOpus(playerId, opus);
        } catch (RuntimeException exception) {
            if (webEncoders.remove(playerId, encoder)) {
                encoder.close();
            }
            return false;
        }
    }

    private boolean rejectVcmcOpus(UUID playerId, String reason) {
        if (appAudioRejected.add(playerId)) {
            plugin.getLogger().warning("[VCMC/SVC] Could not forward VCMC app audio for "
                    + playerName(playerId) + ": " + reason + '.');
        }
        return false;
    }

    private String playerName(UUID playerId) {
        Player player = plugin.getServer().getPlayer(playerId);
        return player == null ? playerId.toString() : player.getName();
    }

    private AudioSender senderFor(VoicechatServerApi currentApi, UUID playerId, VoicechatConnection connection) {
        AudioSender sender = appSenders.get(playerId);
        if (sender != null) {
            return sender;
        }
        AudioSender created = currentApi.createAudioSender(connection);
        if (created == null || !currentApi.registerAudioSender(created)) {
            return null;
        }
        AudioSender previous = appSenders.putIfAbsent(playerId, created);
        if (previous == null) {
            return created;
        }
        currentApi.unregisterAudioSender(created);
        return previous;
    }

    @Override
    public void finishVcmcSpeech(UUID playerId) {
        finishVcmcSpeech(playerId, false);
    }

    private void finishVcmcSpeech(UUID playerId, boolean immediate) {
        if (playerId == null) {
            return;
        }
        AudioSender sender = appSenders.get(playerId);
        if (sender == null) {
            appSpeaking.remove(playerId);
            appSilenceStartedMillis.remove(playerId);
            return;
        }
        synchronized (sender) {
            long now = System.currentTimeMillis();
            Long startedAt = appSilenceStartedMillis.putIfAbsent(playerId, now);
            if (startedAt == null) {
                startedAt = now;
            }
            if (!appSpeaking.contains(playerId)) {
                appSilenceStartedMillis.remove(playerId);
                return;
            }
            if (!immediate && now - startedAt < VCMC_SPEECH_RELEASE_MILLIS) {
                return;
            }
            if (!appSpeaking.remove(playerId)) {
                appSilenceStartedMillis.remove(playerId);
                return;
            }
            appSilenceStartedMillis.remove(playerId);
            if (!sender.canSend()) {
                return;
            }
            injectingAppAudio.set(Boolean.TRUE);
            try {
                if (sender.reset()) {
                    AtomicLong sequence = appAudioSequences.get(playerId);
                    if (sequence != null) {
                        sequence.set(0L);
                    }
                }
            } finally {
                injectingAppAudio.remove();
            }
        }
    }

    private void removeSender(UUID playerId) {
        finishVcmcSpeech(playerId, true);
        AudioSender sender = appSenders.remove(playerId);
        appSilenceStartedMillis.remove(playerId);
        appAudioAccepted.remove(playerId);
        appAudioRejected.remove(playerId);
        OpusEncoder encoder = webEncoders.remove(playerId);
        if (encoder != null) {
            encoder.close();
        }
        VoicechatServerApi currentApi = api;
        if (sender != null && currentApi != null) {
            currentApi.unregisterAudioSender(sender);
            VoicechatConnection connection = currentApi.getConnectionOf(playerId);
            if (connection != null && !connection.isInstalled()) {
                connection.setConnected(false);
            }
        }
    }

    @Override
    public void disconnectVcmc(UUID playerId) {
        if (playerId != null) {
            removeSender(playerId);
        }
    }

    @Override
    public void close() {
        closeRuntime();
    }

    private void closeRuntime() {
        if (syncTask != null) {
            syncTask.cancel();
            syncTask = null;
        }
        VoicechatServerApi currentApi = api;
        if (currentApi != null) {
            for (AudioSender sender : appSenders.values()) {
                currentApi.unregisterAudioSender(sender);
            }
        }
        appSenders.clear();
        appSpeaking.clear();
        appSilenceStartedMillis.clear();
        appAudioSequences.clear();
        for (AudioStream stream : streams.values()) {
            stream.close();
        }
        streams.clear();
        for (LevelStream stream : levels.values()) {
            stream.close();
        }
        levels.clear();
        for (OpusEncoder encoder : webEncoders.values()) {
            encoder.close();
        }
        webEncoders.clear();
        externalClients.clear();
        installedClients.clear();
        deafenedClients.clear();
        appAudioAccepted.clear();
        appAudioRejected.clear();
        users = Collections.emptyMap();
        groupFingerprints.clear();
        api = null;
    }

    private enum SoundKind {
        ENTITY, LOCATIONAL, STATIC
    }

    private static final class UserState {
        final UUID playerId;
        final String normalizedName;
        final UUID worldId;
        final double x;
        final double y;
        final double z;
        final int group;
        final boolean groupGlobal;
        final boolean groupOutside;
        final boolean muted;
        final boolean deafened;
        final boolean spectator;
        final boolean megaphone;
        final String effect;
        final float audioRadius;
        final float globalVolume;
        final Map<String, Double> peerVolumes;

        UserState(UUID playerId, String normalizedName, UUID worldId, double x, double y, double z, int group,
                boolean groupGlobal, boolean groupOutside, boolean muted, boolean deafened, boolean spectator,
                boolean megaphone, String effect, float audioRadius, float globalVolume,
                Map<String, Double> peerVolumes) {
            this.playerId = playerId;
            this.normalizedName = normalizedName;
            this.worldId = worldId;
            this.x = x;
            this.y = y;
            this.z = z;
            this.group = group;
            this.groupGlobal = groupGlobal;
            this.groupOutside = groupOutside;
            this.muted = muted;
            this.deafened = deafened;
            this.spectator = spectator;
            this.megaphone = megaphone;
            this.effect = effect == null ? "normal" : effect;
            this.audioRadius = Math.max(1F, Math.min(50F, audioRadius));
            this.globalVolume = Math.max(0F, Math.min(2F, globalVolume));
            this.peerVolumes = peerVolumes == null ? Collections.<String, Double>emptyMap() : peerVolumes;
        }

        float volumeFor(String sourceNormalizedName) {
            Double personal = peerVolumes.get(sourceNormalizedName);
            return (float) Math.max(0D, Math.min(2D,
                    globalVolume * (personal == null ? 1D : personal.doubleValue())));
        }
    }

    private static final class StreamKey {
        final UUID source;
        final UUID target;
        final SoundKind kind;

        StreamKey(UUID source, UUID target, SoundKind kind) {
            this.source = source;
            this.target = target;
            this.kind = kind;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof StreamKey)) {
                return false;
            }
            StreamKey other = (StreamKey) object;
            return source.equals(other.source) && target.equals(other.target) && kind == other.kind;
        }

        @Override
        public int hashCode() {
            return 31 * (31 * source.hashCode() + target.hashCode()) + kind.hashCode();
        }
    }

    private static final class AudioStream {
        final String signature;
        final OpusDecoder decoder;
        final OpusEncoder encoder;
        final VoiceEffectProcessor sourceEffect = new VoiceEffectProcessor();
        final VoiceEffectProcessor listenerEffect = new VoiceEffectProcessor();
        volatile long lastUsed = System.currentTimeMillis();

        AudioStream(VoicechatServerApi currentApi, String signature) {
            this.signature = signature;
            this.decoder = currentApi.createDecoder();
            this.encoder = currentApi.createEncoder();
        }

        void close() {
            decoder.close();
            encoder.close();
        }
    }

    private static final class LevelStream {
        final OpusDecoder decoder;
        final VoiceLevelMeter meter = new VoiceLevelMeter();
        volatile int level;
        volatile long lastUsed = System.currentTimeMillis();

        LevelStream(VoicechatServerApi currentApi) {
            decoder = currentApi.createDecoder();
        }

        synchronized short[] update(byte[] opus) {
            short[] pcm = decoder.decode(opus);
            level = meter.update(pcm);
            lastUsed = System.currentTimeMillis();
            return pcm;
        }

        synchronized void close() {
            decoder.close();
        }
    }
}
