/* Stand-in for the host framework: the client's connection to the (stand-in) server. */
package so.kernel.core;

import java.rmi.RemoteException;

import so.kernel.core.events.ServerEvent;
import standin.Server;

public class ConnectionToServer {
  private static final ConnectionToServer CONNECTION = new ConnectionToServer();

  public static ConnectionToServer getConnection() { return CONNECTION; }

  /** Sends a server event for a binder; the answer's source is the result set. A remote failure is thrown. */
  public TransactionEvent applyEvent(String binderName, String shortcutId, ServerEvent e) throws RemoteException {
    TransactionEvent te = Server.getInstance().apply(new Document(binderName), e.getID(), e.getDataSet());
    if (te.getException() instanceof RemoteException) throw (RemoteException) te.getException();
    return te;
  }
}
