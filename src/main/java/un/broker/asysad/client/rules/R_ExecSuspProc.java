package un.broker.asysad.client.rules;

import java.text.MessageFormat;

import so.i18n.IntlObj;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.Rule;

import un.broker.asysad.DS_Itm;
import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VD_asysad;

/**
 * An item put under a suspension procedure (extended procedure 5xxx processing / temporary
 * admission, 7xxx warehousing) must give in its reserved text (TXT.RSV) the reference under which
 * the procedure is carried out; checked when either field is verified.
 */
public class R_ExecSuspProc extends Rule {

	private final D_asysad doc;
	private final VD_asysad vd;

	public R_ExecSuspProc(D_asysad doc, VD_asysad vd) {
		this.doc = doc;
		this.vd = vd;
	}

	public void apply(KernelEvent e) {
		DataSet itm = e.getDataField().getAncestor(DS_Itm.class);
		if (itm == null)
			return;
		DataField rsv = itm.ds("TXT").de("RSV");
		rsv.clearMessages(KernelEventConstants.DATA_VERIFY);
		String ext = itm.ds("TAR").ds("PRC").de("EXT").getString("").trim();
		if ((ext.startsWith("5") || ext.startsWith("7")) && rsv.isEnabled() && rsv.getString("").trim().isEmpty())
			setError(rsv, MessageFormat.format(lng("Procedure {0} suspends duties: give its reference in the reserved text"), ext),
					KernelEventConstants.DATA_VERIFY);
	}

	private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}
}
