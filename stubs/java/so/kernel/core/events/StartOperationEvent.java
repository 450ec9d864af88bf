/*
 * Stand-in for the host framework: asks the desktop to open a document (named by its binder or
 * its document class) under an operation, with the keys of a stored one.
 */
package so.kernel.core.events;

import so.kernel.core.BinderShortcut;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;

public class StartOperationEvent extends KernelEvent {
  private final String target;
  private final String operation;
  private final DataSet keys;

  public StartOperationEvent(String binderName, Document doc, String operation, DataSet keys) {
    super(doc, START_OPERATION);
    this.target = binderName;
    this.operation = operation;
    this.keys = keys;
  }

  public StartOperationEvent(Document doc, String documentClass, String operation, DataSet keys) {
    this(documentClass, doc, operation, keys);
  }

  public StartOperationEvent(Document doc, String documentClass, String operation) {
    this(documentClass, doc, operation, null);
  }

  /** From a data set that is not a document (the source only). */
  public StartOperationEvent(DataSet source, String documentClass, String operation) {
    super(source, START_OPERATION);
    this.target = documentClass;
    this.operation = operation;
    this.keys = null;
  }

  /** The binder name or document class of the document to open. */
  public String getTarget() { return target; }

  /** The shortcut to the document to open, carrying the keys as its data "keys". */
  public BinderShortcut getShortcut() {
    if (target == null) return null;
    BinderShortcut s = new BinderShortcut(target, target);
    if (keys != null) s.putData("keys", keys);
    return s;
  }

  public String getOperation() { return operation; }

  public DataSet getKeys() { return keys; }
}
