// Stands in for rosjava's ServiceResponseListener: told the outcome of a service call.
package org.ros.node.service;

import org.ros.exception.RemoteException;

public interface ServiceResponseListener<T> {
  void onSuccess(T response);

  void onFailure(RemoteException e);
}
