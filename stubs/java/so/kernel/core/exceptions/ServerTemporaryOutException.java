/* Stand-in for the host: the server cannot be reached for the moment. */
package so.kernel.core.exceptions;

import java.rmi.RemoteException;

public class ServerTemporaryOutException extends RemoteException {
  public ServerTemporaryOutException(String message) {
    super(message);
  }
}
