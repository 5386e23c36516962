// Stand-in for the Simple Voice Chat plug-in API (de.maxhenkel.voicechat:voicechat-api): not served by any
// registry here. Only what VCMC calls; the stand-in voicechat plug-in (standin.voicechat) implements it.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;

public class EntitySoundPacketEvent extends SoundPacketEvent<EntitySoundPacket> {
    public EntitySoundPacketEvent(VoicechatServerApi api, EntitySoundPacket packet, VoicechatConnection sender,
            VoicechatConnection receiver, String source) {
        super(api, packet, sender, receiver, source);
    }
}
