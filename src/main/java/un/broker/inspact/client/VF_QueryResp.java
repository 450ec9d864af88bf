package un.broker.inspact.client;

import so.i18n.IntlObj;
import so.kernel.client.VisualForm;

/**
 * The "Query - Response" form of the inspection act: the officer's queries and the declarant's
 * responses (VP_QueryResp).
 */
public class VF_QueryResp extends VisualForm {

	public VF_QueryResp() {
		super("Query - Response");
		addPage(new VP_QueryResp(), lng("Query / Response"));
	}

	private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}
}
