/* Stand-in for the host's table facet over a sub data set's rows (the extra options unused). */
package un.adtcommons.client.swing;

import javax.swing.JTable;

import so.kernel.core.DataField;
import so.kernel.core.VisualFacet;
import so.kernel.core.client.facets.VisualFacetJTableSDS;

public class VisualFacetJTableSDSImpl extends VisualFacetJTableSDS {
  public VisualFacetJTableSDSImpl(DataField field, JTable table, String[] columnNames, Object[] dataNames, VisualFacet<?>[] columns,
      boolean b1, boolean b2, Object o1, Object o2, Object o3, Object o4) {
    super(field, table, columnNames, dataNames, columns, b1, b2);
  }
}
