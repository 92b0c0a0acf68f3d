// Stands in for rosjava's RosRun: `RosRun <node class>` starts that node on a new in-process
// graph, and the robot stand-in (robot.RobotConsole) on the same graph, on this console.
package org.ros;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.ros.node.AbstractNodeMain;
import org.ros.node.ConnectedNode;
import org.ros.node.Graph;

import robot.RobotConsole;

public class RosRun {
  public static void main(String[] args) throws Exception {
    AbstractNodeMain node =
        (AbstractNodeMain) Class.forName(args[0]).getDeclaredConstructor().newInstance();
    new RobotConsole(start(node), System.out).run(new BufferedReader(new InputStreamReader(System.in)));
  }

  /** Starts the node on a new graph, named by its default name, and returns the graph. */
  public static Graph start(AbstractNodeMain node) {
    Graph graph = new Graph();
    node.onStart(new ConnectedNode(node.getDefaultNodeName(), graph));
    return graph;
  }
}
