/*
 * Stand-in for the customs server: the declaration's operations (store, register, assess,
 * re-route, release, exit ...) and the events that find a stored declaration (1027, 2032).
 */
package standin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import so.kernel.core.AbstractOperation;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.SubDataSet;
import so.kernel.core.rules.DocumentRead_Item;

final class DeclarationHandlers {
  static final String BINDER = "un.asybrk B_asysad";
  private static final String[] LANES = {"Green", "Blue", "Yellow", "Red", "Response"};

  private DeclarationHandlers() {
  }

  static void register(Server s) {
    s.registerOperations(BINDER, DeclarationHandlers::run);
    Server.Handler find = (doc, in) -> find(s.getStore(), in);
    s.register(1027, find);
    s.register(2032, find);
  }

  /** The stored declaration whose values equal the given ones, as a read item holding its keys. */
  static DataSet find(Store store, DataSet in) {
    Store.Stored st = store.find(BINDER, in);
    if (st == null || "Deleted".equals(st.status)) return null;
    DataSet keys = new DataSet("keys", null);
    keys.add("instanceId").tryToSetContent(st.get("instanceId"));
    DataSet r = new DataSet();
    r.tryToSetContent(new DocumentRead_Item(1, keys));
    return r;
  }

  static DataSet run(Document doc, AbstractOperation op, Store store) {
    int id = op.getID();
    DataSet answer = new DataSet();
    answer.seg("RES").seg("FIN").seg("AMT").add("TBP").tryToSetContent(doc.ds("FIN").ds("AMT").de("TBP").getContent());
    if (id == 5822) return answer;
    ClearanceHandlers.taxes(doc);
    Store.Stored old = store.find(BINDER, doc.getKeys());
    String status = old != null ? old.status : doc.getDocumentStatus();
    DataField inst = doc.getKeys().de("instanceId");
    if (inst.getContent() == null) inst.tryToSetContent(max(store, "instanceId", null, null) + 1);
    DataSet pty = doc.ds("PTY");
    String lane = pty.ds("COL").de("IND").getString("").trim();
    if (id == 270 || id == 272 || id == 275) status = "Stored";
    else if (id == 271 || id == 273 || id == 274 || id == 276 || id == 283) {
      number(store, doc, "REG", "C", "RYR");
      status = "Registered";
    } else if (id == 259 || id == 278 || id == 280 || id == 281 || id == 297 || id == 382) {
      number(store, doc, "REG", "C", "RYR");
      if (lane.isEmpty()) lane(doc, selectivity(doc));
      status = assess(store, doc, answer) ? "Assessed" : "Selected";
    } else if (id >= 286 && id <= 290) {
      if (id == 290) pty.ds("COL").de("DSC").tryToSetContent("Query");
      else lane(doc, new int[] {3, 2, 0, 1}[id - 286]);
      if (id == 288 || id == 289) status = assess(store, doc, answer) ? "Assessed" : status;
    } else if (id == 324) {
      DataField pst = doc.ds("IDE").ds("PST").de("NBR");
      pst.tryToSetContent(max(store, "IDE.PST.NBR", "IDE.CUO.COD", doc.ds("IDE").ds("CUO").de("COD").getString("")) + 1);
      assess(store, doc, answer);
    } else if (id == 359) lane(doc, 4);
    else if (id == 261) status = "Cancelled";
    else if (id == 266 || id == 267) status = "Deleted";
    else if (id == 298) status = "Cleared";
    else if (id == 351) status = "Partially exited";
    else if (id == 352 || id == 355) status = "Totally exited";
    else if (id == 354) doc.ds("RLS").de("FLG").tryToSetContent(doc.ds("RLS").de("FLG").getInt(0) + 1);
    DataSet ide = doc.ds("IDE");
    String nbr = ide.ds("REG").de("NBR").getString("");
    String bar = nbr.isEmpty() ? null : ide.ds("CUO").de("COD").getString("") + year(ide.ds("REG").de("DAT").getContent()) + ide.ds("REG").de("SER").getString("") + nbr;
    if (bar != null) ide.de("BAR").tryToSetContent(bar);
    doc.de("IID").tryToSetContent(inst.getContent());
    answer.add("BAR").tryToSetContent(bar);
    answer.add("IID").tryToSetContent(inst.getContent());
    answer.add("EMAIL_ITM_ADMIN_LIST").tryToSetContent(new ArrayList<String>());
    answer.add("EMAIL_ITM_ADMIN_USR_LIST").tryToSetContent(new ArrayList<String>());
    answer.ds("RES").ds("FIN").ds("AMT").de("TBP").tryToSetContent(doc.ds("FIN").ds("AMT").de("TBP").getContent());
    ClearanceHandlers.complete(doc, op, store, answer);
    // After these the inspection act of the declaration is opened: the stored one, else a new one.
    if (id == 271 || id == 280 || id == 324) answer.addData(InspectionHandlers.actKeys(Store.flatten(doc), "IDE.REG"));
    doc.setDocumentStatus(status);
    store.put(BINDER, status, Store.flatten(doc), old);
    return answer;
  }

