// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit.scoreboard;

import java.util.Set;

public interface Team {
    String getName();

    @Deprecated
    String getPrefix();

    @Deprecated
    void setPrefix(String prefix);

    void addEntry(String entry);

    boolean removeEntry(String entry);

    boolean hasEntry(String entry);

    Set<String> getEntries();

    void unregister();
}
