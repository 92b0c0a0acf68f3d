// Stands in for rosjava's std_msgs/Int8 message.
package std_msgs;

import org.ros.internal.message.Message;

public class Int8 extends Message<Byte> {
  public static final String _TYPE = "std_msgs/Int8";

  public Int8() {
    super((byte) 0);
  }
}
