package org.ros.rosjava_tutorial_pubsub;

import static org.junit.Assert.assertEquals;
import static robot.Harness.frame;

import javax.swing.Icon;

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

  @Test
  public void rotateImageSwitchesFramesBetweenTurnedAndAsReceived() throws Exception {
    robot.send("camera/image/compressed " + frame(60, 30, false));
    assertFrameShown(30, 60);
    node.rotateImage.setSelected(false);
    robot.send("camera/image/compressed " + frame(60, 30, false));
    assertFrameShown(60, 30);
    node.rotateImage.setSelected(true);
    robot.send("camera/image/compressed " + frame(60, 30, false));
    assertFrameShown(30, 60);
  }
}
