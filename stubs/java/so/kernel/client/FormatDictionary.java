/*
 * Stand-in for the host framework: the named formats. Lookups, text patterns and numeric
 * decimals come from stubs/data/formats.txt (kind|name|spec); a spec may stand in for a name.
 */
package so.kernel.client;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import so.swing.i18n.format.DateFormatProxy;
import standin.Tables;
import un.kernel.core.client.format.TextPatternFormatter;

public class FormatDictionary {
  private static final FormatDictionary INSTANCE = new FormatDictionary();
  private final Map<String, String> specs = new HashMap<>();

  protected FormatDictionary() {
    for (String[] r : Tables.read("formats.txt")) if (r.length > 2) specs.put(r[0] + "|" + r[1], r[2]);
  }

  public static FormatDictionary getInstance() { return INSTANCE; }

  /** A named lookup; "XXX_CODNAMn" means code and the n-th description; a spec is parsed as is. */
  public KLookupModel getLookupFormat(String name) {
    String spec = specs.get("lookup|" + name.trim());
    if (spec == null && name.matches("\\w+_CODNAM\\d*")) {
      String p = name.substring(0, name.indexOf("_CODNAM")), n = name.substring(name.indexOf("_CODNAM") + 7);
      spec = p + "_COD [X17] * 60; " + p + "_DSC" + n + " [X70] 250";
    }
    return new KLookupModel(spec != null ? spec : name);
  }

  public TextPatternFormatter getTextFormat(String name) {
    return new TextPatternFormatter(specs.getOrDefault("text|" + name, name));
  }

  /** The decimal format of a numeric kind (its number of decimals), US separators. */
  public DecimalFormat getNumericFormat(String name) {
    int dec = Integer.parseInt(specs.getOrDefault("numeric|" + name, "3"));
    DecimalFormat f = new DecimalFormat(dec == 0 ? "0" : "#,##0." + "0".repeat(dec), DecimalFormatSymbols.getInstance(Locale.US));
    return f;
  }

  public DateFormat getDateFormat(String name) { return new DateFormatProxy(); }
}
