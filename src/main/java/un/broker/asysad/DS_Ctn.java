package un.broker.asysad;

import so.kernel.core.KNumberedSubDocument;

/** A container of the declaration (CTN). */
public class DS_Ctn extends KNumberedSubDocument {

	public DS_Ctn() {
		D_asysad.row(this, "IDT ITM.NBR FUL TYP WTC GDS PKG.TYP PKG.NBR PKG.WGT");
	}
}
