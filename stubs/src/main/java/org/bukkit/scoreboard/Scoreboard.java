// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {
    Objective getObjective(String name);

    @Deprecated
    Objective registerNewObjective(String name, String criteria, String displayName);

    Team getTeam(String name);

    Team getEntryTeam(String entry);

    Team registerNewTeam(String name);
}
