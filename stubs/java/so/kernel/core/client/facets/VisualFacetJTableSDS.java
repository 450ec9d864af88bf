/*
 * Stand-in for the host framework: shows the rows of a sub data set (the parent of the given
 * field) in a table, one column per dotted data name, each shown through its column's facet.
 */
package so.kernel.core.client.facets;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.SubDataSet;
import so.kernel.core.VisualFacet;

public class VisualFacetJTableSDS extends VisualFacet<JTable> {
  protected final SubDataSet rows;
  protected final String[] columnNames;
  protected final Object[] dataNames;
  protected final VisualFacet<?>[] columns;
  private final List<Data> watched = new ArrayList<>();
  private final Runnable cellChanged = () -> SwingUtilities.invokeLater(this::rowsUpdated);
  private final Runnable rowsChanged = this::refresh;

  protected final AbstractTableModel model = new AbstractTableModel() {
    public int getRowCount() { return rows.countDocuments(); }

    public int getColumnCount() { return columnNames.length; }

    public String getColumnName(int c) { return columnNames[c]; }

    public Object getValueAt(int r, int c) {
      Data d = cell(r, c);
      Object v = d == null ? null : d.getContent();
      // Numeric columns give numbers (whole ones as integers), for the number renderers a page may set on them.
      if (columns != null && c < columns.length && (columns[c] instanceof VisualFacetJInteger || columns[c] instanceof VisualFacetJDouble))
        try {
          if (v == null) return null;
          java.math.BigDecimal n = new java.math.BigDecimal(v.toString().trim());
          return columns[c] instanceof VisualFacetJInteger ? (Object) n.intValue() : n;
        } catch (NumberFormatException e) {
          // shown as text below
        }
      return columns != null && c < columns.length && columns[c] != null ? columns[c].toText(v) : v == null ? "" : v.toString();
    }
  };

  public VisualFacetJTableSDS(DataField field, JTable table, String[] columnNames, Object[] dataNames, VisualFacet<?>[] columns, boolean b1, boolean b2) {
    super(field, table);
    this.rows = (SubDataSet) field.getParent();
    this.columnNames = columnNames;
    this.dataNames = dataNames;
    this.columns = columns;
  }

  public SubDataSet getRows() { return rows; }

  /** The data shown at a table row (from 0) and column. */
  public Data cell(int r, int c) {
    DataSet row = rows.at(r + 1);
    return row == null ? null : row.findData(String.valueOf(dataNames[c]));
  }

  protected void install() {
    component.setModel(model);
    rows.addContentListener(rowsChanged);
  }

  protected void uninstall() {
    rows.removeContentListener(rowsChanged);
    for (Data d : watched) d.removeContentListener(cellChanged);
    watched.clear();
  }

  protected void show() {
    for (Data d : watched) d.removeContentListener(cellChanged);
    watched.clear();
    for (int r = 0; r < model.getRowCount(); r++)
      for (int c = 0; c < dataNames.length; c++) {
        Data d = cell(r, c);
        if (d != null) {
          d.addContentListener(cellChanged);
          watched.add(d);
        }
      }
    model.fireTableDataChanged();
  }

  private void rowsUpdated() {
    if (model.getRowCount() > 0) model.fireTableRowsUpdated(0, model.getRowCount() - 1);
  }
}
