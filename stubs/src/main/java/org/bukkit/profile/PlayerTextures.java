// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {
    // Null when the profile carries no skin (offline mode).
    URL getSkin();
}
