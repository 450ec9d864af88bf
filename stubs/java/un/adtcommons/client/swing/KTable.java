/* Stand-in for the host's table: a JTable with the given font and row height and its number renderer. */
package un.adtcommons.client.swing;

import java.awt.Font;
import java.text.NumberFormat;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

public class KTable extends JTable {
  public KTable(Font font, int rowHeight, boolean fillViewport, TableModel model) {
    super(model);
    setFont(font);
    setRowHeight(rowHeight);
    setFillsViewportHeight(fillViewport);
    // Numbers right-aligned, grouped; integers (years, numbers of a code) as plain digits.
    setDefaultRenderer(Double.class, new DefaultTableCellRenderer() {
      {
        setHorizontalAlignment(RIGHT);
      }

      protected void setValue(Object v) {
        setText(v == null ? "" : v instanceof Integer || !(v instanceof Number) ? v.toString() : NumberFormat.getInstance().format(v));
      }
    });
  }
}
