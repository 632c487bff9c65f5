// Stand-in for the Paper API (Bukkit): a scheduled task of the stand-in scheduler.
package org.bukkit.scheduler;

public final class BukkitTask {

    final Runnable runnable;
    final long period;
    long nextTick;
    volatile boolean cancelled;

    BukkitTask(Runnable runnable, long nextTick, long period) {
        this.runnable = runnable;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }
}
