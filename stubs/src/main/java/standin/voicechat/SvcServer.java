// Stand-in for Simple Voice Chat's voice server and its server API (not served by any registry here): keeps the
// registered VoicechatPlugins and their event handlers, the players' voice connections, the groups, the audio
// senders and listeners; reads microphone packets from its UDP socket, routes them (groups, then proximity within
// the voice distance) and sends each receiver its sound packet through the socket, firing the events SVC fires.
package standin.voicechat;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.RawUdpPacket;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.VoicechatSocket;
import de.maxhenkel.voicechat.api.audiolistener.AudioListener;
import de.maxhenkel.voicechat.api.audiolistener.PlayerAudioListener;
import de.maxhenkel.voicechat.api.audiosender.AudioSender;
import de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent;
import de.maxhenkel.voicechat.api.events.Event;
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
import de.maxhenkel.voicechat.api.events.VoiceDistanceEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartingEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.SoundPacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;

final class SvcServer implements VoicechatServerApi, BukkitVoicechatService {
    /** SVC's default max_voice_distance. */
    static final double VOICE_DISTANCE = 48.0;
    /** SVC's default broadcast_range (-1) means the server's view distance: Paper's 10 chunks. */
    static final double BROADCAST_RANGE = 10 * 16;

    private record Handler(String pluginId, Class<?> type, Consumer<Object> consumer, int priority) {
    }

    private final VoicechatStandIn plugin;
    private final List<VoicechatPlugin> plugins = new ArrayList<>();
    private volatile List<Handler> handlers = List.of();
    private final Map<UUID, SvcConnection> connections = new ConcurrentHashMap<>();
    private final Map<UUID, SvcGroup> groups = new ConcurrentHashMap<>();
    private final Map<UUID, Sender> senders = new ConcurrentHashMap<>();
    private final Map<UUID, Listener> listeners = new ConcurrentHashMap<>();
    private final List<VoicechatStandIn.Sent> pluginPackets = new ArrayList<>();
    private final Map<String, Long> lastPrinted = new ConcurrentHashMap<>();
    private volatile VoicechatSocket socket;
    private volatile boolean running;

    SvcServer(VoicechatStandIn plugin) {
        this.plugin = plugin;
    }

    // --- BukkitVoicechatService

