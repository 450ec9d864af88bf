/* Stand-in for the host framework: how the desktop reaches one document kind on the server. */
package so.kernel.core;

public class BinderShortcut {
  private final String binderName;
  private final String shortcutId;

  public BinderShortcut(String binderName, String shortcutId) {
    this.binderName = binderName;
    this.shortcutId = shortcutId;
  }

  public String getBinderName() { return binderName; }

  public String getShortcutId() { return shortcutId; }
}
