/* Stand-in for the host framework: starts a document's user transaction in a new window. */
package so.kernel.client;

import so.kernel.core.BinderShortcut;
import so.kernel.core.Document;
import so.kernel.core.events.StartOperationEvent;

public class VisualBinderManager {
  /** Opens the document under the operation (with the shortcut's keys) through the desktop; its visual document, or null. */
  public static Object startUserTransactionVisualBinder(BinderShortcut shortcut, String operation) {
    DesktopMain.sharedInstance();
    if (Document.host == null || shortcut == null) return null;
    return Document.host.open(new StartOperationEvent(shortcut.getBinderName(), null, operation, (so.kernel.core.DataSet) shortcut.getData("keys")));
  }
}
