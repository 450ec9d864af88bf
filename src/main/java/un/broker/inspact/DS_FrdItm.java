package un.broker.inspact;

import so.kernel.core.KNumberedSubDocument;

/**
 * A row of the examination findings (JFRD): the declaration field found wrong, its declared and
 * found values, who entered it and when.
 */
public class DS_FrdItm extends KNumberedSubDocument {
	private static final long serialVersionUID = 1L;

	public DS_FrdItm() {
		D_InspAct.declare(normal(), D_InspAct.FRD_FIELDS);
	}
}
