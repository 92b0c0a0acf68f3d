package edu.ucsd;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.ros.exception.RemoteException;
import org.ros.node.service.ServiceResponseListener;

/**
 * Adapter that can block thread and wait for a service response.
 * @param <MessageType> Type of the service response.
 */
public class ServiceResponseAdapter<MessageType> implements ServiceResponseListener<MessageType> {
    public MessageType      lastResponse = null;
    /**
     * Starts with no permits, so a wait blocks until onSuccess releases one.
     */
    public Semaphore        semResponse  = new Semaphore(0);

    /**
     * Block until a service response is received, for at most 5 seconds.
     * @return             Response object, or null if there was an error or timeout.
     * @throws InterruptedException
     */
    public MessageType waitForResponse() throws InterruptedException {
        return waitForResponse(5);
    }

    /**
     * Block until a service response is received.
     * @param  timeoutSecs Number of seconds until timeout.
     * @return             Response object, or null if there was an error or timeout.
     * @throws InterruptedException
     */
    public MessageType waitForResponse(int timeoutSecs) throws InterruptedException {
        if (!semResponse.tryAcquire(timeoutSecs, TimeUnit.SECONDS)) {
            // Cleared so a timed-out wait never returns an earlier response.
            lastResponse = null;
            System.err.println("Timeout waiting for service");
        }
        return lastResponse;
    }

    @Override
    public void onSuccess(MessageType response) {
        // Draining first keeps at most one permit, so repeated responses don't let later waits
        // return at once.
        semResponse.drainPermits();
        lastResponse = response;
        // Released after the store, so the waiter sees this response.
        semResponse.release();
    }

    @Override
    public void onFailure(RemoteException e) {
        System.out.println("error");
        // No permit is released here, so a waiting caller gets null only at its timeout.
        lastResponse = null;
    }
}
