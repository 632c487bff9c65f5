// Stand-in for the Paper API (Bukkit): a tick counter; timers and delayed tasks run as the server ticks,
// and an asynchronous task runs at once on the calling thread.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {

    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private long currentTick;

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, Math.max(1, period));
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay, 0);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask done = new BukkitTask(task, currentTick, 0);
        done.cancel();
        task.run();
        return done;
    }

    private BukkitTask schedule(Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** Stand-in host: advances the server by the given number of ticks. */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            currentTick++;
            for (BukkitTask task : tasks) {
                if (task.cancelled || task.nextTick > currentTick) {
                    continue;
                }
                if (task.period == 0) {
                    task.cancel();
                } else {
                    task.nextTick += task.period;
                }
                task.runnable.run();
            }
            tasks.removeIf(task -> task.cancelled);
        }
    }
}
