/*
 * Runs the shared Listener tests with "-15 15" as the left pivot speeds.
 */
package org.ros.rosjava_tutorial_pubsub;

public class ListenerTest extends SharedListenerTest {
    @Override
    protected String leftPivotSpeeds() {
        return "-15 15";
    }
}
