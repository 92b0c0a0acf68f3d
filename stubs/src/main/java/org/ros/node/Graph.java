// Stands in for rosjava's master: one in-process graph whose publishers reach the subscribers
// of the same topic name. Each graph is an object of its own, so graphs never share topics.
package org.ros.node;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ros.node.topic.Publisher;
import org.ros.node.topic.Subscriber;

public class Graph {
  private final List<Publisher<?>> publishers = new CopyOnWriteArrayList<>();
  private final List<Subscriber<?>> subscribers = new CopyOnWriteArrayList<>();

  /** The live publishers; shutdown() removes one. */
  public List<Publisher<?>> getPublishers() {
    return publishers;
  }

  /** The live subscribers; shutdown() removes one. */
  public List<Subscriber<?>> getSubscribers() {
    return subscribers;
  }
}
