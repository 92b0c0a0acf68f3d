// Stands in for rosjava's std_msgs/Int8MultiArray message.
package std_msgs;

import org.ros.internal.message.Message;

public class Int8MultiArray extends Message<byte[]> {
  public static final String _TYPE = "std_msgs/Int8MultiArray";

  public Int8MultiArray() {
    super(new byte[0]);
  }
}
