/* Stand-in for the host framework: what the desktop does for a document's events. */
package so.kernel.core;

import so.kernel.core.events.SendMailEvent;
import so.kernel.core.events.StartOperationEvent;

public interface DocumentHost {
  /** Opens the document that the event names in a new window. */
  Object open(StartOperationEvent e);

  void close(Document doc);

  void sendMail(SendMailEvent e);

  void showErrors(Document doc, String text);

  void focus(Data data);

  /** Prints what the event asks of the document when it is one of its print events. */
  default void print(Document doc, KernelEvent e) {
  }
}
