// Stands in for rosjava's MessageListener.
package org.ros.message;

public interface MessageListener<T> {
  void onNewMessage(T message);
}
