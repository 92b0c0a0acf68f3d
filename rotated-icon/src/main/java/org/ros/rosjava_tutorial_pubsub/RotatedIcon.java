package org.ros.rosjava_tutorial_pubsub;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * An Icon that shows another Icon turned. DOWN, a quarter turn clockwise, is the one turn the
 * Listeners use: width and height swap, and the wrapped top-left corner lands at the top right.
 */
public class RotatedIcon implements Icon {

  public enum Rotate {
    DOWN
  }

  private final Icon icon;

  public RotatedIcon(Icon icon, Rotate rotate) {
    this.icon = icon;
  }

  @Override
  public int getIconWidth() {
    return icon.getIconHeight();
  }

  @Override
  public int getIconHeight() {
    return icon.getIconWidth();
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    Graphics2D g2 = (Graphics2D) g.create();
    g2.translate(x + getIconWidth(), y);
    g2.rotate(Math.PI / 2);
    icon.paintIcon(c, g2, 0, 0);
    g2.dispose();
  }
}
