// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean isValid();

    boolean isInWater();
}
