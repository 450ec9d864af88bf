/* Stand-in for the host framework: a panel with facets on its own temporary fields, for dialogs. */
package so.kernel.client;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import so.kernel.client.elf.ElfFieldPool;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.VisualFacet;
import so.kernel.core.client.facets.VisualFacetJComboBox;

public class KOuterPage extends JPanel {
  private static final ElfFieldPool POOL = new ElfFieldPool();
  protected final VisualDocument visualDocument;
  protected final DataSet tmp = new DataSet("tmp", null);
  protected final List<VisualFacet<?>> facets = new ArrayList<>();

  public KOuterPage(VisualDocument vd) {
    visualDocument = vd;
  }

  public static ElfFieldPool getComboBoxPool() { return POOL; }

  public VisualDocument getVisualDocument() { return visualDocument; }

  /** This panel's temporary field of that name. */
  public DataField tmp(String name) { return tmp.add(name); }

  /** Binds an editable combo box to the field; its list holds the values given before under that history name. */
  public void addFacet(JComboBox<Object> combo, DataField field, String format, String history) {
    combo.setEditable(true);
    List<String> h = VisualFacetJComboBox.history(history);
    for (String s : h) combo.addItem(s);
    combo.setSelectedItem(null);
    addVisualFacet(new VisualFacetJComboBox(field, combo, h));
  }

  public void addVisualFacet(VisualFacet<?> facet) {
    facets.add(facet);
    facet.bind();
  }
}
