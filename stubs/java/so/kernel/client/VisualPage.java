/* Stand-in for the host framework: one page of a form, bound to its document's data. */
package so.kernel.client;

import javax.swing.JPanel;

import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.interfaces.DocumentInterface;

public class VisualPage extends JPanel {

  protected VisualForm visualForm;
  protected DataSet attachedDataSet;
  private boolean built;
  private boolean controlsBuilt;

  public VisualPage() {
    setLayout(null);
  }

  public VisualForm getVisualForm() { return visualForm; }

  public void setVisualForm(VisualForm vf) { visualForm = vf; }

  public VisualDocument getVisualDocument() { return visualForm == null ? null : visualForm.getVisualDocument(); }

  public Document getDocument() {
    VisualDocument vd = getVisualDocument();
    return vd == null ? null : vd.getDocument();
  }

  /** The data a page's paths start from: its attached row, else the document. */
  public DataSet ds(String name) {
    DataSet from = attachedDataSet != null ? attachedDataSet : getDocument();
    DataSet d = from.ds(name);
    return d != null || attachedDataSet == null ? d : getDocument().ds(name);
  }

  public DataField de(String name) {
    DataSet from = attachedDataSet != null ? attachedDataSet : getDocument();
    return from.de(name);
  }

  /** The row of a numbered sub data set that this page shows, or null. */
  public DataSet getAttachedDataSet() { return attachedDataSet; }

  public void connectNewDocument(DocumentInterface newDocument) { attachedDataSet = (DataSet) newDocument; }

  public void disconnectSubDocument(DocumentInterface attachedSubDocument) {
    if (attachedDataSet == attachedSubDocument) attachedDataSet = null;
  }

  /** Builds the controls (unless built already), binds them, then sets their rules; once. */
  public void build() {
    if (built) return;
    built = true;
    if (!controlsBuilt) buildControls();
    initFacets();
    initRules();
  }

  public boolean isBuilt() { return built; }

  /** Lays the controls out (again). */
  public void buildControls() {
    removeAll();
    controlsBuilt = true;
    initVisualControls();
    revalidate();
    repaint();
  }

  public void initRules() {
  }

  public void initVisualControls() {
  }

  public void initFacets() {
  }

  public String getTitle() { return getName() == null ? getClass().getSimpleName() : getName(); }
}
