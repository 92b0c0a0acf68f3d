// Stands in for rosjava's CancellableLoop: setup() once, then loop() until it is interrupted.
package org.ros.concurrent;

public abstract class CancellableLoop implements Runnable {
  protected void setup() {
  }

  protected abstract void loop() throws InterruptedException;

  @Override
  public void run() {
    setup();
    try {
      while (true) {
        loop();
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
