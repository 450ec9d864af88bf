package un.broker.asysad.client.rules;

import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;

import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VP_Vehicle;
import un.globalConfig.util.GlobalConfigUtilities;

/**
 * The vehicle form of the declaration: once the checks let the vehicle add (12029) or update
 * (12030) through, the entry fields TEM.VEH become a new VEH row or replace the row being edited,
 * and are cleared. Also tells which vehicle tariffs are exceptions that need no vehicle rows
 * (setting Client.un.asybrk.asysad.vehiclePage.tariffException, comma-separated prefixes).
 */
public class R_ManageViewVehicleForm extends Rule {

	private final D_asysad doc;
	private final VP_Vehicle page;

	public R_ManageViewVehicleForm(D_asysad doc, VP_Vehicle page) {
		this.doc = doc;
		this.page = page;
	}

	protected void apply(KernelEvent e) {
		KNumberedSubDataSet veh = (KNumberedSubDataSet) doc.ds("VEH");
		DataSet tmp = doc.ds("TEM").ds("VEH");
		boolean add = e.getID() == VP_Vehicle.EVT_ADD || page.getUpdatedRow() < 1;
		KNumberedSubDocument row = add ? veh.addDocument() : veh.at(page.getUpdatedRow());
		for (String f : new String[] { "ITM", "CHA", "LIC", "ENG.NBR", "ENG.CAP" }) {
			DataField d = (DataField) tmp.findData(f);
			((DataField) row.findData(f)).tryToSetContent(d.getContent());
			d.tryToSetContentNull();
		}
		page.setUpdateMode(false);
	}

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
