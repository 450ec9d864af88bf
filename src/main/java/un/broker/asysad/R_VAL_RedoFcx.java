package un.broker.asysad;

import java.math.BigDecimal;
import java.math.RoundingMode;

import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;

/**
 * On an item's invoice amount: redoes the item's amounts. With global costs (modes 0 and 1) the
 * general freights, insurance, other costs and deductions are apportioned to the item by its
 * share of the invoice value (mode 0) or of the gross weight (mode 1), in their currency and rate.
 */
public class R_VAL_RedoFcx extends Rule implements C_asysad {
	private static final R_VAL_RedoFcx INSTANCE = new R_VAL_RedoFcx();

	public static R_VAL_RedoFcx sharedInstance() {
		return INSTANCE;
	}

	protected void apply(KernelEvent e) {
		DS_Itm itm = R_VAL_Amt.item(e.getData());
		if (itm == null || !(itm.getDocument() instanceof D_asysad)) return;
		D_asysad sad = (D_asysad) itm.getDocument();
		DataSet vit = itm.ds("VIT"), vgs = sad.ds("VGS");
		R_VAL_Amt.nmu(vit.ds("INV"));
		if (sad.isVal_Wrk(2)) return;
		BigDecimal part = sad.isVal_Wrk(1) ? vit.ds("WGT").de("GRS").getBigDecimal(null) : vit.ds("INV").ds("AMT").de("FCX").getBigDecimal(null);
		BigDecimal all = sad.isVal_Wrk(1) ? vgs.ds("WGT").de("GRS").getBigDecimal(null) : vgs.ds("INV").ds("AMT").de("FCX").getBigDecimal(null);
		if (part == null || all == null || all.signum() == 0) return;
		for (String l : VAL_LINES) {
			if ("INV".equals(l)) continue;
			DataSet from = vgs.ds(l), to = vit.ds(l);
			BigDecimal amt = from.ds("AMT").de("FCX").getBigDecimal(null);
			to.ds("CUR").de("COD").tryToSetContent(from.ds("CUR").de("COD").getContent());
			to.ds("CUR").de("RAT").tryToSetContent(from.ds("CUR").de("RAT").getContent());
			to.ds("AMT").de("FCX").tryToSetContent(amt == null ? null : amt.multiply(part).divide(all, 2, RoundingMode.HALF_UP));
			R_VAL_Amt.nmu(to);
		}
	}
}
