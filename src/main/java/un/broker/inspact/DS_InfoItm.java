package un.broker.inspact;

import so.kernel.core.KNumberedSubDocument;

/**
 * A row of the examination information (JINF): a free text, who entered it and when.
 */
public class DS_InfoItm extends KNumberedSubDocument {
	private static final long serialVersionUID = 1L;

	public DS_InfoItm() {
		D_InspAct.declare(normal(), D_InspAct.INFO_FIELDS);
	}
}
