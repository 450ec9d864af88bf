package un.broker.inspact;

import so.kernel.core.KNumberedSubDocument;

/**
 * A row of the query / response list (QINF): the officer's query (QRY) and the declarant's
 * response (RSE).
 */
public class DS_QueryResp extends KNumberedSubDocument {
	private static final long serialVersionUID = 1L;

	public DS_QueryResp() {
		D_InspAct.declare(normal(), D_InspAct.QRY_FIELDS);
	}
}
