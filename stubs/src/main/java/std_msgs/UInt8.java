// Stands in for rosjava's std_msgs/UInt8 message.
package std_msgs;

import org.ros.internal.message.Message;

public class UInt8 extends Message<Byte> {
  public static final String _TYPE = "std_msgs/UInt8";

  public UInt8() {
    super((byte) 0);
  }
}
