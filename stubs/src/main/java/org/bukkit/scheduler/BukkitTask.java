// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();

    boolean isCancelled();

    void cancel();
}
