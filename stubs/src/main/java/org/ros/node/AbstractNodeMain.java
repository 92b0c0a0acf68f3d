// Stands in for rosjava's AbstractNodeMain: a node that RosRun builds by name and starts.
package org.ros.node;

import org.ros.namespace.GraphName;

public abstract class AbstractNodeMain {
  public abstract GraphName getDefaultNodeName();

  public void onStart(ConnectedNode connectedNode) {
  }
}
