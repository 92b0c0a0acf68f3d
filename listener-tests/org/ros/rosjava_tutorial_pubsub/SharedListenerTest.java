/*
 * Holds the tests that both modules' Listeners must pass, on a new Listener and graph per test.
 * They cover bars from readings, turned camera frames, motor speeds mixed from a speed and a turn
 * term, a timed pivot from Left at speed 0, and flag bits.
 */
package org.ros.rosjava_tutorial_pubsub;

import static java.awt.event.KeyEvent.VK_DOWN;
import static java.awt.event.KeyEvent.VK_ENTER;
import static java.awt.event.KeyEvent.VK_LEFT;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static java.awt.event.KeyEvent.VK_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static robot.Harness.await;
import static robot.Harness.awaitPublished;
import static robot.Harness.frame;
import static robot.Harness.shown;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

import org.junit.Test;

import robot.Harness;
import robot.RobotConsole;

/**
 * What 002 and 004 both do, run against each module's own Listener: each module's
 * ListenerTest extends this.
 */
public abstract class SharedListenerTest {
  protected final Listener node = new Listener();
  protected final RobotConsole robot = Harness.start(node);

  /** What Left at speed index 0 drives, [left, right], while the pivot lasts. */
  protected abstract String leftPivotSpeeds();

  private void press(int... keys) {
    Harness.press(node.moveStop, keys);
  }

  /**
   * Checks the published message and both motor labels, so a display that differs from what was
   * sent fails.
   */
  private void assertDriven(String speeds) {
    awaitPublished(robot, "motorSpeed", speeds);
    assertEquals(speeds, node.motorsLabelValues[0].getText() + " " + node.motorsLabelValues[1].getText());
  }

  @Test
  public void proximityBarsShowUnsignedReadings() {
    robot.send("proximity 10 200 30 40");
    assertEquals("10 200 30 40", shown(node.proxBars));
  }

  @Test
  public void groundBarsAreReversed() {
    // The bars show the readings last to first, so 10 20 30 250 becomes 250 30 20 10.
    robot.send("ground 10 20 30 250");
    assertEquals("250 30 20 10", shown(node.groundBars));
  }

  @Test
  public void batteryBarShowsTheReading() {
    robot.send("battery 75");
    assertEquals(75, node.batteryBar.getValue());
  }

  @Test
  public void cameraFrameIsTurnedAndABrokenOneKeepsThePrevious() throws Exception {
    robot.send("camera/image/compressed " + frame(60, 30, false));
    Icon shown = node.imageLabel.getIcon();
    assertEquals("30x60", shown.getIconWidth() + "x" + shown.getIconHeight());
    robot.send("camera/image/compressed " + frame(80, 20, true));
    // The truncated frame must leave the very icon object shown before.
    assertSame(shown, node.imageLabel.getIcon());
  }

  @Test
  public void keysDriveWithTheMix() {
    // Five Ups give 130 a side, in steps of 26. Left then moves 26 from the left wheel to the
    // right, giving 104 156.
    press(VK_UP, VK_UP, VK_UP, VK_UP, VK_UP, VK_LEFT);
    assertDriven("104 156");
    press(VK_ENTER);
    assertDriven("0 0");
  }

  @Test
  public void rotationStepsByAThirdOfSpeedAndTheMixIsClampedAt350() {
    for (int i = 0; i < 13; i++) {
      press(VK_UP);
    }
    assertDriven("338 338");
    // At 338, Left takes 104 from the left wheel, and the right wheel is expected at 350 rather
    // than 442.
    press(VK_LEFT);
    assertDriven("234 350");
  }

  @Test
  public void reverseSwapsTheRotationTermAndUpWhileTurningOnlyStraightens() {
    press(VK_DOWN, VK_DOWN, VK_DOWN, VK_DOWN, VK_LEFT);
    // In reverse at -104, Left gives -78 -130, which is the forward split swapped. Up then keeps
    // -104 on both wheels.
    assertDriven("-78 -130");
    press(VK_UP);
    assertDriven("-104 -104");
  }

  @Test
  public void buttonsFollowTheKeys() {
    node.moveFw.doClick();
    node.moveFw.doClick();
    assertDriven("52 52");
    node.moveRight.doClick();
    // Right moves 26 to the left wheel, and Bw while turning only straightens back to 52 52.
    assertDriven("78 26");
    node.moveBw.doClick();
    assertDriven("52 52");
    node.moveStop.doClick();
    assertDriven("0 0");
  }

  @Test
  public void leftAtSpeedZeroPivotsAndStops() {
    press(VK_LEFT);
    awaitPublished(robot, "motorSpeed", leftPivotSpeeds());
    // The pivot speeds come first, then 0 0 once the pivot ends.
    awaitPublished(robot, "motorSpeed", "0 0");
    await(() -> !node.timer.isRunning());
    assertFalse(node.timer.isRunning());
  }

  @Test
  public void leftThenRightPivotsCancelOut() throws Exception {
    // Both presses run in one event-dispatch task, so nothing else queued on that thread runs
    // between them.
    SwingUtilities.invokeAndWait(() -> press(VK_LEFT, VK_RIGHT));
    assertEquals(0, node.pivotCounter);
    await(() -> !node.timer.isRunning());
    assertFalse(node.timer.isRunning());
  }

  @Test
  public void featureCheckboxesSetAndClearTheirBits() {
    node.onOffController.setSelected(true);
    node.onOffMicroAcc.setSelected(true);
    node.onOffObstacleAvoidance.setSelected(true);
    node.onOffCliffAvoidance.setSelected(true);
    awaitPublished(robot, "flagStatus", "15");
    node.onOffMicroAcc.setSelected(false);
    // Clearing micro-acc takes 15 to 13, so that box is worth 2.
    awaitPublished(robot, "flagStatus", "13");
    assertEquals("13", node.flagsLabelValues[1].getText());
  }

  @Test
  public void calibrateIsClearedByTheFourthProximityMessage() {
    node.calibrateSensor.doClick();
    awaitPublished(robot, "flagStatus", "16");
    // Three proximity messages keep 16 set, and the fourth clears it.
    for (int i = 0; i < 3; i++) {
      robot.send("proximity 0 0 0 0");
    }
    assertEquals("16", node.flagsLabelValues[1].getText());
    robot.send("proximity 0 0 0 0");
    assertEquals("0", node.flagsLabelValues[1].getText());
    awaitPublished(robot, "flagStatus", "0");
  }
}
