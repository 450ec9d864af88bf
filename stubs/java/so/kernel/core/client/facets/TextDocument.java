/* Stand-in for the host framework: a text document that lets in only what its pattern allows. */
package so.kernel.core.client.facets;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import un.kernel.core.client.format.TextPatternFormatter;

public class TextDocument extends PlainDocument {
  private final TextPatternFormatter formatter;
  private boolean filtering = true;

  public TextDocument(TextPatternFormatter formatter) {
    this.formatter = formatter;
  }

  public TextPatternFormatter getFormatter() { return formatter; }

  /** Off while a value is shown as it is. */
  public void setFiltering(boolean b) { filtering = b; }

  public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
    if (str == null) return;
    if (!filtering) {
      super.insertString(offs, str, a);
      return;
    }
    String s = formatter.filter(str);
    if (s == null || getLength() + s.length() > formatter.getMaxLength()) return;
    super.insertString(offs, s, a);
  }
}
