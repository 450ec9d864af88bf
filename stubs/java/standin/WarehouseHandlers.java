/*
 * Stand-in for the customs server: the previous documents and warehouse inventory (WIM) events of
 * the declaration: a previous declaration's item with what remains of it (2063), the recomputed
 * figures of the items written off (2064), the operator's licence billing (2065), the clearance
 * document's items (2066) and the inward inventory of a previous declaration's old stock (8025).
 */
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.SubDataSet;
import un.broker.sharedUtils.ClearanceItem;
import un.broker.sharedUtils.PreviousDocItem;

final class WarehouseHandlers {
  static final String INWARD = "un.asywim B_InwardInventory";

  private WarehouseHandlers() {
  }

  static void register(Server s) {
    s.register(2063, (doc, in) -> previousItem(s.getStore(), doc, in));
    s.register(2064, (doc, in) -> changedItems(s.getStore(), doc));
    s.register(2065, (doc, in) -> licence(doc));
    s.register(2066, (doc, in) -> clearance(doc));
    s.register(8025, (doc, in) -> inwardInventory(s.getStore(), doc));
  }

  /**
   * The item of the previous declaration keyed in (office COD, year DAT, serial SER, number RNB,
   * item ART): its tariff, origin and description, its initial figures (...I), what the other
   * declarations leave of them (...R), its value VAL and registration date REG_DAT; or ERR.
   */
  static DataSet previousItem(Store store, Document doc, DataSet in) {
    String[] key = {text(in, "COD"), text(in, "DAT"), text(in, "SER"), text(in, "RNB"), text(in, "ART")};
    Store.Stored prv = declaration(store, key);
    DataSet a = new DataSet();
    String itm = "ITM." + key[4] + ".";
    if (prv == null || prv.get(itm + "TAR.HSC.NB1").isEmpty()) {
      a.add("ERR").tryToSetContent(prv == null ? "Previous declaration not found" : "Item not found on the previous declaration");
      return a;
    }
    String[][] copy = {{"NB1", "TAR.HSC.NB1"}, {"NB2", "TAR.HSC.NB2"}, {"NB5", "TAR.HSC.NB5"}, {"CTY", "GDS.ORG.CTY"},
        {"DS3", "GDS.DS3"}, {"SP1", "TAR.SUP.2.QTY"}, {"SP2", "TAR.SUP.3.QTY"}, {"EXT", "TAR.PRC.EXT"}};
    for (String[] c : copy) a.add(c[0]).tryToSetContent(prv.get(itm + c[1]));
    double[] ini = initial(prv, key[4]);
    double[] off = writtenOff(store, doc, String.join("|", key));
    String[] names = {"NBR", "QTY", "NET"};
    for (int i = 0; i < 3; i++) {
      a.add(names[i] + "I").tryToSetContent(ini[i]);
      a.add(names[i] + "R").tryToSetContent(ini[i] - off[i]);
    }
    a.add("VAL").tryToSetContent(ini[3]);
    a.add("VLU").tryToSetContent(ini[1] == 0 ? 0d : round(ini[3] / ini[1], 2));
    a.add("REG_DAT").tryToSetContent(prv.content.get("IDE.REG.DAT"));
    return a;
  }

