/* Stand-in for the host framework: a text document for a decimal number in its format. */
package so.kernel.core.client.facets;

import java.text.DecimalFormat;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class DecimalDocument extends PlainDocument {
  private final DecimalFormat format;

  public DecimalDocument(DecimalFormat format) {
    this.format = format;
  }

  public DecimalFormat getFormat() { return format; }

  public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
    if (str == null) return;
    String ok = "0123456789-" + format.getDecimalFormatSymbols().getDecimalSeparator() + format.getDecimalFormatSymbols().getGroupingSeparator();
    for (char c : str.toCharArray()) if (ok.indexOf(c) < 0) return;
    super.insertString(offs, str, a);
  }
}
