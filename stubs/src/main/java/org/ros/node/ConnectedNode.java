// Stands in for rosjava's ConnectedNode: a node started on an in-process Graph.
package org.ros.node;

import org.ros.concurrent.CancellableLoop;
import org.ros.namespace.GraphName;
import org.ros.node.topic.Publisher;
import org.ros.node.topic.Subscriber;

public class ConnectedNode {
  private final GraphName name;
  private final Graph graph;

  public ConnectedNode(GraphName name, Graph graph) {
    this.name = name;
    this.graph = graph;
  }

  public <T> Subscriber<T> newSubscriber(String topic, String type) {
    return new Subscriber<>(topic, type, graph);
  }

  public <T> Publisher<T> newPublisher(String topic, String type) {
    return new Publisher<>(topic, type, graph);
  }

  /** Runs the loop's setup() once, then its loop() again and again, on a thread of its own. */
  public void executeCancellableLoop(CancellableLoop loop) {
    new Thread(loop, name + " loop").start();
  }
}