  /**
   * The items that the declaration writes off, grouped by previous declaration ("office year
   * serial number"), whose previous declaration's unit value no longer is the reference value
   * recorded on the line: requested, declared and remaining (after this declaration) figures.
   */
  static DataSet changedItems(Store store, Document doc) {
    Map<String, List<PreviousDocItem>> grouped = new LinkedHashMap<>();
    SubDataSet lines = (SubDataSet) doc.ds("INT");
    for (int i = 1; i <= lines.countDocuments(); i++) {
      DataSet l = lines.at(i);
      String[] key = lineKey(Store.flatten(l), "");
      Store.Stored prv = declaration(store, key);
      if (prv == null) continue;
      double[] ini = initial(prv, key[4]);
      double[] off = writtenOff(store, doc, String.join("|", key));
      double unit = ini[1] == 0 ? 0 : round(ini[3] / ini[1], 2);
      if (Math.abs(unit - l.ds("VAL").de("PRC").getDouble(0)) < 0.005) continue;
      double qty = l.ds("SUP").de("QTY").getDouble(0), net = l.ds("VIT").ds("WGT").de("NET").getDouble(0);
      int arc = l.de("ARC").getInt(0);
      DataSet itm = ((SubDataSet) doc.ds("ITM")).at(arc);
      PreviousDocItem p = new PreviousDocItem();
      p.setItemNumber(Integer.parseInt(key[4]));
      p.setSadItemNumber(arc);
      p.setHsCode(prv.get("ITM." + key[4] + ".TAR.HSC.NB1") + prv.get("ITM." + key[4] + ".TAR.HSC.NB2"));
      p.setOrigin(prv.get("ITM." + key[4] + ".GDS.ORG.CTY"));
      p.setQuantity(dec(qty));
      p.setWeight(dec(net));
      p.setCustomsValue(itm == null ? BigDecimal.ZERO : itm.ds("VIT").ds("INV").ds("AMT").de("FCX").getBigDecimal(BigDecimal.ZERO));
      p.setDeclaredQuantity(dec(ini[1]));
      p.setDeclaredWeight(dec(ini[2]));
      p.setDeclaredCustomsValue(dec(ini[3]));
      p.setRemainingQuantity(dec(ini[1] - off[1] - qty));
      p.setRemainingWeight(dec(ini[2] - off[2] - net));
      p.setRemainingCustomsValue(dec(ini[3] - off[3] - p.getCustomsValue().doubleValue()));
      grouped.computeIfAbsent(key[0] + " " + key[1] + " " + key[2] + " " + key[3], k -> new ArrayList<>()).add(p);
    }
    DataSet a = new DataSet();
    if (!grouped.isEmpty()) a.add("CHG_ITEMS").tryToSetContent(grouped);
    return a;
  }

  /** Days that the warehouse operator's licence fee is unpaid past its due date (0 when paid), and its reference. */
  static DataSet licence(Document doc) {
    String whs = doc.ds("WHS").de("COD").getString("").trim();
    DataSet a = new DataSet();
    for (String[] r : Tables.rows("WIM_LICENCE")) {
      if (!r[0].equals(whs)) continue;
      long days = r[3].isEmpty() ? ChronoUnit.DAYS.between(LocalDate.parse(r[2]), LocalDate.now()) : 0;
      a.add("WIM_DAYS").tryToSetContent((int) Math.max(0, days));
      a.add("WIM_REF").tryToSetContent(r[1]);
    }
    return a;
  }

  /** The items of the clearance document that the declaration's reference names. */
  static DataSet clearance(Document doc) {
    String ref = doc.ds("DEC").ds("REF").de("NBR").getString("").trim();
    List<ClearanceItem> items = new ArrayList<>();
    for (String[] r : Tables.rows("WIM_CLEARANCE")) {
      if (!r[0].equals(ref)) continue;
      ClearanceItem c = new ClearanceItem();
      c.setWarehouseCode(r[1]);
      c.setDeclarantCode(r[2]);
      c.setProductCode(r[3]);
      c.setTariffCode(r[4]);
      c.setOriginCode(r[5]);
      c.setWeight(new BigDecimal(r[6]));
      c.setValue(new BigDecimal(r[7]));
      c.setSupplementaryQuantity(new BigDecimal(r[8]));
      c.setSupplementaryValue(new BigDecimal(r[9]));
      c.setSupplementaryValue2(new BigDecimal(r[10]));
      items.add(c);
    }
    DataSet a = new DataSet();
    if (!items.isEmpty()) a.add("CLEARANCE_ITEMS").tryToSetContent(items);
    return a;
  }

