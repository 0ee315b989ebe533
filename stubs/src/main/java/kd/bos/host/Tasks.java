package kd.bos.host;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in host: counts the background work of the host's pools and of the stand-in services, so the
 * example can wait until it has settled.
 */
public final class Tasks {
    private static final AtomicInteger ACTIVE = new AtomicInteger();
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "host-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    private Tasks() {
    }

    public static Runnable counted(Runnable task) {
        ACTIVE.incrementAndGet();
        return () -> {
            try {
                task.run();
            } finally {
                ACTIVE.decrementAndGet();
            }
        };
    }

    /** Run a task of a stand-in service after a delay. */
    public static void later(Runnable task, long delayMillis) {
        SCHEDULER.schedule(counted(task), delayMillis, TimeUnit.MILLISECONDS);
    }

    public static int active() {
        return ACTIVE.get();
    }
}
