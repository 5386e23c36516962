// Stand-in for the Simple Voice Chat plug-in API (de.maxhenkel.voicechat:voicechat-api): not served by any
// registry here. Only what VCMC calls; the stand-in voicechat plug-in (standin.voicechat) implements it.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface Group {
    UUID getId();

    enum Type { OPEN, ISOLATED }

    interface Builder {
        Builder setId(UUID id);

        Builder setName(String name);

        Builder setPassword(String password);

        Builder setPersistent(boolean persistent);

        Builder setHidden(boolean hidden);

        Builder setType(Type type);

        Group build();
    }
}
