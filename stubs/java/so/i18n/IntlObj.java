/* Stand-in for the host framework: translated messages; the key itself when no bundle holds it. */
package so.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class IntlObj {
  public static String createMessage(String bundle, String key) {
    try {
      return ResourceBundle.getBundle(bundle.replace('.', '_')).getString(key);
    } catch (MissingResourceException | NullPointerException e) {
      return key;
    }
  }
}
