/* Stand-in for the host framework: fired when a document's content was imported. */
package so.kernel.core.events;

import so.kernel.core.Document;
import so.kernel.core.KernelEvent;

public class DocumentImportedEvent extends KernelEvent {
  public DocumentImportedEvent(Document doc) {
    super(doc, DOCUMENT_IMPORTED);
  }
}
