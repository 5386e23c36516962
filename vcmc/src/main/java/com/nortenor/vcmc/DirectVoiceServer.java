/*
 * Runs a proximity voice relay for a Bukkit server. Each player gets a session holding a random
 * 32-byte secret: NATIVE sessions through the vcmc:session plugin message after a hello, APP
 * sessions as JSON from buildAppSessions. Clients then send encrypted Opus frames over UDP, or
 * native clients tunnel them through plugin messages. A daemon UDP thread authenticates datagrams,
 * drains the tunnel, speech and audio queues, and routes each frame using a VoiceSnapshot that the
 * server thread rebuilds every two ticks. Routing picks listeners through a 32-block grid and
 * computeRoute, then sends over UDP or queues tunnel packets that the server thread delivers each
 * tick. loadConfig starts everything and stop() tears it down.
 */
package com.nortenor.vcmc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Receives quit events and the five incoming vcmc channels that loadConfig registers; all
 * plugin-message input enters through onPluginMessageReceived.
 */
public final class DirectVoiceServer implements Listener, PluginMessageListener {
    /**
     * Source of the 32-byte session secrets issued to both native and app clients.
     */
    private static final SecureRandom random = new SecureRandom();

    private final VCMCPlugin plugin;
    /**
     * Live sessions keyed by session id, which is the id every datagram header carries. An entry
     * leaves this map and playerSessions together, through removePlayer or removeSession.
     */
    private final ConcurrentHashMap<UUID, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Maps a player id to that player's current session id. Issuing a new session first calls
     * removePlayer, so an old session never outlives its replacement in either map.
     */
    private final ConcurrentHashMap<UUID, UUID> playerSessions = new ConcurrentHashMap<>();
    /**
     * Per-speaker frame sequence counters shared by every target of that speaker, whether frames
     * arrive by UDP, tunnel or speech queue. Routing truncates them to int, and pairing relies on
     * consecutive values.
     */
    private final ConcurrentHashMap<UUID, AtomicLong> frameCounters = new ConcurrentHashMap<>();
    /**
     * Players that sent a valid protocol-3 hello. native_state, tunnel_state, speech-to-text and
     * sendVoiceState all require membership, and buildAppSessions skips these players.
     */
    private final Set<UUID> nativePlayers = ConcurrentHashMap.newKeySet();
    /**
     * Native players whose tunnel is currently announced as available. For them a session with no
     * UDP address still counts as reachable, and tunnel_up input is accepted only from them.
     */
    private final Set<UUID> tunnelPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Tunnel uplink packets waiting for the UDP thread. Each queue here is paired with a counter
     * that is incremented before adding and decremented after polling, which caps the queue at
     * 4096 without calling size(), since size() walks the whole queue.
     */
    private final ConcurrentLinkedQueue<InboundPacket> nativeQueue = new ConcurrentLinkedQueue<>();
    /**
     * Encoded frames for tunnel listeners. sendEncoded fills it on the routing thread, and the
     * server thread sends the frames as vcmc:tunnel_down.
     */
    private final ConcurrentLinkedQueue<TunnelPacket> tunnelQueue = new ConcurrentLinkedQueue<>();
    private final AtomicInteger nativeQueued = new AtomicInteger();
    private final AtomicInteger tunnelQueued = new AtomicInteger();
    /**
     * Speech frames routed on the UDP thread by drainSpeechQueue, with speechQueued tracking the
     * count.
     */
    private final ConcurrentLinkedQueue<PendingSpeech> speechQueue =
            new ConcurrentLinkedQueue<>();
    private final AtomicInteger speechQueued = new AtomicInteger();
    /**
     * Frames accepted by queueAudio, drained on the UDP thread just before the speech queue.
     */
    private final ConcurrentLinkedQueue<AudioJob> audioQueue = new ConcurrentLinkedQueue<>();
    private final AtomicInteger audioQueued = new AtomicInteger();
    /**
     * Last flags and settings hash sent to each player, so sendVoiceState can skip repeats.
     * removePlayer clears only the flags, which is enough to force the next send.
     */
    private final ConcurrentHashMap<UUID, Integer> lastFlags = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Integer> lastHashes = new ConcurrentHashMap<>();
    /**
     * Speech-to-text rate limiting per player: timestamps of accepted transcripts within the last
     * minute, plus the time of the latest one. Plain maps, used by the plugin-message and quit
     * handlers on the server thread and by stop().
     */
    private final Map<UUID, ArrayDeque<Long>> sttTimestamps = new HashMap<>();
    private final Map<UUID, Long> lastSttMillis = new HashMap<>();
    /**
     * Holds one voice frame per speaker while it waits for its successor, for pairing. Only
     * methods run by the UDP loop read or write it, apart from stop().
     */
    private final HashMap<UUID, PendingFrame> pendingFrames = new HashMap<>();
    /**
     * Each thread that encodes or sends gets its own plaintext buffer, packet buffer and
     * DatagramPacket, reused for every send on that thread. A buffer's contents must be consumed
     * before the next encode on the same thread.
     */
    private final ThreadLocal<SendBuffers> buffers =
            new ThreadLocal<SendBuffers>() {
                @Override
                protected SendBuffers initialValue() {
                    return new SendBuffers();
                }
            };
    /**
     * Immutable view of player positions and settings, replaced as a whole by rebuildSnapshot.
     * Readers copy the reference into a local once, so each frame is routed against one consistent
     * view.
     */
    private volatile VoiceSnapshot snapshot = VoiceSnapshot.empty();
    /**
     * Incremented once per routed frame. Session.lastRouteId is compared against it, so a listener
     * reached through both a group list and the grid gets only one copy.
     */
    private long routeSequence;

    /**
     * Checked by the UDP loop, both scheduled tasks, the message handlers and queueAudio. stop()
     * clears it before tearing down state.
     */
    private volatile boolean running;
    /**
     * Stays null when UDP is disabled or binding fails; the loop then idles and only the tunnel
     * transport carries audio.
     */
    private DatagramSocket socket;
    private Thread udpThread;
    private boolean enabled;
    private int port;
    private String bindAddress;
    private String advertisedHost;
    private int keepaliveMs;
    private int sessionTimeoutMs;
    /**
     * Effective default listening radius, kept between 4 and 50 by refreshMaxDistance and read
     * from several threads.
     */
    private volatile float maxDistance;

