// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public synchronized boolean isCancelled() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        return task.isCancelled();
    }

    public synchronized void cancel() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        task.cancel();
    }

    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        if (task != null) throw new IllegalStateException("Already scheduled as " + task.getTaskId());
        task = Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period);
        return task;
    }
}
