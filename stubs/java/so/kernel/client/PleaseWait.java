/* Stand-in for the host's "please wait" notice: here only its translation of kernel words. */
package so.kernel.client;

import so.i18n.IntlObj;

public class PleaseWait {
  public static String lng(String key) { return IntlObj.createMessage("so.kernel", key); }
}
