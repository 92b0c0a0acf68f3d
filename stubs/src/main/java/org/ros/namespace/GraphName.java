// Stands in for rosjava's GraphName: the name of a node in the graph.
package org.ros.namespace;

public class GraphName {
  private final String name;

  public GraphName(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
