package un.broker.asysad;

import java.math.BigDecimal;
import java.math.RoundingMode;

import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;

/** On a valuation line's foreign amount or rate: its amount in national currency, AMT.NMU = AMT.FCX * CUR.RAT. */
public class R_VAL_Amt extends Rule {
	private static final R_VAL_Amt INSTANCE = new R_VAL_Amt();

	public static R_VAL_Amt sharedInstance() {
		return INSTANCE;
	}

	protected void apply(KernelEvent e) {
		Data d = e.getData();
		if (d != null && d.getParent() != null && d.getParent().getParent() != null) nmu(d.getParent().getParent());
	}

	/** Computes the line's national amount; empty when the foreign amount is empty. */
	static void nmu(DataSet line) {
		BigDecimal fcx = dec(line.ds("AMT").de("FCX"));
		BigDecimal rat = dec(line.ds("CUR").de("RAT"));
		line.ds("AMT").de("NMU").tryToSetContent(fcx == null ? null : fcx.multiply(rat == null ? BigDecimal.ONE : rat).setScale(2, RoundingMode.HALF_UP));
	}

	static BigDecimal dec(DataField f) {
		return f == null ? null : f.getBigDecimal(null);
	}

	/** The item row that holds the data, or null. */
	static DS_Itm item(Data d) {
		while (d != null && !(d instanceof DS_Itm)) d = d.getParent();
		return (DS_Itm) d;
	}
}