  /**
   * Gives the assessment serial, number and date when the lane lets the declaration through (green
   * or blue); true when it is assessed.
   */
  private static boolean assess(Store store, Document doc, DataSet answer) {
    String lane = doc.ds("PTY").ds("COL").de("IND").getString("").trim();
    if (!lane.equals("0") && !lane.equals("1")) return false;
    number(store, doc, "AST", "L", "AYR");
    return true;
  }

  /** The lane of the items' tariff codes in the selectivity table (the highest found; green when none). */
  private static int selectivity(Document doc) {
    int lane = 0;
    SubDataSet items = (SubDataSet) doc.ds("ITM");
    for (int i = 1; i <= items.countDocuments(); i++) {
      String hs = items.at(i).ds("TAR").ds("HSC").de("NB1").getString("").trim();
      for (String[] r : Tables.rows("selectivity")) if (!hs.isEmpty() && hs.startsWith(r[0])) lane = Math.max(lane, Integer.parseInt(r[1]));
    }
    return lane;
  }

  private static void lane(Document doc, int lane) {
    DataSet col = doc.ds("PTY").ds("COL");
    col.de("IND").tryToSetContent(String.valueOf(lane));
    col.de("DSC").tryToSetContent(LANES[lane]);
    if (col.de("ORG").getContent() == null) col.de("ORG").tryToSetContent(LANES[lane]);
  }

  /** Numbers IDE.REG or IDE.AST once: serial, next number of the office and year, today's date. */
  private static void number(Store store, Document doc, String seg, String ser, String yearField) {
    DataSet s = doc.ds("IDE").ds(seg);
    if (!s.de("NBR").getString("").trim().isEmpty()) return;
    Date today = new Date();
    String cuo = doc.ds("IDE").ds("CUO").de("COD").getString("");
    int nbr = 0;
    for (Store.Stored st : store.all(BINDER))
      if (cuo.equals(st.get("IDE.CUO.COD")) && st.get("IDE." + seg + ".DAT").startsWith(year(today))) nbr = Math.max(nbr, num(st.get("IDE." + seg + ".NBR")));
    s.de("SER").tryToSetContent(ser);
    s.de("NBR").tryToSetContent(nbr + 1);
    s.de("DAT").tryToSetContent(today);
    doc.ds("AST").de(yearField).tryToSetContent(Integer.valueOf(year(today)));
  }

  /** The highest number stored at that path, among the declarations whose filter path holds the value. */
  private static int max(Store store, String path, String filter, String value) {
    int m = 0;
    for (Store.Stored st : store.all(BINDER)) if (filter == null || value.equals(st.get(filter))) m = Math.max(m, num(st.get(path)));
    return m;
  }

  private static int num(String s) {
    try {
      return Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  private static String year(Object date) {
    if (!(date instanceof Date)) return "";
    Calendar c = Calendar.getInstance();
    c.setTime((Date) date);
    return String.valueOf(c.get(Calendar.YEAR));
  }
}
