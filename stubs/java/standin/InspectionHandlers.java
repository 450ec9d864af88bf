/* Stand-in for the customs server: the events about inspection acts and their declarations, and storing an act. */
package standin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.rules.DocumentRead_Item;

final class InspectionHandlers {
  static final String ACT = "un.asybrk B_Inspection_Act";
  /** The client's declaration document, that the server's declarations are read into. */
  private static final String SAD_CLASS = "un.broker.asysad.D_asysad";

  private InspectionHandlers() {
  }

  static void register(Server s) {
    s.register(8678, (doc, in) -> answer("DAT", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date())));
    s.register(8704, (doc, in) -> {
      for (String[] r : Tables.rows("INSP_SEG_FLD"))
        if (r[0].equalsIgnoreCase(in.de("SEG").getString("")) && r[1].equalsIgnoreCase(in.de("FLD").getString(""))) return answer("DOM", r[2]);
      return null;
    });
    // The signed-in user's offices and role.
    s.register(2578, (doc, in) -> {
      String[] u = Users.current();
      DataSet a = answer("USR_AUTHORIZED_CUOS", u.length > 3 ? u[3] : "");
      a.add("USR_ROLE").tryToSetContent(u[2]);
      return a;
    });
    // The declaration that the keys name as stored now (CURRENT) and before its last change
    // (PREVIOUS, the same document when it never changed), each in the declaration's document.
    s.register(3049, (doc, in) -> {
      Store.Stored sad = s.getStore().find(DeclarationHandlers.BINDER, in);
      if (sad == null) return null;
      DataSet a = answer("CURRENT", declaration(sad));
      a.add("PREVIOUS").tryToSetContent(sad.previous == null ? a.de("CURRENT").getContent() : declaration(sad.previous));
      return a;
    });
    // Open queries of the declaration: query rows of its act that have no response yet.
    s.register(3100, (doc, in) -> {
      Store.Stored act = s.getStore().find(ACT, actKeys(Store.flatten(doc), "IDE.REG"));
      int open = 0;
      if (act != null)
        for (String p : act.content.keySet())
          if (p.matches("QINF\\.\\d+\\.QRY\\.INF") && act.get(p.replace(".QRY.", ".RSE.")).isEmpty()) open++;
      DataSet a = answer("FOUND_QUERY_NO_RESPONSE", open);
      if (act != null) a.addData(actKeys(act.content, "SAD.REG"));
      return a;
    });
    s.register(3048, (doc, in) -> {
      Store.Stored act = s.getStore().find(ACT, actKeys(Store.flatten(in), "IDE.REG"));
      if (act == null) return null;
      DataSet a = new DataSet();
      a.tryToSetContent(new DocumentRead_Item(0, actKeys(act.content, "SAD.REG")));
      return a;
    });
    s.registerOperations(ACT, (doc, op, store) -> {
      if (op.getName().equals("Store")) {
        Map<String, Object> m = Store.flatten(doc);
        m.keySet().removeIf(p -> p.matches("(FTMP|ITMP|QTMP)\\..*"));
        DataSet keys = actKeys(m, "SAD.REG");
        store.put(ACT, "Stored", m, store.find(ACT, keys));
      }
      return new DataSet();
    });
  }

  /**
   * The keys of an inspection act (office, declaration's registration serial, number, date), from
   * an act's or a declaration's values; reg names where they hold the registration.
   */
  static DataSet actKeys(Map<String, Object> values, String reg) {
    DataSet k = new DataSet("keys", null);
    k.seg("IDE").seg("CUO").add("COD").tryToSetContent(values.get("IDE.CUO.COD"));
    DataSet r = k.seg("SAD").seg("REG");
    for (String f : new String[] {"SER", "NBR", "DAT"}) r.add(f).tryToSetContent(values.get(reg + "." + f));
    return k;
  }

  private static Document declaration(Store.Stored s) throws ReflectiveOperationException {
    Document d = (Document) Class.forName(SAD_CLASS).getDeclaredConstructor().newInstance();
    Store.fill(d, s.content);
    return d;
  }

  private static DataSet answer(String name, Object value) {
    DataSet a = new DataSet();
    a.add(name).tryToSetContent(value);
    return a;
  }
}
