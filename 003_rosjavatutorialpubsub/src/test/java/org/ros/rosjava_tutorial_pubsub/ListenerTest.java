/*
 * Drives one Listener through a RobotConsole on its own graph and checks what it shows and
 * publishes. This covers reordered sensor bars and labels, camera frames turned or not, motor
 * speeds from keys and buttons in steps of 10 held at ±127, and flag bits from checkboxes and
 * calibration.
 */
package org.ros.rosjava_tutorial_pubsub;

import static java.awt.event.KeyEvent.VK_DOWN;
import static java.awt.event.KeyEvent.VK_LEFT;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static java.awt.event.KeyEvent.VK_SPACE;
import static java.awt.event.KeyEvent.VK_UP;
import static org.junit.Assert.assertEquals;
import static robot.Harness.awaitPublished;
import static robot.Harness.frame;
import static robot.Harness.shown;

import javax.swing.Icon;
import javax.swing.JLabel;

import org.junit.Test;

import robot.Harness;
import robot.RobotConsole;

public class ListenerTest {
	private final Listener node = new Listener();
	private final RobotConsole robot = Harness.start(node);

	private void assertFrameShown(int width, int height) {
		Icon icon = node.imageLabel.getIcon();
		assertEquals(width + "x" + height, icon.getIconWidth() + "x" + icon.getIconHeight());
	}

	private void press(int... keys) {
		Harness.press(node.moveStop, keys);
	}

	@Test
	public void proximityBarsShowReorderedReadings() {
		// Bars take readings 1, 3, 0 and 2 in turn, so 10 20 30 40 shows as 20 40 10 30.
		robot.send("proximity 10 20 30 40");
		assertEquals("20 40 10 30", shown(node.proxBars));
	}

	@Test
	public void groundBarsShowReorderedReadingsUpTo1024() {
		// Only the last two readings swap. RobotConsole casts each number to a byte unless the
		// topic's type holds shorts, so 1000 arrives intact only with shorts.
		robot.send("ground 100 200 300 1000");
		assertEquals("100 200 1000 300", shown(node.groundBars));
	}

	@Test
	public void robotFlagsShowBatteryAndStatus() {
		robot.send("flags 800 5");
		assertEquals(800, node.batteryBar.getValue());
		assertEquals("5", node.flagsLabelValues[1].getText());
	}

	@Test
	public void motorLabelsShowTheReportedSpeeds() {
		robot.send("motors 20 -30");
		assertEquals("20 -30", node.motorsLabelValues[0].getText() + " " + node.motorsLabelValues[1].getText());
	}

	@Test
	public void faceValuesGoToTheFaceLabels() {
		robot.send("face 1 2 3 4 5 6 7 8 9 10 11 12 13 14 -15");
		String labels = "";
		for (JLabel label : node.faceLabelValues) {
			labels += label.getText() + " ";
		}
		assertEquals("1 2 3 4 5 6 7 8 9 10 11 12 13 14 -15", labels.trim());
	}

	@Test
	public void keysTurnInPlaceChangeSpeedAndStop() {
		press(VK_UP, VK_UP);
		awaitPublished(robot, "motorSpeed", "20 20");
		assertEquals("20", node.currSpeedLabel.getText());
		press(VK_RIGHT);
		awaitPublished(robot, "motorSpeed", "20 -20");
		press(VK_SPACE);
		awaitPublished(robot, "motorSpeed", "0 0");
		assertEquals("0", node.currSpeedLabel.getText());
	}

	@Test
	public void turningKeepsTheSpeedAndUpWhileTurningOnlyStraightens() {
		// Down sets speed -10, and Left then publishes 10 -10. Up afterwards drops the turn and
		// keeps -10 on both wheels.
		press(VK_DOWN, VK_LEFT);
		awaitPublished(robot, "motorSpeed", "10 -10");
		press(VK_UP);
		awaitPublished(robot, "motorSpeed", "-10 -10");
	}

	@Test
	public void speedStepsOf10AreHeldAt127() {
		// 14 steps of 10 would reach 140, and 27 down from 127 would reach -143. Both are expected
		// held at 127 and -127.
		for (int i = 0; i < 14; i++) {
			press(VK_UP);
		}
		awaitPublished(robot, "motorSpeed", "127 127");
		for (int i = 0; i < 27; i++) {
			press(VK_DOWN);
		}
		awaitPublished(robot, "motorSpeed", "-127 -127");
	}

	@Test
	public void buttonsTurnAtSpeed20FromStopAndStopClearsTheTurn() {
		// From a stop, Left jumps the speed to 20 and turns in place. Up from 0 gives 10, and Down
		// while turning right only straightens to 10 10.
		node.moveLeft.doClick();
		awaitPublished(robot, "motorSpeed", "-20 20");
		assertEquals("20", node.currSpeedLabel.getText());
		node.moveStop.doClick();
		awaitPublished(robot, "motorSpeed", "0 0");
		assertEquals("0", node.currSpeedLabel.getText());
		node.moveUp.doClick();
		awaitPublished(robot, "motorSpeed", "10 10");
		assertEquals("10", node.currSpeedLabel.getText());
		node.moveRight.doClick();
		awaitPublished(robot, "motorSpeed", "10 -10");
		node.moveDown.doClick();
		awaitPublished(robot, "motorSpeed", "10 10");
	}

	@Test
	public void featureCheckboxesSetAndClearTheirBits() {
		node.onOffController.setSelected(true);
		node.onOffMicroAcc.setSelected(true);
		node.onOffObstacleAvoidance.setSelected(true);
		node.onOffCliffAvoidance.setSelected(true);
		awaitPublished(robot, "flagStatus", "15");
		node.onOffObstacleAvoidance.setSelected(false);
		// Clearing obstacle avoidance takes 15 to 11, so that box is worth 4.
		awaitPublished(robot, "flagStatus", "11");
	}

	@Test
	public void calibrationIsRequestedUntilTheRobotEchoesIt() {
		node.calibrateSensor.doClick();
		robot.send("flags 800 1");
		node.onOffController.setSelected(true);
		// With the robot reporting 1, the request adds 16, giving 17. Once the robot echoes 17, 1
		// is published.
		awaitPublished(robot, "flagStatus", "17");
		robot.send("flags 800 17");
		awaitPublished(robot, "flagStatus", "1");
	}

	@Test
	public void rotateImageSwitchesFramesBetweenTurnedAndAsReceived() throws Exception {
		robot.send("camera/image/compressed " + frame(60, 30, false));
		// A 60x30 frame shows as 30x60 while rotateImage is ticked.
		assertFrameShown(30, 60);
		node.rotateImage.setSelected(false);
		robot.send("camera/image/compressed " + frame(60, 30, false));
		assertFrameShown(60, 30);
		node.rotateImage.setSelected(true);
		robot.send("camera/image/compressed " + frame(60, 30, false));
		assertFrameShown(30, 60);
	}
}
