// Stands in for rosjava's RemoteException: a service call that failed on the remote side.
package org.ros.exception;

public class RemoteException extends RuntimeException {
}
