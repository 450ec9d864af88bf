/* Stand-in for the host framework: fired before a document is sent for an operation. */
package so.kernel.core.events;

import so.kernel.core.AbstractOperation;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;

public class PrepareDocumentToSendEvent extends KernelEvent {
  private final AbstractOperation operation;
  private final DataSet result = new Sent(null, null);

  /** What is sent: parts and fields are made as the rules name them. */
  private static final class Sent extends DataSet {
    Sent(String name, DataSet parent) {
      super(name, parent);
    }

    public DataSet ds(String n) {
      DataSet d = super.ds(n);
      return d != null ? d : new Sent(n, this);
    }

    public so.kernel.core.DataField de(String n) {
      so.kernel.core.DataField d = super.de(n);
      return d != null ? d : new so.kernel.core.DataField(n, this);
    }
  }

  public PrepareDocumentToSendEvent(Document doc, AbstractOperation operation) {
    super(doc, PREPARE_DOCUMENT_TO_SEND);
    this.operation = operation;
  }

  public AbstractOperation getOperation() { return operation; }

  /** What the rules add to the send, for the server. */
  public DataSet getResult() { return result; }
}
