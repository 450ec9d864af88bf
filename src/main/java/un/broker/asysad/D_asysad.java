package un.broker.asysad;

import java.util.function.Supplier;

import so.i18n.IntlObj;
import so.kernel.core.AbstractOperation;
import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.SubDataSet;
import so.kernel.core.SubDocument;

import un.broker.sharedUtils.ServerDate;

/**
 * The goods declaration: header, items and their sub data sets, temporary entry areas (TEM) and
 * the operations the rules test.
 */
public class D_asysad extends Document implements C_asysad {

	/** Choices of the valuation working mode VGS.WRK (0, 1, 2). */
	public final String[] vgs_wrk = { lng("Global costs apportioned by value"),
			lng("Global costs apportioned by weight"), lng("Costs item by item") };

	public D_asysad() {
		super("un.asybrk B_asysad");
		decl(ds("keys"), "instanceId");
		DataSet n = ds("normal");
		decl(n, "LNG LCT ADM IID FLGSELAFTASS FLGGSEL EMAIL_ITM_ADMIN_LIST EMAIL_ITM_ADMIN_USR_LIST"
				+ " IDE: CUO.COD CUO.NAM TYP.SAD TYP.PRC REG.SER REG.NBR REG.DAT AST.SER AST.NBR AST.DAT MAN BAR PST.NBR RCP.NBR"
				+ " DEC: COD NAM FLG REF.YER REF.NBR AST: RYR AYR"
				+ " CMP: CON.COD CON.NAM EXP.COD EXP.NAM FIS.COD FIS.NAM"
				+ " GEN: CTY.DES.COD CTY.EPT.COD CTY.FLT CTY.TRD"
				+ " TPT: LOC SBL CTF CUO.COD TOD.COD TOD.PLC MOT.BRD.COD MOT.BRD.CTY MOT.BRD.NAM MOT.DPA.CTY MOT.DPA.NAM"
				+ " PTY: WDE PAG OAS FRM.TOT NBR.ITM NBR.PCK COL.IND COL.DSC COL.ORG"
				+ " FIN: ACC AMT.DTY AMT.TBP SSAD: PTF PAY.BNK PAY.CHG PAY.REF PAY.TND PAY.TYP"
				+ " WHS: COD TIM RLS: FLG POR: NBR YER VGS: DCU CST CIF WRK WGT.GRS"
				+ " TEM: COD DAT SER RNB ART ARC NB1 NB2 NB5 N1C N2C CTY HSC PRV DS3 SP1 SP2 CTC EXT MK1 TYP"
				+ " NBR NBRI NBRR NET NETI NETR QTY QTYI QTYR VLU VLC"
				+ " CTN.IDT CTN.IDT1 CTN.ITN CTN.TYP CTN.FUL CTN.WTC CTN.GDS CTN.PKG.TYP CTN.PKG.NBR CTN.PKG.WGT"
				+ " VEH.CHA VEH.ITM VEH.LIC VEH.ENG.NBR VEH.ENG.CAP");
		decl(n.ds("TEM").seg("ATD"), DS_Att.FIELDS + " RNK");
		valLines(n.ds("VGS"));
		// Verifying the general invoice amount (an item added or deleted, an import) redoes the totals.
		n.ds("VGS").ds("INV").ds("AMT").de("FCX").addRule(R_VAL_ComputeTotal.sharedInstance(), KernelEventConstants.DATA_VERIFY);
		new KNumberedSubDataSet("ITM", n, DS_Itm::new);
		new KNumberedSubDataSet("SPL", n, DS_Atchdoc::new);
		new KNumberedSubDataSet("CTN", n, DS_Ctn::new);
		new KNumberedSubDataSet("VEH", n, DS_Vehicle::new);
		new EntrySet("LIN", n, DS_LoadingList::new, DS_LoadingList.FIELDS);
		new KNumberedSubDataSet("INT", n, rows("ARC IDE.CUO.COD IDE.REG.SER IDE.REG.NBR IDE.REG.DAT TAR.HSC.ART TAR.HSC.NB1"
				+ " TAR.HSC.NB2 TAR.HSC.NB5 GDS.ORG.CTY PCK.NBR PCP.NBR SUP.QTY SPP.QTY VIT.WGT.NET VIP.WGT.NET VAL.PRC VAL.CUR"));
		new KNumberedSubDataSet("REL", n, rows(""));

		// Start operations open the document; they send nothing to the server.
		for (String s : new String[] { "New", "Retrieve", "View", "Control Results", "Post audit", "Release Order (selectivity)" })
			operations.add(new AbstractOperation(-1 - operations.size(), s));
		String[] ops = { "270 Store draft", "272 Update stored", "275 Store", "276 Register", "273 Register modified",
				"271 Register for inspection", "274 Register with manifest", "259 Assess", "278 Register and assess",
				"280 Assess after inspection", "281 Assess direct", "297 Assess direct (validated)",
				"283 Amend registered", "324 Modify assessed (post entry)", "382 Validate queried declaration",
				"359 Validate query response", "286 Re-route to red lane", "287 Re-route to yellow lane",
				"288 Re-route to green lane", "289 Re-route to blue lane", "290 Re-route to query lane",
				"261 Cancel", "266 Delete", "267 Delete registered", "298 Clear", "354 Release order",
				"351 Partial exit", "352 Total exit", "355 Exit confirmation", "5822 Export to PCA" };
		for (String o : ops) {
			int sp = o.indexOf(' ');
			addOperation(Integer.parseInt(o.substring(0, sp)), o.substring(sp + 1));
		}
	}

