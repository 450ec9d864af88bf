/*
 * Stand-in for the host's page template: absolute layout (labels, fields, title stripes, titled
 * borders) and the facets that bind the page's fields to data.
 */
package un.adtcommons.client.visual;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;

import so.kernel.client.FormatDictionary;
import so.kernel.client.KLookupModel;
import so.kernel.client.elf.ElfField;
import so.kernel.client.elf.ElfVisualPage;
import so.kernel.client.swing.model.HistorizeComboBoxTableViewModel;
import so.kernel.core.DataField;
import so.kernel.core.client.facets.VisualFacetJComboBox;
import so.kernel.core.client.facets.VisualFacetJDouble;
import so.kernel.core.client.facets.VisualFacetJTextField;
import so.kernel.core.ht.DefaultHistorizeModel;
import so.swing.KButton;
import so.swing.KComboBox;
import so.swing.KTextField;

public class AWVisualTemplate extends ElfVisualPage {
  protected final String key;

  public AWVisualTemplate(String key, int width, int height) {
    this.key = key;
    setPreferredSize(new Dimension(width, height));
    setSize(width, height);
  }

  public void initVisualControlsI18n() { buildControls(); }

  public Font getDefaultJLabelFont() { return new Font(Font.DIALOG, Font.PLAIN, 11); }

  public Color getBackgroundFilter() { return new Color(240, 244, 248); }

  // ---- layout ----

  public JLabel add(int x, int y, int w, int h, String label) {
    JLabel l = new JLabel(label);
    l.setFont(getDefaultJLabelFont());
    return (JLabel) add(x, y, w, h, l);
  }

  public Component add(int x, int y, int w, int h, Component c) {
    c.setBounds(x, y, w, h);
    return super.add(c);
  }

  public Component add(int x, int y, int w, int h, Component c, String tooltip) {
    if (c instanceof JComponent) ((JComponent) c).setToolTipText(tooltip);
    return add(x, y, w, h, c);
  }

  /**
   * Adds a component at its own bounds, or at its preferred size (a button at least 24 x 24). A
   * button lies above the fields it is placed over.
   */
  public Component add(Component c) {
    if (c.getWidth() == 0 || c.getHeight() == 0) {
      Dimension d = c.getPreferredSize();
      if (c instanceof KButton) d = new Dimension(Math.max(24, d.width), Math.max(24, d.height));
      c.setSize(d);
    }
    super.add(c);
    if (c instanceof KButton) setComponentZOrder(c, 0);
    return c;
  }

  public JLabel addTitleStripe(int x, int y, int w, int h, String title) {
    JLabel l = new JLabel(title, SwingConstants.CENTER);
    l.setOpaque(true);
    l.setBackground(new Color(0, 91, 57));
    l.setForeground(Color.WHITE);
    l.setFont(getDefaultJLabelFont().deriveFont(Font.BOLD, 13f));
    return (JLabel) add(x, y, w, h, l);
  }

  public JLabel addTitleStripeAndFlag(int x, int y, int w, int h, String title) { return addTitleStripe(x, y, w, h, title); }

  public JPanel addTitledBorder(int x, int y, int w, int h, String title) {
    JPanel p = new JPanel();
    p.setOpaque(false);
    p.setBorder(title == null || title.isEmpty() ? BorderFactory.createEtchedBorder() : BorderFactory.createTitledBorder(title));
    add(x, y, w, h, p);
    setComponentZOrder(p, getComponentCount() - 1);
    return p;
  }

  // ---- facets ----

  private JTextComponent text(ElfField f, boolean area) {
    if (area ? !(f.getEditor() instanceof JTextArea) : !(f.getEditor() instanceof JTextField)) {
      JTextComponent t = area ? new JTextArea() : new KTextField();
      if (area) ((JTextArea) t).setLineWrap(true);
      f.setEditor(t);
    }
    return (JTextComponent) f.getEditor();
  }

  public void addFacetText(ElfField f, DataField d, String format) {
    addVisualFacet(new VisualFacetJTextField(d, text(f, false), format));
  }

