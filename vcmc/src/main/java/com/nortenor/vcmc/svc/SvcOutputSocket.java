/*
 * Wraps another VoicechatSocket: send hands each payload and its address to a Processor and
 * forwards only what it returns, while open, read, getLocalPort, close and isClosed go straight to
 * the wrapped socket, so incoming packets are untouched.
 */
package com.nortenor.vcmc.svc;

import de.maxhenkel.voicechat.api.RawUdpPacket;
import de.maxhenkel.voicechat.api.VoicechatSocket;

import java.net.SocketAddress;

/** SVC's UDP socket with every outgoing packet passed through a processor first; a null result drops it. */
final class SvcOutputSocket implements VoicechatSocket {

    interface Processor {
        byte[] process(byte[] data, SocketAddress address) throws Exception;
    }

    private final VoicechatSocket delegate;
    private final Processor processor;

    SvcOutputSocket(VoicechatSocket delegate, Processor processor) {
        this.delegate = delegate;
        this.processor = processor;
    }

    @Override
    public void open(int port, String bindAddress) throws Exception {
        delegate.open(port, bindAddress);
    }

    @Override
    public RawUdpPacket read() throws Exception {
        return delegate.read();
    }

    @Override
    public void send(byte[] data, SocketAddress address) throws Exception {
        // If the processor throws, send exits before the delegate is called, so nothing goes out
        // and the caller gets the exception.
        byte[] processed = processor.process(data, address);
        if (processed != null) delegate.send(processed, address);
    }

    @Override
    public int getLocalPort() {
        return delegate.getLocalPort();
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public boolean isClosed() {
        return delegate.isClosed();
    }
}
