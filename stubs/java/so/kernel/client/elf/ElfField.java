/*
 * Stand-in for the host framework: a page field. It holds one editor (a text field unless a
 * facet puts a combo box or text area in); it is enabled when both the page and its data allow.
 */
package so.kernel.client.elf;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

import so.swing.KTextField;

public class ElfField extends JPanel {
  private JComponent editor;
  private boolean pageEnabled = true;
  private boolean dataEnabled = true;

  public ElfField() {
    this(new KTextField());
  }

  public ElfField(JComponent editor) {
    super(new BorderLayout());
    setOpaque(false);
    setEditor(editor);
  }

  public JComponent getEditor() { return editor; }

  /** Puts another editor in (a text area goes into a scroll pane). */
  public void setEditor(JComponent c) {
    removeAll();
    editor = c;
    add(c instanceof JTextComponent && !(c instanceof javax.swing.JTextField) ? new JScrollPane(c) : c);
    c.setToolTipText(getToolTipText());
    applyEnabled();
    revalidate();
  }

  /** The text component that is typed in, or null. */
  public JTextComponent getTextComponent() {
    if (editor instanceof JTextComponent) return (JTextComponent) editor;
    if (editor instanceof JComboBox && ((JComboBox<?>) editor).isEditable())
      return (JTextComponent) ((JComboBox<?>) editor).getEditor().getEditorComponent();
    return null;
  }

  public String getText() {
    JTextComponent t = getTextComponent();
    if (t != null) return t.getText();
    Object o = editor instanceof JComboBox ? ((JComboBox<?>) editor).getSelectedItem() : null;
    return o == null ? "" : o.toString();
  }

  public void setText(String s) {
    JTextComponent t = getTextComponent();
    if (t != null) t.setText(s);
    else if (editor instanceof JComboBox) ((JComboBox<?>) editor).setSelectedItem(s);
  }

  public void setEnabled(boolean b) {
    pageEnabled = b;
    applyEnabled();
  }

  public void setDataEnabled(boolean b) {
    dataEnabled = b;
    applyEnabled();
  }

  private void applyEnabled() {
    if (editor == null) return;
    boolean b = pageEnabled && dataEnabled;
    super.setEnabled(b);
    editor.setEnabled(b);
  }

  public void setToolTipText(String t) {
    super.setToolTipText(t);
    if (editor != null) editor.setToolTipText(t);
  }

  public void requestFocus() { editor.requestFocus(); }

  public boolean requestFocusInWindow() { return editor.requestFocusInWindow(); }
}