    @Override
    public void registerPlugin(VoicechatPlugin voicechatPlugin) {
        String id = voicechatPlugin.getPluginId();
        synchronized (plugins) {
            plugins.add(voicechatPlugin);
        }
        voicechatPlugin.initialize(this);
        voicechatPlugin.registerEvents(new EventRegistration() {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent, int priority) {
                addHandler(new Handler(id, eventClass, (Consumer<Object>) (Consumer<?>) onEvent, priority));
            }
        });
        plugin.print("plug-in " + id + " registered");
        // A plug-in that comes after the start still learns that the server runs.
        if (running) dispatch(new VoicechatServerStartedEvent(this), id);
    }

    private synchronized void addHandler(Handler handler) {
        List<Handler> next = new ArrayList<>(handlers);
        next.add(handler);
        next.sort(Comparator.comparingInt(Handler::priority).reversed());
        handlers = List.copyOf(next);
    }

    /** Higher priority first; stops at a cancel. Only the handlers of onlyPlugin when it is not null. */
    void dispatch(Event event, String onlyPlugin) {
        for (Handler handler : handlers) {
            if (onlyPlugin != null && !onlyPlugin.equals(handler.pluginId())) continue;
            if (!handler.type().isInstance(event)) continue;
            try {
                handler.consumer().accept(event);
            } catch (Throwable t) {
                plugin.getLogger().warning("Plug-in " + handler.pluginId() + " failed on "
                        + event.getClass().getSimpleName() + ": " + t);
            }
            if (event.isCancelled()) break;
        }
    }

    // --- lifecycle

    synchronized void start() throws Exception {
        if (running) return;
        SvcSocket own = new SvcSocket();
        VoicechatServerStartingEvent starting = new VoicechatServerStartingEvent(this, own);
        dispatch(starting, null);
        VoicechatSocket chosen = starting.getSocketImplementation() == null ? own : starting.getSocketImplementation();
        // Unlike Simple Voice Chat, which binds its configured port (24454 by default) and bind
        // address, this stub binds a free port on the loopback address only.
        chosen.open(0, "127.0.0.1");
        socket = chosen;
        running = true;
        Thread reader = new Thread(() -> readLoop(chosen), "svc-voice-server");
        reader.setDaemon(true);
        reader.start();
        plugin.print("voice server listening on udp 127.0.0.1:" + chosen.getLocalPort()
                + (chosen == own ? "" : " (socket replaced by a plug-in)"));
        dispatch(new VoicechatServerStartedEvent(this), null);
    }

    synchronized void stop() {
        if (!running) return;
        running = false;
        dispatch(new VoicechatServerStoppedEvent(this), null);
        socket.close();
        for (SvcConnection connection : connections.values()) {
            if (connection.client != null) connection.client.close();
            connection.client = null;
            connection.connected = false;
        }
        connections.clear();
        plugin.print("voice server stopped");
    }

    boolean isRunning() {
        return running;
    }

    int port() {
        return socket == null ? -1 : socket.getLocalPort();
    }

    private void readLoop(VoicechatSocket from) {
        while (running && !from.isClosed()) {
            RawUdpPacket raw;
            try {
                raw = from.read();
            } catch (Exception e) {
                continue;
            }
            if (raw == null) continue;
            SvcPackets.Mic mic = SvcPackets.readMic(raw.getData());
            if (mic == null) continue;
            SvcConnection sender = connections.get(mic.getSender());
            // Only the player's own connected client may speak for them.
            if (sender == null || sender.client == null || !sender.connected
                    || !sender.client.address().equals(raw.getSocketAddress())) continue;
            microphone(sender, mic);
        }
    }

    // --- connections and players

    SvcConnection connection(Player player) {
        return connections.computeIfAbsent(player.getUniqueId(), id -> new SvcConnection(this, id, player.getName()));
    }

    Collection<SvcConnection> connections() {
        return connections.values();
    }

    @Override
    public VoicechatConnection getConnectionOf(UUID playerUuid) {
        Player player = playerUuid == null ? null : plugin.getServer().getPlayer(playerUuid);
        return player == null ? null : connection(player);
    }

    String nameOf(UUID id) {
        SvcConnection connection = id == null ? null : connections.get(id);
        return connection != null ? connection.name : String.valueOf(id);
    }

    void connected(SvcConnection connection) {
        dispatch(new PlayerConnectedEvent(this, connection), null);
    }

    void disconnected(SvcConnection connection) {
        dispatch(new PlayerDisconnectedEvent(this, connection.uuid), null);
    }

    void stateChanged(SvcConnection connection) {
        dispatch(new PlayerStateChangedEvent(this, connection), null);
    }

    void playerQuit(UUID playerId) {
        SvcConnection connection = connections.remove(playerId);
        if (connection == null) return;
        if (connection.client != null) connection.client.close();
        connection.client = null;
        connection.group = null;
        if (connection.connected) {
            connection.connected = false;
            disconnected(connection);
        }
    }

    // --- groups

    @Override
    public Group.Builder groupBuilder() {
        return new SvcGroup.Builder(this);
    }

    void addGroup(SvcGroup group) {
        groups.put(group.id, group);
    }

    @Override
    public Group getGroup(UUID groupId) {
        return groupId == null ? null : groups.get(groupId);
    }

    Collection<SvcGroup> groups() {
        return groups.values();
    }

    @Override
    public boolean removeGroup(UUID groupId) {
        SvcGroup removed = groupId == null ? null : groups.remove(groupId);
        if (removed == null) return false;
        for (SvcConnection connection : connections.values()) {
            if (connection.group == removed) connection.group = null;
        }
        return true;
    }

    /** Joins (group not null) or leaves; the events may cancel it. A password is checked only when given. */
    synchronized boolean changeGroup(SvcConnection connection, SvcGroup group, String password) {
        SvcGroup old = connection.group;
        if (old == group) return true;
        if (group != null && !groups.containsKey(group.id)) return false;
        if (group != null && password != null && group.password != null && !group.password.equals(password)) return false;
        if (group != null) {
            JoinGroupEvent join = new JoinGroupEvent(this, group, connection);
            dispatch(join, null);
            if (join.isCancelled()) return false;
        }
        if (old != null) {
            LeaveGroupEvent leave = new LeaveGroupEvent(this, old, connection);
            dispatch(leave, null);
            if (leave.isCancelled()) return false;
        }
        connection.group = group;
        plugin.print(connection.name + (group == null ? " left group " + old.name : " joined group " + group.name));
        return true;
    }

    // --- audio

    /** A microphone frame of the speaker: the events, then one sound packet for each receiver within the distance. */
    void microphone(SvcConnection speaker, SvcPackets.Mic packet) {
        MicrophonePacketEvent event = new MicrophonePacketEvent(this, packet, speaker);
        dispatch(event, null);
        if (event.isCancelled()) return;
        VoiceDistanceEvent distanceEvent = new VoiceDistanceEvent(this, packet, speaker, (float) VOICE_DISTANCE);
        dispatch(distanceEvent, null);
        double distance = distanceEvent.getDistance();
        Player speakerPlayer = plugin.getServer().getPlayer(speaker.uuid);
        Location from = speakerPlayer == null ? null : speakerPlayer.getLocation();
        SvcGroup group = speaker.group;
        for (SvcConnection receiver : connections.values()) {
            if (receiver == speaker || !receiver.connected || receiver.disabled) continue;
            if (group != null && receiver.group == group) {
                deliver(receiver, packet.staticSoundPacketBuilder().build(), SoundPacketEvent.SOURCE_GROUP, speaker);
                continue;
            }
            // Members of an isolated group speak and hear only inside it.
            if (group != null && group.type == Group.Type.ISOLATED) continue;
            if (receiver.group != null && receiver.group.type == Group.Type.ISOLATED) continue;
            Player listener = plugin.getServer().getPlayer(receiver.uuid);
            Location to = listener == null ? null : listener.getLocation();
            if (from == null || to == null || !Objects.equals(from.getWorld(), to.getWorld())) continue;
            double dx = from.getX() - to.getX(), dy = from.getY() - to.getY(), dz = from.getZ() - to.getZ();
            if (dx * dx + dy * dy + dz * dz > distance * distance) continue;
            boolean spectating = listener.getGameMode() == GameMode.SPECTATOR;
            deliver(receiver, packet.entitySoundPacketBuilder().distance((float) distance).build(),
                    spectating ? SoundPacketEvent.SOURCE_SPECTATOR : SoundPacketEvent.SOURCE_PROXIMITY, speaker);
        }
    }

    /** The receiver's event, its audio listeners, then its client over UDP. False when cancelled or not sent. */
    boolean deliver(SvcConnection receiver, SoundPacket packet, String source, SvcConnection sender) {
        if (!running) return false;
        SoundPacketEvent<?> event = packet instanceof EntitySoundPacket entity
                ? new EntitySoundPacketEvent(this, entity, sender, receiver, source)
                : packet instanceof LocationalSoundPacket locational
                ? new LocationalSoundPacketEvent(this, locational, sender, receiver, source)
                : new StaticSoundPacketEvent(this, (StaticSoundPacket) packet, sender, receiver, source);
        dispatch(event, null);
        if (event.isCancelled()) return false;
        for (Listener listener : listeners.values()) {
            if (!listener.player.equals(receiver.uuid)) continue;
            try {
                listener.consumer.accept(packet);
            } catch (Throwable t) {
                plugin.getLogger().warning("Audio listener of " + receiver.name + " failed: " + t);
            }
        }
        SvcClient client = receiver.client;
        if (client == null || !receiver.connected) return true;
        try {
            socket.send(SvcPackets.writeSound(receiver.uuid, packet), client.address());
        } catch (Exception e) {
            plugin.getLogger().warning("Could not send voice to " + receiver.name + ": " + e);
            return false;
        }
        return true;
    }

    private void sendFromPlugin(VoicechatConnection connection, SoundPacket packet) {
        if (!(connection instanceof SvcConnection receiver) || packet == null) return;
        boolean delivered = deliver(receiver, packet, SoundPacketEvent.SOURCE_PLUGIN, connections.get(packet.getSender()));
        VoicechatStandIn.Sent sent = new VoicechatStandIn.Sent(receiver.name, nameOf(packet.getSender()),
                SvcPackets.kind(packet), packet.getOpusEncodedData() == null ? 0 : packet.getOpusEncodedData().length, delivered);
        synchronized (pluginPackets) {
            if (pluginPackets.size() >= 1000) pluginPackets.remove(0);
            pluginPackets.add(sent);
        }
        String key = sent.kind() + ':' + sent.from() + '>' + sent.to();
        long now = System.currentTimeMillis();
        Long last = lastPrinted.put(key, now);
        if (last == null || now - last > 1000) {
            plugin.print("a plug-in sends " + sent.kind() + " audio of " + sent.from() + " to " + sent.to()
                    + (delivered ? "" : " (not delivered)"));
        }
    }

    List<VoicechatStandIn.Sent> pluginPackets() {
        synchronized (pluginPackets) {
            return List.copyOf(pluginPackets);
        }
    }

    @Override
    public void sendEntitySoundPacketTo(VoicechatConnection connection, EntitySoundPacket packet) {
        sendFromPlugin(connection, packet);
    }

    @Override
    public void sendLocationalSoundPacketTo(VoicechatConnection connection, LocationalSoundPacket packet) {
        sendFromPlugin(connection, packet);
    }

    @Override
    public void sendStaticSoundPacketTo(VoicechatConnection connection, StaticSoundPacket packet) {
        sendFromPlugin(connection, packet);
    }

    @Override
    public double getBroadcastRange() {
        return BROADCAST_RANGE;
    }

    @Override
    public OpusEncoder createEncoder() {
        return new SvcOpus.Encoder();
    }

    @Override
    public OpusDecoder createDecoder() {
        return new SvcOpus.Decoder();
    }

    // --- audio senders: a plug-in speaking as a player without the mod

    @Override
    public AudioSender createAudioSender(VoicechatConnection connection) {
        return connection instanceof SvcConnection c ? new Sender(c) : null;
    }

    @Override
    public boolean registerAudioSender(AudioSender sender) {
        if (!(sender instanceof Sender s) || senders.putIfAbsent(s.connection.uuid, s) != null) return false;
        s.registered = true;
        return true;
    }

    @Override
    public boolean unregisterAudioSender(AudioSender sender) {
        if (!(sender instanceof Sender s) || !senders.remove(s.connection.uuid, s)) return false;
        s.registered = false;
        return true;
    }

    Collection<Sender> senders() {
        return senders.values();
    }

    final class Sender implements AudioSender {
        final SvcConnection connection;
        volatile boolean registered;
        private long sequence;

        Sender(SvcConnection connection) {
            this.connection = connection;
        }

        @Override
        public synchronized AudioSender sequenceNumber(long sequenceNumber) {
            sequence = sequenceNumber;
            return this;
        }

        /** Registered, the server running, the player online and without the mod. */
        @Override
        public boolean canSend() {
            return registered && running && !connection.installed && connections.get(connection.uuid) == connection;
        }

        @Override
        public synchronized boolean send(byte[] opusEncodedData) {
            if (!canSend()) return false;
            microphone(connection, new SvcPackets.Mic(connection.uuid, opusEncodedData, sequence++));
            return true;
        }

        /** Sends the empty frame that ends the stream and starts the numbering again. */
        @Override
        public synchronized boolean reset() {
            if (!canSend()) return false;
            sequence = 0;
            microphone(connection, new SvcPackets.Mic(connection.uuid, new byte[0], 0));
            return true;
        }
    }

    // --- audio listeners: a plug-in hearing what is sent to a player

    @Override
    public PlayerAudioListener.Builder playerAudioListenerBuilder() {
        return new PlayerAudioListener.Builder() {
            private UUID player;
            private Consumer<SoundPacket> consumer;

            public PlayerAudioListener.Builder setPlayer(UUID playerUuid) {
                player = playerUuid;
                return this;
            }

            public PlayerAudioListener.Builder setPacketListener(Consumer<SoundPacket> listener) {
                consumer = listener;
                return this;
            }

            public PlayerAudioListener build() {
                if (player == null || consumer == null) throw new IllegalStateException("Player and listener are required");
                return new Listener(UUID.randomUUID(), player, consumer);
            }
        };
    }

    private record Listener(UUID id, UUID player, Consumer<SoundPacket> consumer) implements PlayerAudioListener {
        public UUID getListenerId() { return id; }
    }

    @Override
    public boolean registerAudioListener(AudioListener listener) {
        return listener instanceof Listener l && listeners.putIfAbsent(l.id(), l) == null;
    }

    @Override
    public boolean unregisterAudioListener(AudioListener listener) {
        return listener != null && listeners.remove(listener.getListenerId()) != null;
    }
}
