// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    Material getType();
}