	/** A declaration without a working date gets the server's date when it is opened. */
	public void startOperation(String operationName, DataSet keys) {
		super.startOperation(operationName, keys);
		if (ds("PTY").de("WDE").getContent() == null) {
			ServerDate today = new ServerDate();
			today.initServerDate(this, null);
			ds("PTY").de("WDE").tryToSetContent(new java.util.Date(today.getTime()));
			ds("PTY").de("WDE").changeOriginalContent();
		}
	}

	/** Import flow (flow 1), as opposed to export. */
	public boolean isImport() {
		return sadUtil.getSADFlow(this) == 1;
	}

	/** True when the valuation working mode VGS.WRK, a number or the page's choice of vgs_wrk, is the given one (empty reads as 0). */
	public boolean isVal_Wrk(int mode) {
		int chosen = java.util.Arrays.asList(vgs_wrk).indexOf(ds("VGS").de("WRK").getContent());
		return (chosen >= 0 ? chosen : ds("VGS").de("WRK").getInt(0)) == mode;
	}

	public String getDescription() {
		String reg = (ds("IDE").ds("REG").de("SER").getString("") + " " + ds("IDE").ds("REG").de("NBR").getString("")).trim();
		return lng("Goods declaration") + " " + ds("IDE").ds("CUO").de("COD").getString("") + (reg.isEmpty() ? "" : " " + reg);
	}

	// ---- declaring the structure ----

	/**
	 * Declares space-separated dotted paths below the set: segments as data sets, the last part
	 * as a field. A token "X:" makes the following paths relative to X, up to the next one.
	 */
	public static void decl(DataSet root, String paths) {
		DataSet base = root;
		for (String p : paths.trim().split("\\s+")) {
			if (p.isEmpty()) continue;
			if (p.endsWith(":")) {
				base = root.seg(p.substring(0, p.length() - 1));
				continue;
			}
			DataSet d = base;
			String[] parts = p.split("\\.");
			for (int i = 0; i < parts.length - 1; i++) d = d.seg(parts[i]);
			if (d.getData(parts[parts.length - 1]) == null) new DataField(parts[parts.length - 1], d);
		}
	}

	/** The valuation lines (INV, EFR, ...) of a VGS or VIT segment; each line's national amount follows its amount and rate (R_VAL_Amt). */
	static void valLines(DataSet seg) {
		for (String l : VAL_LINES) {
			decl(seg, l + ": AMT.FCX AMT.NMU CUR.COD CUR.RAT CUR.REF");
			seg.ds(l).ds("AMT").de("FCX").addRule(R_VAL_Amt.sharedInstance(), KernelEventConstants.DATA_CHANGED);
			seg.ds(l).ds("CUR").de("RAT").addRule(R_VAL_Amt.sharedInstance(), KernelEventConstants.DATA_CHANGED);
		}
	}

	/** Makes a row: its rank in keys.RNK and the paths under normal. */
	static <T extends KNumberedSubDocument> T row(T r, String paths) {
		new Rnk(r.ds("keys"));
		decl(r.ds("normal"), paths);
		return r;
	}

	/** A factory of plain rows with these paths. */
	static Supplier<KNumberedSubDocument> rows(String paths) {
		return () -> row(new KNumberedSubDocument(), paths);
	}

	/** A row set with its own entry fields (the line being typed), found by dotted names. */
	static final class EntrySet extends KNumberedSubDataSet {
		private final DataSet entry = new DataSet("ENTRY", null);

		EntrySet(String name, DataSet parent, Supplier<? extends KNumberedSubDocument> rows, String fields) {
			super(name, parent, rows);
			addData(entry);
			decl(entry, fields);
		}

		public Data getData(String name) {
			Data d = super.getData(name);
			return d != null ? d : entry.findData(name);
		}
	}

	/** A row's rank field: reads as the row's place in its set once it is in one. */
	static final class Rnk extends DataField {
		Rnk(DataSet keys) {
			super("RNK", keys);
		}

		private Object rank() {
			Data row = getParent() == null ? null : getParent().getParent();
			int r = row instanceof SubDocument && row.getParent() instanceof SubDataSet ? ((SubDocument) row).getRankOfDocument() : 0;
			return r > 0 ? Integer.valueOf(r) : content;
		}

		public Object getContent() { return rank(); }

		public String getContentString() { Object o = rank(); return o == null ? null : o.toString(); }

		public Integer getContentInteger() { Object o = rank(); return o instanceof Integer ? (Integer) o : super.getContentInteger(); }

		public Double getContentDouble() { Object o = rank(); return o instanceof Integer ? Double.valueOf((Integer) o) : super.getContentDouble(); }
	}

	static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}
}
