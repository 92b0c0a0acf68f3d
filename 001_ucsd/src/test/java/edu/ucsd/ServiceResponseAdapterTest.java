/*
 * Checks ServiceResponseAdapter's hand-off between threads. A response sent from another thread is
 * returned by waitForResponse. A wait that gets nothing, or only a failure, ends with null at its
 * timeout.
 */
package edu.ucsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.ros.exception.RemoteException;

public class ServiceResponseAdapterTest {
    private final ServiceResponseAdapter<String> adapter = new ServiceResponseAdapter<>();

    /**
     * The 100 ms sleep lets the test thread block in waitForResponse before the call runs.
     */
    private void later(Runnable call) {
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            call.run();
        }).start();
    }

    @Test
    public void aResponseFromAnotherThreadWakesTheWaiter() throws InterruptedException {
        later(() -> adapter.onSuccess("pong"));
        assertEquals("pong", adapter.waitForResponse(1));
    }

    @Test
    public void aWaitWithNoResponseTimesOutWithNull() throws InterruptedException {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.err is captured to find the timeout message, then restored in finally.
        System.setErr(new PrintStream(printed, true));
        try {
            assertNull(adapter.waitForResponse(1));
        } finally {
            System.setErr(err);
        }
        assertTrue(printed.toString().contains("Timeout waiting for service"));
    }

    @Test
    public void afterAFailureTheWaiterGetsNullAtItsTimeout() throws InterruptedException {
        later(() -> adapter.onFailure(new RemoteException()));
        long start = System.nanoTime();
        assertNull(adapter.waitForResponse(1));
        // With 1 passed, the wait must last at least 0.9 s, so onFailure must not wake the waiter.
        assertTrue(System.nanoTime() - start >= 900_000_000L);
    }

    @Test
    public void repeatedResponsesLeaveOnePermit() throws InterruptedException {
        adapter.onSuccess("first");
        adapter.onSuccess("second");
        // The second response replaces the first, and the next wait gets null, so two deliveries
        // leave one wake-up.
        assertEquals("second", adapter.waitForResponse(1));
        assertNull(adapter.waitForResponse(1));
    }
}
