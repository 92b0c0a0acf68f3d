// Stands in for rosjava's Publisher: hands each message to every live Subscriber of its topic
// name on the same Graph, on the publishing thread.
package org.ros.node.topic;

import org.ros.node.Graph;

public class Publisher<T> {
  private final String topic;
  private final String type;
  private final Graph graph;

  public Publisher(String topic, String type, Graph graph) {
    this.topic = topic;
    this.type = type;
    this.graph = graph;
    graph.getPublishers().add(this);
  }

  public String getTopicName() {
    return topic;
  }

  public String getTopicMessageType() {
    return type;
  }

  /** A new message of this publisher's type: "std_msgs/Int8" is the class std_msgs.Int8. */
  @SuppressWarnings("unchecked")
  public T newMessage() {
    try {
      return (T) Class.forName(type.replace('/', '.')).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Unknown message type " + type, e);
    }
  }

  public void publish(T message) {
    for (Subscriber<?> subscriber : graph.getSubscribers()) {
      if (subscriber.getTopicName().equals(topic)) {
        subscriber.deliver(message);
      }
    }
  }

  public void shutdown() {
    graph.getPublishers().remove(this);
  }
}
