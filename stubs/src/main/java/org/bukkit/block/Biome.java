// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit.block;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

// The biomes the stand-in worlds use.
public enum Biome implements Keyed {
    PLAINS, DRIPSTONE_CAVES, DEEP_DARK, NETHER_WASTES, THE_END;

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase()); }
}
