package un.broker.asysad.client.rules;

import so.kernel.core.Rule;

import un.globalConfig.util.GlobalConfigUtilities;

/**
 * The vehicle form of the declaration: which vehicle tariffs are exceptions that need no vehicle
 * rows (setting Client.un.asybrk.asysad.vehiclePage.tariffException, comma-separated prefixes).
 */
public class R_ManageViewVehicleForm extends Rule {

	/** True when the tariff code starts with one of the configured exception prefixes. */
	public static boolean isTariffException(String tariffCode) {
		String exceptions = GlobalConfigUtilities.getProperty("Client.un.asybrk.asysad.vehiclePage.tariffException");
		if (exceptions == null || tariffCode == null) {
			return false;
		}
		for (String code : exceptions.split(",")) {
			if (!code.trim().isEmpty() && tariffCode.startsWith(code.trim())) {
				return true;
			}
		}
		return false;
	}
}
