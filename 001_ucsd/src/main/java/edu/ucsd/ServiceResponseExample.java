package edu.ucsd;

/**
 * Example of the service client's part: a response handed to the adapter from another thread is
 * what waitForResponse returns; a wait with no response times out and returns null.
 */
public class ServiceResponseExample {
    public static void main(String[] args) throws InterruptedException {
        ServiceResponseAdapter<String> adapter = new ServiceResponseAdapter<>();
        new Thread(() -> adapter.onSuccess("response from the service")).start();
        System.out.println("Got: " + adapter.waitForResponse());
        System.out.println("Got: " + adapter.waitForResponse(1));
    }
}
