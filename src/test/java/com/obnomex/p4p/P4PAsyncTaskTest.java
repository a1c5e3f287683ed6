package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;
import de.brimenex.android.AppHost;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class P4PAsyncTaskTest {

    /** Records each callback with the thread it ran on; waits for release when given one. */
    static class Task extends P4PAsyncTask<String, Integer, String> {
        /**
         * Callbacks add from both the worker and the main thread, hence a thread-safe list.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        final CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release;

        private static String where() {
            return Looper.myLooper() == Looper.getMainLooper() ? "main" : "worker";
        }

        @Override
        protected void onPreExecute() {
            calls.add("pre " + where());
        }

        @Override
        protected String doInBackground(String... params) {
            calls.add("background " + where());
            // Signals that doInBackground is running, so the test can cancel while it waits.
            started.countDown();
            publishProgress(1);
            if (release != null) {
                try {
                    // cancel(true) interrupts this wait, and the task then returns "interrupted".
                    release.await();
                } catch (InterruptedException e) {
                    publishProgress(2);
                    return "interrupted";
                }
            }
            // A null parameter makes the task fail with an exception.
            if (params[0] == null)
                throw new IllegalArgumentException("no issue");
            return params[0] + " done";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            calls.add("progress " + values[0] + " " + where());
        }

        @Override
        protected void onPostExecute(String result) {
            calls.add("post " + result + " " + where());
        }

        @Override
        protected void onCancelled(String result) {
            calls.add("cancelled " + result + " " + where());
        }
    }

    @Test
    public void resultAndProgressArriveOnTheMainThreadAndATaskRunsOnce() throws Exception {
        Task task = new Task();
        task.executeOnP4PExecutor("issue");
        // get() only waits for the background result. The status check below waits for
        // onPostExecute on the main thread.
        assertEquals("issue done", task.get(5, TimeUnit.SECONDS));
        assertTrue(AppHost.runUntil(() -> task.getStatus() == P4PAsyncTask.Status.FINISHED, 5000));

        // Order: pre on the calling main thread, background on a worker, then progress and post
        // back on main.
        assertEquals(List.of("pre main", "background worker", "progress 1 main", "post issue done main"), task.calls);
        assertFalse(task.isCancelled());
        // Cancelling a finished task returns false and leaves isCancelled false.
        assertFalse("a finished task cannot be cancelled", task.cancel(true));
        // A task runs once. Executing it again, on any executor, throws.
        assertThrows(IllegalStateException.class, () -> task.executeOnZipDownloadExecutor("again"));
    }

    @Test
    public void cancelledAndFailedTasksEndInOnCancelledOnly() throws Exception {
        Task running = new Task();
        running.release = new CountDownLatch(1);
        running.executeOnP4PExecutor("issue");
        // Cancel only once the task is blocked in release.await, so the interrupt lands there.
        assertTrue(running.started.await(5, TimeUnit.SECONDS));
        assertTrue(running.cancel(true));
        assertTrue(AppHost.runUntil(() -> running.getStatus() == P4PAsyncTask.Status.FINISHED, 5000));
        assertTrue(running.isCancelled());
        // the progress published after the cancel is dropped, and the result goes to onCancelled
        assertEquals("cancelled interrupted main", running.calls.get(running.calls.size() - 1));
        assertFalse(running.calls.toString(), running.calls.stream().anyMatch(c -> c.startsWith("post") || c.startsWith("progress 2")));

        Task failing = new Task();
        failing.executeOnP4PExecutor((String) null);
        // The exception from doInBackground reaches get() wrapped in an ExecutionException.
        assertThrows(ExecutionException.class, () -> failing.get(5, TimeUnit.SECONDS));
        assertTrue(AppHost.runUntil(() -> failing.getStatus() == P4PAsyncTask.Status.FINISHED, 5000));
        // A failed task also ends in onCancelled, with a null result, and counts as cancelled.
        assertEquals("cancelled null main", failing.calls.get(failing.calls.size() - 1));
        assertTrue(failing.isCancelled());
    }
}
