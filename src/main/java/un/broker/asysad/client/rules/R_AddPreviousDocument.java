package un.broker.asysad.client.rules;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.swing.KOptionPane;

import un.broker.asysad.D_asysad;
import un.broker.asysad.client.wimUtils.WarehouseService;
import un.broker.asysad.client.wimUtils.WimUtil;
import un.globalConfig.util.GlobalConfigUtilities;

/**
 * The previous documents page's Search (2063), New (2048) and Refresh (2062, before
 * R_UpdatePreviousDocument). Search asks the server (2063) for the previous declaration's item
 * keyed in the TEM entry and fills the entry with its initial and remaining quantities and its
 * reference value (on a line being updated, its remaining ones); for old stock of a WIM warehouse
 * it fires 8025. New writes the entry off as a new INT line, fills the declaration item of the
 * same number and recomputes the totals.
 */
public class R_AddPreviousDocument extends Rule {

	/** The TEM keys of the previous declaration's item. */
	private static final String[] KEYS = { "COD", "DAT", "SER", "RNB", "ART" };

	/** TEM fields filled from the server's answer. */
	private static final String[] FOUND = { "NB1", "NB2", "NB5", "CTY", "DS3", "SP1", "SP2", "EXT", "QTYI", "QTYR", "NETI",
			"NETR", "VLU" };

	/** INT line path, TEM field. */
	private static final String[][] LINE = { { "IDE.CUO.COD", "COD" }, { "IDE.REG.DAT", "DAT" }, { "IDE.REG.SER", "SER" },
			{ "IDE.REG.NBR", "RNB" }, { "TAR.HSC.ART", "ART" }, { "TAR.HSC.NB1", "NB1" }, { "TAR.HSC.NB2", "NB2" },
			{ "TAR.HSC.NB5", "NB5" }, { "GDS.ORG.CTY", "CTY" }, { "PCK.NBR", "NBR" }, { "PCP.NBR", "NBRR" },
			{ "SUP.QTY", "QTY" }, { "SPP.QTY", "QTYR" }, { "VIT.WGT.NET", "NET" }, { "VIP.WGT.NET", "NETR" },
			{ "VAL.PRC", "VLU" }, { "VAL.CUR", "VLC" } };

	private D_asysad doc;

	public R_AddPreviousDocument(D_asysad doc) {
		this.doc = doc;
	}

	public void apply(KernelEvent e) {
		if (e.getID() == 2063)
			search(e);
		// New, and Refresh of a line taken for update, on an entry not yet searched search it first.
		else if ((doc.ds("TEM").de("QTYI").getContent() != null || search(e)) && e.getID() == 2048)
			add(e);
	}

	/** Fills TEM from the previous declaration's item; false (the event consumed) when it is not found. */
	private boolean search(KernelEvent e) {
		DataSet tem = doc.ds("TEM");
		DataSet in = new DataSet();
		for (String k : KEYS) {
			if (tem.de(k).getString("").trim().isEmpty())
				return refuse(e, "Please input the previous declaration and its item number");
			in.add(k).tryToSetContent(tem.de(k).getContent());
		}
		TransactionEvent te = doc.applyMiddleEvent(2063, in);
		DataSet r = te.getResult();
		if (te.getException() != null || r == null)
			return refuse(e, "System error: Server exception in rule R_AddPreviousDocument");
		if (r.de("ERR") != null)
			return refuse(e, r.de("ERR").getString(""));
		for (String f : FOUND)
			tem.de(f).tryToSetContent(r.de(f).getContent());
		tem.de("NBRI").tryToSetContent((int) r.de("NBRI").getDouble(0));
		tem.de("NBRR").tryToSetContent((int) r.de("NBRR").getDouble(0));
		tem.de("PRV").tryToSetContent(r.de("NB1").getString("") + r.de("NB2").getString(""));
		tem.de("HSC").tryToSetContent(tem.de("PRV").getContent());
		tem.de("CTC").tryToSetContent(r.de("CTY").getContent());
		// A new entry writes the whole remainder off (a line being updated keeps its figures); the
		// value goes with the quantity.
		for (String f : new String[] { "NBR", "NET", "QTY" })
			if (tem.de(f).getContent() == null)
				tem.de(f).tryToSetContent(tem.de(f + "R").getContent());
		double qtyI = r.de("QTYI").getDouble(0), qty = tem.de("QTY").getDouble(0);
		BigDecimal val = r.de("VAL").getBigDecimal(BigDecimal.ZERO);
		tem.de("VLC").tryToSetContent(qtyI <= 0 || qty >= qtyI ? val.doubleValue()
				: val.multiply(BigDecimal.valueOf(qty)).divide(BigDecimal.valueOf(qtyI), 2, RoundingMode.HALF_UP).doubleValue());

		// Stock entered before the warehouse joined WIM gets its inward inventory (8025).
		String whs = doc.ds("WHS").de("COD").getString("").trim();
		WarehouseService service = new WarehouseService();
		if (WimUtil.checkForOldStockGeneration(doc) && service.isOldStockGenerationEnabled(whs)) {
			Date start = service.getWarehouseStartDate(whs);
			Object reg = r.de("REG_DAT").getContent();
			if (start != null && reg instanceof Date && ((Date) reg).before(start))
				doc.fire(new KernelEvent(tem, 8025));
		}
		return true;
	}

