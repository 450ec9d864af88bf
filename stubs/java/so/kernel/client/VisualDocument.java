/* Stand-in for the host framework: a document's window, holding its forms. */
package so.kernel.client;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JInternalFrame;
import javax.swing.JTabbedPane;

import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.events.client.GUIFormGainFocusEvent;

public class VisualDocument extends JInternalFrame {

  protected Document document;
  protected boolean started;
  protected final List<VisualForm> forms = new ArrayList<>();
  protected final JTabbedPane formTabs = new JTabbedPane(JTabbedPane.BOTTOM);

  public VisualDocument() {
    super("", true, true, true, true);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(formTabs, BorderLayout.CENTER);
    formTabs.addChangeListener(e -> formSelected());
    setSize(1000, 700);
  }

  public Document getDocument() { return document; }

  public boolean isStarted() { return started; }

  private static final java.util.Map<Document, VisualDocument> SHOWN = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

  /** The window that shows a document, or null. */
  public static VisualDocument of(Document doc) { return doc == null ? null : SHOWN.get(doc); }

  public void setDocument(Document doc) {
    document = doc;
    SHOWN.put(doc, this);
    setTitle(doc.getBinderName());
  }

  public void addForm(VisualForm vf) {
    vf.setVisualDocument(this);
    forms.add(vf);
    formTabs.addTab(vf.getTitle(), vf);
  }

  public void removeForm(VisualForm vf) {
    forms.remove(vf);
    formTabs.remove(vf);
  }

  public VisualForm getForm(String title) {
    for (VisualForm f : forms) if (f.getTitle().equals(title)) return f;
    return null;
  }

  public int getVisualFormCount() { return forms.size(); }

  public VisualForm getVisualFormAt(int i) { return forms.get(i); }

  public VisualForm getSelectedForm() {
    int i = formTabs.getSelectedIndex();
    return i < 0 ? null : (VisualForm) formTabs.getComponentAt(i);
  }

  public void setSelectedForm(VisualForm vf) { formTabs.setSelectedComponent(vf); }

  /** Starts the document under the operation and builds the pages of every form. */
  public void start(String operation, DataSet keys) {
    document.startOperation(operation, keys);
    started = true;
    for (VisualForm f : forms) f.buildPages();
    setTitle(document.getBinderName() + " - " + operation);
    formSelected();
  }

  protected void formSelected() {
    VisualForm f = getSelectedForm();
    if (f != null && document != null && document.getStartedOperation() != null)
      document.fire(new GUIFormGainFocusEvent(document, f));
  }
}
