/*
 * Supplies the TaskExecutor used by Architecture Components. Disk work runs on a fixed pool of
 * four named threads. Main-thread posts go through one asynchronous Handler on the main Looper,
 * which is created on first use. isMainThread compares the current thread with the main Looper's
 * thread.
 */
package app.thread;

import android.os.Handler;
import android.os.Looper;

import androidx.arch.core.executor.TaskExecutor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class AppExecutors extends TaskExecutor {
    private final Object lock = new Object();
    private final ExecutorService diskIO;

    private volatile Handler mainThreadHandler;

    public AppExecutors() {
        // The counter gives threads sequential names, arch_disk_io_0 through arch_disk_io_3. A
        // pool thread that dies and is replaced gets the next number, such as arch_disk_io_4.
        diskIO = Executors.newFixedThreadPool(4, new ThreadFactory() {
            private final AtomicInteger threadCount = new AtomicInteger(0);

            @Override
            public Thread newThread(final Runnable r) {
                final Thread thread = new Thread(r);
                thread.setName("arch_disk_io_" + threadCount.getAndIncrement());
                return thread;
            }
        });
    }

    private static Handler createMainHandler(final Looper mainLooper) {
        return AsyncHandlerFactory.createAsync(mainLooper);
    }

    @Override
    public void executeOnDiskIO(final Runnable runnable) {
        diskIO.execute(runnable);
    }

    @Override
    public boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * The field is volatile, so other threads see a fully built handler once it is published. The
     * second null check inside the lock stops two threads that both saw null from each creating a
     * handler.
     */
    @Override
    public void postToMainThread(final Runnable runnable) {
        // Lazily create the main-thread handler using double-checked locking.
        if (mainThreadHandler == null) {
            synchronized (lock) {
                if (mainThreadHandler == null) {
                    mainThreadHandler = createMainHandler(Looper.getMainLooper());
                }
            }
        }
        mainThreadHandler.post(runnable);
    }

    private abstract static class AsyncHandlerFactory {
        public static Handler createAsync(Looper looper) {
            // An asynchronous handler's messages are not held back by the Looper's synchronization
            // barriers, so posted work is not delayed behind pending layout passes.
            return Handler.createAsync(looper);
        }
    }
}
