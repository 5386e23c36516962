// Stand-in for the Simple Voice Chat plug-in API (de.maxhenkel.voicechat:voicechat-api): not served by any
// registry here. Only what VCMC calls; the stand-in voicechat plug-in (standin.voicechat) implements it.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.SoundPacket;

// Fired for each receiver before a sound packet is sent to it.
public class SoundPacketEvent<T extends SoundPacket> extends PacketEvent<T> {
    public static final String SOURCE_GROUP = "group";
    public static final String SOURCE_PROXIMITY = "proximity";
    public static final String SOURCE_SPECTATOR = "spectator";
    public static final String SOURCE_PLUGIN = "plugin";
    private final String source;

    public SoundPacketEvent(VoicechatServerApi api, T packet, VoicechatConnection sender,
                            VoicechatConnection receiver, String source) {
        super(api, packet, sender, receiver);
        this.source = source;
    }

    public String getSource() {
        return source;
    }
}
