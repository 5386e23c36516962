/*
 * Keeps one WebSocket to the relay's web-voice plugin endpoint for the current session code,
 * sending the room token as a header, and reconnects through Bukkit async tasks after closes or
 * failures. A generation counter, bumped by start and stop, makes callbacks and pending reconnects
 * from earlier sockets do nothing. Incoming binary frames either report a named online player's
 * browser connecting or disconnecting, or carry that player's PCM, which goes to voice interop.
 * forwardAudio sends mixed audio back to the browser of a connected target player.
 */
package com.nortenor.vcmc;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.bukkit.entity.Player;

/** Authenticated browser PCM bridge. */
public final class WebVoiceBridge {

    private final VCMCPlugin plugin;
    /**
     * Set by stop, cleared by start. Checked before any reconnect.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Players whose browser has reported connected on the current socket.
     */
    private final Set<UUID> connectedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Only used so that forwarding is logged once per target.
     */
    private final Set<UUID> forwardedPlayers = ConcurrentHashMap.newKeySet();
    private volatile String sessionCode = "";
    private volatile WebSocketClient socket;
    /**
     * Bumped by start and stop. Each socket and reconnect task captures the value current when it
     * was made and acts only while it still matches.
     */
    private volatile long generation;
    /**
     * Running totals for the periodic log in handleMessage.
     */
    private long framesReceived;
    private long framesAccepted;
    private long lastLogTime;

