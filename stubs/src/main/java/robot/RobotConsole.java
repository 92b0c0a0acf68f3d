// Stands in for the robot, a device that is not here: a console that publishes the lines typed
// into it on the node's topics and prints what the node publishes.
package robot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

import org.ros.internal.message.Message;
import org.ros.namespace.GraphName;
import org.ros.node.ConnectedNode;
import org.ros.node.Graph;
import org.ros.node.topic.Publisher;
import org.ros.node.topic.Subscriber;

import sensor_msgs.CompressedImage;

public class RobotConsole {
  private final ConnectedNode node;
  private final PrintStream out;
  /** Topic name to the message type that the node subscribed to it with. */
  private final Map<String, String> inputs = new HashMap<>();
  private final Map<String, Publisher<Message<Object>>> publishers = new HashMap<>();
  /** Topic name to the data last printed for it. */
  private final Map<String, String> last = new ConcurrentHashMap<>();

  /** Joins the graph of a started node: reads its subscriptions and listens to its topics. */
  public RobotConsole(Graph graph, PrintStream out) {
    this.out = out;
    node = new ConnectedNode(new GraphName("robot"), graph);
    for (Subscriber<?> subscriber : graph.getSubscribers()) {
      inputs.put(subscriber.getTopicName(), subscriber.getTopicMessageType());
    }
    for (Publisher<?> publisher : graph.getPublishers()) {
      String topic = publisher.getTopicName();
      node.<Message<?>>newSubscriber(topic, publisher.getTopicMessageType())
          .addMessageListener(message -> {
            String data = format(message.getData());
            if (!data.equals(last.put(topic, data))) {
              out.println(topic + " " + data);
            }
          });
    }
  }

  public void run(BufferedReader in) throws IOException {
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      send(line);
    }
  }

  /**
   * Publishes `<topic> <value> <value> …` as one message of the node's type for that topic: the
   * numbers fill the data array or the single data field; an image's one value is a file path.
   */
  public void send(String line) {
    String[] words = line.trim().split("\\s+");
    String type = inputs.get(words[0]);
    if (type == null) {
      out.println("No node subscribes to " + words[0]);
      return;
    }
    Publisher<Message<Object>> publisher =
        publishers.computeIfAbsent(words[0], topic -> node.newPublisher(topic, type));
    Message<Object> message = publisher.newMessage();
    try {
      message.setData(parse(message, words));
    } catch (IOException | RuntimeException e) {
      out.println("Cannot use \"" + line + "\": " + e);
      return;
    }
    publisher.publish(message);
  }

  /** The data last printed for the topic, or null before the node published on it. */
  public String last(String topic) {
    return last.get(topic);
  }

  private static Object parse(Message<?> message, String[] words) throws IOException {
    if (message instanceof CompressedImage) {
      return Files.readAllBytes(Path.of(words[1]));
    }
    Object data = message.getData();
    if (!data.getClass().isArray()) {
      return (byte) Integer.parseInt(words[1]);
    }
    data = Array.newInstance(data.getClass().getComponentType(), words.length - 1);
    for (int i = 1; i < words.length; i++) {
      int value = Integer.parseInt(words[i]);
      Array.set(data, i - 1, data instanceof short[] ? (Object) (short) value : (Object) (byte) value);
    }
    return data;
  }

  private static String format(Object data) {
    if (!data.getClass().isArray()) {
      return String.valueOf(data);
    }
    StringJoiner joined = new StringJoiner(" ");
    for (int i = 0; i < Array.getLength(data); i++) {
      joined.add(String.valueOf(Array.get(data, i)));
    }
    return joined.toString();
  }
}