    public DirectVoiceServer(VCMCPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Reads the direct-voice settings, tries to bind the UDP socket, registers channels and the
     * quit listener, then starts the UDP thread and two server-thread timers. A bind failure is
     * logged and leaves socket null, but everything else still starts, so native clients can fall
     * back to the tunnel.
     */
    public void loadConfig() {
        enabled = plugin.getConfig().getBoolean("direct-voice.enabled", true);
        port = clamp(plugin.getConfig().getInt("direct-voice.port", 24455), 1, 65535);
        bindAddress = normalizeHost(plugin.getConfig().getString("direct-voice.bind-address", "0.0.0.0"));
        advertisedHost = normalizeHost(plugin.getConfig().getString("direct-voice.advertised-host", ""));
        keepaliveMs = clamp(plugin.getConfig().getInt("direct-voice.keepalive-ms", 5000), 1000, 30000);
        // The timeout can never be shorter than two keepalive intervals. With keepalive-ms 5000
        // the floor is 10000, so a configured 3000 becomes 10000 while the default 20000 is kept.
        sessionTimeoutMs =
                clamp(plugin.getConfig().getInt("direct-voice.session-timeout-ms", 20000), keepaliveMs * 2, 120000);
        refreshMaxDistance();

        if (enabled) {
            try {
                // An empty bind address, which normalizeHost produces from a blank value, falls
                // back to the wildcard address.
                InetAddress address = InetAddress.getByName(bindAddress.isEmpty() ? "0.0.0.0" : bindAddress);
                socket = new DatagramSocket(new InetSocketAddress(address, port));
                // A 10 ms receive timeout makes receive() return regularly, so the loop's finally
                // block drains queues and flushes held frames even when no datagrams arrive.
                socket.setSoTimeout(10);
                socket.setReceiveBufferSize(1024 * 1024);
                socket.setSendBufferSize(1024 * 1024);
            } catch (Exception exception) {
                plugin.getLogger()
                        .warning(
                                "[VCMC Direct] Could not bind UDP "
                                        + bindAddress
                                        + ":"
                                        + port
                                        + ": "
                                        + exception.getMessage()
                                        + ". Minecraft tunnel fallback remains available.");
            }
        } else {
            plugin.getLogger().info("[VCMC Direct] UDP disabled; Minecraft tunnel fallback remains available.");
        }
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, "vcmc:hello", this);
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, "vcmc:native_state", this);
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, "vcmc:stt", this);
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, "vcmc:tunnel_up", this);
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, "vcmc:tunnel_state", this);
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, "vcmc:session");
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, "vcmc:state");
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, "vcmc:tunnel_down");
        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        // Set before the thread starts so that runUdpLoop enters its loop.
        running = true;
        udpThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runUdpLoop();
            }
        }, "VCMC-Direct-UDP");
        udpThread.setDaemon(true);
        udpThread.start();

        // The snapshot is rebuilt every 2 ticks after a 1-tick delay, on the server thread,
        // because it reads player locations and plugin state.
        plugin.getServer().getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override
            public void run() {
                rebuildSnapshot();
            }
        }, 1L, 2L);
        // Queued tunnel packets are sent every tick from the server thread.
        plugin.getServer().getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override
            public void run() {
                drainTunnelQueue();
            }
        }, 1L, 1L);

        if (socket != null) {
            plugin.getLogger()
                    .info(
                            "[VCMC Direct] Listening on UDP "
                                    + bindAddress
                                    + ":"
                                    + port
                                    + " with automatic Minecraft tunnel fallback (Opus, max distance "
                                    + maxDistance
                                    + ").");
        } else {
            plugin.getLogger()
                    .info("[VCMC Direct] Minecraft tunnel transport ready (Opus, max distance " + maxDistance + ").");
        }
    }

    /**
     * Unregisters the channels and closes the socket so a blocked receive() fails. It then waits
     * up to 1.5 s for the UDP thread, empties every map, queue and counter, and resets the
     * snapshot.
     */
    public void stop() {
        running = false;
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, "vcmc:hello", this);
        plugin.getServer()
                .getMessenger()
                .unregisterIncomingPluginChannel(plugin, "vcmc:native_state", this);
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, "vcmc:stt", this);
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, "vcmc:tunnel_up", this);
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, "vcmc:tunnel_state", this);
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, "vcmc:session");
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, "vcmc:state");
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, "vcmc:tunnel_down");
        // Nulling the field before closing lets the UDP loop and sendPacket see the socket as
        // gone. The error the closed socket raises in the loop is not logged, because running is
        // already false.
        DatagramSocket current = socket;
        socket = null;
        if (current != null) {
            current.close();
        }
        Thread thread = udpThread;
        udpThread = null;
        if (thread != null) {
            try {
                // On interrupt the flag is restored and cleanup continues without waiting any
                // longer.
                thread.join(1500L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
        sessions.clear();
        playerSessions.clear();
        frameCounters.clear();
        nativePlayers.clear();
        tunnelPlayers.clear();
        nativeQueue.clear();
        tunnelQueue.clear();
        nativeQueued.set(0);
        tunnelQueued.set(0);
        speechQueue.clear();
        speechQueued.set(0);
        audioQueue.clear();
        audioQueued.set(0);
        lastFlags.clear();
        lastHashes.clear();
        pendingFrames.clear();
        sttTimestamps.clear();
        lastSttMillis.clear();
        snapshot = VoiceSnapshot.empty();
    }

    /**
     * Dispatches plugin messages by channel. Each payload starts with protocol byte 3, and
     * messages from missing or offline players are ignored.
     */
    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!running || player == null || !player.isOnline()) {
            return;
        }
        if ("vcmc:tunnel_state".equals(channel)) {
            handleTunnelState(player, message);
            return;
        }
        if ("vcmc:tunnel_up".equals(channel)) {
            handleTunnelUp(player, message);
            return;
        }
        if ("vcmc:stt".equals(channel)) {
            handleSpeechToText(player, message);
            return;
        }
        if ("vcmc:native_state".equals(channel)) {
            // native_state is [3, muted, optional deafened]; a two-byte message leaves deafened
            // false. Only players with a native session may set it.
            if (!nativePlayers.contains(player.getUniqueId())
                    || message == null
                    || message.length < 2
                    || (message[0] & 0xff) != 3) {
                return;
            }

            boolean muted = message[1] != 0;
            boolean deafened = message.length >= 3 && message[2] != 0;
            if (plugin.getPlayerManager() != null) {
                plugin.getPlayerManager().setSelfMuted(player, muted);
                plugin.getPlayerManager().setDeafened(player, deafened);
            }
            // The state is sent back to confirm the change; sendVoiceState itself skips the send
            // if nothing differs from the last one.
            sendVoiceState(player);
            return;
        }

        if (!"vcmc:hello".equals(channel)) {
            return;
        }

        // hello is protocol byte 3 followed by an optional 4-byte capability int. Any read error
        // or failure while issuing the session is logged as an invalid hello.
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(message));
            int protocol = input.readUnsignedByte();
            if (protocol != 3) {
                plugin.getLogger()
                        .warning(
                                "[VCMC Direct] "
                                        + player.getName()
                                        + " requested unsupported protocol "
                                        + protocol
                                        + ".");
                return;
            }
            // available() counts the bytes left in the array stream. A 5-byte hello therefore
            // reads flags from bytes 1 to 4, while a 1- to 4-byte hello falls back to flags 1.
            int flags = input.available() >= 4 ? input.readInt() : 1;
            issueNativeSession(player, flags);
        } catch (Exception exception) {
            plugin.getLogger().warning("[VCMC Direct] Invalid hello from " + player.getName() + ".");
        }
    }

    /**
     * Forgets the player's native and tunnel status and rate-limit history, then drops any
     * session; the interop is disconnected only if a session existed.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        nativePlayers.remove(event.getPlayer().getUniqueId());
        tunnelPlayers.remove(event.getPlayer().getUniqueId());
        sttTimestamps.remove(event.getPlayer().getUniqueId());
        lastSttMillis.remove(event.getPlayer().getUniqueId());
        removePlayer(event.getPlayer().getUniqueId());
    }

    /**
     * A tunnel player counts as connected whenever a session exists. Otherwise the session needs a
     * UDP address seen within sessionTimeoutMs, so 21 s of silence against the 20000 ms default
     * reports false.
     */
    public boolean isVoiceConnected(Player player) {
        if (player == null) return false;
        UUID sessionId = playerSessions.get(player.getUniqueId());
        Session session = sessionId == null ? null : sessions.get(sessionId);
        return session != null
                && (tunnelPlayers.contains(player.getUniqueId())
                || (session.address != null
                        && System.currentTimeMillis() - session.lastSeenMillis
                                <= sessionTimeoutMs));
    }

    public float getMaxDistance() {
        return maxDistance;
    }

    /**
     * tunnel_state must be exactly [3, available]. Set.add and Set.remove return whether
     * membership changed, so the log line appears only on a real switch. connectVcmc is repeated
     * on every "available" report, and sendVoiceState is called each time.
     */
    private void handleTunnelState(Player player, byte[] message) {
        UUID playerId = player.getUniqueId();
        if (!nativePlayers.contains(playerId)
                || message == null
                || message.length != 2
                || (message[0] & 0xff) != 3) {
            return;
        }

        boolean available = message[1] != 0;
        boolean changed = available ? tunnelPlayers.add(playerId) : tunnelPlayers.remove(playerId);
        if (available) {
            plugin.getVoiceInterop().connectVcmc(playerId);
        }
        if (changed) {
            plugin.getLogger()
                    .info(
                            "[VCMC Direct] Minecraft tunnel "
                                    + (available ? "enabled" : "disabled")
                                    + " for "
                                    + player.getName()
                                    + ".");
        }
        sendVoiceState(player);
    }

    /**
     * Accepts 8 to 1400 bytes of tunnelled uplink, and only from tunnel players with a NATIVE
     * session. The bytes are copied before queueing and handled later on the UDP thread by
     * drainNativeQueue, which rechecks both conditions.
     */
    private void handleTunnelUp(Player player, byte[] message) {
        UUID playerId = player.getUniqueId();
        if (!tunnelPlayers.contains(playerId)
                || message == null
                || message.length < 8
                || message.length > 1400) {
            return;
        }
        UUID sessionId = playerSessions.get(playerId);
        Session session = sessionId == null ? null : sessions.get(sessionId);
        if (session == null || session.kind != SessionKind.NATIVE) {
            return;
        }
        // Incrementing first and undoing if over the cap means concurrent callers never push the
        // count past 4096. The rejected packet is dropped silently.
        if (nativeQueued.incrementAndGet() > 4096) {
            nativeQueued.decrementAndGet();
            return;
        }
        byte[] payload = new byte[message.length];
        System.arraycopy(message, 0, payload, 0, message.length);
        nativeQueue.add(new InboundPacket(playerId, payload));
    }

    public boolean hasNativeSession(Player player) {
        return player != null && nativePlayers.contains(player.getUniqueId());
    }

    /**
     * Reports the level from the last decoded voice packet, clamped to 0–100, or 0 if none arrived
     * in the last 350 ms. A new session has levelMillis 0, so it reads 0 until voice arrives; a
     * level of 120 set 100 ms ago reads 100.
     */
    public int getVoiceLevel(Player player) {
        if (player == null) return 0;
        UUID sessionId = playerSessions.get(player.getUniqueId());
        Session session = sessionId == null ? null : sessions.get(sessionId);
        return session == null || System.currentTimeMillis() - session.levelMillis > 350
                ? 0
                : Math.max(0, Math.min(100, session.voiceLevel));
    }

    /**
     * Queues an externally supplied Opus frame for delivery over a player's voice session.
     */
    public boolean queueAudio(
            UUID targetId,
            UUID sourceId,
            byte[] opus,
            float gain,
            float pan,
            float x,
            float y,
            float z,
            int route) {
        // Rejects empty frames, frames over 1200 bytes and any non-finite number before touching
        // session state.
        if (!running
                || targetId == null
                || sourceId == null
                || opus == null
                || opus.length == 0
                || opus.length > 1200
                || !Float.isFinite(gain)
                || !Float.isFinite(pan)
                || !Float.isFinite(x)
                || !Float.isFinite(y)
                || !Float.isFinite(z)) {
            return false;
        }
        // The target needs a session that is either bound to a UDP address or NATIVE with an
        // active tunnel. drainAudioQueue checks this again when the job is sent.
        UUID sessionId = playerSessions.get(targetId);
        Session session = sessionId == null ? null : sessions.get(sessionId);
        if (session == null
                || (session.address == null
                        && !(session.kind == SessionKind.NATIVE
                                && tunnelPlayers.contains(targetId)))) {
            return false;
        }
        // Same reserve-then-rollback cap as the tunnel uplink; returning false tells the caller
        // the frame was dropped.
        if (audioQueued.incrementAndGet() > 4096) {
            audioQueued.decrementAndGet();
            return false;
        }
        // The array is cloned, so later changes by the caller do not reach the queued frame. Gain
        // becomes 0–4 and pan -1–1, and route & 3 keeps the low two bits, so route 6 becomes 2.
        audioQueue.add(
                new AudioJob(
                        sessionId,
                        sourceId,
                        opus.clone(),
                        Math.max(0.0f, Math.min(4.0f, gain)),
                        Math.max(-1.0f, Math.min(1.0f, pan)),
                        x,
                        y,
                        z,
                        route & 3));
        return true;
    }

    /**
     * Sends the native client its state: protocol byte 3, a flag byte, then the forced-global
     * switch, radius, spatial intensity, mono, speech-to-text, a constant false and the mode
     * string. Nothing is sent when both the flags and a hash of the global settings match the last
     * values sent to this player.
     */
    public void sendVoiceState(Player player) {
        if (!running || player == null || !player.isOnline() || !hasNativeSession(player)) {
            return;
        }

        PlayerAudioFlags state =
                plugin.getPlayerManager() == null
                        ? null
                        : plugin.getPlayerManager().getState(PlayerManager.normalizeKey(player.getName()));
        // Bits: 1 connected, 2 muted, 4 latched, 8 megaphone, 0x10 any mute or deafen state, 0x20
        // deafened, 0x40 server-deafened, 0x80 any deafen. A connected player who is only muted
        // gets 1|2|0x10 = 0x13.
        int audioFlags = 0;
        if (isVoiceConnected(player)) {
            audioFlags |= 1;
        }
        if (state != null && state.muted) {
            audioFlags |= 2;
        }
        if (state != null && state.latched) {
            audioFlags |= 4;
        }
        if (plugin.isMegaphone(player.getName())) {
            audioFlags |= 8;
        }
        if (state != null
                && (state.serverDeafened
                        || state.muted
                        || state.latched
                        || state.effectiveDeafened
                        || state.deafened)) {
            audioFlags |= 0x10;
        }
        if (state != null && state.deafened) {
            audioFlags |= 0x20;
        }
        if (state != null && state.serverDeafened) {
            audioFlags |= 0x40;
        }
        if (state != null && (state.effectiveDeafened || state.deafened || state.serverDeafened)) {
            audioFlags |= 0x80;
        }
        // Only these five settings feed the hash; together with the flags they decide whether a
        // new message goes out.
        int stateHash =
                Objects.hash(
                        plugin.settingForceGlobalAudioSettings,
                        plugin.settingGlobalAudioRadius,
                        plugin.settingGlobalSpatialIntensity,
                        plugin.settingGlobalMonoAudio,
                        plugin.settingSpeechToTextMode);
        // Both maps are updated before comparing, so the next call compares against this call's
        // values. A missing previous value, for a new player or after removePlayer cleared the
        // flags, forces a send.
        Integer previousFlags = lastFlags.put(player.getUniqueId(), audioFlags);
        Integer previousHash = lastHashes.put(player.getUniqueId(), stateHash);
        // previousFlags == audioFlags unboxes the Integer, so this compares values, not
        // references.
        if (previousFlags != null
                && previousFlags == audioFlags
                && previousHash != null
                && previousHash == stateHash) {
            return;
        }

        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream(16);
            DataOutputStream data = new DataOutputStream(output);
            data.writeByte(3);
            data.writeByte(audioFlags);
            data.writeBoolean(plugin.settingForceGlobalAudioSettings);
            data.writeFloat((float) plugin.settingGlobalAudioRadius);
            data.writeFloat((float) plugin.settingGlobalSpatialIntensity);
            data.writeBoolean(plugin.settingGlobalMonoAudio);
            data.writeBoolean(plugin.settingSpeechToText);
            data.writeBoolean(false);
            // writeUTF prefixes the string with its two-byte modified-UTF-8 length.
            data.writeUTF(plugin.settingSpeechToTextMode);

            data.flush();
            player.sendPluginMessage(plugin, "vcmc:state", output.toByteArray());
        } catch (Exception ignored) {
        }
    }

    /**
     * Accepts a transcript only when speech-to-text is on and the player has a native session. The
     * message is byte 3, an unsigned short length, then exactly that many UTF-8 bytes, so totals
     * run from 4 (one byte of text) to 515 (512 bytes).
     */
    private void handleSpeechToText(Player player, byte[] message) {
        if (!plugin.settingSpeechToText
                || !hasNativeSession(player)
                || message == null
                || message.length < 4
                || message.length > 515) {
            return;
        }
        long now = System.currentTimeMillis();
        UUID playerId = player.getUniqueId();
        // Allows at most one transcript per 250 ms. A player with no earlier transcript compares
        // against 0 and passes.
        if (now - lastSttMillis.getOrDefault(playerId, 0L) < 250L) {
            return;
        }
        ArrayDeque<Long> window =
                sttTimestamps.computeIfAbsent(playerId, ignored -> new ArrayDeque<>());
        // Sliding one-minute window: entries 60 s old or more are dropped, and 60 remaining
        // entries block further transcripts until the oldest expires.
        while (!window.isEmpty() && now - window.peekFirst() >= 60000L) {
            window.removeFirst();
        }
        if (window.size() >= 60) {
            return;
        }
        try {
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(message));
            if (data.readUnsignedByte() != 3) {
                return;
            }
            int length = data.readUnsignedShort();
            // The declared length must match the remaining bytes exactly.
            if (length < 1 || length > 512 || data.available() != length) {
                return;
            }
            byte[] text = new byte[length];
            data.readFully(text);
            String transcript = new String(text, StandardCharsets.UTF_8);
            // Timestamps are recorded only after the message parses, so malformed input uses none
            // of the player's budget.
            lastSttMillis.put(playerId, now);
            window.addLast(now);
            plugin.publishSpeechToText(player, transcript, null);
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses the global radius when global settings are forced, otherwise direct-voice.max-distance,
     * clamped to 4–50. A configured 64 yields 50, and 2 yields 4.
     */
    public void refreshMaxDistance() {
        double configured = plugin.getConfig().getDouble("direct-voice.max-distance", 48.0);
        maxDistance =
                (float) Math.max(
                        4.0,
                        Math.min(
                                50.0,
                                plugin.settingForceGlobalAudioSettings
                                        ? plugin.settingGlobalAudioRadius
                                        : configured));
    }

    /**
     * Replaces any existing session, registers a new NATIVE one and sends the client its details:
     * protocol 3, UDP port, session id as two longs, secret length and bytes, keepalive interval,
     * max distance and advertised host. capabilities become Session.flags, masked to the low three
     * bits.
     */
    private void issueNativeSession(Player player, int capabilities) throws Exception {
        // Dropping the old session first also clears lastFlags, so the sendVoiceState call below
        // is not skipped as a repeat.
        removePlayer(player.getUniqueId());
        byte[] secret = new byte[32];
        random.nextBytes(secret);
        Session session =
                new Session(
                        UUID.randomUUID(),
                        player.getUniqueId(),
                        player.getName(),
                        secret,
                        SessionKind.NATIVE,
                        capabilities);
        sessions.put(session.sessionId, session);
        playerSessions.put(session.playerId, session.sessionId);
        nativePlayers.add(session.playerId);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(output);
        data.writeByte(3);
        data.writeShort(port);
        data.writeLong(session.sessionId.getMostSignificantBits());
        data.writeLong(session.sessionId.getLeastSignificantBits());
        data.writeByte(secret.length);
        data.write(secret);
        data.writeInt(keepaliveMs);
        data.writeFloat(maxDistance);
        data.writeUTF(advertisedHost);
        data.flush();
        player.sendPluginMessage(plugin, "vcmc:session", output.toByteArray());
        sendVoiceState(player);
        plugin.getLogger().info("[VCMC Direct] Issued native voice session to " + player.getName() + ".");
    }

    /**
     * Lists session details for app clients. Each online, non-native player whose state is
     * CONNECTED gets an entry, reusing an existing APP session or replacing whatever session they
     * had with a fresh one. Returns an empty array when stopped or without a bound socket, since
     * APP sessions are reached only through a UDP address.
     */
    public JsonArray buildAppSessions() {
        JsonArray result = new JsonArray();
        if (!running || socket == null) return result;
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            UUID playerId = player.getUniqueId();
            if (nativePlayers.contains(playerId)) continue;
            PlayerAudioFlags state =
                    plugin.getPlayerManager() == null
                            ? null
                            : plugin.getPlayerManager().getState(PlayerManager.normalizeKey(player.getName()));
            // Players not reported as CONNECTED are skipped, and any session they already have is
            // left untouched.
            if (state == null || state.connectionState != PlayerAudioFlags.ConnectionState.CONNECTED) {
                continue;
            }
            try {
                UUID sessionId = playerSessions.get(playerId);
                Session session = sessionId == null ? null : sessions.get(sessionId);
                // An existing APP session is reused, so repeated calls report the same id and
                // secret. A NATIVE or missing session is replaced.
                if (session == null || session.kind != SessionKind.APP) {
                    removePlayer(playerId);
                    byte[] secret = new byte[32];
                    random.nextBytes(secret);
                    session =
                            new Session(
                                    UUID.randomUUID(),
                                    playerId,
                                    player.getName(),
                                    secret,
                                    SessionKind.APP,
                                    0);
                    sessions.put(session.sessionId, session);
                    playerSessions.put(playerId, session.sessionId);
                    plugin.getLogger().info("[VCMC Direct] Issued app voice session to " + player.getName() + ".");
                }
                JsonObject object = new JsonObject();
                object.addProperty("tag", PlayerManager.normalizeKey(player.getName()));
                object.addProperty("host", advertisedHost);
                object.addProperty("port", port);
                object.addProperty("sessionId", session.sessionId.toString());
                // The secret goes out as Base64 text of the same 32 bytes that Session derives its
                // keys from.
                object.addProperty(
                        "secret",
                        Base64.getEncoder().encodeToString(session.secret));
                object.addProperty("keepalive", keepaliveMs);
                object.addProperty("maxDistance", maxDistance);
                object.addProperty("protocol", 3);
                result.add(object);
            } catch (Exception exception) {
                plugin.getLogger()
                        .warning(
                                "[VCMC Direct] Could not create app session for "
                                        + player.getName()
                                        + ": "
                                        + exception.getMessage());
            }
        }
        return result;
    }

    /**
     * Runs on the server thread. It captures every online player's position, group, mute state,
     * effect, volume, radius and peer volumes, then indexes session holders by world and 32-block
     * cell and by global-voice group. It publishes the result and then expires sessions.
     */
    private void rebuildSnapshot() {
        if (!running) return;
        long now = System.currentTimeMillis();
        HashMap<UUID, PlayerVoiceState> players = new HashMap<>();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            Location location = player.getLocation();
            World world = location.getWorld();
            // Players whose location has no world are left out of the snapshot, and the expiry
            // pass below then removes their session.
            if (world == null) continue;
            String normalized = PlayerManager.normalizeKey(player.getName());
            Integer groupId =
                    plugin.getGroupManager() == null
                            ? null
                            : plugin.getGroupManager().getGroupNumberOf(normalized);
            GroupManager.Group group =
                    groupId == null || plugin.getGroupManager() == null
                            ? null
                            : plugin.getGroupManager().getGroup(groupId);
            PlayerAudioFlags state =
                    plugin.getPlayerManager() == null
                            ? null
                            : plugin.getPlayerManager().getState(normalized);
            // silenced covers any deafen state, and muted includes silenced. A deafened player
            // therefore neither receives frames nor has their own frames routed.
            boolean silenced =
                    state != null
                            && (state.serverDeafened || state.deafened || state.effectiveDeafened);
            boolean muted = state != null && (state.latched || state.muted || silenced);
            String soundEffect =
                    plugin.getSfxManager() == null
                            ? "normal"
                            : plugin.getSfxManager().getPlayerEffect(normalized);
            int effectNumber =
                    plugin.getSfxManager() == null
                            ? 0
                            : plugin.getSfxManager().getIndex(soundEffect);
            // Only the water effect sets occlusion 2; every other effect gets 0.
            int occlusion = "water".equals(soundEffect) ? 2 : 0;
            JsonObject persisted = plugin.getPlayerConfig(normalized);
            // Per-player values from the stored player config: globalVolume 0–2 (default 1) and
            // audioRadius 1–50 (default maxDistance).
            Map<String, Float> peerVolumes = parsePeerVolumes(persisted);
            float playerVolume = readFloat(persisted, "globalVolume", 1.0f, 0.0f, 2.0f);
            float listeningRadius = readFloat(persisted, "audioRadius", maxDistance, 1.0f, 50.0f);
            // Forced global settings override the player's own radius, but the voice policy below
            // can still change it.
            if (plugin.settingForceGlobalAudioSettings) listeningRadius = maxDistance;
            VoicePolicyStore voicePolicy = plugin.getVoicePolicyManager();
            // Policy values take precedence: its volume and radius replace the player's, and its
            // peer volumes win over stored ones with the same name.
            if (voicePolicy != null) {
                playerVolume = (float) voicePolicy.getGlobalVolume(normalized, playerVolume);
                listeningRadius = (float) voicePolicy.getAudioRadius(normalized, listeningRadius);
                peerVolumes = mergeVolumes(peerVolumes, convertVolumes(voicePolicy.getPeerVolumes(normalized)));
            }
            players.put(
                    player.getUniqueId(),
                    new PlayerVoiceState(
                            player.getUniqueId(),
                            normalized,
                            world.getUID(),
                            location.getX(),
                            location.getY(),
                            location.getZ(),
                            location.getYaw(),
                            groupId == null ? 0 : groupId,
                            group != null && group.globalVoice,
                            group != null && group.proximityOutside,
                            plugin.isMegaphone(normalized),
                            muted,
                            silenced,
                            player.getGameMode() == GameMode.SPECTATOR,
                            effectNumber,
                            occlusion,
                            playerVolume,
                            listeningRadius,
                            peerVolumes));
        }
        // Only players holding a session enter the grid and group lists. maxRadius, at least 1,
        // becomes the largest listening radius among them.
        HashMap<UUID, Map<Long, List<UUID>>> grid = new HashMap<>();
        HashMap<Integer, List<UUID>> groups = new HashMap<>();
        float maxRadius = 1.0f;
        for (PlayerVoiceState state : players.values()) {
            if (!playerSessions.containsKey(state.playerId)) continue;
            maxRadius = Math.max(maxRadius, state.radius);
            Map<Long, List<UUID>> worldGrid = grid.get(state.worldId);
            if (worldGrid == null) {
                worldGrid = new HashMap<>();
                grid.put(state.worldId, worldGrid);
            }
            // Cells are 32 blocks wide, so a player at x = -5, z = 70 lands in cell (-1, 2).
            long cell = gridKey(toGridCell(state.x), toGridCell(state.z));
            List<UUID> list = worldGrid.get(cell);
            if (list == null) {
                list = new ArrayList<>();
                worldGrid.put(cell, list);
            }
            list.add(state.playerId);
            // Only members of a group with global voice enabled are listed, keyed by group number.
            if (state.groupId > 0 && state.globalVoice) {
                List<UUID> groupList = groups.get(state.groupId);
                if (groupList == null) {
                    groupList = new ArrayList<>();
                    groups.put(state.groupId, groupList);
                }
                groupList.add(state.playerId);
            }
        }
        // The maps are wrapped read-only and never modified after publication; the volatile write
        // makes them visible to the UDP thread.
        snapshot =
                new VoiceSnapshot(
                        Collections.unmodifiableMap(players),
                        Collections.unmodifiableMap(grid),
                        Collections.unmodifiableMap(groups),
                        maxRadius);
        // A session whose player is missing from the snapshot, because they are offline or have no
        // world, is removed. A session whose UDP peer has been silent longer than sessionTimeoutMs
        // is also handled here. Iterating a ConcurrentHashMap while removing from it is allowed.
        for (Session session : sessions.values()) {
            if (!players.containsKey(session.playerId)) {
                removeSession(session);
            } else if (session.address != null && now - session.lastSeenMillis > sessionTimeoutMs) {
                if (tunnelPlayers.contains(session.playerId)) {
                    // Tunnel players keep their session but lose the stale UDP route.
                    session.address = null;
                } else {
                    removeSession(session);
                }
            }
        }
    }

    /**
     * The receive buffer is one byte larger than the 1400-byte limit. An oversized datagram then
     * shows up as 1401 bytes and is dropped, rather than being mistaken for a complete one.
     */
    private void runUdpLoop() {
        byte[] buffer = new byte[1401];
        while (running) {
            DatagramSocket currentSocket = socket;
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                // With no socket the loop just sleeps, and the finally block still drains the
                // queues, so tunnel traffic keeps flowing.
                if (currentSocket == null) {
                    Thread.sleep(10);
                    continue;
                }
                currentSocket.receive(packet);
                if (packet.getLength() > 1400) continue;
                // The buffer is reused for the next receive, so the datagram is copied out before
                // it is handled.
                byte[] data = new byte[packet.getLength()];
                System.arraycopy(packet.getData(), packet.getOffset(), data, 0, packet.getLength());
                handleDatagram(data, new InetSocketAddress(packet.getAddress(), packet.getPort()));
            } catch (SocketTimeoutException ignored) {
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception exception) {
                // Errors caused by stop() closing the socket are not logged, because running is
                // already false by then.
                if (running) {
                    plugin.getLogger().warning("[VCMC Direct] UDP receive error: " + exception.getMessage());
                }
            } finally {
                // Runs after every receive, timeout, error or idle sleep. Each pass handles up to
                // 512 tunnel uplink packets, 512 app audio jobs and 512 speech frames, then frames
                // held for 25 ms or more.
                drainNativeQueue();
                drainSpeechQueue();
                flushPendingFrames();
            }
        }
    }

    /**
     * Handles tunnelled uplink as if it had arrived over UDP, up to 512 packets per call. Packets
     * from players who left the tunnel or lost their native session since queueing are discarded.
     */
    private void drainNativeQueue() {
        for (int processed = 0; processed < 512; processed++) {
            InboundPacket item = nativeQueue.poll();
            if (item == null) return;
            nativeQueued.decrementAndGet();
            if (!tunnelPlayers.contains(item.playerId)) continue;
            UUID sessionId = playerSessions.get(item.playerId);
            Session session = sessionId == null ? null : sessions.get(sessionId);
            if (session != null && session.kind == SessionKind.NATIVE) {
                handleVoicePacket(session, item.payload);
            }
        }
    }

    /**
     * Drains app audio first, then up to 512 speech frames. Speech is not routed when the interop
     * handles routing, or when the speaker is missing from the snapshot or muted.
     */
    private void drainSpeechQueue() {
        drainAudioQueue();
        for (int processed = 0; processed < 512; processed++) {
            PendingSpeech item = speechQueue.poll();
            if (item == null) return;
            speechQueued.decrementAndGet();
            if (plugin.getVoiceInterop().handlesRouting()) {
                continue;
            }
            VoiceSnapshot current = snapshot;
            PlayerVoiceState source = current.players.get(item.playerId);
            if (source == null || source.tunnelMuted) continue;
            // Speech frames draw from the same per-speaker counter as UDP voice, so each speaker
            // has a single sequence space.
            int sequence = (int) frameCounters
                    .computeIfAbsent(source.playerId, ignored -> new AtomicLong())
                    .incrementAndGet();
            // Speech goes out with no origin session and marked accepted, so the interop's
            // external clients are skipped. Pairing targets receive it at once because the origin
            // is null.
            routeFrame(
                    current,
                    null,
                    source,
                    new VoiceFrame(sequence, item.payload, true),
                    null,
                    false);
        }
    }

    /**
     * Delivers queueAudio frames, up to 512 per call. Reachability is checked again because it may
     * have changed since queueing. Silenced listeners and zero-gain jobs are skipped, as are
     * frames for which the session's per-source counter returns no sequence.
     */
    private void drainAudioQueue() {
        for (int processed = 0; processed < 512; processed++) {
            AudioJob item = audioQueue.poll();
            if (item == null) return;
            audioQueued.decrementAndGet();
            Session session = sessions.get(item.sessionId);
            if (session == null
                    || (session.address == null
                            && !(session.kind == SessionKind.NATIVE
                                    && tunnelPlayers.contains(session.playerId)))) {
                continue;
            }
            PlayerVoiceState listener = snapshot.players.get(session.playerId);
            if (listener == null || listener.silenced || item.volume <= 0.0f) continue;
            Integer sequence = session.streamSequences.nextSequence(item.sourceId);
            if (sequence == null) continue;
            SendBuffers output = buffers.get();
            final int length;
            // NATIVE frames carry the source position, the route and target flag bit 2. APP frames
            // carry gain and pan instead, and both use occlusion and effect 0.
            if (session.kind == SessionKind.NATIVE) {
                length =
                        VoiceCodec.encodeSpatial(
                                item.sourceId,
                                sequence,
                                item.x,
                                item.y,
                                item.z,
                                item.route,
                                (session.flags & 2) != 0,
                                0,
                                0,
                                item.payload,
                                output.plainBuffer);
            } else {
                length =
                        VoiceCodec.encodeFrame(
                                item.sourceId,
                                sequence,
                                item.volume,
                                item.pan,
                                0,
                                0,
                                item.payload,
                                output.plainBuffer);
            }
            // A null origin makes the first-forward log use its fixed label.
            sendEncoded(session, output.plainBuffer, length, output);
            countForwarded(null, session);
        }
    }

    /**
     * Verifies one datagram and dispatches it by type. Unknown sessions and replayed sequences are
     * rejected before decrypting. Only a packet that authenticates advances lastSequence, so
     * packets that fail authentication leave the counter untouched.
     */
    private void handleDatagram(byte[] data, InetSocketAddress sender) {
        VoiceCodec.PacketHeader header = VoiceCodec.parseHeader(data);
        if (header == null) return;
        Session session = sessions.get(header.sessionId);
        if (session == null || header.sequence <= session.lastSequence) return;

        final byte[] payload;
        try {
            // decrypt throws for packets whose authentication fails, and those are dropped
            // silently.
            payload = VoiceCodec.decrypt(data, header, session.receiveKey);
        } catch (GeneralSecurityException authenticationFailure) {
            return;
        }

        // The check is repeated under the session lock, so lastSequence only ever increases even
        // if two threads got past the first check with the same sequence.
        synchronized (session) {
            if (header.sequence <= session.lastSequence) return;
            session.lastSequence = header.sequence;
        }

        // Type 1 binds the session to the sender's address, so a later type 1 from another address
        // moves the session there. It also records APP capability flags, replies with type 2 and,
        // on the server thread, connects the player to the interop and pushes their state.
        if (header.type == 1) {
            if (session.kind == SessionKind.APP) {
                // App capability flags come from the authenticated type 1 payload; native flags
                // were fixed by the plugin-message hello.
                session.flags = VoiceCodec.readFlags(payload);
            }
            session.address = sender;
            session.lastSeenMillis = System.currentTimeMillis();
            sendControl(session, 2, new byte[0]);
            plugin.getLogger()
                    .info(
                            "[VCMC Direct] Authenticated "
                                    + session.kind
                                    + " voice for "
                                    + session.playerName
                                    + " from "
                                    + sender
                                    + ".");
            final UUID playerId = session.playerId;
            // The player lookup and interop connect run on the server thread; if the player left
            // in the meantime, nothing happens.
            plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
                @Override
                public void run() {
                    Player player = plugin.getServer().getPlayer(playerId);
                    if (player == null) return;
                    plugin.getVoiceInterop().connectVcmc(playerId);
                    sendVoiceState(player);
                }
            });
            return;
        }

        // All other types must come from the address that the last type 1 came from, and they
        // refresh the timeout clock.
        if (!sender.equals(session.address)) return;
        session.lastSeenMillis = System.currentTimeMillis();
        // Type 4 keepalives are echoed back as type 5 with the same payload, and only the first
        // one per session is logged. Type 3 carries voice, and other types are ignored.
        if (header.type == 4) {
            if (!session.keepaliveLogged) {
                session.keepaliveLogged = true;
                plugin.getLogger()
                        .info("[VCMC Direct] Keepalive confirmed for " + session.playerName + ".");
            }
            sendControl(session, 5, payload);
        } else if (header.type == 3) {
            handleVoicePacket(session, payload);
        }
    }

    /**
     * Processes one uplink frame in order: budget check, mute check, decode, level tracking,
     * hand-off to the interop, then pairing and routing unless the interop does the routing.
     */
    private void handleVoicePacket(Session session, byte[] payload) {
        // Allows at most 75 voice packets per session in each one-second window; extras are
        // dropped before decoding.
        if (!session.allowPacket()) return;
        VoiceSnapshot current = snapshot;
        PlayerVoiceState speaker = current.players.get(session.playerId);
        if (speaker == null) return;
        // A muted speaker's frame also ends any speech the interop has in progress for them.
        if (speaker.tunnelMuted) {
            plugin.getVoiceInterop().finishVcmcSpeech(session.playerId);
            return;
        }
        VoiceCodec.DecodedVoice voice = VoiceCodec.decodeVoice(payload);
        if (voice == null) return;
        // Only the first decoded packet per session is logged.
        session.inboundCount++;
        if (session.inboundCount == 1L) {
            plugin.getLogger()
                    .info(
                            "[VCMC Direct] Received "
                                    + session.inboundCount
                                    + " voice packets from "
                                    + session.playerName
                                    + " ("
                                    + session.kind
                                    + ", codec=Opus, length="
                                    + voice.payload.length
                                    + ").");
        }
        // The level feeds getVoiceLevel. Levels above 15 pass the Opus data to the interop, whose
        // answer marks the frame accepted; quieter frames end the interop's current speech.
        session.voiceLevel = voice.level;
        session.levelMillis = System.currentTimeMillis();
        int sequence = (int) frameCounters.computeIfAbsent(speaker.playerId, ignored -> new AtomicLong())
                .incrementAndGet();

        boolean sourceAccepted = true;
        if (voice.level > 15) {
            sourceAccepted = plugin.getVoiceInterop().acceptVcmcOpus(speaker.playerId, voice.payload);
        } else {
            plugin.getVoiceInterop().finishVcmcSpeech(speaker.playerId);
        }
        // When the interop routes audio itself, any held frame is discarded and nothing is sent
        // from here.
        if (plugin.getVoiceInterop().handlesRouting()) {
            pendingFrames.remove(speaker.playerId);
            return;
        }

        // Pairing example: frame 7 arrives with nothing held, so it is held and sent at once only
        // to targets that cannot pair. When 8 arrives, pairing targets get 7 and 8 together and
        // the rest get 8. A gap (7 then 9) first flushes 7 alone to pairing targets, then holds 9.
        VoiceFrame frame = new VoiceFrame(sequence, voice.payload, sourceAccepted);
        PendingFrame pending = pendingFrames.remove(speaker.playerId);
        if (pending != null && pending.frame.sequence + 1 == frame.sequence) {
            routeFrame(current, session, speaker, frame, pending.frame, false);
            return;
        }
        if (pending != null) {
            routeFrame(current, session, speaker, pending.frame, null, true);
        }
        // The put comes after the flush above, so the map holds only the speaker's newest frame.
        pendingFrames.put(speaker.playerId, new PendingFrame(frame, System.nanoTime()));
        routeFrame(current, session, speaker, frame, null, false);
    }

    /**
     * Flushes frames held for 25 ms or more without a successor, sending them alone and only to
     * pairing-capable targets. Frames whose speaker's session is gone or unreachable, or whose
     * speaker has left the snapshot or is muted, are dropped. When the interop routes audio, the
     * method only clears the map.
     */
    private void flushPendingFrames() {
        if (plugin.getVoiceInterop().handlesRouting()) {
            pendingFrames.clear();
            return;
        }
        if (pendingFrames.isEmpty()) return;
        long now = System.nanoTime();
        Iterator<Map.Entry<UUID, PendingFrame>> iterator = pendingFrames.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingFrame> entry = iterator.next();
            PendingFrame pending = entry.getValue();
            // Hold a frame briefly for its successor, then flush it alone.
            if (now - pending.queuedNanos < 25_000_000L) continue;
            iterator.remove();
            UUID sessionId = playerSessions.get(entry.getKey());
            Session session = sessionId == null ? null : sessions.get(sessionId);
            VoiceSnapshot current = snapshot;
            PlayerVoiceState speaker = current.players.get(entry.getKey());
            if (session == null
                    || !(session.address != null
                            || tunnelPlayers.contains(session.playerId))
                    || speaker == null
                    || speaker.tunnelMuted) {
                continue;
            }
            routeFrame(current, session, speaker, pending.frame, null, true);
        }
    }

    /**
     * Chooses candidate listeners for one frame: every session for a megaphone, otherwise the
     * speaker's global-voice group plus everyone in the grid cells around the speaker.
     * computeRoute, called from routeToSession, then filters by distance and rules.
     */
    private void routeFrame(
            VoiceSnapshot current,
            Session originSession,
            PlayerVoiceState speaker,
            VoiceFrame frame,
            VoiceFrame previous,
            boolean flush) {
        int occlusion = speaker.occlusion;
        // Each call gets a fresh id, so a target receives this frame at most once even when
        // several lists contain it.
        long routeId = ++routeSequence;
        // A megaphone reaches every session, and computeRoute gives route 3 regardless of world or
        // distance.
        if (speaker.megaphone) {
            for (Session target : sessions.values()) {
                routeToSession(
                        current,
                        originSession,
                        speaker,
                        target,
                        frame,
                        previous,
                        occlusion,
                        routeId,
                        flush);
            }
            return;
        }
        // Global group voice reaches every group member in any world. The grid pass below still
        // runs for nearby non-members, and routeId keeps members who appear in both from getting
        // two copies.
        if (speaker.groupId > 0 && speaker.globalVoice) {
            routeToList(
                    current,
                    originSession,
                    speaker,
                    current.groupPlayers.get(speaker.groupId),
                    frame,
                    previous,
                    occlusion,
                    routeId,
                    flush);
        }
        // If no session holder is in the speaker's world, there are no proximity listeners.
        Map<Long, List<UUID>> worldGrid = current.playersByGrid.get(speaker.worldId);
        if (worldGrid == null) return;
        int centerX = toGridCell(speaker.x);
        int centerZ = toGridCell(speaker.z);
        // The scan covers enough 32-block cells to reach the largest listening radius. maxRadius
        // 48 gives ceil(1.5) = 2, a 5×5 block of cells; any radius up to 32 gives 1, a 3×3 block.
        int cellRadius = Math.max(1, (int) Math.ceil(current.maxRadius / 32.0f));
        for (int x = centerX - cellRadius; x <= centerX + cellRadius; x++) {
            for (int z = centerZ - cellRadius; z <= centerZ + cellRadius; z++) {
                routeToList(
                        current,
                        originSession,
                        speaker,
                        worldGrid.get(gridKey(x, z)),
                        frame,
                        previous,
                        occlusion,
                        routeId,
                        flush);
            }
        }
    }

    /**
     * Looks up each listed player's session and hands it to routeToSession. A null list, such as
     * an empty cell or a missing group, sends nothing.
     */
    private void routeToList(
            VoiceSnapshot current,
            Session originSession,
            PlayerVoiceState speaker,
            List<UUID> listeners,
            VoiceFrame frame,
            VoiceFrame previous,
            int occlusion,
            long routeId,
            boolean flush) {
        if (listeners == null) return;
        for (UUID listenerId : listeners) {
            UUID targetSessionId = playerSessions.get(listenerId);
            Session target = targetSessionId == null ? null : sessions.get(targetSessionId);
            if (target == null) continue;
            routeToSession(
                    current,
                    originSession,
                    speaker,
                    target,
                    frame,
                    previous,
                    occlusion,
                    routeId,
                    flush);
        }
    }

    /**
     * Applies every per-target filter and computes gain and pan for app targets. It then sends the
     * frame alone, as a pair with its predecessor, or as the predecessor followed by the frame.
     */
    private void routeToSession(
            VoiceSnapshot current,
            Session originSession,
            PlayerVoiceState speaker,
            Session target,
            VoiceFrame frame,
            VoiceFrame previous,
            int occlusion,
            long routeId,
            boolean flush) {
        // A native tunnel player stays reachable with no UDP address.
        boolean tunnelDestination =
                target.kind == SessionKind.NATIVE && tunnelPlayers.contains(target.playerId);
        // Skips the origin and the speaker themself, unreachable targets, targets already reached
        // with this routeId, the interop's external clients when the interop accepted the frame,
        // and app-to-app traffic.
        if (originSession != null && target == originSession) return;
        if (target.playerId.equals(speaker.playerId)) return;
        if (target.address == null && !tunnelDestination) return;
        // The id is recorded before the later filters, so a target rejected below is not checked
        // again when it appears in another list for the same frame.
        if (target.lastRouteId == routeId) return;
        target.lastRouteId = routeId;
        if (frame.accepted && plugin.getVoiceInterop().isExternalClient(target.playerId)) return;
        if (originSession != null
                && originSession.kind == SessionKind.APP
                && target.kind == SessionKind.APP) return;

        // A silenced listener receives nothing, and route -1 means the speaker is inaudible to
        // this listener.
        PlayerVoiceState listener = current.players.get(target.playerId);
        if (listener == null || listener.silenced) return;
        int route = computeRoute(speaker, listener);
        if (route < 0) return;

        int soundEffect = listener.soundEffect;
        boolean nativeDestination = target.kind == SessionKind.NATIVE;
        // Target flag bit 2 selects spatial playback on native clients, and bit 4 enables pairing.
        // A native target can pair only if it also has bit 2, while an app target needs bit 4
        // alone.
        boolean localPlaybackSpatial =
                nativeDestination && (target.flags & 2) != 0;
        boolean canPairNative = (target.flags & 4) != 0
                && (!nativeDestination || localPlaybackSpatial);
        // Non-pairing targets already received a flushed frame when it was first routed, so only
        // pairing targets get it now.
        if (flush && !canPairNative) return;
        // Pairing-capable targets get a client's first frame later, either paired or flushed.
        if (originSession != null && !flush && canPairNative && previous == null) return;

        // For app targets on routes with bit 2 set, such as the megaphone route 3 from
        // computeRoute, effect index 2 is replaced by 0.
        if (!nativeDestination && (route & 2) != 0 && soundEffect == 2) soundEffect = 0;

        // 0.85 is the base gain for group and megaphone routes to app targets. Proximity route 0
        // replaces it with distance falloff and a pan based on the listener's facing. Example: a
        // speaker 10 blocks toward -x from a listener at yaw 0 gives dx = -10, dz = 0 and
        // atan2(10, 0) = π/2, so pan = 1.
        float volume = 0.85f;
        float pan = 0.0f;
        if (!nativeDestination && route == 0) {
            double dx = speaker.x - listener.x;
            double dy = speaker.y - listener.y;
            double dz = speaker.z - listener.z;
            volume = falloff(Math.sqrt(dx * dx + dy * dy + dz * dz), listener.radius);
            pan =
                    (float)
                            Math.sin(
                                    Math.atan2(-dx, dz) - Math.toRadians(listener.yaw));
        }
        // The app gain is then scaled by the listener's overall volume and their volume for this
        // speaker, and clamped to 0–2; for example 0.368 × 1.5 × 2 = 1.104.
        if (!nativeDestination) {
            volume = Math.max(0.0f, Math.min(2.0f, volume * listener.volume * listener.getPeerVolume(speaker.name)));
        }
        SendBuffers output = buffers.get();
        // previousPending is true only when a consecutive successor is routed to a pairing target.
        // If VoiceCodec refuses to pair the two payloads, they go out back to back as single
        // frames.
        boolean previousPending = canPairNative && !flush && previous != null;
        if (previousPending
                && previous.sequence + 1 == frame.sequence
                && VoiceCodec.canPairFrames(
                        nativeDestination, localPlaybackSpatial, previous.payload, frame.payload)) {
            sendFramePair(
                    originSession,
                    speaker,
                    target,
                    previous,
                    frame,
                    route,
                    occlusion,
                    soundEffect,
                    volume,
                    pan,
                    localPlaybackSpatial,
                    output);
            return;
        }
        if (previousPending) {
            sendFrame(originSession, speaker, target, previous, route, occlusion, soundEffect, volume, pan, localPlaybackSpatial, output);
        }
        sendFrame(originSession, speaker, target, frame, route, occlusion, soundEffect, volume, pan, localPlaybackSpatial, output);
    }

    /**
     * Encodes one frame into this thread's plaintext buffer, with the speaker's position for
     * NATIVE targets or with gain and pan for APP targets, then sends and counts it.
     */
    private void sendFrame(
            Session originSession,
            PlayerVoiceState speaker,
            Session target,
            VoiceFrame frame,
            int route,
            int occlusion,
            int soundEffect,
            float volume,
            float pan,
            boolean localPlaybackSpatial,
            SendBuffers output) {
        int length =
                target.kind == SessionKind.NATIVE
                        ? VoiceCodec.encodeSpatial(
                                speaker.playerId,
                                frame.sequence,
                                (float) speaker.x,
                                (float) speaker.y,
                                (float) speaker.z,
                                route,
                                localPlaybackSpatial,
                                occlusion,
                                soundEffect,
                                frame.payload,
                                output.plainBuffer)
                        : VoiceCodec.encodeFrame(
                                speaker.playerId,
                                frame.sequence,
                                volume,
                                pan,
                                occlusion,
                                soundEffect,
                                frame.payload,
                                output.plainBuffer);
        sendEncoded(target, output.plainBuffer, length, output);
        countForwarded(originSession, target);
    }

    /**
     * Works like sendFrame but packs two consecutive frames into one packet, which carries the
     * first frame's sequence.
     */
    private void sendFramePair(
            Session originSession,
            PlayerVoiceState speaker,
            Session target,
            VoiceFrame first,
            VoiceFrame second,
            int route,
            int occlusion,
            int soundEffect,
            float volume,
            float pan,
            boolean localPlaybackSpatial,
            SendBuffers output) {
        int length =
                target.kind == SessionKind.NATIVE
                        ? VoiceCodec.encodeSpatialPair(
                                speaker.playerId,
                                first.sequence,
                                (float) speaker.x,
                                (float) speaker.y,
                                (float) speaker.z,
                                route,
                                localPlaybackSpatial,
                                occlusion,
                                soundEffect,
                                first.payload,
                                second.payload,
                                output.plainBuffer)
                        : VoiceCodec.encodeFramePair(
                                speaker.playerId,
                                first.sequence,
                                volume,
                                pan,
                                occlusion,
                                soundEffect,
                                first.payload,
                                second.payload,
                                output.plainBuffer);
        sendEncoded(target, output.plainBuffer, length, output);
        countForwarded(originSession, target);
    }

    /**
     * UDP is used whenever the target has an address. Otherwise only native tunnel players get the
     * bytes, which are copied out of the reused buffer and queued for the server thread.
     */
    private void sendEncoded(
            Session target, byte[] encoded, int length, SendBuffers output) {
        if (target.address != null) {
            // Type 3 is the voice type, the same one handleDatagram treats as voice on the way in.
            sendPacket(target, 3, encoded, 0, length, output);
            return;
        }
        if (target.kind != SessionKind.NATIVE || !tunnelPlayers.contains(target.playerId)) return;
        // Same reserve-then-rollback cap; when the tunnel queue is full, the frame is dropped.
        if (tunnelQueued.incrementAndGet() > 4096) {
            tunnelQueued.decrementAndGet();
            return;
        }
        byte[] payload = new byte[length];
        System.arraycopy(encoded, 0, payload, 0, length);
        tunnelQueue.add(new TunnelPacket(target.playerId, payload));
    }

    /**
     * Runs every tick on the server thread and sends up to 1024 queued packets. Packets for
     * players who left the tunnel or went offline are dropped.
     */
    private void drainTunnelQueue() {
        if (!running) return;
        for (int sent = 0; sent < 1024; sent++) {
            TunnelPacket packet = tunnelQueue.poll();
            if (packet == null) return;
            tunnelQueued.decrementAndGet();
            if (!tunnelPlayers.contains(packet.playerId)) continue;
            Player target = plugin.getServer().getPlayer(packet.playerId);
            if (target != null && target.isOnline()) {
                target.sendPluginMessage(plugin, "vcmc:tunnel_down", packet.payload);
            }
        }
    }

    /**
     * Counts frames sent to a target and logs only the first one per session.
     */
    private void countForwarded(Session originSession, Session target) {
        target.forwardCount++;
        if (target.forwardCount == 1L) {
            plugin.getLogger()
                    .info(
                            "[VCMC Direct] Forwarded "
                                    + target.forwardCount
                                    + " Opus packets to "
                                    + target.playerName
                                    + " from "
                                    + (originSession == null
                                            ? "Simple Voice Chat"
                                            : originSession.playerName)
                                    + ".");
        }
    }

    /**
     * Exponential falloff that reaches exp(-3) ≈ 0.05 at the edge of the radius and 0 beyond it.
     * Distance 16 at radius 48 gives exp(-1) ≈ 0.368.
     */
    private static float falloff(double distance, double radius) {
        if (radius <= 0.0 || distance > radius) return 0.0f;
        return (float) Math.exp(-3.0 * Math.max(0.0, distance) / radius);
    }

    /**
     * Returns 3 for megaphones, 1 for global voice within a shared group (any world, any
     * distance), 0 for the same world within the listener's radius, and -1 for inaudible.
     * Spectators are inaudible unless hearing spectators is enabled, and group rules apply only
     * when groups are on. Radius 48 squares to 2304, so a squared distance of 2000 yields 0.
     */
    private int computeRoute(PlayerVoiceState speaker, PlayerVoiceState listener) {
        if (speaker.megaphone) return 3;
        if (speaker.spectator && !plugin.settingHearSpectators) return -1;
        if (plugin.settingGroups) {
            // The same non-zero group without global voice falls through to the distance check.
            // Any other pairing, including two ungrouped players, must pass canHearGroup first.
            if (speaker.groupId > 0 && speaker.groupId == listener.groupId) {
                if (speaker.globalVoice) return 1;
            } else if (!canHearGroup(speaker, listener)) {
                return -1;
            }
        }
        if (!speaker.worldId.equals(listener.worldId)) return -1;
        double dx = speaker.x - listener.x;
        double dy = speaker.y - listener.y;
        double dz = speaker.z - listener.z;
        return dx * dx + dy * dy + dz * dz <= listener.radius * listener.radius ? 0 : -1;
    }

    /**
     * Players in the same group, including two ungrouped players, can hear each other. Across a
     * group boundary, every grouped side must allow proximity outside its group: the listener's
     * flag for an ungrouped speaker, the speaker's for an ungrouped listener, and both flags
     * between two groups.
     */
    private static boolean canHearGroup(PlayerVoiceState speaker, PlayerVoiceState listener) {
        if (speaker.groupId == listener.groupId) return true;
        if (speaker.groupId == 0) return listener.groupId > 0 && listener.proximityOutside;
        if (listener.groupId == 0) return speaker.proximityOutside;
        return speaker.proximityOutside && listener.proximityOutside;
    }

    /**
     * Math.floor, unlike a cast, keeps negative coordinates in the right cell: -0.5 maps to -1 and
     * 31.9 to 0.
     */
    private static int toGridCell(double coordinate) {
        return (int) Math.floor(coordinate / 32.0);
    }

    /**
     * x fills the high 32 bits and z the low 32. Masking z keeps a negative z from setting the
     * high bits, so (1, -1) becomes 0x00000001FFFFFFFF.
     */
    private static long gridKey(int x, int z) {
        return (((long) x) << 32) ^ (z & 0xffffffffL);
    }

    /**
     * Sends a control payload, such as the type 2 reply or the type 5 echo, through the same
     * encrypted path as voice.
     */
    private void sendControl(Session session, int type, byte[] payload) {
        SendBuffers output = buffers.get();
        sendPacket(session, type, payload, 0, payload.length, output);
    }

    /**
     * Encrypts and sends one datagram with the session's outgoing key and its next outgoing
     * sequence. Nothing is sent unless the server is running with a socket and the session has an
     * address, and send errors are swallowed.
     */
    private void sendPacket(
            Session session,
            int type,
            byte[] payload,
            int payloadOffset,
            int payloadLength,
            SendBuffers output) {
        DatagramSocket currentSocket = socket;
        InetSocketAddress destination = session.address;
        if (!running || currentSocket == null || destination == null) return;
        try {
            // Every packet consumes a sequence number, so control and voice packets share one
            // increasing counter per session.
            long sequence = session.outSequence.incrementAndGet();
            int packetLength =
                    VoiceCodec.writePacket(
                            session.sessionId,
                            type,
                            sequence,
                            payload,
                            payloadOffset,
                            payloadLength,
                            session.sendKey,
                            output.packetBuffer);
            // The per-thread DatagramPacket is pointed at this packet's length and destination
            // before each send.
            output.packet.setData(output.packetBuffer, 0, packetLength);
            output.packet.setSocketAddress(destination);
            currentSocket.send(output.packet);
        } catch (Exception ignored) {
        }
    }

    /**
     * Drops a player's session from both maps and blanks its address, so code still holding the
     * object stops sending to it over UDP. The interop is disconnected only when a session
     * existed.
     */
    private void removePlayer(UUID playerId) {
        lastFlags.remove(playerId);
        UUID sessionId = playerSessions.remove(playerId);
        Session session = sessionId == null ? null : sessions.remove(sessionId);
        if (session != null) session.address = null;
        if (session != null) plugin.getVoiceInterop().disconnectVcmc(playerId);
    }

    /**
     * Uses conditional removes, so when the player already holds a newer session, that mapping
     * stays and the player is not disconnected.
     */
    private void removeSession(Session session) {
        boolean closed = sessions.remove(session.sessionId, session);
        boolean removedPlayer =
                playerSessions.remove(session.playerId, session.sessionId);
        session.address = null;
        if (closed && removedPlayer) {
            plugin.getVoiceInterop().disconnectVcmc(session.playerId);
        }
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Reads peerVolumes from a stored player config, normalizing names and clamping values to 0–2.
     * Non-numeric or non-finite entries are skipped, and an empty result is returned as the shared
     * empty map.
     */
    private static Map<String, Float> parsePeerVolumes(JsonObject root) {
        if (root == null
                || !root.has("peerVolumes")
                || !root.get("peerVolumes").isJsonObject()) {
            return Collections.emptyMap();
        }
        HashMap<String, Float> result = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry :
                root.getAsJsonObject("peerVolumes").entrySet()) {
            try {
                if (!entry.getValue().isJsonPrimitive()
                        || !entry.getValue().getAsJsonPrimitive().isNumber()) {
                    continue;
                }
                float value = entry.getValue().getAsFloat();
                if (!Float.isFinite(value)) continue;
                result.put(
                        PlayerManager.normalizeKey(entry.getKey()),
                        Math.max(0.0f, Math.min(2.0f, value)));
            } catch (RuntimeException ignored) {
            }
        }
        return result.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(result);
    }

    /**
     * Policy entries override stored ones with the same name; with no overrides the stored map is
     * returned unchanged.
     */
    private static Map<String, Float> mergeVolumes(
            Map<String, Float> persisted, Map<String, Float> overrides) {
        if (overrides == null || overrides.isEmpty()) {
            return persisted;
        }
        HashMap<String, Float> merged = new HashMap<>();
        if (persisted != null) {
            merged.putAll(persisted);
        }
        merged.putAll(overrides);
        return Collections.unmodifiableMap(merged);
    }

    /**
     * Narrows policy volumes from double to float without clamping.
     */
    private static Map<String, Float> convertVolumes(Map<String, Double> values) {
        if (values == null || values.isEmpty()) {
            return Collections.emptyMap();
        }
        HashMap<String, Float> result = new HashMap<>();
        for (Map.Entry<String, Double> entry : values.entrySet()) {
            result.put(entry.getKey(), entry.getValue().floatValue());
        }
        return result;
    }

    /**
     * Reads a numeric field clamped to [minimum, maximum], returning the fallback when it is
     * missing, non-numeric or non-finite. An audioRadius of 80 with bounds 1–50 yields 50.
     */
    private static float readFloat(
            JsonObject root, String key, float fallback, float minimum, float maximum) {
        if (root == null || !root.has(key)) return fallback;
        try {
            float value = root.get(key).getAsFloat();
            if (!Float.isFinite(value)) return fallback;
            return Math.max(minimum, Math.min(maximum, value));
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Null becomes empty, and surrounding whitespace is trimmed.
     */
    private static String normalizeHost(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * NATIVE sessions come from a plugin-message hello and may use the tunnel; APP sessions come
     * from buildAppSessions and are reached only over UDP.
     */
    private enum SessionKind {
        NATIVE,
        APP
    }

    /**
     * Published by rebuildSnapshot: players by id, session holders by world and then grid key,
     * global-voice group members by group number, and the largest listener radius, which sizes the
     * grid scan.
     */
    private static final class VoiceSnapshot {
        final Map<UUID, PlayerVoiceState> players;
        final Map<UUID, Map<Long, List<UUID>>> playersByGrid;
        final Map<Integer, List<UUID>> groupPlayers;
        final float maxRadius;

        VoiceSnapshot(
                Map<UUID, PlayerVoiceState> players,
                Map<UUID, Map<Long, List<UUID>>> playersByGrid,
                Map<Integer, List<UUID>> groupPlayers,
                float maxRadius) {
            this.players = players;
            this.playersByGrid = playersByGrid;
            this.groupPlayers = groupPlayers;
            this.maxRadius = maxRadius;
        }

        /**
         * Value used before the first rebuild and after stop(). With empty maps, no frame finds a
         * speaker or listener.
         */
        static VoiceSnapshot empty() {
            return new VoiceSnapshot(
                    Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap(), 1.0f);
        }
    }

    /**
     * One player's routing inputs at snapshot time. tunnelMuted holds the combined muted state
     * (latched, muted or any deafen), silenced holds any deafen state, volume the player's overall
     * gain and radius their listening radius.
     */
    private static final class PlayerVoiceState {
        final UUID playerId;
        final String name;
        final UUID worldId;
        final double x;
        final double y;
        final double z;
        final float yaw;
        final float volume;
        final float radius;
        final int soundEffect;
        final int occlusion;
        final int groupId;
        final boolean globalVoice;
        final boolean megaphone;
        final boolean proximityOutside;
        final boolean tunnelMuted;
        final boolean silenced;
        final boolean spectator;
        final Map<String, Float> peerVolumes;

        PlayerVoiceState(
                UUID playerId,
                String name,
                UUID worldId,
                double x,
                double y,
                double z,
                float yaw,
                int groupId,
                boolean globalVoice,
                boolean proximityOutside,
                boolean megaphone,
                boolean tunnelMuted,
                boolean silenced,
                boolean spectator,
                int soundEffect,
                int occlusion,
                float volume,
                float radius,
                Map<String, Float> peerVolumes) {
            this.playerId = playerId;
            this.name = name;
            this.worldId = worldId;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.groupId = groupId;
            this.globalVoice = globalVoice;
            this.proximityOutside = proximityOutside;
            this.megaphone = megaphone;
            this.tunnelMuted = tunnelMuted;
            this.silenced = silenced;
            this.spectator = spectator;
            this.soundEffect = soundEffect;
            this.occlusion = occlusion;
            this.volume = volume;
            this.radius = radius;
            this.peerVolumes = peerVolumes;
        }

        /**
         * Gain this listener applies to a speaker, looked up by normalized name; 1 when unset.
         */
        float getPeerVolume(String normalizedName) {
            Float peerVolume = peerVolumes.get(normalizedName);
            return peerVolume == null ? 1.0f : peerVolume;
        }
    }

    /**
     * Per-client keys, sequence counters, address and statistics. address stays null until the
     * first authenticated type 1 packet, and is blanked again on removal or, for tunnel players,
     * on timeout.
     */
    private static final class Session {
        final UUID sessionId;
        final UUID playerId;
        final String playerName;
        final byte[] secret;
        final SessionKind kind;
        /**
         * Capability bits: 2 for spatial playback on native clients, 4 for frame pairing. Masked
         * to three bits at construction, and replaced by readFlags when an APP session
         * authenticates.
         */
        volatile int flags;
        /**
         * A separate key for each direction, derived from the one secret with distinct labels.
         */
        final VoiceCodec.CipherKey receiveKey;
        final VoiceCodec.CipherKey sendKey;
        final AtomicLong outSequence = new AtomicLong(0L);
        final StreamSequences streamSequences = new StreamSequences();
        /**
         * Highest accepted incoming sequence; anything not above it is rejected as a replay.
         */
        volatile long lastSequence;
        volatile long lastSeenMillis = System.currentTimeMillis();
        volatile InetSocketAddress address;
        volatile int voiceLevel;
        volatile long levelMillis;
        volatile boolean keepaliveLogged;
        /**
         * lastRouteId works with routeSequence to send each routed frame at most once. The budget
         * fields hold allowPacket's one-second window.
         */
        long lastRouteId;
        long inboundCount;
        long forwardCount;
        long budgetWindowNanos;
        int budgetCount;

        Session(
                UUID sessionId,
                UUID playerId,
                String playerName,
                byte[] secret,
                SessionKind kind,
                int flags)
                throws Exception {
            this.sessionId = sessionId;
            this.playerId = playerId;
            this.playerName = playerName;
            // The caller's array is copied; buildAppSessions later Base64-encodes this copy.
            this.secret = secret.clone();
            this.kind = kind;
            this.flags = flags & 7;
            this.receiveKey = VoiceCodec.deriveKey(secret, "vcmc-direct-c2s-v1");
            this.sendKey = VoiceCodec.deriveKey(secret, "vcmc-direct-s2c-v1");
        }

        /**
         * Uses fixed one-second windows. The window restarts on the first call or once a second
         * has passed, and the 76th packet within one window is refused.
         */
        boolean allowPacket() {
            long now = System.nanoTime();
            if (budgetWindowNanos == 0L || now - budgetWindowNanos >= 1_000_000_000L) {
                budgetWindowNanos = now;
                budgetCount = 0;
            }
            return ++budgetCount <= 75;
        }
    }

    /**
     * A tunnelled uplink packet, copied out of the plugin message.
     */
    private static final class InboundPacket {
        final UUID playerId;
        final byte[] payload;

        InboundPacket(UUID playerId, byte[] payload) {
            this.playerId = playerId;
            this.payload = payload;
        }
    }

    /**
     * A speech frame for drainSpeechQueue. Unlike the other queue entries, its fields are not
     * final.
     */
    private static final class PendingSpeech {
        UUID playerId;
        byte[] payload;
    }

    /**
     * A queueAudio frame, with gain and pan already clamped and the route cut to two bits.
     */
    private static final class AudioJob {
        final UUID sessionId;
        final UUID sourceId;
        final byte[] payload;
        final float volume;
        final float pan;
        final float x;
        final float y;
        final float z;
        final int route;

        AudioJob(
                UUID sessionId,
                UUID sourceId,
                byte[] payload,
                float volume,
                float pan,
                float x,
                float y,
                float z,
                int route) {
            this.sessionId = sessionId;
            this.sourceId = sourceId;
            this.payload = payload;
            this.volume = volume;
            this.pan = pan;
            this.x = x;
            this.y = y;
            this.z = z;
            this.route = route;
        }
    }

    /**
     * An encoded frame waiting to go out as vcmc:tunnel_down.
     */
    private static final class TunnelPacket {
        final UUID playerId;
        final byte[] payload;

        TunnelPacket(UUID playerId, byte[] payload) {
            this.playerId = playerId;
            this.payload = payload;
        }
    }

    /**
     * accepted is true when the interop took the Opus data, and always for speech frames.
     * routeToSession then skips the interop's external clients.
     */
    private static final class VoiceFrame {
        final int sequence;
        final byte[] payload;
        final boolean accepted;

        VoiceFrame(int sequence, byte[] payload, boolean accepted) {
            this.sequence = sequence;
            this.payload = payload;
            this.accepted = accepted;
        }
    }

    /**
     * A held frame with its System.nanoTime stamp, used to time the 25 ms hold.
     */
    private static final class PendingFrame {
        final VoiceFrame frame;
        final long queuedNanos;

        PendingFrame(VoiceFrame frame, long queuedNanos) {
            this.frame = frame;
            this.queuedNanos = queuedNanos;
        }
    }

    /**
     * plainBuffer holds an encoded frame before encryption, and packetBuffer the finished
     * datagram, capped at 1400 bytes like the inbound limit. packet wraps packetBuffer and is
     * re-aimed for each send.
     */
    private static final class SendBuffers {
        final byte[] plainBuffer = new byte[1354];
        final byte[] packetBuffer = new byte[1400];
        final DatagramPacket packet =
                new DatagramPacket(packetBuffer, packetBuffer.length);
    }
}
