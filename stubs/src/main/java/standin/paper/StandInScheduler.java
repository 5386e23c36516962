// Stand-in for the Paper server (Paper is not served by any registry here): the scheduler. Sync tasks run on the main
// thread at the tick they are due (20 ticks a second); async tasks run on a thread pool once due.
package standin.paper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> pending = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger threads = new AtomicInteger();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread - " + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private long currentTick;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable runnable;
        final boolean sync;
        final long period;
        long nextRun;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, boolean sync, long delay, long period) {
            if (owner == null) throw new IllegalArgumentException("Plugin cannot be null");
            if (runnable == null) throw new IllegalArgumentException("Task cannot be null");
            // A disabled owner gets an IllegalStateException here, whereas Bukkit's scheduler
            // throws IllegalPluginAccessException, which is not an IllegalStateException.
            if (!owner.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period <= -1 ? -1 : Math.max(1, period);
            synchronized (pending) {
                this.nextRun = currentTick + Math.max(1, delay);
                pending.add(this);
            }
        }

        @Override public int getTaskId() { return id; }

        @Override public boolean isCancelled() { return cancelled; }

        @Override public void cancel() {
            cancelled = true;
            synchronized (pending) {
                pending.remove(this);
            }
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getDescription().getFullName()
                    + " generated an exception", t);
            }
        }
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return new Task(plugin, task, true, 0, -1); }

    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return new Task(plugin, task, true, delay, -1);
    }

    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return new Task(plugin, task, true, delay, period);
    }

    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return new Task(plugin, task, false, 0, -1);
    }

    @Override public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return new Task(plugin, task, false, delay, -1);
    }

    @Override public void cancelTasks(Plugin plugin) {
        List<Task> mine = new ArrayList<>();
        synchronized (pending) {
            for (Task task : pending) if (task.owner == plugin) mine.add(task);
        }
        mine.forEach(Task::cancel);
    }

    // One server tick, on the main thread.
    void heartbeat() {
        List<Task> due = new ArrayList<>();
        synchronized (pending) {
            currentTick++;
            for (Task task : pending) if (task.nextRun <= currentTick) due.add(task);
            for (Task task : due) {
                if (task.period > 0) task.nextRun = currentTick + task.period;
                else pending.remove(task);
            }
        }
        for (Task task : due) {
            if (task.cancelled) continue;
            if (task.sync) task.run();
            else async.execute(task::run);
        }
    }

    void shutdown() {
        async.shutdown();
        try {
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
