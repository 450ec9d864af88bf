/* Stand-in for the host's table: a JTable with the given font and row height. */
package un.adtcommons.client.swing;

import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class KTable extends JTable {
  public KTable(Font font, int rowHeight, boolean fillViewport, TableModel model) {
    super(model);
    setFont(font);
    setRowHeight(rowHeight);
    setFillsViewportHeight(fillViewport);
  }
}
