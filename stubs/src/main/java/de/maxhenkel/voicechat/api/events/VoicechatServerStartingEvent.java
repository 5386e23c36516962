// Stand-in for the Simple Voice Chat plug-in API (de.maxhenkel.voicechat:voicechat-api): not served by any
// registry here. Only what VCMC calls; the stand-in voicechat plug-in (standin.voicechat) implements it.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.VoicechatSocket;

// Fired before the voice server opens its socket; a plug-in may replace the socket implementation.
public class VoicechatServerStartingEvent extends ServerEvent {
    private VoicechatSocket socket;

    public VoicechatServerStartingEvent(VoicechatServerApi api, VoicechatSocket socket) {
        super(api, false);
        this.socket = socket;
    }

    public VoicechatSocket getSocketImplementation() {
        return socket;
    }

    public void setSocketImplementation(VoicechatSocket socket) {
        this.socket = socket;
    }
}
