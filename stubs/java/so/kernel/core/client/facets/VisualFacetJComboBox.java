/*
 * Stand-in for the host framework: binds a combo box to a data; the selected (or typed) item sets
 * the data, kept as text. With a history list, each value set is remembered in it.
 */
package so.kernel.core.client.facets;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JComboBox;

import so.kernel.core.Data;
import so.kernel.core.VisualFacet;

public class VisualFacetJComboBox extends VisualFacet<JComboBox<Object>> {
  private static final Map<String, List<String>> HISTORIES = new ConcurrentHashMap<>();
  private final List<String> history;
  private final ActionListener action = e -> commit();

  public VisualFacetJComboBox(Data data, JComboBox<Object> combo, List<String> history) {
    super(data, combo);
    this.history = history;
  }

  /** The values entered before under that history name, latest first. */
  public static List<String> history(String name) { return HISTORIES.computeIfAbsent(name, k -> new ArrayList<>()); }

  protected void install() { component.addActionListener(action); }

  protected void uninstall() { component.removeActionListener(action); }

  protected void show() {
    Object v = data.getContent();
    Object cur = component.isEditable() ? component.getEditor().getItem() : component.getSelectedItem();
    if (v == null ? cur == null || cur.toString().isEmpty() : cur != null && v.toString().equals(cur.toString())) return;
    component.setSelectedItem(v == null ? null : v instanceof String || component.isEditable() ? v.toString() : v);
  }

  public void commit() {
    if (showing || !data.isEnabled()) return;
    Object sel = component.isEditable() ? component.getEditor().getItem() : component.getSelectedItem();
    String s = sel == null ? null : sel.toString().trim();
    data.tryToSetContent(s);
    if (history != null && s != null && !s.isEmpty() && !history.contains(s)) {
      history.add(0, s);
      component.insertItemAt(s, 0);
    }
  }
}
