/*
 * Stand-in for the host framework: a document with its "keys" and "normal" parts, its message
 * container, its operations and its connection to the (stand-in) server.
 */
package so.kernel.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import so.kernel.core.events.CommitedServerEvent;
import so.kernel.core.events.DoCloseEvent;
import so.kernel.core.events.OperationDoneEvent;
import so.kernel.core.events.PrepareDocumentToSendEvent;
import so.kernel.core.events.SendMailEvent;
import so.kernel.core.events.ServerEvent;
import so.kernel.core.events.StartOperationEvent;
import so.kernel.core.ht.DefaultHistorizeModel;
import so.kernel.core.interfaces.DocumentInterface;
import standin.Server;

public class Document extends DataSet implements DocumentInterface {

  /** The desktop that opens, closes and shows documents; none in a bare run. */
  public static DocumentHost host;

  protected final String binderName;
  protected final List<AbstractOperation> operations = new ArrayList<>();
  protected AbstractOperation startedOperation;
  protected Object transaction;
  protected boolean commited;
  protected String documentStatus;
  protected boolean errorWindowVisible = true;
  protected final MessageContainer messageContainer = new MessageContainer();
  protected final Map<Integer, Boolean> enabledEvents = new LinkedHashMap<>();

  public Document(String binderName) {
    this.binderName = binderName;
    this.name = binderName;
    new DataSet("keys", this);
    new DataSet("normal", this);
  }

  /** A client setting. */
  public static String getClientProperty(String key) { return un.globalConfig.util.GlobalConfigUtilities.getProperty(key); }

  private BinderShortcut parentShortcut;

  /** How the desktop reached this document; one for the document's life. */
  public BinderShortcut getParentShortcut() {
    if (parentShortcut == null) parentShortcut = new BinderShortcut(binderName, getClass().getName());
    return parentShortcut;
  }

  public String getBinderName() { return binderName; }

  public DataSet getKeys() { return ds("keys"); }

  // ---- operations ----

  protected AbstractOperation addOperation(int id, String name) {
    AbstractOperation op = new Operation(id, name);
    operations.add(op);
    return op;
  }

  public List<AbstractOperation> getOperations() { return operations; }

  public AbstractOperation getOperation(int id) {
    for (AbstractOperation op : operations) if (op.getID() == id) return op;
    return null;
  }

  public AbstractOperation getOperation(String name) {
    for (AbstractOperation op : operations) if (op.getName().equals(name)) return op;
    return null;
  }

  public AbstractOperation getStartedOperation() { return startedOperation; }

  public String getOperationClassName() { return startedOperation == null ? "" : startedOperation.getName(); }

  public Object getTransaction() { return transaction; }

  public boolean isDocumentCommited() { return commited; }

  public String getDocumentStatus() { return documentStatus; }

  public void setDocumentStatus(String status) { documentStatus = status; }

  /** Starts the document under an operation; with keys, its stored content is read first. */
  public void startOperation(String operationName, DataSet keys) {
    AbstractOperation op = getOperation(operationName);
    startedOperation = op != null ? op : new AbstractOperation(0, operationName);
    commited = false;
    transaction = "View".equals(operationName) ? null : startedOperation;
    if (keys != null) Server.getInstance().read(this, keys);
    fire(new KernelEvent(this, KernelEventConstants.DOCUMENT_OPENED));
    changeOriginalContent();
  }

  public void setEnabledOperationEvent(int id, boolean enabled) { enabledEvents.put(id, enabled); notifyListeners(); }

  public boolean isEnabledOperationEvent(int id) { return enabledEvents.getOrDefault(id, Boolean.TRUE); }

  /** Fires both verify events; true when no data holds an error afterwards. */
  public boolean verify() {
    doDownwards(new RunnableOnData() {
      public boolean check(Data d) { return true; }

      public void applyBeforeTree(Data d) {
        d.messages.remove(KernelEventConstants.DOCUMENT_VERIFY.getID());
        d.messages.remove(KernelEventConstants.DOCUMENT_ALWAYS_VERIFY.getID());
        messageContainer.remove(d, KernelEventConstants.DOCUMENT_VERIFY.getID());
        messageContainer.remove(d, KernelEventConstants.DOCUMENT_ALWAYS_VERIFY.getID());
      }

      public void applyAfterTree(Data d) {
      }
    });
    fire(new KernelEvent(this, KernelEventConstants.DOCUMENT_VERIFY));
    fire(new KernelEvent(this, KernelEventConstants.DOCUMENT_ALWAYS_VERIFY));
    notifyListeners();
    return messageContainer.getMessageSize() == 0;
  }

  /**
   * Runs an operation: verify, prepare-to-send (consumed stops it), the server (a refusal is
   * shown and commits nothing), then operation done. Returns the server's answer, or null when
   * the operation stopped.
   */
  public ServerEvent runOperation(int id) {
    AbstractOperation op = getOperation(id);
    if (op == null || !isEnabledOperationEvent(id)) return null;
    boolean verified = verify();
    PrepareDocumentToSendEvent prepare = new PrepareDocumentToSendEvent(this, op);
    if (verified) fire(prepare);
    if (!verified || prepare.isConsumed()) {
      if (host != null && errorWindowVisible && messageContainer.getMessageSize() > 0) host.showErrors(this, messageContainer.asText());
      // Reported: the verify messages leave the container, the fields keep theirs until the next verify.
      messageContainer.remove(KernelEventConstants.DOCUMENT_VERIFY.getID());
      messageContainer.remove(KernelEventConstants.DOCUMENT_ALWAYS_VERIFY.getID());
      return null;
    }
    ServerEvent answer = Server.getInstance().runOperation(this, op);
    if (!(answer instanceof CommitedServerEvent)) {
      if (host != null) host.showErrors(this, answer.getDataSet().de("ERR").getString(""));
      return null;
    }
    commited = true;
    changeOriginalContent();
    fire(new OperationDoneEvent(this, op, answer));
    return answer;
  }

  public TransactionEvent applyMiddleEvent(int id, DataSet input) {
    return Server.getInstance().apply(this, id, input);
  }

  // ---- reference tables ----

  public DefaultHistorizeModel htI18n(String table, int column) { return new DefaultHistorizeModel(table, column); }

  public DefaultHistorizeModel htModel(String table, int column) { return htI18n(table, column); }

  // ---- messages and desktop ----

  public MessageContainer getMessageContainer() { return messageContainer; }

  public void setErrorWindowVisible(boolean visible) { errorWindowVisible = visible; }

  void focusRequested(Data data) {
    if (host != null) host.focus(data);
  }

  /** After the rules, the desktop carries out the events that open, close, mail or print documents. */
  public void fire(KernelEvent e) {
    super.fire(e);
    if (e.isConsumed() || host == null) return;
    if (e instanceof StartOperationEvent) host.open((StartOperationEvent) e);
    else if (e instanceof DoCloseEvent) host.close(((DoCloseEvent) e).getDocument());
    else if (e instanceof SendMailEvent) host.sendMail((SendMailEvent) e);
    else if (e.getClass() == KernelEvent.class) host.print(this, e);
  }
}
