/*
 * Declares a loading-list row: its rank plus FIELDS. D_asysad's LIN entry set reuses FIELDS for
 * the line being typed.
 */
package un.broker.asysad;

import so.kernel.core.KNumberedSubDocument;

/** A loading list line (LIN). */
public class DS_LoadingList extends KNumberedSubDocument {
	static final String FIELDS = "ITM.NBR TPT.NBR CTN.NBR PCK.NBR PCK.TYP PCK.NAM GDS.WGT GDS.DSC";

	public DS_LoadingList() {
		D_asysad.row(this, FIELDS);
	}
}
