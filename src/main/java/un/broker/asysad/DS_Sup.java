package un.broker.asysad;

import so.kernel.core.KNumberedSubDocument;

/** A supplementary unit of an item (TAR.SUP). */
public class DS_Sup extends KNumberedSubDocument {

	public DS_Sup() {
		D_asysad.row(this, "COD NAM QTY");
	}
}
