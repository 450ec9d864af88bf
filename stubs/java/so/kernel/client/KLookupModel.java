/*
 * Stand-in for the host framework: the columns a lookup shows, parsed from a spec such as
 * "CUR_COD [UN3] * 35; CUR_DSC [X35] 220" (name[:table column] [format] [* = key] width).
 */
package so.kernel.client;

import java.util.ArrayList;
import java.util.List;

import un.kernel.core.client.format.TextPatternFormatter;

public class KLookupModel {
  private final List<String[]> cols = new ArrayList<>();

  public KLookupModel(String spec) {
    for (String part : spec.split(";")) {
      if (part.isBlank()) continue;
      String name = null, fmt = null, key = "", width = "100";
      for (String t : part.trim().split("\\s+")) {
        if (name == null) name = t;
        else if (t.startsWith("[")) fmt = t.substring(1, t.length() - 1);
        else if (t.equals("*")) key = "*";
        else if (t.matches("\\d+")) width = t;
      }
      cols.add(new String[] {name, fmt, key, width});
    }
    if (cols.stream().noneMatch(c -> c[2].equals("*")) && !cols.isEmpty()) cols.get(0)[2] = "*";
  }

  public int size() { return cols.size(); }

  public String getColName(int i) { return cols.get(i)[0].replaceAll(":\\d+$", ""); }

  public int getColWidth(int i) { return Integer.parseInt(cols.get(i)[3]); }

  public int getWidth() {
    int w = 0;
    for (int i = 0; i < size(); i++) w += getColWidth(i);
    return w;
  }

  public int getKeyColumn() {
    for (int i = 0; i < size(); i++) if (cols.get(i)[2].equals("*")) return i;
    return 0;
  }

  /** The longest value of the key column. */
  public int getFieldLength() {
    String f = cols.isEmpty() ? null : cols.get(getKeyColumn())[1];
    int n = f == null ? Integer.MAX_VALUE : new TextPatternFormatter(f).getMaxLength();
    return n == Integer.MAX_VALUE ? 35 : n;
  }

  /**
   * The reference-table column that lookup column i shows: its explicit ":n", the model's column
   * for the key, else the column after the key by its name's number ("DSC2" the second), else
   * its position.
   */
  public int getTableColumn(int i, int modelColumn) {
    String n = cols.get(i)[0];
    if (n.matches(".*:\\d+")) return Integer.parseInt(n.substring(n.lastIndexOf(':') + 1));
    int key = getKeyColumn();
    if (i == key || size() == 1) return modelColumn;
    String digits = n.replaceAll("^.*?(\\d*)$", "$1");
    if (digits.isEmpty()) return modelColumn - key + i;
    String plain = n.substring(0, n.length() - digits.length());
    for (int j = 0; j < size(); j++)
      if (cols.get(j)[0].equals(plain)) return getTableColumn(j, modelColumn) + Integer.parseInt(digits) - 1;
    return modelColumn + Integer.parseInt(digits);
  }
}
