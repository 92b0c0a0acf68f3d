// Stands in for rosjava's messages: each message type here holds one data field.
package org.ros.internal.message;

public abstract class Message<D> {
  private D data;

  protected Message(D data) {
    this.data = data;
  }

  public D getData() {
    return data;
  }

  public void setData(D data) {
    this.data = data;
  }
}
