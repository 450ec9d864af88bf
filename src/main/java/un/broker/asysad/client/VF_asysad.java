package un.broker.asysad.client;

import so.i18n.IntlObj;
import so.kernel.client.KVisualFormWithNumberedPages;

import un.broker.asysad.DS_Itm;

/**
 * The declaration's main form ("S.A.D."): the general segment page VP_Gsg with the first item, then
 * numbered item pages VP_Itm of DS_Itm.getNbrOfItemsInPage() items each.
 */
public class VF_asysad extends KVisualFormWithNumberedPages {

	private static final long serialVersionUID = 1L;

	public VF_asysad() {
		super(lng("S.A.D."), "ITM", 1, DS_Itm.getNbrOfItemsInPage(), i -> i == 0 ? new VP_Gsg() : new VP_Itm());
	}

	static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}
}
