// Stand-in for the Simple Voice Chat plug-in API (de.maxhenkel.voicechat:voicechat-api): not served by any
// registry here. Only what VCMC calls; the stand-in voicechat plug-in (standin.voicechat) implements it.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    ServerPlayer getPlayer();

    boolean isInstalled();

    boolean isConnected();

    void setConnected(boolean connected);

    boolean isDisabled();

    void setDisabled(boolean disabled);

    Group getGroup();

    void setGroup(Group group);
}
