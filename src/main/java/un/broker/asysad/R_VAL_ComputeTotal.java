package un.broker.asysad;

import java.math.BigDecimal;

import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;

/**
 * On an item's invoice amount: each item's CIF value (its lines in national currency, deductions
 * subtracted) and the declaration's total CIF; item by item (mode 2) the general lines become the
 * items' totals.
 */
public class R_VAL_ComputeTotal extends Rule implements C_asysad {
	private static final R_VAL_ComputeTotal INSTANCE = new R_VAL_ComputeTotal();

	public static R_VAL_ComputeTotal sharedInstance() {
		return INSTANCE;
	}

	protected void apply(KernelEvent e) {
		if (e.getData() == null || !(e.getData().getDocument() instanceof D_asysad)) return;
		D_asysad sad = (D_asysad) e.getData().getDocument();
		KNumberedSubDataSet items = (KNumberedSubDataSet) sad.ds("ITM");
		BigDecimal cif = BigDecimal.ZERO;
		BigDecimal[] lines = new BigDecimal[VAL_LINES.length];
		for (int i = 1; i <= items.countDocuments(); i++) {
			DataSet vit = items.at(i).ds("VIT");
			BigDecimal itmCif = BigDecimal.ZERO;
			boolean any = false;
			for (int l = 0; l < VAL_LINES.length; l++) {
				BigDecimal a = vit.ds(VAL_LINES[l]).ds("AMT").de("NMU").getBigDecimal(null);
				any |= a != null;
				a = a == null ? BigDecimal.ZERO : a;
				lines[l] = lines[l] == null ? a : lines[l].add(a);
				itmCif = "DED".equals(VAL_LINES[l]) ? itmCif.subtract(a) : itmCif.add(a);
			}
			// An item without amounts keeps an empty CIF value.
			vit.de("CIF").tryToSetContent(any ? itmCif : null);
			cif = cif.add(itmCif);
		}
		if (sad.isVal_Wrk(2) && items.countDocuments() > 0)
			for (int l = 0; l < VAL_LINES.length; l++) sad.ds("VGS").ds(VAL_LINES[l]).ds("AMT").de("NMU").tryToSetContent(lines[l]);
		sad.ds("VGS").de("CIF").tryToSetContent(cif);
	}
}
