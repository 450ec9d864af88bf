package un.broker.asysad.client;

import so.kernel.client.KVisualFormWithNumberedPages;

/** Suppliers and invoices: one VP_Atchdoc page per SPL row. */
public class VF_Atchdoc extends KVisualFormWithNumberedPages {

	private static final long serialVersionUID = 1L;

	public VF_Atchdoc() {
		super(VF_asysad.lng("Suppliers"), "SPL", i -> new VP_Atchdoc());
	}
}
