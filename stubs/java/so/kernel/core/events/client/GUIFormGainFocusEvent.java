/* Stand-in for the host framework: a form of a document's window gained focus. */
package so.kernel.core.events.client;

import so.kernel.client.VisualForm;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;

public class GUIFormGainFocusEvent extends KernelEvent {
  private final VisualForm form;

  public GUIFormGainFocusEvent(Document doc, VisualForm form) {
    super(doc, GUI_FORM_GAIN_FOCUS);
    this.form = form;
  }

  public VisualForm getForm() { return form; }
}
