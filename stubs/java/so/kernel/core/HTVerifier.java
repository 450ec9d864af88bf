/*
 * Stand-in for the host's reference-table verifier: looks rows up by column names in the tables
 * of stubs/data/tables (first line "# NAME|NAME|..."); optional VAL_FROM/VAL_TO columns
 * (yyyy-MM-dd, empty = open) limit a row to the dates it is valid on.
 */
package so.kernel.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import standin.Store;
import standin.Tables;

public class HTVerifier {

  /** One row of a table, read by column name. */
  public static class Row {
    private final List<String> columns;
    private final String[] values;

    Row(String[] columns, String[] values) {
      this.columns = Arrays.asList(columns);
      this.values = values;
    }

    public Object get(String column) {
      int i = columns.indexOf(column);
      return i < 0 || i >= values.length ? null : values[i];
    }
  }

  /** The rows valid on the date whose columns hold the values. */
  public Iterator find(String table, Date date, String[] columns, Object[] values) {
    String[] names = Tables.columns(table);
    String day = date == null ? null : Store.text(date);
    List<Row> found = new ArrayList<>();
    for (String[] r : Tables.rows(table)) {
      Row row = new Row(names, r);
      boolean match = day == null || valid(row, day);
      for (int i = 0; match && i < columns.length; i++)
        match = Objects.toString(values[i], "").trim().equals(Objects.toString(row.get(columns[i]), "").trim());
      if (match) found.add(row);
    }
    return found.iterator();
  }

  /** The values of one column in the rows valid on the date where another column holds the value. */
  public Iterator find(String table, Date date, String resultColumn, String column, Object value) {
    List<Object> found = new ArrayList<>();
    for (Iterator it = find(table, date, new String[] {column}, new Object[] {value}); it.hasNext(); )
      found.add(((Row) it.next()).get(resultColumn));
    return found.iterator();
  }

  public boolean contains(String table, Date date, String[] columns, Object[] values) {
    return find(table, date, columns, values).hasNext();
  }

  /** Ends a look-up; the rows are read from memory, so nothing stays open. */
  public void closeIterator(Iterator it) {
  }

  private static boolean valid(Row row, String day) {
    Object from = row.get("VAL_FROM"), to = row.get("VAL_TO");
    return (from == null || from.toString().isEmpty() || from.toString().compareTo(day) <= 0)
        && (to == null || to.toString().isEmpty() || to.toString().compareTo(day) >= 0);
  }
}
