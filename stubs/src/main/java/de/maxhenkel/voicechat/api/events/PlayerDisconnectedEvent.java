// Stand-in for the Simple Voice Chat plug-in API (de.maxhenkel.voicechat:voicechat-api): not served by any
// registry here. Only what VCMC calls; the stand-in voicechat plug-in (standin.voicechat) implements it.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;
import java.util.UUID;

public class PlayerDisconnectedEvent extends ServerEvent {
    private final UUID playerUuid;

    public PlayerDisconnectedEvent(VoicechatServerApi api, UUID playerUuid) {
        super(api, false);
        this.playerUuid = playerUuid;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }
}
