// Stand-in for the Simple Voice Chat plug-in API (de.maxhenkel.voicechat:voicechat-api): not served by any
// registry here. Only what VCMC calls; the stand-in voicechat plug-in (standin.voicechat) implements it.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public class ServerEvent extends Event {
    private final VoicechatServerApi api;

    protected ServerEvent(VoicechatServerApi api, boolean cancellable) {
        super(cancellable);
        this.api = api;
    }

    public VoicechatServerApi getVoicechat() {
        return api;
    }
}
