/*
 * A process-wide singleton that runs Task batches on a fixed pool of four daemon threads. submit
 * returns one Future per batch in getValue order, and submitAndWait waits on them in that order
 * and rethrows the first failure it reaches.
 */
package kd.taxc.tcvvt.common.util.threadpools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 任务线程池：在调用线程执行 getValue，再将每个批次的 executor 交给线程池
 */
public class ThreadPoolsService {

    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();

    /**
     * Daemon threads never keep the JVM alive. With four threads, a fifth batch waits in the pool
     * queue until a thread is free.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread thread = new Thread(r, "tcvvt-task");
        thread.setDaemon(true);
        return thread;
    });

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    /** 异步执行，返回各批次结果的 Future */
    public <T> List<Future<T>> submit(Task<T> task) {
        List<Future<T>> futures = new ArrayList<>();
        for (T batch : task.getValue()) {
            futures.add(pool.submit(() -> task.executor(batch)));
        }
        return futures;
    }

    /** 执行并等待全部批次完成，按批次顺序返回结果 */
    public <T> List<T> submitAndWait(Task<T> task) {
        List<T> results = new ArrayList<>();
        try {
            // Futures are awaited in batch order. A failure in a later batch is reported only
            // after the earlier batches finish, and the remaining batches keep running.
            for (Future<T> future : submit(task)) {
                results.add(future.get());
            }
        } catch (ExecutionException e) {
            // A RuntimeException thrown by executor is rethrown unchanged. A checked exception or
            // an Error is wrapped in a new RuntimeException.
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so code further up the stack can still
            // see it.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
        return results;
    }
}
