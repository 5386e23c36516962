// Stand-in for the Simple Voice Chat plug-in API (de.maxhenkel.voicechat:voicechat-api): not served by any
// registry here. Only what VCMC calls; the stand-in voicechat plug-in (standin.voicechat) implements it.
package de.maxhenkel.voicechat.api.audiolistener;

import de.maxhenkel.voicechat.api.packets.SoundPacket;
import java.util.UUID;
import java.util.function.Consumer;

// Receives every sound packet SVC delivers to one player.
public interface PlayerAudioListener extends AudioListener {
    interface Builder {
        Builder setPlayer(UUID playerUuid);

        Builder setPacketListener(Consumer<SoundPacket> listener);

        PlayerAudioListener build();
    }
}
