// Stands in for rosjava's Subscriber: receives what the Publishers of its topic name publish.
package org.ros.node.topic;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ros.message.MessageListener;
import org.ros.node.Graph;

public class Subscriber<T> {
  private final String topic;
  private final String type;
  private final Graph graph;
  private final List<MessageListener<T>> listeners = new CopyOnWriteArrayList<>();

  public Subscriber(String topic, String type, Graph graph) {
    this.topic = topic;
    this.type = type;
    this.graph = graph;
    graph.getSubscribers().add(this);
  }

  public String getTopicName() {
    return topic;
  }

  public String getTopicMessageType() {
    return type;
  }

  public void addMessageListener(MessageListener<T> listener) {
    listeners.add(listener);
  }

  public void shutdown() {
    graph.getSubscribers().remove(this);
  }

  /** A listener's exception is printed and does not keep the message from the others. */
  @SuppressWarnings("unchecked")
  void deliver(Object message) {
    for (MessageListener<T> listener : listeners) {
      try {
        listener.onNewMessage((T) message);
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    }
  }
}
