// Stand-in for the Simple Voice Chat plug-in API (de.maxhenkel.voicechat:voicechat-api): not served by any
// registry here. Only what VCMC calls; the stand-in voicechat plug-in (standin.voicechat) implements it.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;

public class PlayerStateChangedEvent extends ServerEvent {
    private final VoicechatConnection connection;

    public PlayerStateChangedEvent(VoicechatServerApi api, VoicechatConnection connection) {
        super(api, false);
        this.connection = connection;
    }

    public VoicechatConnection getConnection() {
        return connection;
    }
}
