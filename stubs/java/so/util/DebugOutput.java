/* Stand-in for the host's debug log: traces on standard output, errors on standard error. */
package so.util;

public class DebugOutput {
  public static void print(String s) { System.out.println(s); }

  public static void error(String s) { System.err.println(s); }
}
