// Stand-in for Simple Voice Chat's UDP socket (not served by any registry here): the VoicechatSocket that the
// stand-in voice server offers in VoicechatServerStartingEvent, over a real java.net.DatagramSocket on loopback.
package standin.voicechat;

import de.maxhenkel.voicechat.api.RawUdpPacket;
import de.maxhenkel.voicechat.api.VoicechatSocket;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;

final class SvcSocket implements VoicechatSocket {
    private DatagramSocket socket;

    @Override
    public void open(int port, String bindAddress) throws Exception {
        socket = new DatagramSocket(new InetSocketAddress(bindAddress, port));
    }

    @Override
    public RawUdpPacket read() throws Exception {
        byte[] buffer = new byte[4096];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        byte[] data = Arrays.copyOf(buffer, packet.getLength());
        long timestamp = System.currentTimeMillis();
        SocketAddress from = packet.getSocketAddress();
        return new RawUdpPacket() {
            public byte[] getData() { return data; }
            public long getTimestamp() { return timestamp; }
            public SocketAddress getSocketAddress() { return from; }
        };
    }

    @Override
    public void send(byte[] data, SocketAddress address) throws Exception {
        socket.send(new DatagramPacket(data, data.length, address));
    }

    @Override
    public int getLocalPort() {
        return socket == null ? -1 : socket.getLocalPort();
    }

    @Override
    public void close() {
        if (socket != null) socket.close();
    }

    @Override
    public boolean isClosed() {
        return socket == null || socket.isClosed();
    }
}
