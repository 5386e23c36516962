// Stand-in for a player's Simple Voice Chat mod (not served by any registry here): a client on its own loopback
// UDP socket that sends microphone frames (a 440 Hz tone, Opus-encoded) to the voice server and decodes and
// records every sound packet the server sends it.
package standin.voicechat;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

final class SvcClient {
    private final SvcConnection connection;
    private final SocketAddress server;
    private final DatagramSocket socket;
    private final SvcOpus.Encoder encoder = new SvcOpus.Encoder();
    private final Map<UUID, SvcOpus.Decoder> decoders = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastHeard = new ConcurrentHashMap<>();
    private final List<VoicechatStandIn.Heard> heard = new ArrayList<>();
    private final Function<UUID, String> names;
    private final VoicechatStandIn plugin;
    private long sequence;
    private long toneSample;

    SvcClient(VoicechatStandIn plugin, SvcConnection connection, int serverPort, Function<UUID, String> names) throws Exception {
        this.plugin = plugin;
        this.connection = connection;
        this.names = names;
        this.server = new InetSocketAddress(InetAddress.getLoopbackAddress(), serverPort);
        this.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread reader = new Thread(this::readLoop, "svc-client-" + connection.name);
        reader.setDaemon(true);
        reader.start();
    }

    SocketAddress address() {
        return socket.getLocalSocketAddress();
    }

    /** Sends frames of a tone at the given level (0..100), one every 20 ms, as the mod does while the key is held. */
    synchronized void speak(int level, int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            byte[] opus = encoder.encode(SvcOpus.tone(level, toneSample));
            toneSample += SvcOpus.FRAME_SIZE;
            byte[] data = SvcPackets.writeMic(connection.uuid, opus, sequence++);
            socket.send(new DatagramPacket(data, data.length, server));
            Thread.sleep(20);
        }
    }

    List<VoicechatStandIn.Heard> heard() {
        synchronized (heard) {
            return List.copyOf(heard);
        }
    }

    void close() {
        socket.close();
        encoder.close();
    }

    private void readLoop() {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (Exception e) {
                break;
            }
            SvcPackets.Addressed in = SvcPackets.readSound(java.util.Arrays.copyOf(buffer, packet.getLength()));
            if (in == null || !connection.uuid.equals(in.receiver())) continue;
            UUID from = in.packet().getSender();
            byte[] opus = in.packet().getOpusEncodedData();
            int level = 0;
            if (opus.length == 0) {
                // An empty frame ends the speaker's stream.
                SvcOpus.Decoder decoder = decoders.remove(from);
                if (decoder != null) decoder.close();
            } else {
                try {
                    level = SvcOpus.level(decoders.computeIfAbsent(from, id -> new SvcOpus.Decoder()).decode(opus));
                } catch (RuntimeException e) {
                    level = -1;
                }
            }
            VoicechatStandIn.Heard h = new VoicechatStandIn.Heard(names.apply(from), SvcPackets.kind(in.packet()), opus.length, level);
            synchronized (heard) {
                if (heard.size() >= 1000) heard.remove(0);
                heard.add(h);
            }
            long now = System.currentTimeMillis();
            Long last = lastHeard.put(from, now);
            if (opus.length > 0 && (last == null || now - last > 1000)) {
                plugin.print(connection.name + " hears " + h.from() + " (" + h.kind() + " audio, level " + level + ")");
            }
        }
    }
}
