/* Stand-in for the host framework: the server's answer to an event. */
package so.kernel.core;

import so.kernel.core.events.ServerEvent;

public class TransactionEvent extends ServerEvent {

  private final DataSet result;
  private final Exception exception;

  public TransactionEvent(DataSet result, int id, Exception exception) {
    super(result, id);
    this.result = result;
    this.exception = exception;
  }

  public DataSet getResult() { return result; }

  public Exception getException() { return exception; }

}
