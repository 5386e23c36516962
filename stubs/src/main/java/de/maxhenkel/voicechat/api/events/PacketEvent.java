// Stand-in for the Simple Voice Chat plug-in API (de.maxhenkel.voicechat:voicechat-api): not served by any
// registry here. Only what VCMC calls; the stand-in voicechat plug-in (standin.voicechat) implements it.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.Packet;

public class PacketEvent<T extends Packet> extends ServerEvent {
    private final T packet;
    private final VoicechatConnection sender;
    private final VoicechatConnection receiver;

    public PacketEvent(VoicechatServerApi api, T packet, VoicechatConnection sender, VoicechatConnection receiver) {
        super(api, true);
        this.packet = packet;
        this.sender = sender;
        this.receiver = receiver;
    }

    public T getPacket() {
        return packet;
    }

    public VoicechatConnection getSenderConnection() {
        return sender;
    }

    public VoicechatConnection getReceiverConnection() {
        return receiver;
    }
}
