/*
 * Stand-in for the host framework: a combo box model over a reference table; each item is the
 * model's column value, with the lookup's columns of its row for the table view.
 */
package so.kernel.client.swing.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.DefaultComboBoxModel;

import so.kernel.client.KLookupModel;
import so.kernel.core.ht.DefaultHistorizeModel;

public class HistorizeComboBoxTableViewModel extends DefaultComboBoxModel<Object> {
  private final List<String[]> rows = new ArrayList<>();
  private final KLookupModel lookup;

  public HistorizeComboBoxTableViewModel(DefaultHistorizeModel historize, KLookupModel lookup) {
    this(historize, lookup, null);
  }

  protected HistorizeComboBoxTableViewModel(DefaultHistorizeModel historize, KLookupModel lookup, Predicate<String[]> keep) {
    this.lookup = lookup;
    int mc = historize.getColumn();
    for (String[] r : historize.getRows()) {
      if (keep != null && !keep.test(r)) continue;
      String[] shown = new String[lookup.size()];
      for (int i = 0; i < shown.length; i++) shown[i] = cell(r, lookup.getTableColumn(i, mc));
      rows.add(shown);
      addElement(cell(r, mc));
    }
    setSelectedItem(null);
  }

  static String cell(String[] r, int c) { return c >= 0 && c < r.length ? r[c] : ""; }

  public KLookupModel getLookup() { return lookup; }

  /** The lookup's columns of the item at that index. */
  public String[] getRowAt(int i) { return rows.get(i); }
}
