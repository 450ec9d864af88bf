package un.broker.asysad;

import so.kernel.core.KNumberedSubDocument;

/** A vehicle of the declaration (VEH). */
public class DS_Vehicle extends KNumberedSubDocument {

	public DS_Vehicle() {
		D_asysad.row(this, "CHA ITM LIC ENG.NBR ENG.CAP");
	}
}
