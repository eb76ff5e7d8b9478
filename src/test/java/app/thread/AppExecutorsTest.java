/*
 * Runs work on the architecture components' IO executor and checks that it ran on one of that
 * executor's worker threads. It also checks that a postValue from there reaches the observer on
 * the main thread. The observer records each value together with the thread it arrived on.
 */
package app.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.melroro.UiTestSupport;

@RunWith(RobolectricTestRunner.class)
public class AppExecutorsTest {

    @Test
    public void backgroundWorkPostsItsResultToTheMainThread() {
        MutableLiveData<String> result = new MutableLiveData<>();
        List<String> seen = new ArrayList<>();
        List<String> workers = new ArrayList<>();
        // observeForever needs no lifecycle owner, so the observer is active at once.
        result.observeForever(value -> seen.add(value + " on " + (ArchTaskExecutor.getInstance().isMainThread() ? "main" : "worker")));

        ArchTaskExecutor.getIOThreadExecutor().execute(() -> {
            workers.add(Thread.currentThread().getName());
            result.postValue("done");
        });

        // postValue hands the value over to the main looper, so the test waits until the observer
        // has run.
        UiTestSupport.waitFor(() -> !seen.isEmpty());
        assertEquals(List.of("done on main"), seen);
        // Threads of the default IO executor carry this name prefix.
        assertTrue(workers.get(0).startsWith("arch_disk_io_"));
    }
}
