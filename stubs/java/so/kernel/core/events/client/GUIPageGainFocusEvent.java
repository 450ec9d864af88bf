/* Stand-in for the host framework: a page of a document's window gained focus. */
package so.kernel.core.events.client;

import so.kernel.client.VisualPage;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;

public class GUIPageGainFocusEvent extends KernelEvent {
  private final VisualPage page;

  public GUIPageGainFocusEvent(Document doc, VisualPage page) {
    super(doc, GUI_PAGE_GAIN_FOCUS);
    this.page = page;
  }

  public VisualPage getPage() { return page; }
}
