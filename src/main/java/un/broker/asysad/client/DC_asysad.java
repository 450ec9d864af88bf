package un.broker.asysad.client;

import java.text.MessageFormat;
import java.util.Date;

import so.i18n.IntlObj;
import so.kernel.client.ClientHTVerifier;
import so.kernel.core.DataField;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.Rule;

import un.broker.asysad.D_asysad;

/** Client definitions of the declaration: the reference-data rules of its items. */
public class DC_asysad {

	/** Item fields checked against a reference table: data path, table, its code column. */
	static final String[][] ITEM_REFERENCES = { { "PCK.TYP.COD", "UN_PKG_TAB", "PKG_COD" },
			{ "TAR.SUP.1.COD", "UN_UOM_TAB", "UOM_COD" }, { "TAR.SUP.2.COD", "UN_UOM_TAB", "UOM_COD" },
			{ "TAR.SUP.3.COD", "UN_UOM_TAB", "UOM_COD" }, { "TAR.HSC.NB1", "UN_TAR_TAB", "HS6_COD" } };

	/**
	 * Binds to the item's coded fields the rule that finds their code in its reference table; with
	 * verifyNow the values already there are checked at once.
	 */
	public static void define_ReferenceDataRulesItem(D_asysad doc, VD_asysad vd, KNumberedSubDocument itm, boolean verifyNow) {
		for (String[] r : ITEM_REFERENCES) {
			DataField f = (DataField) itm.findData(r[0]);
			if (f == null)
				continue;
			f.addRule(new R_ReferenceData(r[1], r[2]), KernelEventConstants.DATA_VERIFY);
			if (verifyNow)
				f.fire(new KernelEvent(f, KernelEventConstants.DATA_VERIFY));
		}
	}

	/** A code must be found in the reference table (a commodity code by its HS6 and first precision). */
	static class R_ReferenceData extends Rule {
		private final String table, column;

		R_ReferenceData(String table, String column) {
			this.table = table;
			this.column = column;
		}

		public void apply(KernelEvent e) {
			DataField f = e.getDataField();
			f.clearMessages(KernelEventConstants.DATA_VERIFY);
			String code = f.getString("").trim();
			if (code.isEmpty())
				return;
			Date date = (Date) f.getDocument().ds("PTY").de("WDE").getContent();
			boolean found = "UN_TAR_TAB".equals(table)
					? code.length() == 8 && ClientHTVerifier.getHTVerifier(f.getDocument()).contains(table, date,
							new String[] { column, "TAR_PR1" }, new Object[] { code.substring(0, 6), code.substring(6) })
					: ClientHTVerifier.getHTVerifier(f.getDocument()).contains(table, date, new String[] { column },
							new Object[] { code });
			if (!found)
				setError(f, MessageFormat.format(lng("Code {0} not found in {1}"), code, table), KernelEventConstants.DATA_VERIFY);
		}
	}

	static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}
}
