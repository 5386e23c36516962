// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean hasPlayedBefore();
}
