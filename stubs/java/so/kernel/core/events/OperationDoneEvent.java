/* Stand-in for the host framework: fired when the server has carried out an operation. */
package so.kernel.core.events;

import so.kernel.core.AbstractOperation;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.Operation;
import so.kernel.core.KernelEvent;

public class OperationDoneEvent extends KernelEvent {
  private final AbstractOperation operation;
  private final ServerEvent serverEvent;

  public OperationDoneEvent(Document doc, AbstractOperation operation, ServerEvent serverEvent) {
    super(doc, OPERATION_DONE);
    this.operation = operation;
    this.serverEvent = serverEvent;
  }

  public Operation getFinalAction() { return (Operation) operation; }

  public AbstractOperation getOperation() { return operation; }

  public ServerEvent getServerEvent() { return serverEvent; }

  public DataSet getResult() { return serverEvent == null ? null : serverEvent.getDataSet(); }
}
