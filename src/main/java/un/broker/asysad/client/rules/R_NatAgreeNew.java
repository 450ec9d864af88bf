/*
 * Looks up the national procedure code of the item holding the verified field in UN_CP3_TAB, at
 * the date in PTY.WDE, through the document's table verifier. An event outside an item, or an
 * empty code, ends without a lookup.
 */
package un.broker.asysad.client.rules;

import java.text.MessageFormat;
import java.util.Date;

import so.i18n.IntlObj;
import so.kernel.client.ClientHTVerifier;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.Rule;

import un.broker.asysad.DS_Itm;
import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VD_asysad;

/**
 * Validates an item's national procedure code (TAR.PRC.NAT) in the national procedures table,
 * each time the code, the item's warehouse or its commodity code is verified.
 */
public class R_NatAgreeNew extends Rule {

	private final D_asysad doc;
	private final VD_asysad vd;

	public R_NatAgreeNew(D_asysad doc, VD_asysad vd) {
		this.doc = doc;
		this.vd = vd;
	}

	public void apply(KernelEvent e) {
		DataSet itm = e.getDataField().getAncestor(DS_Itm.class);
		if (itm == null)
			return;
		DataField nat = itm.ds("TAR").ds("PRC").de("NAT");
		// Earlier verify messages are cleared first, so a corrected or emptied code loses its old
		// error.
		nat.clearMessages(KernelEventConstants.DATA_VERIFY);
		String code = nat.getString("").trim();
		if (code.isEmpty())
			return;
		// The table is checked at the declaration's own date, so a code valid only at another date
		// is refused.
		Date date = (Date) doc.ds("PTY").de("WDE").getContent();
		if (!ClientHTVerifier.getHTVerifier(doc).contains("UN_CP3_TAB", date, new String[] { "CP3_COD" }, new Object[] { code }))
			setError(nat, MessageFormat.format(lng("National procedure {0} not found"), code), KernelEventConstants.DATA_VERIFY);
	}

	private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}
}
