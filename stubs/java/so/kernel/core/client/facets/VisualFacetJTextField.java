/*
 * Stand-in for the host framework: binds a text component to a data. An edit sets the data when
 * the component loses focus or on Enter; a format (number or date) converts text and value.
 */
package so.kernel.core.client.facets;

import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import so.kernel.client.FormatDictionary;
import so.kernel.core.Data;
import so.kernel.core.VisualFacet;

public class VisualFacetJTextField extends VisualFacet<JTextComponent> {
  protected Format format;
  private final FocusListener focus = new FocusAdapter() {
    public void focusLost(FocusEvent e) { commit(); }
  };
  private final ActionListener enter = e -> commit();

  public VisualFacetJTextField(Data data, JTextComponent component) {
    super(data, component);
  }

  public VisualFacetJTextField(Data data, JTextComponent component, String textFormat) {
    this(data, component);
    if (textFormat != null) component.setDocument(new TextDocument(FormatDictionary.getInstance().getTextFormat(textFormat)));
  }

  public VisualFacetJTextField(Data data, JTextComponent component, Format format) {
    this(data, component);
    this.format = format;
  }

  protected void install() {
    component.addFocusListener(focus);
    if (component instanceof JTextField) ((JTextField) component).addActionListener(enter);
  }

  protected void uninstall() {
    component.removeFocusListener(focus);
    if (component instanceof JTextField) ((JTextField) component).removeActionListener(enter);
  }

  protected void show() {
    String t = toText(data.getContent());
    if (t.equals(component.getText())) return;
    TextDocument d = component.getDocument() instanceof TextDocument ? (TextDocument) component.getDocument() : null;
    if (d != null) d.setFiltering(false);
    component.setText(t);
    if (d != null) d.setFiltering(true);
  }

  public String toText(Object value) {
    if (value == null) return "";
    if (format != null && !(value instanceof String)) return format.format(value);
    return value.toString();
  }

  /** The value a text stands for; null for blank text. */
  public Object fromText(String text) throws ParseException {
    if (text == null || text.isBlank()) return null;
    if (format == null) return text;
    ParsePosition p = new ParsePosition(0);
    Object v = format.parseObject(text.trim(), p);
    if (v == null || p.getIndex() != text.trim().length()) throw new ParseException(text, p.getErrorIndex());
    return convert(v);
  }

  protected Object convert(Object parsed) { return parsed; }

  /** Sets the data from the component's text; a text that does not parse shows the data again. */
  public void commit() {
    if (showing || !component.isEditable() || !data.isEnabled()) return;
    try {
      data.tryToSetContent(fromText(component.getText()));
    } catch (ParseException | RuntimeException e) {
      refresh();
      return;
    }
    refresh();
  }
}
