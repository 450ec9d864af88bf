/*
 * Stand-in for the host's combo box; over a reference-table model it may show the lookup's
 * columns as a table in its popup (setTableViewInPopup), with the widths set by setRangeAt.
 */
package so.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import so.kernel.client.swing.model.HistorizeComboBoxTableViewModel;

public class KComboBox extends JComboBox<Object> {
  private Dimension popupSize;
  private boolean tableView;
  private final Map<Integer, Integer> widths = new HashMap<>();

  public KComboBox() {
    init();
  }

  public KComboBox(Object[] items) {
    super(items);
    init();
  }

  private void init() {
    setRenderer(new DefaultListCellRenderer() {
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
        Component c = super.getListCellRendererComponent(list, value, index, sel, focus);
        if (!tableView || index < 0 || !(getModel() instanceof HistorizeComboBoxTableViewModel)) return c;
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        p.setBackground(c.getBackground());
        String[] row = ((HistorizeComboBoxTableViewModel) getModel()).getRowAt(index);
        for (int i = 0; i < row.length; i++) {
          JLabel l = new JLabel(row[i]);
          l.setForeground(c.getForeground());
          l.setPreferredSize(new Dimension(widths.getOrDefault(i, 100), l.getPreferredSize().height));
          p.add(l);
        }
        return p;
      }
    });
    addPopupMenuListener(new PopupMenuListener() {
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        Object popup = getUI().getAccessibleChild(KComboBox.this, 0);
        if (popupSize != null && popup instanceof JPopupMenu)
          ((JPopupMenu) popup).setPopupSize(Math.max(popupSize.width, getWidth()), ((JPopupMenu) popup).getPreferredSize().height);
      }

      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      }

      public void popupMenuCanceled(PopupMenuEvent e) {
      }
    });
  }

  public void setPreferredPopupSize(Dimension d) { popupSize = d; }

  public void setRangeAt(int column, int min, int max) { widths.put(column, Math.max(min, max)); }

  public void setTableViewInPopup(boolean b) { tableView = b; }
}
