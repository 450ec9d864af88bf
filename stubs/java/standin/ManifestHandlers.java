/*
 * Stand-in for the customs server: manifests and B/Ls (3045, 3099, B/L write-off check 3082,
 * vehicle chassis 101227), companies (1029), tariff (1030) and the users' simplified-declaration
 * rights (4125), answered from stubs/data/tables MANIFEST, BOL, BOL_VEH, COMPANY, UN_TAR_TAB, SSAD_USER.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import so.kernel.core.DataSet;
import so.kernel.core.rules.DocumentRead_Item;

final class ManifestHandlers {
  private static final String[] KEYS = {"IDE.CUO.COD", "GEN.REG.YEA", "GEN.REG.NBR"};

  private ManifestHandlers() {
  }

  static void register(Server s) {
    s.register(3045, (doc, in) -> {
      String[] bol = bol(in);
      if (bol == null) return null;
      DataSet keys = new DataSet("keys", null);
      for (String k : new String[] {KEYS[0], KEYS[1], KEYS[2], "IDE.REF"}) put(keys, k, cell(bol, "BOL", k));
      return read(readType(bol), keys);
    });
    s.register(3099, (doc, in) -> {
      String[] bol = bol(in);
      if (bol == null) return null;
      DataSet b = new DataSet();
      String[] man = manifest(bol[0], bol[1], bol[2]), names = Tables.columns("MANIFEST");
      for (int i = 0; i < names.length; i++) if (!names[i].equals("STATUS")) put(b, names[i], i == 4 ? Store.value("D:" + man[i]) : man[i]);
      names = Tables.columns("BOL");
      for (int i = 0; i < names.length; i++)
        if (!names[i].equals("STATUS")) put(b, names[i], names[i].matches("BOL.OPE.(PKA|WGA)") ? (Object) Double.valueOf(bol[i]) : bol[i]);
      return read(readType(bol), b);
    });
    s.register(3082, (doc, in) -> writeOffCheck(s.getStore(), in));
    s.register(101227, (doc, in) -> {
      String cuo = in.de("CUO").getString(""), yea = in.de("YER").getString(""), nbr = in.de("NBR").getString("");
      String ref = in.de("REF").getString("").trim(), cha = in.de("CHA").getString("").trim();
      String[] man = manifest(cuo, yea, nbr);
      Object[] res = {cuo, yea, nbr, ref, null, null, null, null, null, man == null ? null : Store.value("D:" + man[4])};
      for (String[] v : Tables.rows("BOL_VEH"))
        if (v[0].equals(cuo) && v[1].equals(yea) && v[2].equals(nbr) && v[3].equals(ref) && v[4].equals(cha)) {
          res[5] = v[5];
          res[6] = v[6];
          res[8] = v[4];
        }
      DataSet a = new DataSet();
      a.add("RES").tryToSetContent(res);
      return a;
    });
    s.register(1029, (doc, in) -> {
      String[] c = Tables.find("COMPANY", 0, in.de("COD").getString("").trim());
      DataSet a = new DataSet();
      if (c != null) {
        a.add("NAM").tryToSetContent(c[1]);
        a.add("STA").tryToSetContent(Boolean.valueOf("Y".equals(c[2])));
      }
      return a;
    });
    s.register(1030, (doc, in) -> {
      String pr2 = in.de("TAR_PR2").getContent() == null ? null : in.de("TAR_PR2").getString("");
      DataSet a = new DataSet();
      for (String[] t : Tables.rows("UN_TAR_TAB"))
        if (t[0].equals(in.de("HS6_COD").getString("")) && t[1].equals(in.de("TAR_PR1").getString("")) && (pr2 == null || t[2].equals(pr2))) {
          a.add("DSC").tryToSetContent(t[3]);
          a.add("UM1").tryToSetContent(t[4]);
          a.add("UM2").tryToSetContent(t.length > 5 ? t[5] : "");
          break;
        }
      return a;
    });
    s.register(4125, (doc, in) -> {
      String[] u = Tables.find("SSAD_USER", 0, String.valueOf(in.getContent()));
      DataSet a = new DataSet();
      if (u == null) return a;
      a.add("Owner declarant").tryToSetContent(u[1]);
      a.add("PERMIT_SSAD").tryToSetContent(u[2]);
      a.add("OFFICE_SSAD").tryToSetContent(u[3]);
      a.add("LOCATION_SSAD").tryToSetContent(u[4]);
      return a;
    });
  }

  /**
   * The write-off check of the declaration's B/Ls (BLS: reference -> rows {line, package code,
   * packages, gross mass, item}) against the manifest MAN: MAN when the manifest is unknown, PST
   * when an assessed declaration (TYP 1) is not on the server, else ERR {code, reference[, package]}
   * with the codes of the declaration's B/L write-off errors (0 when the B/L passes).
   */
  @SuppressWarnings("unchecked")
  private static DataSet writeOffCheck(Store store, DataSet in) {
    DataSet a = new DataSet();
    DataSet m = un.kernel.util.AWUtil.decodeManifest(in.de("MAN").getString(""), in.de("CUO").getString(""));
    String[] man = m.ds("IDE") == null ? null : manifest(m.de("IDE.CUO.COD").getString(""), m.de("GEN.REG.YEA").getString(""), m.de("GEN.REG.NBR").getString(""));
    if (man == null) {
      a.add("MAN").tryToSetContent(in.de("MAN").getContent());
      return a;
    }
    if (in.de("TYP").getInt(0) == 1) {
      DataSet keys = new DataSet(), ide = in.ds("IDE");
      put(keys, "IDE.CUO.COD", ide.ds("CUO").de("COD").getContent());
      for (String k : new String[] {"SER", "NBR"}) put(keys, "IDE.REG." + k, ide.ds("REG").de(k).getContent());
      if (store.find(DeclarationHandlers.BINDER, keys) == null) {
        a.add("PST").tryToSetContent(in.de("REF").getContent());
        return a;
      }
    }
    int flow = in.de("FLW").getInt(2);
    List<Object[]> errors = new ArrayList<>();
    for (Map.Entry<String, List<Object[]>> e : ((Map<String, List<Object[]>>) in.de("BLS").getContent()).entrySet()) {
      String ref = e.getKey();
      String[] bol = bol(man[0], man[1], man[2], ref);
      String code = "0";
      double pck = 0, grs = 0;
      for (Object[] r : e.getValue()) {
        pck += ((Number) r[2]).doubleValue();
        grs += ((Number) r[3]).doubleValue();
      }
      if (bol == null) code = "1";
      else if (!"Registered".equals(man[3])) code = "8";
      else if (!man[0].equals(in.de("CUO").getString(""))) code = "11";
      else if (readType(bol) == 3) code = "13";
      else if ("MAB".equals(cell(bol, "BOL", "BOL.TYP.COD"))) code = "12";
      else if (flow == 1 && "22".equals(cell(bol, "BOL", "BOL.NAT"))) code = "6";
      else if (flow == 0 && !"22".equals(cell(bol, "BOL", "BOL.NAT"))) code = "7";
      else if (Double.parseDouble(cell(bol, "BOL", "BOL.OPE.PKA")) <= 0) code = "2";
      else if (pck > Double.parseDouble(cell(bol, "BOL", "BOL.OPE.PKA"))) code = "4";
      else if (grs > Double.parseDouble(cell(bol, "BOL", "BOL.OPE.WGA"))) code = "5";
      if (bol != null && code.equals("0"))
        for (Object[] r : e.getValue())
          if (!r[1].equals(cell(bol, "BOL", "BOL.PCK.COD"))) errors.add(new Object[] {"9", ref, r[1]});
      errors.add(new Object[] {code, ref});
    }
    a.add("ERR").tryToSetContent(new ArrayList<>(errors));
    return a;
  }

  /** The B/L that the manifest keys and IDE.REF of the input name, or null. */
  private static String[] bol(DataSet in) {
    DataSet ide = in.ds("IDE"), reg = in.ds("GEN") == null ? null : in.ds("GEN").ds("REG");
    if (ide == null || reg == null || ide.ds("CUO") == null || ide.de("REF") == null) return null;
    return bol(ide.ds("CUO").de("COD").getString(""), reg.de("YEA").getString(""), reg.de("NBR").getString(""), ide.de("REF").getString("").trim());
  }

  private static String[] bol(String cuo, String yea, String nbr, String ref) {
    for (String[] b : Tables.rows("BOL")) if (b[0].equals(cuo) && b[1].equals(yea) && b[2].equals(nbr) && b[3].equals(ref)) return b;
    return null;
  }

  private static String[] manifest(String cuo, String yea, String nbr) {
    for (String[] r : Tables.rows("MANIFEST")) if (r[0].equals(cuo) && r[1].equals(yea) && r[2].trim().equals(nbr.trim())) return r;
    return null;
  }

  /** The read type of a B/L: 3 when its status makes the server refuse it. */
  private static int readType(String[] bol) { return "Blocked".equals(cell(bol, "BOL", "STATUS")) ? 3 : 0; }

  private static String cell(String[] row, String table, String column) {
    return row[java.util.Arrays.asList(Tables.columns(table)).indexOf(column)];
  }

  /** Puts the value at the dotted path, making the segments on the way. */
  private static void put(DataSet ds, String path, Object value) {
    String[] p = path.split("\\.");
    for (int i = 0; i < p.length - 1; i++) ds = ds.seg(p[i]);
    ds.add(p[p.length - 1]).tryToSetContent(value);
  }

  private static DataSet read(int type, DataSet ds) {
    DataSet r = new DataSet();
    r.tryToSetContent(new DocumentRead_Item(type, ds));
    return r;
  }
}
