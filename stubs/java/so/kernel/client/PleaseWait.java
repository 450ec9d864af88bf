/* Stand-in for the host framework: its wait notice's texts. */
package so.kernel.client;

import so.i18n.IntlObj;

public class PleaseWait {
  public static String lng(String key) { return IntlObj.createMessage("so.kernel.client", key); }
}
