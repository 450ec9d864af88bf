package un.broker.asysad.client;

import so.kernel.client.KVisualFormWithNumberedPages;

import un.broker.asysad.DS_Itm;

/**
 * The valuation note: page 1 shows the general segment (VGS) and the first item, the next pages
 * the items as the main form groups them.
 */
public class VF_ValItm extends KVisualFormWithNumberedPages {

	private static final long serialVersionUID = 1L;

	public VF_ValItm() {
		super(VF_asysad.lng("Valuation Note"), "ITM", 1, DS_Itm.getNbrOfItemsInPage(),
				i -> new VP_ValItm(i == 0 || DS_Itm.getNbrOfItemsInPage() == 1, i + 1));
	}
}
