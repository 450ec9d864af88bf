/* Stand-in for the customs server: the events that the item-selection document sends. */
package standin;

import java.util.List;

import so.kernel.core.DataSet;

final class ItemSelectionHandlers {
  /** The lane names of the item selection's lane codes 0 to 5. */
  private static final String[] LANES = {"Green", "Blue", "Yellow", "Red", "Query", "None"};
  private ItemSelectionHandlers() {
  }

  /** The stored declaration named by the selection's SAD part (office, code, number, year). */
  static Store.Stored declaration(Store store, DataSet sad) {
    DataSet keys = new DataSet();
    keys.seg("IDE").seg("CUO").add("COD").tryToSetContent(sad.de("CUO").getContent());
    keys.seg("DEC").add("COD").tryToSetContent(sad.de("DEC").getContent());
    keys.ds("DEC").seg("REF").add("NBR").tryToSetContent(sad.de("NBR").getContent());
    keys.ds("DEC").ds("REF").add("YER").tryToSetContent(sad.de("YEA").getContent());
    return store.find("un.asybrk B_asysad", keys);
  }

  static void register(Server s) {
    s.register(2024, (doc, in) -> {
      DataSet out = new DataSet();
      out.add("ERR");
      Store.Stored sad = declaration(s.getStore(), in.ds("SAD"));
      if (sad == null || sad.get("IDE.REG.NBR").isEmpty()) {
        out.add("PDF");
        out.de("ERR").tryToSetContent("NOT_REGISTERED");
        return out;
      }
      String lane = in.ds("SAD").de("LAN").getString(sad.get("PTY.COL.IND"));
      out.add("PDF").tryToSetContent(Pdf.make("Examiner details", List.of(
          "Office: " + sad.get("IDE.CUO.COD"),
          "Declarant: " + sad.get("DEC.COD") + "  reference " + sad.get("DEC.REF.YER") + " " + sad.get("DEC.REF.NBR"),
          "Registration: " + sad.get("IDE.REG.SER") + " " + sad.get("IDE.REG.NBR") + " of " + sad.get("IDE.REG.DAT"),
          "Lane: " + lane,
          "Examiner: " + Users.current()[1])));
      return out;
    });
    s.registerOperations("un.asybrk B_AdmItmSel", (doc, op, store) -> {
      Store.Stored sad = declaration(store, doc.ds("SAD"));
      if (sad == null) throw new IllegalArgumentException("Declaration not found");
      String lane = doc.ds("SAD").de("LAN").getString("");
      sad.content.put("PTY.COL.IND", lane);
      sad.content.put("PTY.COL.DSC", lane.isEmpty() ? "" : LANES[Integer.parseInt(lane)]);
      return new DataSet();
    });
  }
}
