/* Stand-in for the host framework: asks the desktop to close a document's window. */
package so.kernel.core.events;

import so.kernel.core.Document;
import so.kernel.core.KernelEvent;

public class DoCloseEvent extends KernelEvent {
  public DoCloseEvent(Document doc) {
    super(doc, DO_CLOSE_DOCUMENT);
  }
}
