/* Stand-in for the host framework: a form of a document's window, holding tabbed pages. */
package so.kernel.client;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import so.kernel.core.events.client.GUIPageGainFocusEvent;

public class VisualForm extends JPanel {

  protected final String title;
  protected VisualDocument visualDocument;
  protected final JTabbedPane tabs = new JTabbedPane();

  public VisualForm(String title) {
    super(new BorderLayout());
    this.title = title;
    add(tabs, BorderLayout.CENTER);
    tabs.addChangeListener(e -> pageSelected());
  }

  public String getTitle() { return title; }

  public VisualDocument getVisualDocument() { return visualDocument; }

  public void setVisualDocument(VisualDocument vd) { visualDocument = vd; }

  public void addPage(VisualPage page, String tabTitle) {
    page.setVisualForm(this);
    if (buildOnAdd()) page.build();
    JScrollPane sp = new JScrollPane(page);
    sp.putClientProperty("page", page);
    tabs.addTab(tabTitle, sp);
  }

  protected boolean buildOnAdd() { return visualDocument != null && visualDocument.isStarted(); }

  public void removePage(VisualPage page) {
    for (int i = 0; i < tabs.getTabCount(); i++) if (getVisualPageAt(i) == page) tabs.removeTabAt(i);
  }

  /** Builds the pages added before the form belonged to a document. */
  void buildPages() {
    for (int i = 0; i < countPagesAtTabbedPane(); i++) getVisualPageAt(i).build();
  }

  public int countPagesAtTabbedPane() { return tabs.getTabCount(); }

  public VisualPage getVisualPageAt(int i) {
    return i >= 0 && i < tabs.getTabCount() ? (VisualPage) ((JScrollPane) tabs.getComponentAt(i)).getClientProperty("page") : null;
  }

  public VisualPage getPageAtTabbedPane(int i) { return getVisualPageAt(i); }

  public int getSelectedIndexAtTabbedPane() { return tabs.getSelectedIndex(); }

  public void setSelectedIndexAtTabbedPane(int i) {
    if (i >= 0 && i < tabs.getTabCount()) tabs.setSelectedIndex(i);
  }

  public VisualPage getSelectedPage() { return getVisualPageAt(tabs.getSelectedIndex()); }

  public JTabbedPane getTabbedPane() { return tabs; }

  /** The selected page gains focus again (as when its tab is chosen). */
  public void selectedPageGainsFocus() { pageSelected(); }

  protected void pageSelected() {
    VisualPage p = getSelectedPage();
    if (p != null && visualDocument != null && visualDocument.getDocument() != null) {
      visualDocument.getDocument().fire(new GUIPageGainFocusEvent(visualDocument.getDocument(), p));
      if (p instanceof KVisualPage && p.isBuilt()) ((KVisualPage) p).pageFocused();
    }
  }
}
