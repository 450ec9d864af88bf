/* Stand-in for the host's declaration helpers: manifest references, B/L lists, models, container numbers. */
package un.kernel.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;

public class AWUtil {

  /** Outcome of a container number (ISO 6346) check. */
  public enum CTN_RESULT { OK, ERROR_SYNTAX, ERROR_CHECK_DIGIT }

  private static final Pattern MANIFEST = Pattern.compile("(?:(\\S+)\\s+)?(\\d{4})\\s+(\\d+)");

  /**
   * The manifest keys of a reference "YYYY NNN" (or "OFFICE YYYY NNN"): IDE.CUO.COD, GEN.REG.YEA,
   * GEN.REG.NBR. A reference that does not decode gives a set without IDE. Its de() takes paths.
   */
  public static DataSet decodeManifest(String reference, String office) {
    DataSet keys = new DataSet() {
      public DataField de(String path) {
        Data d = findData(path);
        return d instanceof DataField ? (DataField) d : null;
      }
    };
    Matcher m = MANIFEST.matcher(reference == null ? "" : reference.trim());
    if (!m.matches()) return keys;
    keys.seg("IDE").seg("CUO").add("COD").tryToSetContent(m.group(1) != null ? m.group(1) : office);
    keys.seg("GEN").seg("REG").add("YEA").tryToSetContent(m.group(2));
    keys.seg("GEN").seg("REG").add("NBR").tryToSetContent(m.group(3));
    return keys;
  }

  /**
   * The B/Ls named by the items (LNK.TPT), each with one row per item:
   * {B/L line, package type, packages, gross mass, item rank}.
   */
  public static Map<String, List<Object[]>> getListOfBLs(KNumberedSubDataSet items, KernelEvent e) {
    Map<String, List<Object[]>> bills = new LinkedHashMap<>();
    for (int i = 1; i <= items.countDocuments(); i++) {
      KNumberedSubDocument itm = items.at(i);
      String ref = itm.ds("LNK").de("TPT").getString("").trim();
      if (ref.isEmpty()) continue;
      bills.computeIfAbsent(ref, k -> new ArrayList<>()).add(new Object[] {itm.ds("LNK").de("SLN").getString("").trim(),
          itm.ds("PCK").ds("TYP").de("COD").getString("").trim(), itm.ds("PCK").de("NBR").getDouble(0),
          itm.ds("VIT").ds("WGT").de("GRS").getDouble(0), i});
    }
    return bills;
  }

  /** The number at the end of a reference ("2024 #0153" gives "0153"); empty when it has none. */
  public static String getRefNbr(String reference) {
    Matcher m = Pattern.compile("(\\d+)\\D*$").matcher(reference == null ? "" : reference);
    return m.find() ? m.group(1) : "";
  }

  /** The declaration model: type and procedure, spaced apart to the given length ("IM", "4", 4 gives "IM 4"). */
  public static String getModel(String type, String procedure, int length) {
    StringBuilder sb = new StringBuilder(type);
    while (sb.length() + procedure.length() < length) sb.append(' ');
    return sb.append(procedure).toString();
  }

  /** Checks a container number: owner code, category U/J/Z, six digits and the check digit. */
  public static CTN_RESULT checkCtnBIC(String ctn) {
    String c = ctn == null ? "" : ctn.trim().toUpperCase();
    if (!c.matches("[A-Z]{3}[UJZ]\\d{7}")) return CTN_RESULT.ERROR_SYNTAX;
    int sum = 0;
    for (int i = 0; i < 10; i++) {
      char ch = c.charAt(i);
      int v = Character.isDigit(ch) ? ch - '0' : ch - 'A' + 10;
      if (!Character.isDigit(ch)) v += (v - 1) / 10; // letter values skip 11, 22, 33
      sum += v << i;
    }
    return sum % 11 % 10 == c.charAt(10) - '0' ? CTN_RESULT.OK : CTN_RESULT.ERROR_CHECK_DIGIT;
  }
}
