// Stand-in for the Paper server API: sync tasks run on the main thread as it ticks; async tasks
// run at once on threads of their own.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {

    private final List<BukkitTask> pending = new CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    /** Runs on the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskTimer(plugin, task, 1, 0); }

    /** First run after delay ticks (at least one), then every period ticks until cancelled. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick + Math.max(1, delay), period);
        pending.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick, 0);
        async.execute(() -> {
            if (!scheduled.isCancelled()) run(scheduled);
        });
        return scheduled;
    }

    public void cancelTasks(Plugin plugin) {
        pending.stream().filter(t -> t.owner == plugin).forEach(BukkitTask::cancel);
    }

    public long getCurrentTick() { return currentTick; }

    /** One tick of the main thread: runs the sync tasks that are due, in the order they came. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : pending) {
            if (!task.isCancelled() && task.nextRun <= currentTick) {
                run(task);
                task.nextRun += task.period;
            }
            if (task.isCancelled() || task.period == 0 && task.nextRun <= currentTick) pending.remove(task);
        }
    }

    public void shutdown() { async.shutdownNow(); }

    private void run(BukkitTask task) {
        try {
            task.runnable.run();
        } catch (RuntimeException e) {
            ((JavaPlugin) task.owner).getLogger().log(Level.WARNING, "A task of " + task.owner.getName()
                    + " generated an exception", e);
        }
    }
}
