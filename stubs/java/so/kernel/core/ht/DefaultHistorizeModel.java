/* Stand-in for the host framework: one column's view of a reference table (stubs/data/tables). */
package so.kernel.core.ht;

import java.util.ArrayList;
import java.util.List;

import standin.Tables;

public class DefaultHistorizeModel {
  private final String table;
  private final int column;

  public DefaultHistorizeModel(String table, int column) {
    this.table = table;
    this.column = column;
  }

  public String getTable() { return table; }

  public int getColumn() { return column; }

  /** Every row of the table, each an array of its columns. */
  public List<String[]> getRows() { return Tables.rows(table); }

  /** The values of this model's column, in the table's order. */
  public List<String> getValues() {
    List<String> v = new ArrayList<>();
    for (String[] r : getRows()) v.add(column < r.length ? r[column] : "");
    return v;
  }

  /** The row whose column holds that value, or null. */
  public String[] find(String value) {
    for (String[] r : getRows()) if (column < r.length && r[column].equals(value)) return r;
    return null;
  }

  public int size() { return getRows().size(); }
}
