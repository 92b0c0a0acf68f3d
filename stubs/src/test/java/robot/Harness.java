package robot;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.StringJoiner;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JProgressBar;

import org.ros.RosRun;
import org.ros.node.AbstractNodeMain;

/** The nodes' tests share this: start a node as RosRun does, drive it, wait for what it does. */
public final class Harness {
  private Harness() {
  }

  /** Starts the node on a fresh graph, with a robot console that prints nothing. */
  public static RobotConsole start(AbstractNodeMain node) {
    return new RobotConsole(RosRun.start(node), new PrintStream(OutputStream.nullOutputStream()));
  }

  /** Waits up to 5 s for the node to have published the data on the topic. */
  public static void awaitPublished(RobotConsole robot, String topic, String data) {
    await(() -> data.equals(robot.last(topic)));
    assertEquals(topic, data, robot.last(topic));
  }

  public static void await(BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Presses the keys, in turn, on a component that has the node's key listener. */
  public static void press(Component component, int... keyCodes) {
    for (int keyCode : keyCodes) {
      component.dispatchEvent(new KeyEvent(component, KeyEvent.KEY_PRESSED,
          System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED));
    }
  }

  /** The bars' values, in order, as "v0 v1 …". */
  public static String shown(JProgressBar[] bars) {
    StringJoiner shown = new StringJoiner(" ");
    for (JProgressBar bar : bars) {
      shown.add(String.valueOf(bar.getValue()));
    }
    return shown.toString();
  }

  /** A PNG file of that size, or of its first half of bytes only when truncated. */
  public static String frame(int width, int height, boolean truncated) throws IOException {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
    byte[] bytes = png.toByteArray();
    Path file = Files.createTempFile("frame", ".png");
    Files.write(file, truncated ? Arrays.copyOf(bytes, bytes.length / 2) : bytes);
    file.toFile().deleteOnExit();
    return file.toString();
  }
}
