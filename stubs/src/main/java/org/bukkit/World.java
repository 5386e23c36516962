// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit;

import java.util.UUID;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World extends Keyed {
    enum Environment { NORMAL, NETHER, THE_END }

    String getName();

    UUID getUID();

    Environment getEnvironment();

    Location getSpawnLocation();

    Block getBlockAt(int x, int y, int z);

    Biome getBiome(Location location);

    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                  FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);
}