  public void addFacetMemo(ElfField f, DataField d) { addFacetMemo(f, d, null); }

  public void addFacetMemo(ElfField f, DataField d, String format) {
    addVisualFacet(new VisualFacetJTextField(d, text(f, true), format));
  }

  /** Shows the data, not editable. */
  public void addFacetLabel(ElfField f, DataField d) {
    JTextComponent t = text(f, false);
    t.setEditable(false);
    addVisualFacet(new VisualFacetJTextField(d, t));
  }

  public void addFacetDate(ElfField f, DataField d, String format) {
    addVisualFacet(new VisualFacetJTextField(d, text(f, false), FormatDictionary.getInstance().getDateFormat(format)));
  }

  private void number(ElfField f, DataField d, String format, boolean bigDecimal, boolean positive) {
    JTextField t = (JTextField) text(f, false);
    t.setHorizontalAlignment(SwingConstants.RIGHT);
    addVisualFacet(new VisualFacetJDouble(d, t, FormatDictionary.getInstance().getNumericFormat(format), bigDecimal, positive));
  }

  public void addFacetNumeric(ElfField f, DataField d, String format) { number(f, d, format, false, false); }

  public void addFacetNumericPositive(ElfField f, DataField d, String format) { number(f, d, format, false, true); }

  public void addFacetBigDecimal(ElfField f, DataField d, String format) { number(f, d, format, true, false); }

  private KComboBox combo(ElfField f, ComboBoxModel<Object> model, KLookupModel lookup, boolean editable) {
    KComboBox c = new KComboBox();
    c.setModel(model);
    c.setEditable(editable);
    if (lookup != null && lookup.size() > 1) {
      c.setPreferredPopupSize(new Dimension(lookup.getWidth(), 200));
      for (int i = 0; i < lookup.size(); i++) c.setRangeAt(i, lookup.getColWidth(i), lookup.getColWidth(i));
      c.setTableViewInPopup(true);
    }
    f.setEditor(c);
    return c;
  }

  /** A code chosen from (or typed over) a reference table, shown with the lookup's columns. */
  public void addFacetHistorize(ElfField f, DataField d, DefaultHistorizeModel model, String lookupFormat) {
    KLookupModel lookup = FormatDictionary.getInstance().getLookupFormat(lookupFormat);
    addVisualFacet(new VisualFacetJComboBox(d, combo(f, new HistorizeComboBoxTableViewModel(model, lookup), lookup, true), null));
  }

  /** Like addFacetHistorize, over a restricted model: only its values can be chosen. */
  public void addFacetHistorizeRestrictedMultipleData(ElfField f, DataField d, ComboBoxModel<Object> model, String lookupFormat, Object extra) {
    KLookupModel lookup = FormatDictionary.getInstance().getLookupFormat(lookupFormat);
    addVisualFacet(new VisualFacetJComboBox(d, combo(f, model, lookup, false), null));
  }

  /** One of the given choices (an array or a collection). */
  public void addFacetChoice(ElfField f, DataField d, Object choices) {
    Collection<?> c = choices instanceof Object[] ? Arrays.asList((Object[]) choices) : choices instanceof Collection ? (Collection<?>) choices : List.of(String.valueOf(choices));
    javax.swing.DefaultComboBoxModel<Object> m = new javax.swing.DefaultComboBoxModel<>(c.toArray());
    m.setSelectedItem(null);
    addVisualFacet(new VisualFacetJComboBox(d, combo(f, m, null, false), null));
  }

  /** A text whose list offers the values entered before under that history name. */
  public void addFacetTextHistory(ElfField f, DataField d, String format, String history) {
    List<String> h = VisualFacetJComboBox.history(history);
    javax.swing.DefaultComboBoxModel<Object> m = new javax.swing.DefaultComboBoxModel<>(h.toArray());
    m.setSelectedItem(null);
    addVisualFacet(new VisualFacetJComboBox(d, combo(f, m, null, true), h));
  }
}
