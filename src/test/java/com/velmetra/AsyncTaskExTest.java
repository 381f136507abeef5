/*
 * Checks that AsyncTaskEx runs two tasks at the same time, runs doInBackground off the main thread
 * and delivers onPostExecute on the main looper, even when execute is called from a worker thread.
 * The first task blocks on a latch that only a second, later task counts down. So its result is
 * true only if both tasks ran together.
 */
package com.velmetra;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velmetra.dataplicity.core.threading.AsyncTaskEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskExTest {

    @Test
    public void parallelAndDeliveredOnMainLooper() throws Exception {
        // Counted down only by the second task. The first task reads it to tell parallel running
        // from one-after-another running.
        CountDownLatch second = new CountDownLatch(1);
        AtomicReference<Boolean> firstSawSecond = new AtomicReference<>();
        AtomicReference<Looper> deliveredOn = new AtomicReference<>();
        AtomicReference<Thread> workedOn = new AtomicReference<>();
        // started from a worker thread, as SplashActivity does; it waits for a task started later
        Thread starter = new Thread(() -> new AsyncTaskEx<Void, Void, Boolean>() {
            @Override protected Boolean doInBackground(Void... params) {
                workedOn.set(Thread.currentThread());
                try {
                    // Waits at most five seconds. The result is true when the second task's
                    // countDown arrives and false on timeout, which is what would happen if the
                    // second task could only start after this one finished.
                    return second.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            @Override protected void onPostExecute(Boolean result) {
                firstSawSecond.set(result);
                deliveredOn.set(Looper.myLooper());
            }
        }.execute());
        starter.start();
        // Joining makes sure execute has returned on the worker thread before the second task is
        // started, so the order in which the two start is fixed.
        starter.join();
        new AsyncTaskEx<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... params) {
                second.countDown();
                return null;
            }
        }.execute();
        // Polls up to 500 times at 10 ms each, about five seconds. Each pass idles the paused main
        // looper so a posted onPostExecute can run; the loop stops as soon as delivery is
        // recorded.
        for (int i = 0; i < 500 && deliveredOn.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(Looper.getMainLooper(), deliveredOn.get());
        assertTrue(firstSawSecond.get());
        // The background work must not have run on the thread that owns the main looper.
        assertNotEquals(Looper.getMainLooper().getThread(), workedOn.get());
    }
}
