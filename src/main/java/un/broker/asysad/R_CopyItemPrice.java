package un.broker.asysad;

import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;

/** On the item price (box 42): copies it to the item's invoice amount in the valuation note. */
public class R_CopyItemPrice extends Rule {
	private static final R_CopyItemPrice INSTANCE = new R_CopyItemPrice();

	public static R_CopyItemPrice sharedInstance() {
		return INSTANCE;
	}

	protected void apply(KernelEvent e) {
		DS_Itm itm = R_VAL_Amt.item(e.getData());
		if (itm != null) itm.ds("VIT").ds("INV").ds("AMT").de("FCX").tryToSetContent(e.getData().getContent());
	}
}
