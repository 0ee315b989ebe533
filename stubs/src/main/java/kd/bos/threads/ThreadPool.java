package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.host.Tasks;

/**
 * Stand-in for the host's thread pool: a task runs with a copy of the caller's request context.
 */
public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task) {
        executor.execute(Tasks.counted(withContext(task)));
    }

    public <T> Future<T> submit(Callable<T> task) {
        RequestContext context = RequestContext.copy(RequestContext.get());
        Runnable[] done = new Runnable[1];
        done[0] = Tasks.counted(() -> { });
        return executor.submit(() -> {
            RequestContext.set(context);
            try {
                return task.call();
            } finally {
                RequestContext.set(null);
                done[0].run();
            }
        });
    }

    private static Runnable withContext(Runnable task) {
        RequestContext context = RequestContext.copy(RequestContext.get());
        return () -> {
            RequestContext.set(context);
            try {
                task.run();
            } finally {
                RequestContext.set(null);
            }
        };
    }
}
