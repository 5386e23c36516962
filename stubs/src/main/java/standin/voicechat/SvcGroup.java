// Stand-in for Simple Voice Chat's voice groups (not served by any registry here).
package standin.voicechat;

import de.maxhenkel.voicechat.api.Group;
import java.util.UUID;

final class SvcGroup implements Group {
    final UUID id;
    final String name;
    final String password;
    final boolean persistent;
    final boolean hidden;
    final Type type;

    SvcGroup(UUID id, String name, String password, boolean persistent, boolean hidden, Type type) {
        this.id = id;
        this.name = name;
        this.password = password;
        this.persistent = persistent;
        this.hidden = hidden;
        this.type = type;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String toString() {
        return name + " [" + type.name().toLowerCase(java.util.Locale.ROOT) + (password == null ? "" : ", password")
                + (hidden ? ", hidden" : "") + (persistent ? ", persistent" : "") + "] " + id;
    }

    /** build() adds the group to the voice server, as SVC does. */
    static final class Builder implements Group.Builder {
        private final SvcServer server;
        private UUID id;
        private String name;
        private String password;
        private boolean persistent;
        private boolean hidden;
        private Type type = Type.OPEN;

        Builder(SvcServer server) {
            this.server = server;
        }

        public Builder setId(UUID id) { this.id = id; return this; }
        public Builder setName(String name) { this.name = name; return this; }
        public Builder setPassword(String password) { this.password = password; return this; }
        public Builder setPersistent(boolean persistent) { this.persistent = persistent; return this; }
        public Builder setHidden(boolean hidden) { this.hidden = hidden; return this; }
        public Builder setType(Type type) { this.type = type; return this; }

        public Group build() {
            if (name == null || name.isBlank()) throw new IllegalStateException("A group needs a name");
            SvcGroup group = new SvcGroup(id == null ? UUID.randomUUID() : id, name, password, persistent, hidden, type);
            server.addGroup(group);
            return group;
        }
    }
}
