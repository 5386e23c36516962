// Stand-in for the Simple Voice Chat plug-in API (de.maxhenkel.voicechat:voicechat-api): not served by any
// registry here. Only what VCMC calls; the stand-in voicechat plug-in (standin.voicechat) implements it.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;

// Fired before the player's group changes; cancelling keeps the player where they are.
public class JoinGroupEvent extends ServerEvent {
    private final Group group;
    private final VoicechatConnection connection;

    public JoinGroupEvent(VoicechatServerApi api, Group group, VoicechatConnection connection) {
        super(api, true);
        this.group = group;
        this.connection = connection;
    }

    public Group getGroup() {
        return group;
    }

    public VoicechatConnection getConnection() {
        return connection;
    }
}
