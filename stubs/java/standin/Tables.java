/*
 * Stand-in data store: reference tables read from stubs/data/tables/NAME.txt, one row a line,
 * columns separated by '|'.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Tables {
  private static final Map<String, List<String[]>> CACHE = new ConcurrentHashMap<>();
  private static final Map<String, String[]> COLUMNS = new ConcurrentHashMap<>();

  private Tables() {
  }

  public static List<String[]> rows(String table) {
    return CACHE.computeIfAbsent(table, t -> read("tables/" + t + ".txt"));
  }

  /** The first row whose column holds the value, or null. */
  public static String[] find(String table, int column, String value) {
    for (String[] r : rows(table)) if (column < r.length && r[column].equals(value)) return r;
    return null;
  }

  /** The column names of a table: the comment line just above its first row ("# NAME|NAME|..."). */
  public static String[] columns(String table) {
    return COLUMNS.computeIfAbsent(table, t -> {
      InputStream in = Tables.class.getResourceAsStream("/stubdata/tables/" + t + ".txt");
      String names = "";
      if (in != null) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
          for (String line; (line = r.readLine()) != null && (line.isBlank() || line.startsWith("#")); )
            if (!line.isBlank()) names = line.substring(1).trim();
        } catch (IOException e) {
          throw new IllegalStateException(e);
        }
      }
      return names.split("\\|", -1);
    });
  }

  /** The lines of a stand-in data file, split at '|'; blank lines and '#' comments left out. */
  public static List<String[]> read(String resource) {
    List<String[]> rows = new ArrayList<>();
    InputStream in = Tables.class.getResourceAsStream("/stubdata/" + resource);
    if (in == null) return rows;
    try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      for (String line; (line = r.readLine()) != null; ) {
        if (line.isBlank() || line.startsWith("#")) continue;
        rows.add(line.split("\\|", -1));
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return rows;
  }
}
