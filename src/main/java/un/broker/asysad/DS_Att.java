package un.broker.asysad;

import so.kernel.core.KNumberedSubDocument;

/** A document attached to an item (ATD.DOC). */
public class DS_Att extends KNumberedSubDocument {
	static final String FIELDS = "ITM COD NAM REF DAT AUT IMG RUL SCAN_EDOC LPCO_EDOC";

	public DS_Att() {
		D_asysad.row(this, FIELDS);
	}
}
