/* Stand-in for the host framework: how the desktop reaches one document kind on the server. */
package so.kernel.core;

public class BinderShortcut {
  private final String binderName;
  private final String shortcutId;
  private final java.util.Map<String, Data> data = new java.util.HashMap<>();

  public BinderShortcut(String binderName, String shortcutId) {
    this.binderName = binderName;
    this.shortcutId = shortcutId;
  }

  public String getBinderName() { return binderName; }

  public String getShortcutId() { return shortcutId; }

  /** Data that the opener of the document handed over with it (the keys, hidden parameters). */
  public Data getData(String name) { return data.get(name); }

  public void putData(String name, Data value) { data.put(name, value); }
}
