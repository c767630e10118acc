/*
 * Each schedule call starts the task on one daemon thread and also records it for runNow until
 * cancel drops it.
 */
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Stand-in for the proxy's task scheduler: repeating tasks run on their real delays in a daemon
 * thread, and runNow lets a test run every scheduled task at once.
 */
public class StandInScheduler implements TaskScheduler {
    final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "StandInScheduler");
        thread.setDaemon(true);
        return thread;
    });
    final List<Runnable> tasks = new CopyOnWriteArrayList<>();

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
        ScheduledFuture<?> future = executor.scheduleAtFixedRate(task, delay, period, unit);
        // Ids come from the list size, so they can repeat after a cancel, unlike BungeeCord's
        // ever-rising counter.
        int id = tasks.size();
        tasks.add(task);
        return new ScheduledTask() {
            @Override
            public int getId() {
                return id;
            }

            @Override
            public Plugin getOwner() {
                return owner;
            }

            @Override
            public Runnable getTask() {
                return task;
            }

            @Override
            public void cancel() {
                future.cancel(false);
                tasks.remove(task);
            }
        };
    }

    public void runNow() {
        for (Runnable task : tasks) {
            task.run();
        }
    }

    void shutdown() {
        executor.shutdownNow();
    }

    @Override
    public void cancel(int id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void cancel(ScheduledTask task) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int cancel(Plugin plugin) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ScheduledTask runAsync(Plugin owner, Runnable task) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
