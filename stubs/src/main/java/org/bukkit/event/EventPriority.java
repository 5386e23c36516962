// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
