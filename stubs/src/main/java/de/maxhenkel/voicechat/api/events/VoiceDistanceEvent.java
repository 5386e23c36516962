// Stand-in for the Simple Voice Chat plug-in API (de.maxhenkel.voicechat:voicechat-api): not served by any
// registry here. Only what VCMC calls; the stand-in voicechat plug-in (standin.voicechat) implements it.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

/** Fired for each microphone packet that was not cancelled; the distance decides who hears it by proximity. */
public class VoiceDistanceEvent extends PacketEvent<MicrophonePacket> {
    private volatile float distance;

    public VoiceDistanceEvent(VoicechatServerApi api, MicrophonePacket packet, VoicechatConnection sender, float distance) {
        super(api, packet, sender, null);
        this.distance = distance;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