	/** Writes the TEM entry off as a new INT line and fills the item of that number. */
	private void add(KernelEvent e) {
		DataSet tem = doc.ds("TEM");
		double qtyR = tem.de("QTYR").getDouble(0), netR = tem.de("NETR").getDouble(0);
		double qty = tem.de("QTY").getDouble(0), net = tem.de("NET").getDouble(0);
		if (qtyR <= 0 || netR <= 0) {
			refuse(e, "Not enough quantities remaining.");
			return;
		}
		if (tem.de("NBR").getContent() == null || qty <= 0 || net <= 0) {
			refuse(e, "Current declaration Packages, Net Weight and Supp Unit, Input required");
			return;
		}
		if (qtyR < qty || netR + 0.01 < net) {
			refuse(e, qtyR < qty ? "Not enough Sup. Unit remaining." : "Not enough mass remaining.");
			return;
		}
		KNumberedSubDataSet lines = (KNumberedSubDataSet) doc.ds("INT");
		for (int i = 1; i <= lines.countDocuments(); i++) {
			boolean same = true;
			for (int k = 0; k < KEYS.length; k++)
				same &= ((DataField) lines.at(i).findData(LINE[k][0])).getString("").trim().equals(tem.de(KEYS[k]).getString("").trim());
			if (same) {
				refuse(e, "This previous declaration item is already written off on this declaration");
				return;
			}
		}

		int rnk = lines.countDocuments() + 1;
		DataSet line = lines.addDocument();
		line.de("ARC").tryToSetContent(rnk);
		for (String[] p : LINE)
			((DataField) line.findData(p[0])).tryToSetContent(tem.de(p[1]).getContent());

		KNumberedSubDataSet items = (KNumberedSubDataSet) doc.ds("ITM");
		if (items.countDocuments() < rnk)
			doc.fire(new KernelEvent(doc, 1025));
		while (items.countDocuments() < rnk)
			items.addDocument();
		DataSet itm = items.at(rnk);
		itm.ds("TAR").ds("HSC").de("NB1").tryToSetContent(tem.de("NB1").getContent());
		itm.ds("TAR").ds("HSC").de("NB2").tryToSetContent(tem.de("NB2").getContent());
		itm.ds("TAR").ds("HSC").de("NB5").tryToSetContent(tem.de("NB5").getContent());
		itm.ds("GDS").ds("ORG").de("CTY").tryToSetContent(tem.de("CTY").getContent());
		itm.ds("GDS").de("DS3").tryToSetContent(tem.de("DS3").getContent());
		// An item without procedure codes takes item 1's.
		for (String f : new String[] { "EXT", "NAT" })
			if (itm.ds("TAR").ds("PRC").de(f).getString("").isEmpty())
				itm.ds("TAR").ds("PRC").de(f).tryToSetContent(items.at(1).ds("TAR").ds("PRC").de(f).getContent());
		// As on Refresh: the net mass is also the gross mass, and the written-off figures are locked.
		String[][] locked = { { "PCK.NBR", "NBR" }, { "VIT.WGT.GRS", "NET" }, { "VIT.WGT.NET", "NET" } };
		for (String[] p : locked) {
			((DataField) itm.findData(p[0])).tryToSetContent(tem.de(p[1]).getContent());
			((DataField) itm.findData(p[0])).setEnabled(false);
		}
		KNumberedSubDataSet sup = (KNumberedSubDataSet) itm.ds("TAR").ds("SUP");
		sup.at(1).de("QTY").tryToSetContent(qty);
		sup.at(1).de("QTY").setEnabled(false);
		// Supplementary values above 1 are the previous item's totals: this line takes its share.
		String[] sp = { "SP1", "SP2" };
		for (int i = 0; i < 2; i++) {
			if (tem.de(sp[i]).getString("").isEmpty())
				continue;
			double v = tem.de(sp[i]).getDouble(0), qtyI = tem.de("QTYI").getDouble(0);
			sup.at(i + 2).de("QTY").tryToSetContent(v > 1 && qtyI > 0 ? R_UpdatePreviousDocument.roundMe(v / qtyI * qty, 2) : v);
		}
		itm.ds("VIT").ds("INV").ds("AMT").de("FCX").tryToSetContent(GlobalConfigUtilities.getBigDecimal(tem.de("VLC"), "NMU", BigDecimal.ZERO));
		itm.ds("VIT").ds("INV").ds("AMT").de("FCX").changeOriginalContent();

		sumDeclaration(doc);
		// The next entry starts empty, on the same previous declaration.
		for (String f : new String[] { "ART", "ARC", "NBR", "NET", "QTY", "VLC", "NBRI", "PRV", "HSC", "CTC" })
			tem.de(f).tryToSetContent(null);
		for (String f : FOUND)
			tem.de(f).tryToSetContent(null);
		tem.de("NBRR").tryToSetContent(null);
	}

