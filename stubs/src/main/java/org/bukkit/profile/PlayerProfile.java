// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit.profile;

import java.util.UUID;

public interface PlayerProfile {
    UUID getUniqueId();

    String getName();

    PlayerTextures getTextures();
}
