// Stands in for rosjava's std_msgs/Int16MultiArray message.
package std_msgs;

import org.ros.internal.message.Message;

public class Int16MultiArray extends Message<short[]> {
  public static final String _TYPE = "std_msgs/Int16MultiArray";

  public Int16MultiArray() {
    super(new short[0]);
  }
}