	/**
	 * Totals the invoice amounts and packages of the items that previous documents are written off
	 * to (as many as INT lines) into the header, CIF in the national currency; the header is left
	 * as it is when the last of them has no procedure code.
	 */
	public void sumDeclaration(D_asysad doc) {
		KNumberedSubDataSet items = (KNumberedSubDataSet) doc.ds("ITM");
		int nbrItm = Math.min(((KNumberedSubDataSet) doc.ds("INT")).countDocuments(), items.countDocuments());
		if (nbrItm == 0 || items.at(nbrItm).ds("TAR").ds("PRC").de("EXT").getString("").isEmpty())
			return;
		BigDecimal sumAmtFcx = BigDecimal.ZERO;
		int sumPckNbr = 0;
		for (int i = 1; i <= nbrItm; i++) {
			sumAmtFcx = sumAmtFcx.add(GlobalConfigUtilities.getBigDecimal(items.at(i).ds("VIT").ds("INV").ds("AMT").de("FCX"), "NMU", BigDecimal.ZERO));
			sumPckNbr += items.at(i).ds("PCK").de("NBR").getInt(0);
		}
		doc.ds("PTY").ds("NBR").de("PCK").tryToSetContent(sumPckNbr);
		doc.ds("TPT").ds("TOD").de("COD").tryToSetContent("CIF");
		doc.ds("VGS").ds("INV").ds("AMT").de("FCX").tryToSetContent(sumAmtFcx);
		doc.ds("VGS").ds("INV").ds("CUR").de("COD").tryToSetContent(Document.getClientProperty(".config.NonCommercial.CUR"));
	}

	/** Tells the user why, consumes the event; false. */
	private boolean refuse(KernelEvent e, String message) {
		KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng(message));
		e.consume();
		return false;
	}

	private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}
}
