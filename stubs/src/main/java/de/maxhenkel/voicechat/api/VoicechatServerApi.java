// Stand-in for the Simple Voice Chat plug-in API (de.maxhenkel.voicechat:voicechat-api): not served by any
// registry here. Only what VCMC calls; the stand-in voicechat plug-in (standin.voicechat) implements it.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.audiolistener.AudioListener;
import de.maxhenkel.voicechat.api.audiolistener.PlayerAudioListener;
import de.maxhenkel.voicechat.api.audiosender.AudioSender;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;
import java.util.UUID;

public interface VoicechatServerApi extends VoicechatApi {
    VoicechatConnection getConnectionOf(UUID playerUuid);

    void sendEntitySoundPacketTo(VoicechatConnection connection, EntitySoundPacket packet);

    void sendLocationalSoundPacketTo(VoicechatConnection connection, LocationalSoundPacket packet);

    void sendStaticSoundPacketTo(VoicechatConnection connection, StaticSoundPacket packet);

    double getBroadcastRange();

    Group getGroup(UUID groupId);

    boolean removeGroup(UUID groupId);

    Group.Builder groupBuilder();

    AudioSender createAudioSender(VoicechatConnection connection);

    boolean registerAudioSender(AudioSender sender);

    boolean unregisterAudioSender(AudioSender sender);

    // The way SVC hands the audio addressed to one player to a plug-in (for VCMC's app listeners).
    PlayerAudioListener.Builder playerAudioListenerBuilder();

    boolean registerAudioListener(AudioListener listener);

    boolean unregisterAudioListener(AudioListener listener);
}
