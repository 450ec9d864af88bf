/*
 * Stand-in for the customs server: the events around a declaration's operations (selectivity
 * flags 330, other administrations' selection 20256, pending post-entries 20257, owner declarant
 * 3054, unpaid declarations 3295/3296, inventory check before release 8027, release order 4029,
 * the declaration prints, payment order 1003038) and what an operation's answer tells of the
 * payment and of the administrations' selection.
 */
package standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import so.kernel.core.AbstractOperation;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.SubDataSet;
import so.kernel.core.rules.DocumentRead_Item;

final class ClearanceHandlers {
  private static final String SAD = DeclarationHandlers.BINDER;
  private static final String CASH = "un.accounts B_cashDeclIn";
  private static final String[] LANES = {"green", "blue", "yellow", "red"};
  private static final int[] PRINTS = {1040, 1049, 1032, 4030, 4026};
  private static final String[] PRINT_TITLES = {"Goods declaration (customised)", "Attached documents",
      "Goods declaration (hardcopy)", "Declaration information page", "Assessment notice"};

  private ClearanceHandlers() {
  }

  static void register(Server s) {
    Store store = s.getStore();
    s.register(330, (doc, in) -> {
      Map<String, Object> v = Store.flatten(in);
      String cuo = Store.text(v.get("IDE.CUO.COD")), typ = Store.text(v.get("IDE.TYP.SAD"));
      DataSet a = new DataSet();
      boolean after = false, global = false;
      for (String[] r : Tables.rows("selectivity_flags"))
        if (r[0].equals(cuo) && (r[1].equals(typ) || r[1].equals("*"))) {
          after = "Y".equals(r[2]);
          global = "Y".equals(r[3]);
          break;
        }
      a.add("FLGSELAFTASS").tryToSetContent(after);
      a.add("FLGGSEL").tryToSetContent(global);
      return a;
    });
    s.register(20256, (doc, in) -> answer("ERR", !selection(Store.flatten(in), true).isEmpty()));
    s.register(20257, (doc, in) -> {
      Map<String, Object> v = Store.flatten(in);
      String con = Store.text(v.get("CMP.CON.COD")), exp = Store.text(v.get("CMP.EXP.COD"));
      int n = 0;
      BigDecimal amt = BigDecimal.ZERO;
      StringBuilder lst = new StringBuilder();
      for (Store.Stored st : store.all(SAD)) {
        if (st.get("IDE.PST.NBR").isEmpty() || !st.get("IDE.RCP.NBR").isEmpty()) continue;
        if (!(!con.isEmpty() && con.equals(st.get("CMP.CON.COD")) || !exp.isEmpty() && exp.equals(st.get("CMP.EXP.COD")))) continue;
        n++;
        amt = amt.add(decimal(st.get("FIN.AMT.TBP")));
        lst.append(st.get("IDE.CUO.COD")).append(' ').append(year(st.content.get("IDE.REG.DAT"))).append(' ').append(st.get("IDE.REG.SER"))
            .append(' ').append(st.get("IDE.REG.NBR")).append("  post entry ").append(st.get("IDE.PST.NBR")).append("  ").append(st.get("FIN.AMT.TBP")).append(",\n");
      }
      DataSet a = answer("NBR", n);
      a.add("AMT").tryToSetContent(amt);
      a.add("LST").tryToSetContent(lst.toString());
      return a;
    });
    s.register(3054, (doc, in) -> {
      String[] r = Tables.find("owner_declarants", 0, Users.current()[0]);
      return answer("Owner declarant", r == null ? "" : r[1]);
    });
    s.register(3295, (doc, in) -> unpaid(store, doc, in, "CMP.CON.COD", "CONSIGNEE"));
    s.register(3296, (doc, in) -> unpaid(store, doc, in, "DEC.COD", "DECLARANT"));
    s.register(8027, (doc, in) -> {
      Map<String, Object> v = Store.flatten(doc);
      String[] reg = {Store.text(v.get("WHS.COD")), Store.text(v.get("IDE.CUO.COD")), Store.text(v.get("IDE.REG.SER")), Store.text(v.get("IDE.REG.NBR")), year(v.get("IDE.REG.DAT"))};
      for (String[] r : Tables.rows("wim_inward")) if (String.join("|", r).equals(String.join("|", reg))) return answer("WIM_MSG", "");
      return answer("WIM_MSG", "The warehouse " + reg[0] + " has not recorded the inward inventory of declaration " + reg[2] + " " + reg[3] + " of " + reg[4] + ": it cannot be released yet.");
    });
    s.register(4029, (doc, in) -> {
      DataSet keys = new DataSet();
      keys.add("instanceId").copyFrom((in.de("instanceId") != null ? in : doc.getKeys()).de("instanceId"));
      Store.Stored st = store.find(SAD, keys);
      DataSet a = answer("ERR", "");
      a.add("PDF");
      String lane = st == null ? "" : st.get("PTY.COL.IND");
      if (st == null || st.get("IDE.AST.NBR").isEmpty()) a.de("ERR").tryToSetContent("EMPTY");
      else if (!lane.equals("0") && !lane.equals("1") && !lane.equals("9")) a.de("ERR").tryToSetContent("NO_BROKER_RELEASE");
      else if (pendingWaybill(st)) a.de("ERR").tryToSetContent("NO_AGENT_CLEAR");
      else {
        List<String> lines = lines(st);
        lines.add("Released on " + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()) + " by " + Users.current()[1]);
        a.de("PDF").tryToSetContent(Pdf.zip("release-order.pdf", Pdf.make("Release order", lines)));
      }
      return a;
    });
    s.register(8682, (doc, in) -> print(store, in, false));
    s.register(8683, (doc, in) -> print(store, in, true));
    for (int i = 0; i < PRINTS.length; i++) {
      String title = PRINT_TITLES[i];
      s.register(PRINTS[i], (doc, in) -> {
        Store.Stored st = store.find(SAD, in);
        return st == null ? null : answer("PDF", Pdf.make(title, lines(st)));
      });
    }
    s.register(1003038, (doc, in) -> {
      for (String[] r : Tables.rows("payment_orders"))
        if (r[1].equals(in.de("YER").getString("").trim()) && r[2].equals(in.de("NBR").getString("").trim())) return answer("SEQ", Integer.valueOf(r[0]));
      return new DataSet();
    });
  }

  /**
   * Computes the duty of the items (with a tariff code) that have no tax yet or whose tax the server computed before
   * (TAX.LIN rows): a customs-duty line at the rate of duty_rates (longest tariff prefix; "*" for
   * the others) on the item's value (VIT.CIF, else its invoice amount in national currency); the
   * item's TAX.AMT and the declaration's FIN.AMT.DTY and amount to pay FIN.AMT.TBP are their totals.
   */
  static void taxes(Document doc) {
    SubDataSet items = (SubDataSet) doc.ds("ITM");
    BigDecimal dty = BigDecimal.ZERO;
    for (int i = 1; i <= items.countDocuments(); i++) {
      DataSet itm = items.at(i), tax = itm.ds("TAX");
      SubDataSet lin = (SubDataSet) tax.ds("LIN");
      String hs = itm.ds("TAR").ds("HSC").de("NB1").getString("").trim();
      if (!hs.isEmpty() && (tax.de("AMT").getContent() == null || lin.countDocuments() > 0)) {
        String[] rate = Tables.find("duty_rates", 0, "*");
        for (String[] r : Tables.rows("duty_rates"))
          if (!r[0].equals("*") && hs.startsWith(r[0]) && (rate[0].equals("*") || r[0].length() > rate[0].length())) rate = r;
        BigDecimal base = itm.ds("VIT").de("CIF").getBigDecimal(itm.ds("VIT").ds("INV").ds("AMT").de("NMU").getBigDecimal(BigDecimal.ZERO));
        BigDecimal amt = base.multiply(new BigDecimal(rate[2])).movePointLeft(2).setScale(2, java.math.RoundingMode.HALF_UP);
        while (lin.countDocuments() > 0) lin.deleteDocument(1);
        DataSet l = lin.addDocument();
        l.de("COD").tryToSetContent(rate[1]);
        l.de("BSE").tryToSetContent(base);
        l.de("RAT").tryToSetContent(new BigDecimal(rate[2]));
        l.de("AMT").tryToSetContent(amt);
        l.de("MOP").tryToSetContent("1");
        tax.de("AMT").tryToSetContent(amt);
      }
      dty = dty.add(tax.de("AMT").getBigDecimal(BigDecimal.ZERO));
    }
    doc.ds("FIN").ds("AMT").de("DTY").tryToSetContent(dty);
    doc.ds("FIN").ds("AMT").de("TBP").tryToSetContent(dty);
  }

  /**
   * Completes an operation's answer: on the assessing operations the administrations that
   * selected items and their users (and, for the lanes not green, a comment in PTY.OAS); when the declaration
   * was paid at the desk (SSAD.PTF), its receipt and the cash declaration's instance (PTF).
   */
  static void complete(Document doc, AbstractOperation op, Store store, DataSet answer) {
    int id = op.getID();
    if (id == 259 || id == 278 || id == 280 || id == 281 || id == 297 || id == 324 || id == 382) {
      Map<String, Object> v = Store.flatten(doc);
      ArrayList<String> adm = new ArrayList<>();
      for (String sel : selection(v, false)) adm.add(sel.substring(0, sel.indexOf(':')));
      answer.de("EMAIL_ITM_ADMIN_LIST").tryToSetContent(adm);
      ArrayList<String> users = new ArrayList<>();
      for (String[] u : Tables.read("users.txt")) if (u.length > 4 && adm.contains(u[4])) users.add(u[1]);
      answer.de("EMAIL_ITM_ADMIN_USR_LIST").tryToSetContent(users);
      doc.ds("PTY").de("OAS").tryToSetContent(String.join(", ", selection(v, true)));
    }
    DataSet ide = doc.ds("IDE");
    if (!doc.ds("SSAD").de("PTF").getBoolean(false) || ide.ds("AST").de("NBR").getString("").isEmpty() || !ide.ds("RCP").de("NBR").getString("").isEmpty()) return;
    int cash = store.all(CASH).size() + 1;
    ide.ds("RCP").de("NBR").tryToSetContent(cash);
    Map<String, Object> c = Store.flatten(doc.ds("SSAD").ds("PAY"));
    c.put("INSTANCE_ID", cash);
    c.put("AMT", doc.ds("FIN").ds("AMT").de("TBP").getContent());
    store.put(CASH, "Paid", c, null);
    answer.add("PTF").tryToSetContent(cash);
  }

  /** The administrations that select the declaration's items ("Agriculture: red lane"), only the lanes not green if asked. */
  private static List<String> selection(Map<String, Object> v, boolean notGreen) {
    List<String> l = new ArrayList<>();
    for (Map.Entry<String, Object> e : v.entrySet()) {
      if (!e.getKey().matches("ITM\\.\\d+\\.TAR\\.HSC\\.NB1")) continue;
      for (String[] r : Tables.rows("adm_selectivity")) {
        String sel = r[1] + ": " + LANES[Integer.parseInt(r[2])] + " lane";
        if (Store.text(e.getValue()).startsWith(r[0]) && !(notGreen && r[2].equals("0")) && !l.contains(sel)) l.add(sel);
      }
    }
    return l;
  }

  /**
   * The party's assessed declarations unpaid past the term of payment_terms (days after the
   * assessment, counted to DAT), the declaration itself left out; COUNT is their number when it
   * is over the number allowed, else 0.
   */
  private static DataSet unpaid(Store store, Document doc, DataSet in, String path, String party) {
    String[] term = Tables.find("payment_terms", 0, party);
    int days = Integer.parseInt(term[1]), allowed = Integer.parseInt(term[2]);
    Date at = in.de("DAT").getContent() instanceof Date ? (Date) in.de("DAT").getContent() : new Date();
    String code = in.de("COD").getString("").trim(), own = Store.text(doc.getKeys().de("instanceId").getContent());
    ArrayList<ArrayList<Object>> lines = new ArrayList<>();
    for (Store.Stored st : store.all(SAD)) {
      Object ast = st.content.get("IDE.AST.DAT");
      if (code.isEmpty() || !code.equals(st.get(path)) || own.equals(st.get("instanceId")) || !st.get("IDE.RCP.NBR").isEmpty()) continue;
      if (!(ast instanceof Date) || decimal(st.get("FIN.AMT.TBP")).signum() <= 0) continue;
      if (TimeUnit.MILLISECONDS.toDays(at.getTime() - ((Date) ast).getTime()) <= days) continue;
      ArrayList<Object> l = new ArrayList<>(List.of(st.get("IDE.CUO.COD"), year(ast), st.get("IDE.AST.SER"), st.get("IDE.AST.NBR"), st.get("FIN.AMT.TBP")));
      if (party.equals("DECLARANT")) l.add(st.get("CMP.CON.COD"));
      lines.add(l);
    }
    DataSet a = answer("COUNT", lines.size() > allowed ? lines.size() : 0);
    a.add("ALLOWED").tryToSetContent(allowed);
    a.add("LINES").tryToSetContent(lines);
    return a;
  }

  /**
   * Prints the stored declaration that KEY names: the first page (header and first item) as
   * PDF1, with the whole declaration the continuation sheets of the other items as PDF2. A
   * declaration not found gives a refused item (type 3).
   */
  private static DataSet print(Store store, DataSet in, boolean firstPage) throws IOException {
    Store.Stored st = store.find(SAD, in.ds("KEY"));
    DataSet a = new DataSet();
    if (st == null) {
      a.tryToSetContent(new DocumentRead_Item(3, null));
      return a;
    }
    DataSet p = new DataSet();
    List<String> first = lines(st), more = new ArrayList<>();
    int items = items(st);
    first.removeIf(l -> l.startsWith("Item ") && !l.startsWith("Item 1:"));
    for (int i = 2; i <= items; i++) more.add(item(st, i));
    p.add("PDF1").tryToSetContent(Pdf.make("Goods declaration" + (firstPage && items > 1 ? " (first page)" : ""), first));
    p.add("PDF2").tryToSetContent(firstPage || more.isEmpty() ? null : Pdf.make("Goods declaration - continuation", more));
    a.tryToSetContent(new DocumentRead_Item(1, p));
    return a;
  }

  /** The lines that the prints show of a stored declaration: its references, parties, lane, amount and items. */
  private static List<String> lines(Store.Stored st) {
    List<String> l = new ArrayList<>();
    l.add("Office: " + st.get("IDE.CUO.COD") + " " + st.get("IDE.CUO.NAM") + "    Type: " + st.get("IDE.TYP.SAD") + " " + st.get("IDE.TYP.PRC"));
    l.add("Declarant: " + st.get("DEC.COD") + " " + st.get("DEC.NAM").split("\n")[0] + "    reference " + st.get("DEC.REF.YER") + " " + st.get("DEC.REF.NBR"));
    l.add("Consignee: " + st.get("CMP.CON.COD") + " " + st.get("CMP.CON.NAM").split("\n")[0] + "    Exporter: " + st.get("CMP.EXP.COD"));
    l.add("Registration: " + st.get("IDE.REG.SER") + " " + st.get("IDE.REG.NBR") + " of " + st.get("IDE.REG.DAT"));
    l.add("Assessment: " + st.get("IDE.AST.SER") + " " + st.get("IDE.AST.NBR") + " of " + st.get("IDE.AST.DAT") + "    Receipt: " + st.get("IDE.RCP.NBR"));
    l.add("Lane: " + st.get("PTY.COL.DSC") + "    Amount to pay: " + st.get("FIN.AMT.TBP") + "    Status: " + st.status);
    for (int i = 1; i <= items(st); i++) l.add(item(st, i));
    return l;
  }

  private static String item(Store.Stored st, int i) {
    String p = "ITM." + i + ".";
    return "Item " + i + ": " + st.get(p + "TAR.HSC.NB1") + " " + st.get(p + "GDS.DSC") + ", " + st.get(p + "PCK.NBR") + " packages, " + st.get(p + "VIT.WGT.GRS") + " kg, tax " + st.get(p + "TAX.AMT");
  }

  private static int items(Store.Stored st) {
    int n = 0;
    for (String k : st.content.keySet()) if (k.matches("ITM\\.\\d+\\..*")) n = Math.max(n, Integer.parseInt(k.split("\\.")[1]));
    return n;
  }

  /** True when a B/L of the declaration's items waits for its release by the carrier's agent. */
  private static boolean pendingWaybill(Store.Stored st) {
    for (Map.Entry<String, Object> e : st.content.entrySet())
      if (e.getKey().matches("ITM\\.\\d+\\.LNK\\.TPT") && Tables.find("pending_waybills", 0, Store.text(e.getValue())) != null) return true;
    return false;
  }

  private static BigDecimal decimal(String s) {
    try {
      return new BigDecimal(s.trim());
    } catch (NumberFormatException e) {
      return BigDecimal.ZERO;
    }
  }

  private static String year(Object date) { return date instanceof Date ? new SimpleDateFormat("yyyy").format((Date) date) : ""; }

  private static DataSet answer(String name, Object value) {
    DataSet a = new DataSet();
    a.add(name).tryToSetContent(value);
    return a;
  }
}
