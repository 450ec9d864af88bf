package un.broker.asysad;

import so.kernel.core.KNumberedSubDocument;

/** A supplier / invoice with its attached file and value declaration references (SPL). */
public class DS_Atchdoc extends KNumberedSubDocument {

	public DS_Atchdoc() {
		D_asysad.row(this, "SPL_COD SPL_NAM SPL_ADD SPL_STR SPL_ZIP SPL_CIT SPL_CTY SPL_TEL SPL_FAX SPL_INV_NBR SPL_INV_DAT"
				+ " TYP.COD TYP.NAM FLE.NAM FLE.FIL C75.REF.NBR C75.REF.DAT VDF.REF.NBR VDF.REF.DAT");
	}
}
