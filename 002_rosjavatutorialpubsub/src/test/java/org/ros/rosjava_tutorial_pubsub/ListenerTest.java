/*
 * Runs the shared Listener tests with a left pivot of "0 20". It also checks that the autonomous
 * checkbox drives at 20 20, steers from proximity readings, and publishes 0 0 when cleared.
 */
package org.ros.rosjava_tutorial_pubsub;

import static robot.Harness.awaitPublished;

import org.junit.Test;

public class ListenerTest extends SharedListenerTest {
  @Override
  protected String leftPivotSpeeds() {
    return "0 20";
  }

  @Test
  public void autonomousModeAvoidsObstaclesUntilUnticked() {
    node.onOffAutonomous.setSelected(true);
    awaitPublished(robot, "motorSpeed", "20 20");
    // Here 60 60 0 0 gives 20 0, 200 0 0 0 gives 20 -20, and 0 0 60 60 gives 0 20.
    robot.send("proximity 60 60 0 0");
    awaitPublished(robot, "motorSpeed", "20 0");
    robot.send("proximity 200 0 0 0");
    awaitPublished(robot, "motorSpeed", "20 -20");
    robot.send("proximity 0 0 60 60");
    awaitPublished(robot, "motorSpeed", "0 20");
    robot.send("proximity 0 0 0 0");
    awaitPublished(robot, "motorSpeed", "20 20");
    node.onOffAutonomous.setSelected(false);
    awaitPublished(robot, "motorSpeed", "0 0");
  }
}
