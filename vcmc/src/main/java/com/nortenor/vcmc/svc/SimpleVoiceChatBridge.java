/*
 * Connects this plugin to the Simple Voice Chat server API. When the voice server starts, the
 * bridge wraps its UDP socket so outgoing packets pass through processOutgoing, creates a loopback
 * receiver for app listeners, and starts refreshState every 5 ticks. refreshState rebuilds an
 * immutable per-player UserState snapshot from the plugin's managers, and every packet handler
 * reads that snapshot. Sound events are filtered by volume and routing; effects and volume are
 * applied in the socket hook (processFinalSound), or by cancel-and-resend when the socket could
 * not be wrapped. App players get a virtual microphone fed by acceptVcmcOpus/acceptVcmcPcm, and
 * hear audio through receiveSound and deliverSound. A runtime generation counter, bumped on start
 * and on close, makes callbacks queued by an earlier runtime drop out.
 */
package com.nortenor.vcmc.svc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nortenor.vcmc.GroupManager;
import com.nortenor.vcmc.PlayerAudioFlags;
import com.nortenor.vcmc.PlayerManager;
import com.nortenor.vcmc.VCMCPlugin;
import com.nortenor.vcmc.VoiceEffectProcessor;
import com.nortenor.vcmc.VoiceInterop;
import com.nortenor.vcmc.VoiceLevelMeter;
import com.nortenor.vcmc.VoicePolicyStore;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.VoicechatSocket;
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
import de.maxhenkel.voicechat.api.events.VoicechatServerStartingEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import de.maxhenkel.voicechat.api.packets.SoundPacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class SimpleVoiceChatBridge implements VoiceInterop, VoicechatPlugin {
    /**
     * Codec streams, level meters and output decoders unused for longer than this are closed by
     * cleanStreams, which runs at the end of each refresh.
     */
    private static final long STREAM_IDLE_MILLIS = 30_000L;
    /**
     * Minimum silence before a non-immediate finishVcmcSpeech resets the virtual microphone.
     * Example: silence that starts at t=0 is still open when checked at t=100 and is released when
     * checked at t=130.
     */
    private static final long VCMC_SPEECH_RELEASE_MILLIS = 120L;
    private final VCMCPlugin plugin;
    private final boolean syncGroups;
    private final boolean serverSideEffects;
    /**
     * Players whose SVC connection is both installed and connected. connectVcmc and acceptVcmcOpus
     * refuse them, and updateConnection removes any virtual microphone they had.
     */
    private final Set<UUID> externalClients = ConcurrentHashMap.newKeySet();
    /**
     * Players reported as having the SVC mod installed, connected or not; a change in membership
     * triggers a resource pack refresh.
     */
    private final Set<UUID> installedClients = ConcurrentHashMap.newKeySet();
    /**
     * Connected players whose SVC connection reports itself disabled; membership changes are
     * copied into PlayerManager's deafen state.
     */
    private final Set<UUID> deafenedClients = ConcurrentHashMap.newKeySet();
    /**
     * A player is added on the first forwarded app frame, so the info log is written once until
     * removeSender or closeRuntime clears the entry.
     */
    private final Set<UUID> appAudioAccepted = ConcurrentHashMap.newKeySet();
    /**
     * A player is added on the first failed app frame, so each failure reason logs once; a later
     * successful frame clears the entry, so the next failure is logged again.
     */
    private final Set<UUID> appAudioRejected = ConcurrentHashMap.newKeySet();
    /**
     * Players whose native microphone frames have been seen; used to log the "receiving native
     * audio" message once per connection.
     */
    private final Set<UUID> nativeAudioReceived = ConcurrentHashMap.newKeySet();
    /**
     * One decoder and level meter per native speaker. microphonePacket feeds it and getVoiceLevel
     * reads it.
     */
    private final Map<UUID, LevelStream> levels = new ConcurrentHashMap<>();
    /**
     * One persistent encoder per player for browser PCM. Creation happens under the map's monitor,
     * and encode and close happen under the encoder's own monitor.
     */
    private final Map<UUID, OpusEncoder> webEncoders = new ConcurrentHashMap<>();
    /**
     * Virtual microphones by player. A key here also marks the player as an app listener for
     * receiveSound, processSound, processFinalSound and volumeFor.
     */
    private final Map<UUID, AudioSender> appSenders = new ConcurrentHashMap<>();
    /**
     * Players whose virtual microphone has sent audio since its last reset.
     */
    private final Set<UUID> appSpeaking = ConcurrentHashMap.newKeySet(); 
    /**
     * Start time of the current silence run for each app speaker; any accepted frame clears it.
     */
    private final Map<UUID, Long> appSilenceStartedMillis = new ConcurrentHashMap<>();
    /**
     * Per-player frame counters used as sequence numbers on the virtual microphone; they are set
     * back to 0 when the sender is reset.
     */
    private final Map<UUID, AtomicLong> appAudioSequences = new ConcurrentHashMap<>();
    /**
     * Transcoding state per (source stream, listener, kind). An entry is reused while its
     * effect/volume signature is unchanged.
     */
    private final Map<StreamKey, AudioStream> streams = new ConcurrentHashMap<>();
    /**
     * Set while this thread calls into an AudioSender; microphonePacket then skips level metering
     * and native-audio logging for the frame.
     */
    private final ThreadLocal<Boolean> injectingAppAudio = new ThreadLocal<>();
    /**
     * Set during resend so that processSound leaves alone the packets this bridge sends itself.
     */
    private final ThreadLocal<Boolean> resendingProcessedAudio = new ThreadLocal<Boolean>();
    /**
     * Set during synchronizeGroups so that joinedGroup and leftGroup do not feed the bridge's own
     * group moves back into GroupManager.
     */
    private final ThreadLocal<Boolean> syncingGroup = new ThreadLocal<>();
    /**
     * Loopback receiver for the current runtime. deferEntitySound compares its identity to drop
     * work that was queued for a replaced receiver.
     */
    private volatile SvcLoopbackReceiver receiver;
    /**
     * Incremented by serverStarted and closeRuntime. Callbacks capture the value and do nothing
     * once it has moved on.
     */
    private final AtomicLong runtimeGeneration = new AtomicLong();
    /**
     * Recomputed on each refresh. While false, processOutgoing returns the raw bytes without
     * decoding them.
     */
    private volatile boolean nativeDspRequired;
    /**
     * Set once the socket wrapper is installed. processSound then leaves native listeners to
     * processOutgoing instead of cancelling and resending.
     */
    private volatile boolean outputSocketWrapped;
    private final SvcProximityRanges proximityRanges = new SvcProximityRanges();
    /**
     * Decoders that turn final Opus frames into PCM for the web relay, keyed by stream and
     * listener.
     */
    private final Map<StreamKey, LevelStream> outputDecoders = new ConcurrentHashMap<>();
    /**
     * Non-player entity sources whose location the next refresh should look up on the main thread.
     */
    private final Set<UUID> requestedEntities = ConcurrentHashMap.newKeySet();
    /**
     * Sounds waiting for a source entity's location to be resolved, limited to 256 entities with
     * up to 64 sounds each.
     */
    private final Map<UUID, ConcurrentLinkedQueue<PendingSound>> pendingEntitySounds =
            new ConcurrentHashMap<>();
    /**
     * Entity locations looked up during the last refresh; the map is replaced whole each time.
     */
    private volatile Map<UUID, SoundLocation> entityLocations = Collections.emptyMap();
    private volatile VoicechatServerApi api;
    /**
     * Snapshot replaced atomically on each refresh, so voice threads see either the old map or the
     * new one, never a partial one. Players absent from it are treated as muted by the microphone
     * handlers.
     */
    private volatile Map<UUID, UserState> users = Collections.emptyMap();
    /**
     * Maps a plugin group number to its mirrored SVC group id; numberFor does the reverse lookup.
     */
    private volatile Map<Integer, UUID> groupIds = Collections.emptyMap();
    private volatile Set<UUID> managedGroupIds = Collections.emptySet();
    /**
     * Last configuration fingerprint mirrored for each group number; a different fingerprint makes
     * synchronizeGroups recreate the group.
     */
    private final Map<Integer, String> groupFingerprints = new HashMap<>();
    /**
     * Repeating refresh task for the current runtime; cancelled on restart and on close.
     */
    private BukkitTask syncTask;

    /**
     * Private, so instances come only from register. Both config switches default to true.
     */
    private SimpleVoiceChatBridge(VCMCPlugin plugin) {
        this.plugin = plugin;
        syncGroups = plugin.getConfig().getBoolean("simple-voice-chat.sync-groups", true);
        serverSideEffects = plugin.getConfig().getBoolean("simple-voice-chat.server-side-effects", true);
    }

    /**
     * Returns VoiceInterop.NONE when Bukkit has no SVC service loaded. Otherwise it registers the
     * bridge with SVC, and all further work arrives through the events subscribed in
     * registerEvents.
     */
    public static VoiceInterop register(VCMCPlugin plugin) {
        BukkitVoicechatService service =
                Bukkit.getServicesManager().load(BukkitVoicechatService.class);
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
    public void initialize(VoicechatApi api) {}

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(VoicechatServerStartingEvent.class,
                this::serverStarting, Integer.MIN_VALUE);
        registration.registerEvent(VoicechatServerStartedEvent.class, this::serverStarted);
        registration.registerEvent(VoicechatServerStoppedEvent.class, this::serverStopped);
        registration.registerEvent(PlayerConnectedEvent.class, this::playerConnected);
        registration.registerEvent(PlayerDisconnectedEvent.class, this::playerDisconnected);
        registration.registerEvent(PlayerStateChangedEvent.class, this::playerStateChanged);
        registration.registerEvent(MicrophonePacketEvent.class,
                this::enforceMicrophoneRestrictions, Integer.MAX_VALUE);
        registration.registerEvent(MicrophonePacketEvent.class,
                this::microphonePacket, Integer.MIN_VALUE);
        registerOptionalVoiceDistance(registration);
        registration.registerEvent(EntitySoundPacketEvent.class, this::entitySound);
        registration.registerEvent(LocationalSoundPacketEvent.class, this::locationalSound);
        registration.registerEvent(StaticSoundPacketEvent.class, this::staticSound);
        if (syncGroups) {
            registration.registerEvent(JoinGroupEvent.class, this::joinedGroup);
            registration.registerEvent(LeaveGroupEvent.class, this::leftGroup);
        }
    }

    /**
     * When no other plugin has supplied a socket, SVC's own implementation is loaded by reflection
     * through the voicechat object's class loader. The socket, whichever it is, is then wrapped.
     * If reflection fails, outputSocketWrapped stays false and processSound falls back to
     * cancel-and-resend.
     */
    private void serverStarting(VoicechatServerStartingEvent event) {
        VoicechatSocket socketImplementation = event.getSocketImplementation();
        try {
            if (socketImplementation == null) {
                // Fall back to Simple Voice Chat's own socket implementation.
                Class<?> socketClass = Class.forName(
                        "de.maxhenkel.voicechat.plugins.impl.VoicechatSocketImpl",
                        true, event.getVoicechat().getClass().getClassLoader());
                socketImplementation = (VoicechatSocket) socketClass
                        .getDeclaredConstructor().newInstance();
            }
            // Wrap the socket so outgoing sound packets pass through processOutgoing.
            event.setSocketImplementation(new SvcOutputSocket(
                    socketImplementation, this::processOutgoing));
            outputSocketWrapped = true;
        } catch (ReflectiveOperationException | LinkageError exception) {
            plugin.getLogger().warning("[VCMC/SVC] Final audio processing is unavailable for "
                    + "this SVC version; update Simple Voice Chat.");
        }
    }

    private void serverStarted(VoicechatServerStartedEvent event) {
        // The generation is captured before the receiver is created, and the receiver callback
        // carries it into receiveSound so that packets arriving after a stop or restart are
        // dropped.
        long generation = runtimeGeneration.incrementAndGet();
        VoicechatServerApi startedApi = event.getVoicechat();
        api = startedApi;
        receiver = SvcLoopbackReceiver.create(plugin, startedApi,
                (sender, packet) -> receiveSound(generation, sender, packet));
        // The timer is set up on the main thread, starting after 1 tick and repeating every 5
        // ticks. The check inside skips it if another start or a close happened first.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (generation != runtimeGeneration.get() || api == null) return;
            // Only the current generation starts the refresh timer, replacing any earlier one.
            if (syncTask != null) syncTask.cancel();
            syncTask = plugin.getServer().getScheduler().runTaskTimer(
                    plugin, this::refreshState, 1L, 5L);
        });
        plugin.getLogger().info("[VCMC/SVC] Audio bridge is ready; Simple Voice Chat controls voice delivery.");
    }

    private void serverStopped(VoicechatServerStoppedEvent event) {
        closeRuntime();
    }

    private void playerConnected(PlayerConnectedEvent event) {
        updateConnection(event.getConnection());
    }

    /**
     * Clears the native-client flags and the level meter. installedClients is not touched here;
     * refreshState prunes it by retaining only online players.
     */
    private void playerDisconnected(PlayerDisconnectedEvent event) {
        nativeAudioReceived.remove(event.getPlayerUuid());
        externalClients.remove(event.getPlayerUuid());
        deafenedClients.remove(event.getPlayerUuid());
        closeLevel(event.getPlayerUuid());
        // A registered virtual microphone is kept; otherwise leftover per-player state is cleared.
        if (!appSenders.containsKey(event.getPlayerUuid())) removeSender(event.getPlayerUuid());
    }

    private void playerStateChanged(PlayerStateChangedEvent event) {
        updateConnection(event.getConnection());
    }

    /**
     * Connected requires installed, and deafened requires connected. Example: installed, not
     * connected, disabled gives deafened=false. The add/remove return values serve as change
     * flags, so the repeated calls from refreshState schedule main-thread work only when installed
     * or deafened actually flips.
     */
    private void updateConnection(VoicechatConnection connection) {
        if (connection == null || connection.getPlayer() == null) return;
        UUID playerId = connection.getPlayer().getUuid();
        boolean installed = connection.isInstalled();
        boolean connected = installed && connection.isConnected();
        boolean deafened = connected && connection.isDisabled();
        boolean installedChanged = installed ? installedClients.add(playerId) : installedClients.remove(playerId);
        boolean deafenedChanged = deafened ? deafenedClients.add(playerId) : deafenedClients.remove(playerId);
        if (connected) {
            externalClients.add(playerId);
            // A connected native client takes over from any virtual microphone the player had.
            removeSender(playerId);
        } else {
            externalClients.remove(playerId);
        }
        if (installedChanged || deafenedChanged) {
            // Player updates are applied on the main thread.
            synchronizeExternalState(playerId, installedChanged, deafened);
        }
    }

    /**
     * Runs on the main thread. The player may have gone offline or the manager may be gone by
     * then, in which case nothing is done. A pack refresh happens only when the installed state
     * changed.
     */
    private void synchronizeExternalState(UUID playerId, boolean refreshPack, boolean deafened) {
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player player = plugin.getServer().getPlayer(playerId);
            PlayerManager playerManager = plugin.getPlayerManager();
            if (player == null || playerManager == null) return;
            if (refreshPack) playerManager.forceResourcePack(player);
            playerManager.setDeafenedIfChanged(player, deafened);
        });
    }

    /**
     * Cancels non-empty frames from players who are missing from the snapshot (for example before
     * the first refresh sees them), or who are muted or deafened.
     */
    private void enforceMicrophoneRestrictions(MicrophonePacketEvent event) {
        VoicechatConnection sender = event.getSenderConnection();
        if (sender == null || sender.getPlayer() == null) return;
        byte[] opus = event.getPacket().getOpusEncodedData();
        if (opus == null || opus.length == 0) return; // Empty frames are not restricted.
        UserState sourceState = users.get(sender.getPlayer().getUuid());
        if (sourceState == null || sourceState.muted || sourceState.deafened) event.cancel();
    }

    /**
     * Skips frames already cancelled and repeats the mute check. It then meters native speakers,
     * and for megaphone users cancels normal delivery and sends a static copy to every other
     * snapshot player who has an SVC connection.
     */
    private void microphonePacket(MicrophonePacketEvent event) {
        if (event.isCancelled()) return;
        VoicechatConnection sender = event.getSenderConnection();
        if (sender == null || sender.getPlayer() == null) return;
        UUID sourceId = sender.getPlayer().getUuid();
        // Read at the start: true when the frame comes from this bridge's own virtual microphone
        // during acceptVcmcOpus or finishVcmcSpeech.
        boolean injectingVcmc = Boolean.TRUE.equals(injectingAppAudio.get());
        byte[] opus = event.getPacket().getOpusEncodedData();
        if (opus == null || opus.length == 0) return; // Empty frames are not restricted.
        UserState sourceState = users.get(sourceId);
        if (sourceState == null || sourceState.muted || sourceState.deafened) {
            event.cancel();
            return;
        }
        if (!injectingVcmc) {
            // Track the voice level of native SVC speakers.
            updateVoiceLevel(sourceId, opus);
            if (nativeAudioReceived.add(sourceId)) {
                plugin.getLogger().info("[VCMC/SVC] Receiving native SVC microphone audio for "
                        + playerName(sourceId) + '.');
            }
        }
        if (!sourceState.megaphone) return;
        event.cancel();
        VoicechatServerApi current = api;
        if (current == null) return;
        StaticSoundPacket broadcast = event.getPacket().toStaticSoundPacket();
        // The megaphone copy goes to snapshot players only, so players in other worlds also
        // receive it; the speaker is skipped.
        for (UUID targetId : users.keySet()) {
            if (sourceId.equals(targetId)) continue;
            VoicechatConnection target = current.getConnectionOf(targetId);
            if (target != null) current.sendStaticSoundPacketTo(target, broadcast);
        }
    }

    /**
     * The event class is looked up by name and registered through a raw Class, so this code links
     * against SVC versions that lack it. voiceDistance then reads the event by reflection.
     */
    private void registerOptionalVoiceDistance(EventRegistration registration) {
        // VoiceDistanceEvent is looked up by reflection so SVC versions without it still work.
        try {
            registration.registerEvent(
                    (Class) Class.forName("de.maxhenkel.voicechat.api.events.VoiceDistanceEvent",
                    false, SimpleVoiceChatBridge.class.getClassLoader()),
                    this::voiceDistance);
        } catch (ClassNotFoundException ignored) {
            plugin.getLogger().info("[VCMC/SVC] Legacy SVC detected; its configured "
                    + "max_voice_distance remains the upper proximity limit.");
        }
    }

    /**
     * Raises the sender's voice distance, and only while forced global audio is on plugin-wide or
     * for any profile in the snapshot. Example: base 15, policy maximum 30, megaphone with
     * broadcast range 48 gives 48; a requested distance of 20 becomes 48. A larger request is kept
     * as it is.
     */
    private void voiceDistance(Object rawEvent) {
        try {
            VoicechatConnection sender =
                    (VoicechatConnection) rawEvent.getClass().getMethod("getSenderConnection")
                            .invoke(rawEvent);
            if (sender == null || sender.getPlayer() == null) return;
            UserState state = users.get(sender.getPlayer().getUuid());
            if (state == null) return;
            // Distance is only raised while forced global audio is enabled plugin-wide or for any profile.
            boolean forceGlobalAudio = plugin.settingForceGlobalAudioSettings;
            // A single profile with a forced distance turns the raise on for every sender.
            for (UserState candidate : users.values()) {
                forceGlobalAudio |= candidate.forcedDistance;
            }
            if (!forceGlobalAudio) return;
            VoicePolicyStore policy = plugin.getVoicePolicyManager();
            double defaultRange = baseAudioRadius();
            double maximumRange = policy == null ? defaultRange
                    : policy.getMaxAudioRadius(defaultRange);
            if (state.megaphone && api != null) {
                maximumRange = Math.max(maximumRange, api.getBroadcastRange());
            }
            Number requested = (Number) rawEvent.getClass().getMethod("getDistance").invoke(rawEvent);
            rawEvent.getClass().getMethod("setDistance", float.class)
                    .invoke(rawEvent, (float) Math.max(requested.floatValue(), maximumRange));
        } catch (ReflectiveOperationException ignored) {
            // The event keeps its default distance.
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

    /**
     * Per-listener filter for proximity, group and addon sounds. It cancels sounds whose volume
     * for this listener is zero or below, and sounds the routing policy forbids. It then records
     * range data in proximityRanges for later apply calls, and without a wrapped socket it
     * processes native listeners by resending.
     */
    private void processSound(SoundPacketEvent<? extends SoundPacket> event,
                              SoundPacket packet, SoundKind kind) {
        // A packet sent from resend can raise this event again; passing it through untouched
        // prevents double processing and an endless resend loop.
        if (Boolean.TRUE.equals(resendingProcessedAudio.get())) {
            return;
        }
        if (event.isCancelled()) return;
        VoicechatConnection receiver = event.getReceiverConnection();
        if (receiver == null || receiver.getPlayer() == null || packet == null) return;

        UserState source = users.get(packet.getSender());
        UserState target = users.get(receiver.getPlayer().getUuid());
        // An unknown source is looked up under the empty name, so only the listener's global
        // volume applies. Example: globalVolume 0 cancels the sound.
        if (target != null && target.volumeFor(source == null ? "" : source.normalizedName,
                appSenders.containsKey(target.playerId)) <= 0.0f) {
            event.cancel();
            return;
        }
        // "group" maps to GROUP and "plugin" to ADDON; any other source, including "proximity" and
        // "spectator", maps to PROXIMITY.
        SvcRoutingPolicy.Route route = "group".equals(event.getSource())
                ? SvcRoutingPolicy.Route.GROUP
                : "plugin".equals(event.getSource())
                ? SvcRoutingPolicy.Route.ADDON : SvcRoutingPolicy.Route.PROXIMITY;
        if (!SvcRoutingPolicy.canHear(route, plugin.settingGroups, plugin.settingHearSpectators,
                source == null ? null : source.routing, target == null ? null : target.routing)) {
            event.cancel();
            return;
        }
        // Forced distance is recorded only for proximity and spectator sounds heard by a listener
        // who has a forced radius.
        boolean proximity = "proximity".equals(event.getSource())
                || "spectator".equals(event.getSource());
        proximityRanges.remember(receiver.getPlayer().getUuid(), packet,
                proximity && target != null && target.forcedDistance,
                target == null ? 0F : target.audioRadius);
        // Without the wrapped socket, native listeners get effects and volume by cancel and re-send.
        if (!outputSocketWrapped && !appSenders.containsKey(receiver.getPlayer().getUuid())) {
            processSoundByResend(event, receiver, packet, kind);
        }
    }

    /**
     * Fallback used when the socket could not be wrapped. Of the source effects only "water" is
     * carried over. The method decodes the frame, applies the source effect at unity, applies the
     * listener effect together with the volume, re-encodes, and re-sends in place of the original.
     * When neither effects nor volume change anything, the event passes untouched.
     */
    private void processSoundByResend(SoundPacketEvent<? extends SoundPacket> event,
            VoicechatConnection receiverConnection, SoundPacket packet, SoundKind kind) {
        UserState source = users.get(packet.getSender());
        UserState listener = users.get(receiverConnection.getPlayer().getUuid());
        if (source == null || listener == null) {
            return;
        }
        String sourceEffect = "water".equals(source.effect) ? "water" : "normal";
        String listenerEffect = listener.effect;
        float volume = listener.volumeFor(source.normalizedName, false);
        boolean changesAudio = !"normal".equals(sourceEffect) || !"normal".equals(listenerEffect);
        // A volume within 0.001 of 1 counts as unchanged. Example: 0.9995 leaves the packet alone,
        // 0.998 triggers processing.
        boolean changesLevel = Math.abs(volume - 1F) >= 0.001F;
        if ((serverSideEffects && changesAudio) || changesLevel) {
            VoicechatServerApi currentApi = api;
            if (currentApi == null) {
                return;
            }
            String appliedSourceEffect = serverSideEffects ? sourceEffect : "normal";
            String appliedListenerEffect = serverSideEffects ? listenerEffect : "normal";
            // Example signature: "water|normal|0.5". A change in effect or volume replaces the
            // stream and closes the old one, so codec and effect state never carry over across
            // settings.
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
                    stream.sourceEffect.process(pcm, plugin.getSfxManager().getEffectDefinition(appliedSourceEffect), 1F);
                }
                stream.listenerEffect.process(pcm, plugin.getSfxManager().getEffectDefinition(appliedListenerEffect), volume);
                processed = stream.encoder.encode(pcm);
                stream.lastUsed = System.currentTimeMillis();
            } catch (RuntimeException exception) {
                // A failing stream is discarded, so the next packet for the same key builds fresh
                // codec state.
                streams.remove(key, stream);
                stream.close();
                processed = null;
            }
            // A failed encoder must not turn a per-player volume of 0 into audible audio.
            if (processed == null || processed.length == 0) {
                if (volume <= 0F) event.cancel();
                return;
            }
            event.cancel();
            resend(currentApi, receiverConnection, packet, processed, kind);
        }
    }

    /**
     * Rebuilds the original packet type with the new Opus data and sends it to the one listener.
     * The flag is cleared in finally even if the send throws.
     */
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

    /** Final privileged hook in the optional SVC UDP send path. */
    private byte[] processOutgoing(byte[] rawPacket, SocketAddress address) throws Exception {
        SvcLoopbackReceiver currentReceiver = receiver;
        if (currentReceiver == null || !nativeDspRequired) return rawPacket;
        SvcLoopbackReceiver.OutgoingAudio packet = currentReceiver.decodeOutgoing(address, rawPacket);
        if (packet == null || packet.appReceiver) return rawPacket;
        SoundPacket proximityProcessed = proximityRanges.apply(packet.receiverId, packet.packet);
        SoundPacket processed = processFinalSound(packet.receiverId, proximityProcessed);
        if (processed == null) return null;
        // Identity test: processFinalSound returns the very same object when it changed nothing.
        // If apply produced a new packet that processFinalSound left as it was, the two still
        // differ, so that packet is re-encoded.
        return processed == packet.packet ? rawPacket
                : currentReceiver.encodeOutgoing(packet, processed);
    }

    /** Returns null to drop, or the original packet when no native transcoding is required. */
    private SoundPacket processFinalSound(UUID targetId, SoundPacket packet) {
        UserState listener = users.get(targetId);
        UserState source = users.get(packet.getSender());
        if (listener == null || listener.deafened
                || (source != null && (source.muted || source.deafened))) return null;
        // An empty frame closes the stream's codec and web decoder, so the next utterance starts
        // with fresh decoder state; the frame itself is passed on.
        if (packet.getOpusEncodedData() == null || packet.getOpusEncodedData().length == 0) {
            StreamKey key = new StreamKey(streamId(packet), targetId, kindOf(packet));
            AudioStream stream = streams.remove(key);
            if (stream != null) stream.close();
            LevelStream outputStream = outputDecoders.remove(key);
            if (outputStream != null) outputStream.close();
            return packet;
        }
        boolean waterSource = source != null && "water".equals(source.effect);
        String sourceEffect = waterSource ? "water" : "normal";
        String listenerEffect = listener.effect;
        float requestedVolume = listener.volumeFor(source == null ? "" : source.normalizedName,
                appSenders.containsKey(targetId));
        // Same rule as processSoundByResend, except that personal peer volumes also count when the
        // listener is an app listener.
        boolean applyEffects = serverSideEffects
                && (!"normal".equals(sourceEffect) || !"normal".equals(listenerEffect));
        boolean applyVolume = !(Math.abs(requestedVolume - 1.0f) < 0.001f);
        if (!applyEffects && !applyVolume) return packet;
        VoicechatServerApi currentApi = api;
        if (currentApi == null) return null;
        // Without server-side effects only the volume is applied.
        String actualSourceEffect = serverSideEffects ? sourceEffect : "normal";
        String actualListenerEffect = serverSideEffects ? listenerEffect : "normal";
        // The signature decides whether an existing stream can be reused.
        String signature = actualSourceEffect + '|' + actualListenerEffect + '|'
                + requestedVolume;
        StreamKey key = new StreamKey(streamId(packet), targetId, kindOf(packet));
        // Once 4096 streams exist, packets that would need a new stream are dropped rather than
        // transcoded.
        if (streams.size() >= 4096 && !streams.containsKey(key)) return null;
        // compute swaps the stream under the map's per-key lock, so two threads cannot both create
        // a stream for one key; a stream with an outdated signature is closed as it is replaced.
        AudioStream stream = streams.compute(key, (ignored, current) -> {
            if (current != null && current.signature.equals(signature)) return current;
            if (current != null) current.close();
            return new AudioStream(currentApi, signature);
        });
        try {
            // Serialises decode and encode on the stream's own state. AudioStream.close takes the
            // same monitor, so a close waits for a frame in progress.
            synchronized (stream) {
                short[] pcm = stream.decoder.decode(packet.getOpusEncodedData());
                if (!"normal".equals(actualSourceEffect)) {
                    stream.sourceEffect.process(pcm, plugin.getSfxManager().getEffectDefinition(actualSourceEffect), 1.0f);
                }
                stream.listenerEffect.process(pcm, plugin.getSfxManager().getEffectDefinition(actualListenerEffect), requestedVolume);
                byte[] opus = stream.encoder.encode(pcm);
                stream.lastUsed = System.currentTimeMillis();
                if (opus == null || opus.length == 0) return null;
                if (packet instanceof EntitySoundPacket entity) {
                    return entity.entitySoundPacketBuilder().opusEncodedData(opus).build();
                }
                if (packet instanceof LocationalSoundPacket location) {
                    return location.locationalSoundPacketBuilder().opusEncodedData(opus).build();
                }
                return ((StaticSoundPacket) packet).staticSoundPacketBuilder()
                        .opusEncodedData(opus).build();
            }
        } catch (RuntimeException ignored) {
            // The stream is closed only if this call removed it, so a replacement put in by
            // another thread survives.
            if (streams.remove(key, stream)) stream.close();
            // A failed encoder must not turn a per-player volume of 0 into audible audio.
            return requestedVolume <= 0.0f ? null : packet;
        }
    }

    /**
     * Any packet that is neither an entity nor a locational packet is treated as static.
     */
    private static SoundKind kindOf(SoundPacket packet) {
        return packet instanceof EntitySoundPacket ? SoundKind.ENTITY
                : packet instanceof LocationalSoundPacket ? SoundKind.LOCATIONAL : SoundKind.STATIC;
    }

    /**
     * Name-based UUID built from kind, channel and sender, so the same packet stream always maps
     * to the same id. It is used both in stream keys and as the source stream id handed to the
     * direct voice server and the web relay.
     */
    private static UUID streamId(SoundPacket packet) {
        return UUID.nameUUIDFromBytes(("vcmc:svc:" + kindOf(packet) + ':'
                + packet.getChannelId() + ':' + packet.getSender())
                .getBytes(StandardCharsets.UTF_8));
    }
    /**
     * Loopback callback for app listeners. Entity sounds need the source entity's location: a
     * player source uses its snapshot position, other entities use the cached lookup, and a cache
     * miss defers the sound. Locational sounds use their own position in the listener's world.
     * Static sounds keep a null location and distance 0.
     */
    private void receiveSound(long generation, UUID targetId, SoundPacket packet) {
        UserState target = users.get(targetId);
        if (generation != runtimeGeneration.get() || api == null || packet == null
                || target == null || target.deafened
                || !appSenders.containsKey(targetId)) return;
        SoundPacket distanceProcessed = proximityRanges.apply(targetId, packet);

        SoundLocation location = null;
        float distance = 0f;
        if (distanceProcessed instanceof EntitySoundPacket entity) {
            UUID sourceEntity = entity.getEntityUuid();
            if (sourceEntity == null) return;
            // Once one sound for an entity is waiting, later ones queue behind it so that their
            // order is kept.
            if (pendingEntitySounds.containsKey(sourceEntity)) {
                deferEntitySound(generation, sourceEntity, targetId, distanceProcessed);
                return;
            }
            // Player sources use the refreshed state; other entities are looked up on the next refresh.
            UserState sourcePlayer = users.get(sourceEntity);
            if (sourcePlayer != null) {
                location = new SoundLocation(sourcePlayer.worldId,
                        sourcePlayer.x, sourcePlayer.y, sourcePlayer.z);
            } else {
                requestedEntities.add(sourceEntity);
                location = entityLocations.get(sourceEntity);
            }
            distance = entity.getDistance();
            if (location == null) {
                deferEntitySound(generation, sourceEntity, targetId, distanceProcessed);
                return;
            }
            // Entity sounds from another world are dropped for this listener.
            if (!target.worldId.equals(location.worldId)) return;
        } else if (distanceProcessed instanceof LocationalSoundPacket locational) {
            Position position = locational.getPosition();
            if (position == null) return;
            location = new SoundLocation(target.worldId, position.getX(), position.getY(), position.getZ());
            distance = locational.getDistance();
        }
        deliverSound(generation, targetId, distanceProcessed, location, distance);
    }

    /**
     * Checks again because deferred sounds arrive later. It applies final processing, computes
     * spatial gain and pan, and forwards to the direct voice server and, for players connected to
     * the web relay, as decoded PCM.
     */
    private void deliverSound(long generation, UUID targetId, SoundPacket distanceProcessed,
                              SoundLocation location, float distance) {
        UserState target = users.get(targetId);
        if (generation != runtimeGeneration.get() || api == null || target == null
                || target.deafened || !appSenders.containsKey(targetId)
                || location != null && !target.worldId.equals(location.worldId)) return;

        // Empty frames go through processFinalSound only for its stream cleanup; nothing is
        // forwarded.
        if (distanceProcessed.getOpusEncodedData() == null
                || distanceProcessed.getOpusEncodedData().length == 0) {
            processFinalSound(targetId, distanceProcessed);
            return;
        }

        SoundPacket finalPacket = processFinalSound(targetId, distanceProcessed);
        if (finalPacket == null || generation != runtimeGeneration.get()
                || api == null || !appSenders.containsKey(targetId)) return;
        // With a null location the listener's own position is the source and the static flag is
        // true; the direct voice server receives the matching flag value 1.
        SvcSpatialAudio.Gain spatial = SvcSpatialAudio.render(target.x, target.y, target.z, target.yaw,
                location == null ? target.x : location.x,
                location == null ? target.y : location.y,
                location == null ? target.z : location.z,
                distance, location == null, plugin.settingSpatialAudio);
        if (spatial.volume <= 0f) return;
        UUID sourceStream = streamId(finalPacket);
        byte[] finalOpus = finalPacket.getOpusEncodedData();
        if (plugin.getDirectVoiceServer() != null) {
            plugin.getDirectVoiceServer().queueAudio(targetId, sourceStream, finalOpus,
                    spatial.volume, spatial.pan,
                    (float) (location == null ? target.x : location.x),
                    (float) (location == null ? target.y : location.y),
                    (float) (location == null ? target.z : location.z),
                    location == null ? 1 : 0);
        }
        if (plugin.getWebVoiceRelayClient() != null
                && plugin.getWebVoiceRelayClient().isPlayerConnected(targetId) && api != null) {
            StreamKey key = new StreamKey(sourceStream, targetId, kindOf(finalPacket));
            VoicechatServerApi currentApi = api;
            // New decoders are refused once 4096 exist; the direct voice server queue above is
            // still fed.
            if (outputDecoders.size() >= 4096 && !outputDecoders.containsKey(key)) return;
            LevelStream decoder = outputDecoders.computeIfAbsent(key,
                    ignored -> new LevelStream(currentApi));
            try {
                short[] pcm = decoder.update(finalOpus);
                // Checked again after decoding, because the runtime may have closed or the app
                // sender been removed while this thread decoded.
                if (generation == runtimeGeneration.get() && api != null
                        && appSenders.containsKey(targetId)) {
                    // PCM from the SVC decoder is forwarded as 48000 Hz mono.
                    plugin.getWebVoiceRelayClient().forwardAudio(targetId, sourceStream, pcm,
                            48000, 1,
                            spatial.volume, spatial.pan);
                }
            } catch (RuntimeException ignored) {
                if (outputDecoders.remove(key, decoder)) decoder.close();
            }
        }
    }

    /**
     * The first sound for an entity creates the queue and schedules a lookup on the main thread;
     * later sounds append, up to 64, and return. The resolved location is handed back through
     * receiver.execute, which delivers every queued sound. When the entity cannot be found, the
     * queued sounds are dropped. A queue whose scheduling or handoff fails is removed so the
     * entity is not stuck.
     */
    private void deferEntitySound(long generation, UUID sourceEntity, UUID targetId,
                                  SoundPacket packet) {
        // With operator precedence the last clause means a new entity is refused while 256
        // entities are already pending.
        if (generation != runtimeGeneration.get() || api == null || sourceEntity == null
                || !pendingEntitySounds.containsKey(sourceEntity)
                && pendingEntitySounds.size() >= 256) return;
        ConcurrentLinkedQueue<PendingSound> newQueue = new ConcurrentLinkedQueue<>();
        ConcurrentLinkedQueue<PendingSound> queue =
                pendingEntitySounds.putIfAbsent(sourceEntity, newQueue);
        boolean started = queue == null;
        if (queue == null) queue = newQueue;
        if (queue.size() < 64) queue.add(new PendingSound(targetId, packet));
        if (!started) return;

        ConcurrentLinkedQueue<PendingSound> resolvingQueue = queue;
        SvcLoopbackReceiver resolverReceiver = receiver;
        if (resolverReceiver == null) {
            pendingEntitySounds.remove(sourceEntity, resolvingQueue);
            return;
        }
        try {
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (generation != runtimeGeneration.get() || api == null) {
                    pendingEntitySounds.remove(sourceEntity, resolvingQueue);
                    return;
                }
                Entity entity = plugin.getServer().getEntity(sourceEntity);
                SoundLocation resolved = null;
                if (entity != null && entity.isValid()) {
                    Location location = entity.getLocation();
                    if (location.getWorld() != null) {
                        resolved = new SoundLocation(location.getWorld().getUID(),
                                location.getX(), location.getY(), location.getZ());
                    }
                }
                SoundLocation resolvedLocation = resolved;
                if (!resolverReceiver.execute(() -> {
                    // remove succeeds once per queue, so the buffered sounds are delivered at most
                    // once even if closeRuntime or a failure path cleared the map first.
                    if (!pendingEntitySounds.remove(sourceEntity, resolvingQueue)) return;
                    if (generation != runtimeGeneration.get() || api == null
                            || receiver != resolverReceiver || resolvedLocation == null) return;
                    // Asks the next refresh to cache this entity's location, so its later sounds
                    // skip the deferral path.
                    requestedEntities.add(sourceEntity);
                    for (PendingSound buffered : resolvingQueue) {
                        if (generation != runtimeGeneration.get() || api == null) break;
                        deliverSound(generation, buffered.target, buffered.packet,
                                resolvedLocation,
                                ((EntitySoundPacket) buffered.packet).getDistance());
                    }
                })) pendingEntitySounds.remove(sourceEntity, resolvingQueue);
            });
        } catch (RuntimeException ignored) {
            pendingEntitySounds.remove(sourceEntity, resolvingQueue);
        }
    }

    /**
     * Runs on the main thread every 5 ticks. It rebuilds the snapshot for online players in a
     * loaded world, publishes it, recomputes nativeDspRequired, resolves entity locations, aligns
     * virtual connections with the deafen state, mirrors groups, reconciles the receiver with the
     * current app senders and expires idle streams.
     */
    private void refreshState() {
        VoicechatServerApi currentApi = api;
        if (currentApi == null) return;
        Map<UUID, UserState> next = new HashMap<>();
        Set<UUID> onlineIds = new HashSet<>();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            onlineIds.add(player.getUniqueId());
            // Runs before the world check, so connection flags are updated even for players
            // skipped below.
            updateConnection(currentApi.getConnectionOf(player.getUniqueId()));
            String name = PlayerManager.normalizeKey(player.getName());
            PlayerAudioFlags profile = plugin.getPlayerManager() == null
                    ? null : plugin.getPlayerManager().getState(name);
            boolean deafened = profile != null
                    && (profile.deafened || profile.serverDeafened);
            // A deafened player is also treated as muted.
            boolean muted = profile != null
                    && (profile.selfMuted || profile.latched || deafened);
            Integer groupNumber = plugin.getGroupManager() == null
                    ? null : plugin.getGroupManager().getGroupNumberOf(name);
            GroupManager.Group group = groupNumber == null || plugin.getGroupManager() == null
                    ? null : plugin.getGroupManager().getGroup(groupNumber);
            Location location = player.getLocation();
            World world = location.getWorld();
            if (world == null) continue;
            VoicePolicyStore policy = plugin.getVoicePolicyManager();
            double baseAudioRadius = baseAudioRadius();
            double playerAudioRadius = policy == null
                    ? baseAudioRadius : policy.getAudioRadius(name, baseAudioRadius);
            double globalVolume = policy == null ? 1.0 : policy.getGlobalVolume(name, 1.0);
            Map<String, Double> peerVolumes = policy == null
                    ? Collections.emptyMap() : policy.getPeerVolumes(name);
            // Becomes UserState.forcedDistance: true when global audio settings are forced
            // plugin-wide, or when the policy stores a radius for this player.
            boolean hasPlayerAudioRadius = plugin.settingForceGlobalAudioSettings
                    || policy != null && policy.hasAudioRadius(name);
            next.put(player.getUniqueId(), new UserState(player.getUniqueId(), name,
                    world.getUID(), location.getX(), location.getY(), location.getZ(),
                    location.getYaw(), groupNumber == null ? 0 : groupNumber,
                    group != null && group.globalVoice, group != null && group.proximityOutside,
                    muted, deafened,
                    player.getGameMode() == GameMode.SPECTATOR,
                    plugin.isMegaphone(name),
                    plugin.getSfxManager() == null ? "normal" : plugin.getSfxManager().getPlayerEffect(name),
                    (float) playerAudioRadius,
                    (float) globalVolume,
                    peerVolumes,
                    hasPlayerAudioRadius, personalPeerVolumes(plugin.getPlayerConfig(name))));
        }
        // Drops players who went offline without a disconnect event reaching this bridge.
        installedClients.retainAll(onlineIds);
        nativeAudioReceived.retainAll(onlineIds);
        externalClients.retainAll(onlineIds);
        deafenedClients.retainAll(onlineIds);
        users = Collections.unmodifiableMap(next);
        boolean nativeNeeded = false;
        for (UserState userState : next.values()) {
            // Precedence groups this as forced OR (effects on AND effect not "normal") OR global
            // volume off 1 by 0.001 or more. Example: globalVolume 1.0005 alone does not require
            // DSP.
            nativeNeeded |= userState.forcedDistance || serverSideEffects
                    && !"normal".equals(userState.effect)
                    || Math.abs(userState.globalVolume - 1.0f) >= 0.001f;
            for (double volume : userState.peerVolumes.values()) {
                nativeNeeded |= Math.abs(volume - 1.0) >= 0.001;
            }
        }
        nativeDspRequired = nativeNeeded;

        Map<UUID, SoundLocation> nextEntities = new HashMap<>();
        // Copies then removes only the copied ids, so ids added by voice threads during the
        // refresh stay queued for the next one.
        Set<UUID> activeEntities = new HashSet<>(requestedEntities);
        requestedEntities.removeAll(activeEntities);
        for (UUID entityId : activeEntities) {
            Entity entity = plugin.getServer().getEntity(entityId);
            if (entity == null || !entity.isValid()) continue;
            Location location = entity.getLocation();
            if (location.getWorld() != null) {
                nextEntities.put(entityId, new SoundLocation(location.getWorld().getUID(),
                        location.getX(), location.getY(), location.getZ()));
            }
        }
        entityLocations = Collections.unmodifiableMap(nextEntities);

        for (UserState state : next.values()) {
            // Muted or deafened players have their app speech ended at once, without the release
            // delay.
            if (state.muted || state.deafened) finishVcmcSpeech(state.playerId, true);
            VoicechatConnection connection = currentApi.getConnectionOf(state.playerId);
            // Only virtual connections (no installed mod) that have a registered sender are
            // adjusted.
            if (connection == null || connection.isInstalled()
                    || !appSenders.containsKey(state.playerId)) continue;
            // Keep the virtual connection's disabled state in line with VCMC's deafen state.
            if (connection.isDisabled() != state.deafened) connection.setDisabled(state.deafened);
        }
        if (syncGroups) synchronizeGroups(currentApi, next);
        SvcLoopbackReceiver currentReceiver = receiver;
        if (currentReceiver != null) currentReceiver.reconcile(new HashSet<>(appSenders.keySet()));
        cleanStreams();
    }

    /**
     * Reads the "peerVolumes" object from a player config. Keys are normalised, and values are
     * clamped to [0, 2] (e.g. 3.5 gives 2.0 and -1 gives 0.0). Non-numeric or non-finite values
     * are skipped, and a missing or non-object field gives an empty map.
     */
    private static Map<String, Double> personalPeerVolumes(JsonObject player) {
        if (player == null || !player.has("peerVolumes")
                || !player.get("peerVolumes").isJsonObject()) return Collections.emptyMap();
        Map<String, Double> peers = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry
                : player.getAsJsonObject("peerVolumes").entrySet()) {
            try {
                double value = entry.getValue().getAsDouble();
                if (Double.isFinite(value)) {
                    peers.put(PlayerManager.normalizeKey(entry.getKey()),
                            Math.max(0.0, Math.min(2.0, value)));
                }
            } catch (RuntimeException ignored) {
            }
        }
        return Collections.unmodifiableMap(peers);
    }

    /**
     * Mirrors global-voice plugin groups as persistent SVC groups, removes mirrored groups that
     * are no longer wanted, then moves each connected player into their desired group. When plugin
     * groups are off, the source list is empty, so every previously managed group is removed.
     */
    private void synchronizeGroups(VoicechatServerApi currentApi, Map<UUID, UserState> playerStates) {
        syncingGroup.set(Boolean.TRUE);
        try {
            Map<Integer, UUID> nextGroups = new HashMap<>();
            Set<UUID> nextManaged = new HashSet<>();
            Set<UUID> managed = managedGroupIds;
            Collection<GroupManager.Group> sourceGroups = plugin.settingGroups
                    ? plugin.getGroupManager().getGroups() : Collections.emptyList();
            for (GroupManager.Group managedGroup : sourceGroups) {
                if (!managedGroup.globalVoice) continue;
                // The id depends only on room and number, so after a restart getGroup finds the
                // persistent group created earlier.
                UUID id = groupId(managedGroup.number);
                Group apiGroup = currentApi.getGroup(id);
                // Fields are separated by NUL, so name "a" with password "bc" cannot match name
                // "ab" with password "c".
                String fingerprint = managedGroup.name + '\0' + managedGroup.password + '\0'
                        + managedGroup.adminManaged + '\0' + managedGroup.proximityOutside;
                if (apiGroup != null && !fingerprint.equals(groupFingerprints.get(managedGroup.number))) {
                    // Recreate the group only when its configuration changed.
                    currentApi.removeGroup(id);
                    apiGroup = null;
                }
                if (apiGroup == null) {
                    Group.Builder builder = currentApi.groupBuilder()
                            .setId(id)
                            .setName(managedGroup.name)
                            .setPersistent(true)
                            .setHidden(managedGroup.adminManaged)
                            .setType(managedGroup.proximityOutside
                                    ? Group.Type.OPEN : Group.Type.ISOLATED);
                    // A null or empty password leaves the group without one.
                    if (managedGroup.password != null && !managedGroup.password.isEmpty()) {
                        builder.setPassword(managedGroup.password);
                    }
                    builder.build();
                }
                groupFingerprints.put(managedGroup.number, fingerprint);
                nextGroups.put(managedGroup.number, id);
                nextManaged.add(id);
            }
            // Remove groups that are no longer mirrored.
            for (UUID oldId : managed) {
                if (!nextManaged.contains(oldId)) currentApi.removeGroup(oldId);
            }
            groupIds = Collections.unmodifiableMap(nextGroups);
            managedGroupIds = Collections.unmodifiableSet(nextManaged);
            // Forgets fingerprints of groups that are no longer mirrored, so a re-added group is
            // compared afresh.
            groupFingerprints.keySet().retainAll(nextGroups.keySet());

            for (UserState state : playerStates.values()) {
                VoicechatConnection connection = currentApi.getConnectionOf(state.playerId);
                if (connection == null) continue;
                // Desired is null when the player's group is not global or is not mirrored.
                UUID desired = state.groupGlobal ? nextGroups.get(state.group) : null;
                Group current = connection.getGroup();
                UUID currentId = current == null ? null : current.getId();
                if (desired != null && !desired.equals(currentId)) {
                    connection.setGroup(currentApi.getGroup(desired));
                } else if (desired == null && currentId != null
                        && (nextManaged.contains(currentId) || managed.contains(currentId))) {
                    // Only leave groups that this bridge manages.
                    connection.setGroup(null);
                }
            }
        } finally {
            syncingGroup.remove();
        }
    }

    /**
     * Reacts only to joins of groups this bridge mirrors. On the main thread it confirms that the
     * connection is really in the requested group before joining the matching plugin group.
     */
    private void joinedGroup(JoinGroupEvent event) {
        if (Boolean.TRUE.equals(syncingGroup.get()) || event.getConnection() == null
                || event.getConnection().getPlayer() == null) return;
        UUID requestedGroupId = event.getGroup() == null ? null : event.getGroup().getId();
        Integer group = numberFor(requestedGroupId);
        if (group == null) return;
        UUID sender = event.getConnection().getPlayer().getUuid();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            VoicechatServerApi commandApi = api;
            VoicechatConnection commandConnection = commandApi == null
                    ? null : commandApi.getConnectionOf(sender);
            if (!isConfirmedNativeGroupJoin(requestedGroupId,
                    commandConnection == null ? null : commandConnection.getGroup())) return;
            Player player = plugin.getServer().getPlayer(sender);
            if (player == null) return;
            plugin.getGroupManager().joinGroup(PlayerManager.normalizeKey(player.getName()),
                    player.getName(), group, false);
        });
    }

    /**
     * False when either side is null or the ids differ.
     */
    static boolean isConfirmedNativeGroupJoin(UUID requestedGroupId, Group currentGroup) {
        return requestedGroupId != null && currentGroup != null
                && requestedGroupId.equals(currentGroup.getId());
    }

    /**
     * Mirrors a native leave of a mirrored group into GroupManager, except for admin-managed
     * groups.
     */
    private void leftGroup(LeaveGroupEvent event) {
        if (Boolean.TRUE.equals(syncingGroup.get()) || event.getConnection() == null
                || event.getConnection().getPlayer() == null) return;
        Integer group = numberFor(event.getGroup() == null ? null : event.getGroup().getId());
        if (group == null) return;
        GroupManager.Group managed = plugin.getGroupManager().getGroup(group);
        // Admin-managed groups are not left through SVC.
        if (managed != null && managed.adminManaged) return;
        UUID sender = event.getConnection().getPlayer().getUuid();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player player = plugin.getServer().getPlayer(sender);
            if (player != null) plugin.getGroupManager().leaveGroup(player.getName());
        });
    }

    /**
     * Linear reverse lookup in groupIds; null for null or unmirrored ids.
     */
    private Integer numberFor(UUID candidate) {
        if (candidate == null) return null;
        for (Map.Entry<Integer, UUID> entry : groupIds.entrySet()) {
            if (candidate.equals(entry.getValue())) return entry.getKey();
        }
        return null;
    }

    /**
     * With no room the name is "vcmc::group:3" for group 3, so each room gets its own set of group
     * ids.
     */
    private UUID groupId(int number) {
        String room = plugin.getCurrentRoomId() == null ? "" : plugin.getCurrentRoomId();
        return UUID.nameUUIDFromBytes(("vcmc:" + room + ":group:" + number)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each entry is closed only if it was still mapped to the same object, so a stream replaced
     * concurrently is left alone.
     */
    private void cleanStreams() {
        proximityRanges.expire();
        long cutoff = System.currentTimeMillis() - STREAM_IDLE_MILLIS;
        for (Map.Entry<StreamKey, AudioStream> entry : streams.entrySet()) {
            AudioStream stream = entry.getValue();
            if (stream.lastUsed < cutoff && streams.remove(entry.getKey(), stream)) {
                stream.close();
            }
        }
        for (Map.Entry<UUID, LevelStream> entry : levels.entrySet()) {
            LevelStream stream = entry.getValue();
            if (stream.lastUsed < cutoff && levels.remove(entry.getKey(), stream)) stream.close();
        }
        for (Map.Entry<StreamKey, LevelStream> entry : outputDecoders.entrySet()) {
            LevelStream stream = entry.getValue();
            if (stream.lastUsed < cutoff && outputDecoders.remove(entry.getKey(), stream)) stream.close();
        }
        // Release app speech that has gone silent.
        for (UUID playerId : appSpeaking) finishVcmcSpeech(playerId, false);
    }

    /**
     * Creates the meter with putIfAbsent; a thread that loses the race closes its own decoder. On
     * a decode failure the meter is dropped and rebuilt by the next frame. The returned PCM is not
     * used by microphonePacket.
     */
    private short[] updateVoiceLevel(UUID senderId, byte[] opusEncodedData) {
        VoicechatServerApi current = api;
        if (current == null) return null;
        LevelStream levelStream = levels.get(senderId);
        if (levelStream == null) {
            LevelStream created = new LevelStream(current);
            LevelStream existing = levels.putIfAbsent(senderId, created);
            if (existing != null) {
                created.close();
                levelStream = existing;
            } else {
                levelStream = created;
            }
        }
        try {
            return levelStream.update(opusEncodedData);
        } catch (RuntimeException ignored) {
            if (levels.remove(senderId, levelStream)) levelStream.close();
            return null;
        }
    }

    private void closeLevel(UUID playerId) {
        LevelStream levelStream = levels.remove(playerId);
        if (levelStream != null) levelStream.close();
    }

    /**
     * 15 without a direct voice server, otherwise its maximum distance clamped to [1, 50]; e.g. 80
     * gives 50 and 0.5 gives 1.
     */
    private double baseAudioRadius() {
        return plugin.getDirectVoiceServer() == null ? 15.0
                : Math.max(1.0, Math.min(50.0, plugin.getDirectVoiceServer().getMaxDistance()));
    }

    @Override
    public boolean isAvailable() {
        return api != null;
    }

    @Override
    public boolean handlesRouting() {
        return api != null;
    }

    /**
     * True for connected native clients, or for any player in the snapshot while the API is up.
     */
    @Override
    public boolean usesServerAudio(UUID playerId) {
        return playerId != null && (externalClients.contains(playerId)
                || handlesRouting() && users.containsKey(playerId));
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

    /**
     * A speaker silent for more than 350 ms reads as level 0 even if the meter still holds a
     * value.
     */
    @Override
    public int getVoiceLevel(UUID playerId) {
        LevelStream levelStream = playerId == null ? null : levels.get(playerId);
        if (levelStream == null) return 0;
        if (System.currentTimeMillis() - levelStream.lastUsed > 350L) return 0;
        return levelStream.level;
    }

    /**
     * Sets up a virtual microphone for a player without a native client. It fails when the API is
     * down, the player is a native client, or SVC has no connection or reports the mod installed.
     */
    @Override
    public boolean connectVcmc(UUID playerId) {
        VoicechatServerApi current = api;
        if (current == null || playerId == null || externalClients.contains(playerId)) return false;
        VoicechatConnection connection = current.getConnectionOf(playerId);
        if (connection == null || connection.isInstalled()) return false;
        if (senderFor(current, playerId, connection) == null) return false;
        // Mark the virtual connection connected and mirror VCMC's deafen state.
        if (!connection.isConnected()) connection.setConnected(true);
        PlayerManager playerManager = plugin.getPlayerManager();
        Player player = plugin.getServer().getPlayer(playerId);
        boolean deafened = playerManager != null && player != null
                && playerManager.isDeafened(player);
        if (connection.isDisabled() != deafened) connection.setDisabled(deafened);
        return true;
    }

    /**
     * Forwards one app Opus frame through the player's virtual microphone, making sure the
     * connection is connected and enabled first. Every failure path logs its reason once and
     * returns false; success marks the player as speaking and clears the silence timer.
     */
    @Override
    public boolean acceptVcmcOpus(UUID playerId, byte[] opusEncodedData) {
        if (playerId == null || opusEncodedData == null || opusEncodedData.length == 0) {
            return false;
        }
        VoicechatServerApi current = api;
        if (current == null) return rejectVcmcOpus(playerId, "the SVC API is unavailable");
        if (externalClients.contains(playerId)) {
            return rejectVcmcOpus(playerId, "the player is already using the SVC client");
        }
        VoicechatConnection connection = current.getConnectionOf(playerId);
        if (connection == null) return rejectVcmcOpus(playerId, "SVC has no player connection");
        if (connection.isInstalled()) {
            return rejectVcmcOpus(playerId, "SVC reports a native client for the player");
        }
        AudioSender sender = senderFor(current, playerId, connection);
        if (sender == null) return rejectVcmcOpus(playerId, "the virtual microphone could not be registered");
        if (!connection.isConnected()) connection.setConnected(true);
        // A disabled virtual connection would silence the app audio.
        UserState appState = users.get(playerId);
        // A player missing from the snapshot counts as not deafened here, so the connection is
        // enabled.
        if (connection.isDisabled() && (appState == null || !appState.deafened)) connection.setDisabled(false);
        if (!sender.canSend()) return rejectVcmcOpus(playerId, "the virtual microphone is unavailable");
        injectingAppAudio.set(Boolean.TRUE);
        try {
            boolean accepted;
            // Numbering and sending share the sender's monitor with finishVcmcSpeech, so a reset
            // cannot fall between the sequence number and its frame.
            synchronized (sender) {
                // Frames are numbered consecutively per player.
                sender.sequenceNumber(appAudioSequences
                        .computeIfAbsent(playerId, ignored -> new AtomicLong())
                        .getAndIncrement());
                accepted = sender.send(opusEncodedData);
                if (accepted) {
                    appSpeaking.add(playerId);
                    appSilenceStartedMillis.remove(playerId);
                }
            }
            if (!accepted) return rejectVcmcOpus(playerId, "SVC rejected the Opus frame");
            appAudioRejected.remove(playerId);
            if (appAudioAccepted.add(playerId)) {
                plugin.getLogger().info("[VCMC/SVC] Forwarding VCMC app audio through Simple Voice Chat for "
                        + playerName(playerId) + '.');
            }
            return true;
        } finally {
            injectingAppAudio.remove();
        }
    }

    /** Encode through one persistent SVC encoder per player. */
    @Override
    public boolean acceptVcmcPcm(UUID playerId, short[] pcm, int sampleRate, int channels) {
        VoicechatServerApi current = api;
        if (current == null || playerId == null) return false;
        short[] mono = SvcPcmNormalizer.normalize(pcm, sampleRate, channels);
        if (mono == null) return rejectVcmcOpus(playerId, "unsupported browser PCM frame format");
        // Near-silent frames end the current utterance instead of being sent.
        if (VoiceLevelMeter.measure(mono) <= 15) {
            finishVcmcSpeech(playerId);
            return true;
        }
        OpusEncoder encoder;
        synchronized (webEncoders) {
            // The API is compared under the same monitor closeRuntime uses, so no encoder is
            // created for a runtime that has already closed.
            if (api != current) return false;
            encoder = webEncoders.get(playerId);
            if (encoder == null) {
                encoder = current.createEncoder();
                webEncoders.put(playerId, encoder);
            }
        }
        try {
            byte[] opus;
            synchronized (encoder) {
                // Checked again under the encoder's monitor, because close or the failure path may
                // have closed or replaced this encoder meanwhile.
                if (api != current || webEncoders.get(playerId) != encoder) return false;
                opus = encoder.encode(mono);
            }
            return acceptVcmcOpus(playerId, opus);
        } catch (RuntimeException ignored) {
            // A failing encoder is removed and closed, so the next frame creates a new one.
            if (webEncoders.remove(playerId, encoder)) {
                synchronized (encoder) { encoder.close(); }
            }
            return false;
        }
    }

    /**
     * Returns false so callers can return its result directly.
     */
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

    /**
     * Reuses the player's sender, or creates and registers one. If another thread registered one
     * first, this thread's copy is unregistered and theirs is returned.
     */
    private AudioSender senderFor(VoicechatServerApi current, UUID playerId,
                                  VoicechatConnection connection) {
        AudioSender existing = appSenders.get(playerId);
        if (existing != null) return existing;
        AudioSender created = current.createAudioSender(connection);
        if (created == null || !current.registerAudioSender(created)) return null;
        existing = appSenders.putIfAbsent(playerId, created);
        if (existing == null) return created;
        current.unregisterAudioSender(created);
        return existing;
    }

    /** End SVC/native playback continuity for this player's virtual microphone. */
    @Override
    public void finishVcmcSpeech(UUID playerId) {
        finishVcmcSpeech(playerId, false);
    }

    /**
     * Without a sender it only clears the speaking and timer state. Otherwise it starts the
     * silence timer if none exists, waits out VCMC_SPEECH_RELEASE_MILLIS unless immediate, then
     * clears speaking and resets the sender. A successful reset sets the sequence back to 0.
     */
    private void finishVcmcSpeech(UUID playerId, boolean immediate) {
        if (playerId == null) return;
        AudioSender sender = appSenders.get(playerId);
        if (sender == null) {
            appSpeaking.remove(playerId);
            appSilenceStartedMillis.remove(playerId);
            return;
        }
        // Synchronized on the sender, like acceptVcmcOpus.
        synchronized (sender) {
            long now = System.currentTimeMillis();
            Long silenceStartedAt = appSilenceStartedMillis.putIfAbsent(playerId, now);
            if (silenceStartedAt == null) silenceStartedAt = now;
            if (!appSpeaking.contains(playerId)) {
                appSilenceStartedMillis.remove(playerId);
                return;
            }
            // Unless immediate, speech ends only after a short period of silence.
            if (!immediate && now - silenceStartedAt < VCMC_SPEECH_RELEASE_MILLIS) return;
            if (!appSpeaking.remove(playerId)) {
                appSilenceStartedMillis.remove(playerId);
                return;
            }
            appSilenceStartedMillis.remove(playerId);
            // A sender that cannot send is not reset, but the player no longer counts as speaking.
            if (!sender.canSend()) return;
            injectingAppAudio.set(Boolean.TRUE);
            try {
                if (sender.reset()) {
                    // The next utterance starts again at sequence 0.
                    AtomicLong sequence = appAudioSequences.get(playerId);
                    if (sequence != null) sequence.set(0L);
                }
            } finally {
                injectingAppAudio.remove();
            }
        }
    }

    /**
     * Ends speech first, while the sender is still mapped, then drops all app state for the
     * player. Only virtual connections are marked disconnected.
     */
    private void removeSender(UUID playerId) {
        finishVcmcSpeech(playerId, true);
        AudioSender sender = appSenders.remove(playerId);
        SvcLoopbackReceiver currentReceiver = receiver;
        if (currentReceiver != null) currentReceiver.remove(playerId);
        appSilenceStartedMillis.remove(playerId);
        appAudioAccepted.remove(playerId);
        appAudioRejected.remove(playerId);
        OpusEncoder encoder = webEncoders.remove(playerId);
        if (encoder != null) {
            synchronized (encoder) { encoder.close(); }
        }
        VoicechatServerApi current = api;
        if (sender != null && current != null) {
            current.unregisterAudioSender(sender);
            VoicechatConnection connection = current.getConnectionOf(playerId);
            if (connection != null && !connection.isInstalled()) connection.setConnected(false);
        }
    }

    @Override
    public void disconnectVcmc(UUID playerId) {
        if (playerId != null) removeSender(playerId);
    }

    @Override
    public void close() {
        closeRuntime();
    }

    /**
     * Bumps the generation first, then swaps out the API under the encoder monitor so
     * acceptVcmcPcm cannot add an encoder afterwards. Next it stops the timer and receiver,
     * unregisters senders, closes all codecs and clears every set. Players who had the mod
     * installed then get a pack refresh and undeafen if the plugin is still enabled.
     */
    private void closeRuntime() {
        // Invalidate queued SVC callbacks before closing encoders/senders.
        runtimeGeneration.incrementAndGet();
        Set<UUID> hadInstalledClient = new HashSet<>(installedClients);
        VoicechatServerApi current;
        Map<UUID, OpusEncoder> encoders;
        synchronized (webEncoders) {
            current = api;
            api = null;
            encoders = new HashMap<>(webEncoders);
            webEncoders.clear();
        }
        if (syncTask != null) {
            syncTask.cancel();
            syncTask = null;
        }
        SvcLoopbackReceiver currentReceiver = receiver;
        receiver = null;
        if (currentReceiver != null) currentReceiver.close();
        if (current != null) {
            for (AudioSender sender : appSenders.values()) current.unregisterAudioSender(sender);
        }
        appSenders.clear();
        appSpeaking.clear();
        appSilenceStartedMillis.clear();
        appAudioSequences.clear();
        for (AudioStream stream : streams.values()) stream.close();
        streams.clear();
        for (LevelStream stream : levels.values()) stream.close();
        levels.clear();
        for (LevelStream stream : outputDecoders.values()) stream.close();
        outputDecoders.clear();
        entityLocations = Collections.emptyMap();
        requestedEntities.clear();
        pendingEntitySounds.clear();
        nativeDspRequired = false;
        proximityRanges.clear();
        for (OpusEncoder encoder : encoders.values()) {
            synchronized (encoder) { encoder.close(); }
        }
        externalClients.clear();
        nativeAudioReceived.clear();
        installedClients.clear();
        deafenedClients.clear();
        appAudioAccepted.clear();
        appAudioRejected.clear();
        users = Collections.emptyMap();
        groupFingerprints.clear();
        api = null;
        if (plugin.isEnabled()) {
            for (UUID playerId : hadInstalledClient) {
                synchronizeExternalState(playerId, true, false);
            }
        }
    }

    /**
     * Immutable per-refresh view of a player: position, group, mute and deafen flags, effect and
     * volumes. The constructor clamps the radius to [1, 50] and the global volume to [0, 2].
     */
    private static final class UserState {
        final UUID playerId;
        final String normalizedName;
        final UUID worldId;
        final double x;
        final double y;
        final double z;
        final float yaw;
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
        final Map<String, Double> personalPeerVolumes;
        final boolean forcedDistance;
        final SvcRoutingPolicy.Participant routing;

        UserState(UUID playerId, String normalizedName, UUID worldId,
                  double x, double y, double z, float yaw, int group, boolean groupGlobal,
                  boolean groupOutside, boolean muted, boolean deafened, boolean spectator, boolean megaphone,
                  String effect, float audioRadius, float globalVolume, Map<String, Double> peerVolumes,
                  boolean forcedDistance, Map<String, Double> personalPeerVolumes) {
            this.playerId = playerId;
            this.normalizedName = normalizedName;
            this.worldId = worldId;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.group = group;
            this.groupGlobal = groupGlobal;
            this.groupOutside = groupOutside;
            this.muted = muted;
            this.deafened = deafened;
            this.spectator = spectator;
            this.megaphone = megaphone;
            this.effect = effect == null ? "normal" : effect;
            // Example: 0.5 gives 1 and 64 gives 50.
            this.audioRadius = Math.max(1f, Math.min(50f, audioRadius));
            this.globalVolume = Math.max(0f, Math.min(2f, globalVolume));
            this.peerVolumes = peerVolumes == null ? Collections.emptyMap() : peerVolumes;
            this.personalPeerVolumes = personalPeerVolumes;
            this.forcedDistance = forcedDistance;
            // The routing participant gets the clamped radius when a distance is forced, and an
            // infinite radius otherwise.
            this.routing = new SvcRoutingPolicy.Participant(playerId, worldId, x, y, z,
                    group, groupGlobal, groupOutside, muted, deafened, spectator, megaphone,
                    forcedDistance ? audioRadius : Double.POSITIVE_INFINITY);
        }

        /**
         * Policy peer volume first, then the personal one for app listeners, multiplied by the
         * global volume and clamped. Example: global 1.5 with peer 2.0 gives 3.0, clamped to 2.0;
         * global 1.5 with no peer gives 1.5.
         */
        float volumeFor(String sourceName, boolean appListener) {
            Double value = peerVolumes.get(sourceName);
            // Personal peer volumes are consulted only when no policy volume is set and appListener is true.
            if (value == null && appListener) value = personalPeerVolumes.get(sourceName);
            return (float) Math.max(0.0,
                    Math.min(2.0, globalVolume * (value == null ? 1.0 : value)));
        }
    }

    /**
     * Chooses the send method and builder in resend and separates streams of the same source and
     * listener.
     */
    private enum SoundKind { ENTITY, LOCATIONAL, STATIC }
    /**
     * Value key for per-stream maps; equals and hashCode cover all three fields.
     */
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
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof StreamKey)) return false;
            StreamKey key = (StreamKey) other;
            return source.equals(key.source) && target.equals(key.target) && kind == key.kind;
        }

        @Override
        public int hashCode() {
            return 31 * (31 * source.hashCode() + target.hashCode()) + kind.hashCode();
        }
    }

    /**
     * Decoder, encoder and effect state for one stream. The signature records the effect and
     * volume settings the state was built for.
     */
    private static final class AudioStream {
        final String signature;
        final OpusDecoder decoder;
        final OpusEncoder encoder;
        final VoiceEffectProcessor sourceEffect = new VoiceEffectProcessor();
        final VoiceEffectProcessor listenerEffect = new VoiceEffectProcessor();
        volatile long lastUsed = System.currentTimeMillis();

        AudioStream(VoicechatServerApi current, String signature) {
            this.signature = signature;
            this.decoder = current.createDecoder();
            this.encoder = current.createEncoder();
        }

        /**
         * Shares the stream's monitor with processFinalSound, so closing waits for a frame in
         * progress.
         */
        synchronized void close() {
            decoder.close();
            encoder.close();
        }
    }

    /**
     * Decoder and meter for one stream. The level and last-use time are read without locking by
     * getVoiceLevel and cleanStreams.
     */
    private static final class LevelStream {
        final OpusDecoder decoder;
        final VoiceLevelMeter meter = new VoiceLevelMeter();
        volatile int level;
        volatile long lastUsed = System.currentTimeMillis();

        LevelStream(VoicechatServerApi current) {
            decoder = current.createDecoder();
        }

        /**
         * Decode, metering and the time stamp happen together under the monitor that close also
         * takes.
         */
        synchronized short[] update(byte[] opusEncodedData) {
            short[] pcm = decoder.decode(opusEncodedData);
            level = meter.update(pcm);
            lastUsed = System.currentTimeMillis();
            return pcm;
        }

        synchronized void close() {
            decoder.close();
        }
    }

    /**
     * World id and coordinates of a sound source; the world id is compared with the listener's to
     * drop sounds from other worlds.
     */
    private static final class SoundLocation {
        final UUID worldId;
        final double x;
        final double y;
        final double z;

        SoundLocation(UUID worldId, double x, double y, double z) {
            this.worldId = worldId;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * One listener's sound waiting for its source entity's location.
     */
    private static final class PendingSound {
        final UUID target;
        final SoundPacket packet;

        PendingSound(UUID target, SoundPacket packet) {
            this.target = target;
            this.packet = packet;
        }
    }
}
