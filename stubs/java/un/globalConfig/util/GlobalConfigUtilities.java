/*
 * Stand-in for the host's settings: reads the project's client settings file
 * (client.properties on the class path); a system property of the same name overrides a key.
 */
package un.globalConfig.util;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Properties;

import so.kernel.core.DataField;

public class GlobalConfigUtilities {
  private static final Properties SETTINGS = new Properties();

  static {
    try (InputStream in = GlobalConfigUtilities.class.getResourceAsStream("/client.properties")) {
      if (in != null) SETTINGS.load(in);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A setting; a key starting with "." is read under "Client". */
  public static String getProperty(String key) {
    if (key.startsWith(".")) key = "Client" + key;
    String v = System.getProperty(key);
    return v != null ? v : SETTINGS.getProperty(key);
  }

  public static String getProperty(String key, String def) {
    String v = getProperty(key);
    return v != null ? v : def;
  }

  /** A setting as seen by a document; the same settings serve every document here. */
  public static String getProperty(so.kernel.core.Document doc, String key) { return getProperty(key); }

  public static MathContext getMathContext() { return MathContext.DECIMAL64; }

  /** The precision to compute amounts of a numeric format in. */
  public static MathContext getMathContext(String format) { return MathContext.DECIMAL64; }

  /** The value rounded (half up) to the decimals of the numeric format; null stays null. */
  public static BigDecimal getBigDecimal(BigDecimal value, String format) {
    if (value == null) return null;
    int dec = so.kernel.client.FormatDictionary.getInstance().getNumericFormat(format).getMaximumFractionDigits();
    return value.setScale(dec, java.math.RoundingMode.HALF_UP);
  }

  /** The field's value as a decimal; the default when it is empty or not a number. */
  public static BigDecimal getBigDecimal(DataField field, String format, BigDecimal def) {
    if (field == null || field.getContent() == null) return def;
    try {
      return new BigDecimal(field.getContent().toString().trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }
}
