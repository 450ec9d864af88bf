/* Stand-in for the host's format dictionary (the framework's, under this package name too). */
package un.kernel.client;

public class FormatDictionary extends so.kernel.client.FormatDictionary {
  private static final FormatDictionary INSTANCE = new FormatDictionary();

  public static FormatDictionary getInstance() { return INSTANCE; }
}
