/*
 * Stand-in for the customs server: the events about a declaration's attached documents, value
 * declarations and licences (11117 scanned document, 1003035 LPCO, 6582 / 17579 value
 * declaration, 0x18b04 licence balance), answered from the tables SCAN_DOC, LPCO, VAL_DEC, LICENCE.
 */
package standin;

import java.math.BigDecimal;

import so.kernel.core.DataSet;
import so.kernel.core.rules.DocumentRead_Item;

final class AttachmentHandlers {
  private AttachmentHandlers() {
  }

  static void register(Server s) {
    // The scan of an attached document: its instance id, or an answer without it when none is uploaded.
    s.register(11117, (doc, in) -> {
      DataSet scn = in.ds("SCN"), a = new DataSet();
      for (String[] r : Tables.rows("SCAN_DOC"))
        if (r[0].equals(text(scn, "DEC")) && r[1].equals(text(scn, "COD")) && r[2].equals(text(scn, "REF")) && r[3].equals(text(scn, "DAT")))
          a.add("instanceId").tryToSetContent(r[4]);
      return a;
    });
    s.register(1003035, (doc, in) -> {
      String[] r = Tables.find("LPCO", 0, text(in.ds("LIC"), "NBR"));
      DataSet a = new DataSet();
      a.add("LPCO_INSTANCE_ID").tryToSetContent(r == null ? null : r[1]);
      return a;
    });
    s.register(6582, (doc, in) -> valueDeclaration("C75", in.ds("C75").ds("REF")));
    s.register(17579, (doc, in) -> valueDeclaration("VDF", in.ds("VDF").ds("REF")));
    // A licence of that number and type for the company, tariff and origin: expiry, unit, balance.
    s.register(0x18b04, (doc, in) -> {
      DataSet lic = in.ds("LIC"), a = new DataSet();
      for (String[] r : Tables.rows("LICENCE")) {
        if (!r[0].equals(text(lic, "NBR")) || !r[1].equals(text(lic, "TYP")) || !any(r[2], text(lic, "CMP_COD"))
            || !text(lic, "TAR").startsWith(r[3]) || !any(r[4], text(lic, "CTY"))) continue;
        a.add("EXT_DAT").tryToSetContent(Store.value("D:" + r[5]));
        a.add("ITM_UOM").tryToSetContent(r[6]);
        DataSet q = a.seg("normal").seg("LIC");
        q.add("QTY_BEG").tryToSetContent(new BigDecimal(r[7]));
        q.add("QTY_OUT").tryToSetContent(new BigDecimal(r[8]));
        break;
      }
      return a;
    });
  }

  /** The value declaration of that type, number and date as a read item (seller, keys), or null. */
  private static DataSet valueDeclaration(String typ, DataSet ref) {
    for (String[] r : Tables.rows("VAL_DEC")) {
      if (!r[0].equals(typ) || !r[1].equals(text(ref, "NBR")) || !r[2].equals(text(ref, "DAT"))) continue;
      DataSet item = new DataSet();
      item.add("SEL_COD").tryToSetContent(r[4]);
      item.add("SEL_NAM").tryToSetContent(r[5]);
      item.add("SEL_ADR").tryToSetContent(r[6].replace(';', '\n'));
      item.seg("keys").add("instanceId").tryToSetContent(r[3]);
      DataSet a = new DataSet();
      a.tryToSetContent(new DocumentRead_Item(1, item));
      return a;
    }
    return null;
  }

  private static boolean any(String row, String value) {
    return row.isEmpty() || row.equals(value);
  }

  private static String text(DataSet ds, String field) {
    return ds == null || ds.de(field) == null ? "" : Store.text(ds.de(field).getContent());
  }
}
