package un.broker.sharedUtils;

import so.kernel.core.DataSet;
import so.kernel.core.Document;

/**
 * Helpers shared by the broker documents.
 */
public class Utils {

	/** Whether the signed-in user has the declarant role (server event 2578: the user's offices and role). */
	public static boolean isDeclarant(Document doc) {
		DataSet user = doc.applyMiddleEvent(2578, new DataSet()).getResult();
		return user != null && "DECLARANT".equalsIgnoreCase(user.de("USR_ROLE").getString("").trim());
	}
}
