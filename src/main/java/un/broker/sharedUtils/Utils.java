package un.broker.sharedUtils;

import so.kernel.core.Document;
import standin.Tables;
import un.globalConfig.util.GlobalConfigUtilities;

/**
 * Helpers shared by the broker documents.
 */
public class Utils {

	/** Whether the signed-in user (settings key Client.user.id) has the declarant role. */
	public static boolean isDeclarant(Document doc) {
		String id = GlobalConfigUtilities.getProperty("Client.user.id", "");
		for (String[] u : Tables.read("users.txt"))
			if (u[0].equals(id))
				return u.length > 2 && "DECLARANT".equalsIgnoreCase(u[2].trim());
		return false;
	}
}