  /**
   * Submits the inward inventory of the old stock of the previous declaration keyed in the
   * declaration's TEM entry: ADD true when submitted now, false when it already was; ERR when that
   * declaration is not found.
   */
  static DataSet inwardInventory(Store store, Document doc) {
    DataSet tem = doc.ds("TEM");
    String[] key = {text(tem, "COD"), text(tem, "DAT"), text(tem, "SER"), text(tem, "RNB")};
    Store.Stored prv = declaration(store, key);
    DataSet a = new DataSet();
    a.add("ERR").tryToSetContent(prv == null);
    a.add("ADD").tryToSetContent(false);
    if (prv == null) return a;
    String ref = String.join(" ", key);
    for (Store.Stored s : store.all(INWARD)) if (ref.equals(s.get("PRV"))) return a;
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("PRV", ref);
    m.put("WHS.COD", prv.get("WHS.COD"));
    store.put(INWARD, "Submitted", m, null);
    a.de("ADD").tryToSetContent(true);
    return a;
  }

  // ---- helpers ----

  /** The stored declaration (not deleted or cancelled) of that office, year, serial and number. */
  private static Store.Stored declaration(Store store, String[] key) {
    for (Store.Stored s : store.all(DeclarationHandlers.BINDER))
      if (!"Deleted".equals(s.status) && !"Cancelled".equals(s.status) && !key[3].isEmpty() && key[0].equals(s.get("IDE.CUO.COD"))
          && s.get("IDE.REG.DAT").startsWith(key[1]) && key[2].equals(s.get("IDE.REG.SER")) && key[3].equals(s.get("IDE.REG.NBR")))
        return s;
    return null;
  }

  /** Packages, supplementary quantity, net mass and value (CIF, else invoice) of a stored item. */
  private static double[] initial(Store.Stored prv, String art) {
    String i = "ITM." + art + ".";
    String val = prv.get(i + "VIT.CIF");
    if (val.isEmpty()) val = prv.get(i + "VIT.INV.AMT.NMU");
    if (val.isEmpty()) val = prv.get(i + "VIT.INV.AMT.FCX");
    return new double[] {num(prv.get(i + "PCK.NBR")), num(prv.get(i + "TAR.SUP.1.QTY")), num(prv.get(i + "VIT.WGT.NET")), num(val)};
  }

  /** What the other stored declarations write off from the previous item: packages, quantity, mass, value. */
  private static double[] writtenOff(Store store, Document doc, String key) {
    double[] off = new double[4];
    String self = Store.text(doc.getKeys().de("instanceId").getContent());
    for (Store.Stored s : store.all(DeclarationHandlers.BINDER)) {
      if ("Deleted".equals(s.status) || "Cancelled".equals(s.status) || (!self.isEmpty() && self.equals(s.get("instanceId")))) continue;
      for (int i = 1; !s.get("INT." + i + ".IDE.REG.NBR").isEmpty(); i++) {
        if (!key.equals(String.join("|", lineKey(s.content, "INT." + i + ".")))) continue;
        String p = "INT." + i + ".";
        off[0] += num(s.get(p + "PCK.NBR"));
        off[1] += num(s.get(p + "SUP.QTY"));
        off[2] += num(s.get(p + "VIT.WGT.NET"));
        off[3] += num(s.get(p + "VAL.CUR"));
      }
    }
    return off;
  }

  /** Office, year, serial, number and item of the previous declaration that a line names. */
  private static String[] lineKey(Map<String, Object> m, String p) {
    String dat = Store.text(m.get(p + "IDE.REG.DAT"));
    return new String[] {Store.text(m.get(p + "IDE.CUO.COD")), dat.length() > 4 ? dat.substring(0, 4) : dat,
        Store.text(m.get(p + "IDE.REG.SER")), Store.text(m.get(p + "IDE.REG.NBR")), Store.text(m.get(p + "TAR.HSC.ART"))};
  }

  private static String text(DataSet in, String field) {
    return in.de(field) == null ? "" : Store.text(in.de(field).getContent());
  }

  private static double num(String s) {
    try {
      return s.isEmpty() ? 0 : Double.parseDouble(s);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  private static double round(double d, int places) {
    return BigDecimal.valueOf(d).setScale(places, RoundingMode.HALF_UP).doubleValue();
  }

  private static BigDecimal dec(double d) {
    return BigDecimal.valueOf(d).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros();
  }
}
