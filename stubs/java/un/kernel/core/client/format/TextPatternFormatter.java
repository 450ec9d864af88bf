/*
 * Stand-in for the host's text format: a pattern such as "UN3", "X35", "AN17[-/]": U upper-case
 * letters, A letters, N digits, X anything (the letters combine), then the maximum length, then
 * extra characters allowed in brackets.
 */
package un.kernel.core.client.format;

public class TextPatternFormatter {
  private final boolean upper, digits, letters, any;
  private final int maxLength;
  private final String extra;

  public TextPatternFormatter(String pattern) {
    String p = pattern == null ? "X" : pattern.trim();
    int i = 0;
    boolean u = false, n = false, a = false, x = false;
    for (; i < p.length() && "UNAX".indexOf(p.charAt(i)) >= 0; i++) {
      char c = p.charAt(i);
      u |= c == 'U';
      n |= c == 'N';
      a |= c == 'A';
      x |= c == 'X';
    }
    int j = i;
    while (j < p.length() && Character.isDigit(p.charAt(j))) j++;
    upper = u;
    digits = n;
    letters = a || u;
    any = x || !(n || a || u);
    maxLength = j > i ? Integer.parseInt(p.substring(i, j)) : Integer.MAX_VALUE;
    int b = p.indexOf('[', j);
    extra = b >= 0 && p.indexOf(']', b) > b ? p.substring(b + 1, p.indexOf(']', b)) : "";
  }

  public int getMaxLength() { return maxLength; }

  /** The text as the pattern lets it in (upper-cased where asked), or null when refused. */
  public String filter(String text) {
    StringBuilder sb = new StringBuilder();
    for (char c : text.toCharArray()) {
      boolean ok = any || (digits && Character.isDigit(c)) || (letters && Character.isLetter(c)) || c == ' ' && letters || extra.indexOf(c) >= 0;
      if (!ok) return null;
      sb.append(upper ? Character.toUpperCase(c) : c);
    }
    return sb.toString();
  }
}
