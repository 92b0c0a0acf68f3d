// Stands in for rosjava's std_msgs/UInt8MultiArray message.
package std_msgs;

import org.ros.internal.message.Message;

public class UInt8MultiArray extends Message<byte[]> {
  public static final String _TYPE = "std_msgs/UInt8MultiArray";

  public UInt8MultiArray() {
    super(new byte[0]);
  }
}
