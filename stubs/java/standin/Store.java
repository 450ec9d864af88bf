/*
 * Stand-in data store: the documents the stand-in server holds, each as path -> value, seeded
 * from stubs/data/stored/*.txt (lines "path|value"; the line "BINDER|name" names its kind,
 * "STATUS|text" its status; a value "D:yyyy-MM-dd" is a date; "DATE", "TRANSACTION", "USER" and
 * "SIGNED|name,name" describe the version).
 */
package standin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import so.kernel.core.Data;
import so.kernel.core.DataSet;
import so.kernel.core.SubDataSet;
import so.kernel.core.notary.Signatures;
import so.kernel.core.search.DetailInfo;
import un.globalConfig.util.GlobalConfigUtilities;

public final class Store {

  /** One stored document. */
  public static final class Stored {
    public final String binder;
    public String status;
    public final Map<String, Object> content;
    /** The version this one replaced, or null. */
    public Stored previous;
    /** When, by which operation and user this version was stored, and who signed it. */
    public Date date = new Date();
    public String transaction = "", user = GlobalConfigUtilities.getProperty("Client.user.name", "");
    public List<String> signers = new ArrayList<>();

    Stored(String binder, String status, Map<String, Object> content) {
      this.binder = binder;
      this.status = status;
      this.content = content;
    }

    public String get(String path) { return text(content.get(path)); }
  }

  private final List<Stored> documents = new ArrayList<>();
  /** The operation being run, named in the versions it stores. */
  String operation = "";

  Store() {
    for (String[] f : Tables.read("stored/index.txt")) load(f[0]);
  }

  private void load(String file) {
    documents.add(read(file));
  }

  /** A stored file; the line "PREVIOUS|file" names the file of the version it replaced. */
  private Stored read(String file) {
    Map<String, Object> m = new LinkedHashMap<>();
    String binder = null, status = null;
    Stored previous = null;
    Map<String, String> version = new LinkedHashMap<>();
    for (String[] r : Tables.read("stored/" + file)) {
      if (r[0].matches("DATE|TRANSACTION|USER|SIGNED")) version.put(r[0], r[1]);
      else if (r[0].equals("BINDER")) binder = r[1];
      else if (r[0].equals("STATUS")) status = r[1];
      else if (r[0].equals("PREVIOUS")) previous = read(r[1]);
      else m.put(r[0], value(r[1]));
    }
    Stored s = new Stored(binder, status, m);
    s.previous = previous;
    if (version.containsKey("DATE")) s.date = (Date) value(version.get("DATE"));
    s.transaction = version.getOrDefault("TRANSACTION", "");
    s.user = version.getOrDefault("USER", "");
    if (version.containsKey("SIGNED")) s.signers.addAll(List.of(version.get("SIGNED").split(",")));
    return s;
  }

  /** The version history of a stored document, versions numbered from 1 (the oldest). */
  public static DetailInfo details(Stored s) {
    List<Stored> chain = new ArrayList<>();
    for (Stored v = s; v != null; v = v.previous) chain.add(0, v);
    DetailInfo d = new DetailInfo();
    for (int i = 0; i < chain.size(); i++) {
      Stored v = chain.get(i);
      d.addVersion(String.valueOf(i + 1), v.date, v.status, v.transaction, v.get("DEC.COD"), v.user, new Signatures(v.signers));
    }
    return d;
  }

  public synchronized List<Stored> all(String binder) {
    List<Stored> l = new ArrayList<>();
    for (Stored s : documents) if (s.binder.equals(binder)) l.add(s);
    return l;
  }

  /** The stored document of that kind whose values equal every key given, an empty key matching an empty value. */
  public synchronized Stored find(String binder, DataSet keys) {
    Map<String, Object> k = new LinkedHashMap<>();
    flatten(keys, "", k, true);
    for (Stored s : all(binder)) {
      boolean match = !k.isEmpty();
      for (Map.Entry<String, Object> e : k.entrySet()) {
        if (!text(e.getValue()).equals(text(s.content.get(e.getKey())))) {
          match = false;
          break;
        }
      }
      if (match) return s;
    }
    return null;
  }

  public synchronized Stored put(String binder, String status, Map<String, Object> content, Stored replacing) {
    if (replacing != null) documents.remove(replacing);
    Stored s = new Stored(binder, status, content);
    s.previous = replacing;
    s.transaction = operation;
    documents.add(s);
    return s;
  }

  // ---- conversions ----

  static Object value(String s) {
    if (s.startsWith("D:")) {
      try {
        return new SimpleDateFormat("yyyy-MM-dd").parse(s.substring(2));
      } catch (ParseException e) {
        throw new IllegalArgumentException(s, e);
      }
    }
    return s;
  }

  /** A value as the store compares it: dates as yyyy-MM-dd, numbers without a trailing .0. */
  public static String text(Object o) {
    if (o == null) return "";
    if (o instanceof Date) return new SimpleDateFormat("yyyy-MM-dd").format((Date) o);
    String s = o.toString().trim();
    if (o instanceof Double && s.endsWith(".0")) s = s.substring(0, s.length() - 2);
    return s;
  }

  /** Every non-empty field below the set, by its path ("normal." and "keys." left out). */
  public static Map<String, Object> flatten(DataSet ds) {
    Map<String, Object> m = new LinkedHashMap<>();
    flatten(ds, "", m, false);
    return m;
  }

  private static void flatten(DataSet ds, String prefix, Map<String, Object> m, boolean empty) {
    for (Data d : ds.getChildren()) {
      String n = d.getName();
      String p = n.equals("normal") || n.equals("keys") ? prefix : prefix + n + ".";
      if (d instanceof DataSet) flatten((DataSet) d, p, m, empty);
      else if (empty || d.getContent() != null && !(d.getContent() instanceof byte[] && ((byte[]) d.getContent()).length == 0))
        m.put(prefix + n, d.getContent());
    }
  }

  /** Writes the values into the document's own structure, adding numbered rows as needed. */
  public static void fill(DataSet target, Map<String, Object> content) {
    for (Map.Entry<String, Object> e : content.entrySet()) {
      Data d = target;
      for (String part : e.getKey().split("\\.")) {
        if (!(d instanceof DataSet)) break;
        DataSet set = (DataSet) d;
        Data next = set.getData(part);
        if (next == null && set instanceof SubDataSet) {
          int rank = Integer.parseInt(part);
          while (((SubDataSet) set).countDocuments() < rank) ((SubDataSet) set).addDocument();
          next = set.getData(part);
        }
        d = next;
      }
      if (d != null && !(d instanceof DataSet)) d.tryToSetContent(e.getValue());
    }
  }
}
