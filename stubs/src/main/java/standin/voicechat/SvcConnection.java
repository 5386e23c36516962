// Stand-in for Simple Voice Chat's per-player voice connection (not served by any registry here). Every online
// player has one; "installed" means the player runs the SVC mod (the console's "svc connect"), whose simulated
// client (SvcClient) then talks to the voice server over UDP.
package standin.voicechat;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import java.util.UUID;

final class SvcConnection implements VoicechatConnection {
    final UUID uuid;
    final String name;
    private final SvcServer server;
    private final ServerPlayer player;
    volatile boolean installed;
    volatile boolean connected;
    volatile boolean disabled;
    volatile SvcGroup group;
    volatile SvcClient client;

    SvcConnection(SvcServer server, UUID uuid, String name) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
        this.player = () -> uuid;
    }

    @Override
    public ServerPlayer getPlayer() {
        return player;
    }

    @Override
    public boolean isInstalled() {
        return installed;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /** Only for players without the mod: their client owns the state otherwise. */
    @Override
    public void setConnected(boolean connected) {
        if (installed || this.connected == connected) return;
        this.connected = connected;
        server.stateChanged(this);
    }

    @Override
    public boolean isDisabled() {
        return disabled;
    }

    /** Only for players without the mod: their client owns the state otherwise. */
    @Override
    public void setDisabled(boolean disabled) {
        if (installed || this.disabled == disabled) return;
        this.disabled = disabled;
        server.stateChanged(this);
    }

    @Override
    public Group getGroup() {
        return group;
    }

    @Override
    public void setGroup(Group group) {
        server.changeGroup(this, (SvcGroup) group, null);
    }

    @Override
    public String toString() {
        return name + (installed ? connected ? disabled ? " (mod, disabled)" : " (mod, connected)" : " (mod, not connected)"
                : connected ? " (no mod, connected by a plug-in)" : " (no mod)")
                + (group == null ? "" : " in group " + group.name);
    }
}
