// Stands in for rosjava's sensor_msgs/CompressedImage message.
package sensor_msgs;

import org.ros.internal.message.Message;

public class CompressedImage extends Message<byte[]> {
  public static final String _TYPE = "sensor_msgs/CompressedImage";

  public CompressedImage() {
    super(new byte[0]);
  }
}
