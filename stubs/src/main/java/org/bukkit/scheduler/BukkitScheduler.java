// Stand-in for the Paper API.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/** One main thread that ticks 20 times a second and runs the tasks that are due. */
public final class BukkitScheduler {
    private static final class Task {
        final Runnable body;
        final long period;
        long due;

        Task(Runnable body, long due, long period) {
            this.body = body;
            this.due = due;
            this.period = period;
        }
    }

    private final ScheduledExecutorService main =
            Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private volatile long tick;

    public void start() {
        main.scheduleAtFixedRate(this::tick, 50, 50, TimeUnit.MILLISECONDS);
    }

    private void tick() {
        tick++;
        for (Task t : tasks) {
            if (t.due > tick) continue;
            if (t.period > 0) t.due += t.period;
            else tasks.remove(t);
            try {
                t.body.run();
            } catch (Throwable e) {
                Bukkit.getServer().print("Task failed: " + e);
            }
        }
    }

    /** Runs on the main thread at the next tick. */
    public void runTask(JavaPlugin plugin, Runnable task) {
        tasks.add(new Task(task, tick + 1, 0));
    }

    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        // A negative period still repeats every tick here; Bukkit then runs the task once.
        tasks.add(new Task(task, tick + Math.max(1, delay), Math.max(1, period)));
    }

    public <T> Future<T> callSyncMethod(JavaPlugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        runTask(plugin, future);
        return future;
    }

    /** Runs the work on the main thread between ticks and waits for it; the stand-in console's way in. */
    public void runNow(Runnable work) throws InterruptedException, ExecutionException {
        main.submit(work).get();
    }

    public void shutdown() {
        main.shutdownNow();
    }
}
