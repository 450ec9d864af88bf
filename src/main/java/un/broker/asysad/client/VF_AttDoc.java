package un.broker.asysad.client;

import so.kernel.client.KVisualFormWithNumberedPages;

/** Attached documents ("Att. Doc."): one VP_AttDoc page per item, page n for item n. */
public class VF_AttDoc extends KVisualFormWithNumberedPages {

	private static final long serialVersionUID = 1L;

	public VF_AttDoc() {
		super(VF_asysad.lng("Att. Doc."), "ITM", i -> new VP_AttDoc());
	}
}
