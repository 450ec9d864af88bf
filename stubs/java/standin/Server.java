/*
 * Stand-in for the customs server: one handler per server event number, each answering from its
 * input and from the stand-in data in stubs/data; operations store the document.
 */
package standin;

import java.util.HashMap;
import java.util.Map;

import so.kernel.core.AbstractOperation;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.TransactionEvent;
import so.kernel.core.events.CommitedServerEvent;
import so.kernel.core.events.ServerEvent;

public final class Server {

  /** Answers one server event: the result set, or null for no answer. */
  public interface Handler {
    DataSet handle(Document doc, DataSet input) throws Exception;
  }

  /** Carries out one operation of a kind of document and gives the answer to send back. */
  public interface OperationHandler {
    DataSet run(Document doc, AbstractOperation op, Store store) throws Exception;
  }

  private static Server instance;

  private final Map<Integer, Handler> handlers = new HashMap<>();
  private final Map<String, OperationHandler> operations = new HashMap<>();
  private final Store store = new Store();

  private Server() {
    ItemSelectionHandlers.register(this);
    DeclarationHandlers.register(this);
    InspectionHandlers.register(this);
    ClearanceHandlers.register(this);
    ManifestHandlers.register(this);
    WarehouseHandlers.register(this);
    AttachmentHandlers.register(this);
  }

  public static synchronized Server getInstance() {
    if (instance == null) instance = new Server();
    return instance;
  }

  /** Forgets what was stored since the start (for tests). */
  public static synchronized void reset() { instance = null; }

  public Store getStore() { return store; }

  public void register(int id, Handler h) { handlers.put(id, h); }

  public void registerOperations(String binder, OperationHandler h) { operations.put(binder, h); }

  public TransactionEvent apply(Document doc, int id, DataSet input) {
    Handler h = handlers.get(id);
    if (h == null) return new TransactionEvent(null, id, new IllegalArgumentException("No server event " + id));
    try {
      return new TransactionEvent(h.handle(doc, input), id, null);
    } catch (Exception e) {
      return new TransactionEvent(null, id, e);
    }
  }

  /** Loads the stored document that the keys name into the document. */
  public void read(Document doc, DataSet keys) {
    Store.Stored s = store.find(doc.getBinderName(), keys);
    if (s == null) return;
    Store.fill(doc, s.content);
    doc.setDocumentStatus(s.status);
  }

  public ServerEvent runOperation(Document doc, AbstractOperation op) {
    OperationHandler h = operations.get(doc.getBinderName());
    DataSet answer = new DataSet();
    try {
      store.operation = op.getName();
      if (h != null) answer = h.run(doc, op, store);
    } catch (Exception e) {
      answer.add("ERR").tryToSetContent(e.getMessage());
      return new ServerEvent(answer, op.getID());
    }
    return new CommitedServerEvent(answer, op.getID());
  }
}