    public WebVoiceBridge(VCMCPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The old socket is detached before it is closed, so its onClose fails both the socket check
     * and the generation check and neither clears new state nor reconnects. The first connect runs
     * 20 ticks later.
     */
    public synchronized void start(String code) {
        sessionCode = code == null ? "" : code;
        stopped.set(false);
        long current = ++generation;
        connectedPlayers.clear();
        forwardedPlayers.clear();
        WebSocketClient old = socket;
        socket = null;
        if (old != null) old.close();
        scheduleReconnect(current, 20L);
    }

    private void scheduleReconnect(long expected, long delay) {
        plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                // Re-checked under the lock, so a stop or restart between scheduling and running
                // cancels this attempt.
                synchronized (WebVoiceBridge.this) {
                    if (stopped.get() || generation != expected) return;
                    connect(expected);
                }
            }
        }, delay);
    }

    private void connect(long expected) {
        try {
            String relay = plugin.getRelayUrl();
            // https becomes wss and http becomes ws, with the rest of the URL kept. Any other
            // scheme is used unchanged before the endpoint path is appended.
            String ws = relay.startsWith("https://")
                    ? "wss://" + relay.substring("https://".length())
                    : relay.startsWith("http://")
                    ? "ws://" + relay.substring("http://".length())
                    : relay;
            URI uri = URI.create(ws + "/web-voice/plugin/" + sessionCode);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("x-vcmc-token", plugin.getCurrentRoomToken());
            WebSocketClient client = new WebSocketClient(uri, headers) {
                @Override
                public void onOpen(ServerHandshake h) {
                    plugin.getLogger().info("[VCMC/Web] Browser voice bridge connected.");
                }

                @Override
                public void onMessage(ByteBuffer bytes) {
                    // Frames from a replaced socket or an older generation are ignored.
                    if (socket != this || generation != expected) return;
                    handleMessage(bytes);
                }

                @Override
                public void onMessage(String message) {}

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    // Only the current socket clears the player sets. A reconnect follows after 40
                    // ticks unless stopped or superseded.
                    if (socket == this) {
                        socket = null;
                        connectedPlayers.clear();
                        forwardedPlayers.clear();
                    }
                    if (!stopped.get() && generation == expected) scheduleReconnect(expected, 40L);
                }

                @Override
                public void onError(Exception e) {}
            };
            // Assigned before connecting so callbacks during the handshake pass the socket == this
            // check.
            socket = client;
            client.connect();
        } catch (RuntimeException ignored) {
            scheduleReconnect(expected, 40L);
        }
    }

    private void handleMessage(ByteBuffer source) {
        // Slicing leaves the caller's buffer position untouched. The layout is a type byte, a name
        // length byte, the UTF-8 name and a payload, with multi-byte values little-endian.
        ByteBuffer data = source.slice().order(ByteOrder.LITTLE_ENDIAN);
        if (data.remaining() < 2) return;
        int type = data.get() & 0xFF;
        String key = readName(data);
        if (key == null) return;
        UUID uuid = findPlayerUuid(key);
        // Messages naming a player who is not online are dropped.
        if (uuid == null) return;

        if (type == 3) {
            if (!data.hasRemaining()) return;
            // A byte of 1 means connected. Any other value means disconnected and also clears that
            // player's forwarding state.
            boolean connected = (data.get() & 0xFF) == 1;
            if (connected) {
                connectedPlayers.add(uuid);
                plugin.getVoiceInterop().connectVcmc(uuid);
            } else {
                connectedPlayers.remove(uuid);
                forwardedPlayers.remove(uuid);
                plugin.getVoiceInterop().disconnectVcmc(uuid);
            }
        } else if (type == 1) {
            // The payload is a 4-byte sample rate, a channel byte and 16-bit samples, at most 7680
            // bytes and an even count. For example, 1920 bytes give 960 samples.
            if (data.remaining() < 5) return;
            int sampleRate = data.getInt();
            int channels = data.get() & 0xFF;
            int byteCount = data.remaining();
            if (byteCount <= 0 || byteCount > 7680 || (byteCount & 1) != 0) return;
            short[] samples = new short[byteCount / 2];
            for (int i = 0; i < samples.length; i++) samples[i] = data.getShort();
            framesReceived++;
            if (plugin.getVoiceInterop().acceptVcmcPcm(uuid, samples, sampleRate, channels)) {
                framesAccepted++;
            }
            long now = System.currentTimeMillis();
            // Logs at most once every 5 seconds, showing cumulative totals and the latest frame's
            // format.
            if (now - lastLogTime >= 5000L) {
                lastLogTime = now;
                plugin.getLogger().info("[VCMC/Web] Browser PCM frames received=" + framesReceived
                        + " accepted=" + framesAccepted + " samples=" + samples.length
                        + " rate=" + sampleRate + " channels=" + channels + '.');
            }
        }
    }

    public boolean isPlayerConnected(UUID playerUuid) {
        WebSocketClient socket = this.socket;
        // A player counts as connected only while the current socket is open and their browser has
        // announced itself.
        return playerUuid != null && !stopped.get() && socket != null
                && socket.isOpen() && connectedPlayers.contains(playerUuid);
    }

    public void forwardAudio(
            UUID targetUuid, UUID sourceUuid, short[] samples, int sr, int ch, float vol, float pan) {
        if (!isPlayerConnected(targetUuid)) return;
        WebSocketClient socket = this.socket;
        Player target = targetUuid == null ? null : plugin.getServer().getPlayer(targetUuid);
        // Only 48000 Hz audio with 1 or 2 channels and at most 3840 samples is sent, and the
        // sample count must divide evenly by the channels.
        if (socket == null || !socket.isOpen() || target == null || sourceUuid == null
                || samples == null || samples.length == 0 || samples.length * 2 > 7680
                || sr != 48000 || (ch != 1 && ch != 2) || samples.length % ch != 0
                || !Float.isFinite(vol) || !Float.isFinite(pan)) return;
        byte[] name = PlayerManager.normalizeKey(target.getName()).getBytes(StandardCharsets.UTF_8);
        // The browser is addressed by normalized name. The 1–64 byte limit fits the length byte
        // and matches readName.
        if (name.length == 0 || name.length > 64) return;
        // The fixed 31 bytes are type 1, name length 1, UUID 16, volume 4, pan 4, rate 4 and
        // channels 1.
        ByteBuffer out = ByteBuffer.allocate(31 + name.length + samples.length * 2)
                .order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte)4).put((byte)name.length).put(name);
        // Only the UUID halves are big-endian. The order switches back to little-endian for the
        // rest of the frame.
        out.order(ByteOrder.BIG_ENDIAN)
                .putLong(sourceUuid.getMostSignificantBits())
                .putLong(sourceUuid.getLeastSignificantBits())
                .order(ByteOrder.LITTLE_ENDIAN);
        // Volume is clamped to 0–4 and pan to −1–1 before sending.
        out.putFloat(Math.max(0f, Math.min(4f, vol)))
                .putFloat(Math.max(-1f, Math.min(1f, pan)))
                .putInt(sr).put((byte)ch);
        for (short sample : samples) out.putShort(sample);
        socket.send(out.array());
        // Set.add is true only the first time since the sets were last cleared, so this logs once
        // per target per connection.
        if (forwardedPlayers.add(targetUuid)) {
            plugin.getLogger().info("[VCMC/Web] Forwarding final SVC audio to browser for " + target.getName() + '.');
        }
    }

    private String readName(ByteBuffer data) {
        int len = data.get() & 0xFF;
        // Returns null for a length of 0, over 64 or past the buffer's end, and the caller then
        // drops the message.
        if (len < 1 || len > 64 || data.remaining() < len) return null;
        byte[] chars = new byte[len];
        data.get(chars);
        return PlayerManager.normalizeKey(new String(chars, StandardCharsets.UTF_8));
    }

    private UUID findPlayerUuid(String key) {
        // A linear scan comparing normalized names. The first match wins.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (key.equals(PlayerManager.normalizeKey(player.getName()))) return player.getUniqueId();
        }
        return null;
    }

    public synchronized void stop() {
        // Setting stopped and bumping generation disables pending reconnects and the old socket's
        // callbacks. Detaching before close stops its onClose from touching state.
        stopped.set(true);
        ++generation;
        connectedPlayers.clear();
        forwardedPlayers.clear();
        WebSocketClient old = socket;
        socket = null;
        if (old != null) old.close();
    }
}
