package un.broker.inspact;

import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;

/**
 * When the act is opened for a declaration, reads that declaration as stored now and as stored
 * before its last change (the same one when it never changed), and shows its references on the act.
 */
public class R_OCRetrieve extends Rule implements C_InspAct {

	/** Act field, then the declaration field it shows. */
	private static final String[] FROM_SAD = ("IDE.CUO.NAM IDE.CUO.NAM SAD.DEC.COD DEC.COD SAD.DEC.NAM DEC.NAM "
			+ "SAD.DEC.REF.YEA DEC.REF.YER SAD.DEC.REF.NBR DEC.REF.NBR SAD.AST.SER IDE.AST.SER SAD.AST.NBR IDE.AST.NBR "
			+ "SAD.AST.DAT IDE.AST.DAT SAD.ITM PTY.NBR.ITM").split(" ");

	public static Document getCurrentSAD(D_InspAct act) {
		return act.currentSAD;
	}

	public static Document getPreviousSAD(D_InspAct act) {
		return act.previousSAD;
	}

	protected void apply(KernelEvent e) {
		D_InspAct doc = (D_InspAct) e.getSource();
		DataSet reg = doc.ds("SAD").ds("REG");
		// An act not stored yet takes the declaration's references from the keys it was opened with.
		if (reg.de("NBR").getContent() == null && doc.getOpenKeys() != null)
			doc.getKeys().copyContentFrom(doc.getOpenKeys());
		doc.currentSAD = doc.previousSAD = null;
		if (reg.de("NBR").getContent() == null)
			return;
		DataSet keys = new DataSet("keys", null);
		D_InspAct.declare(keys, "IDE.CUO.COD", "IDE.REG.SER", "IDE.REG.NBR", "IDE.REG.DAT");
		keys.findData("IDE.CUO.COD").tryToSetContent(doc.ds("IDE").ds("CUO").de("COD").getContent());
		for (String f : new String[] {"SER", "NBR", "DAT"})
			keys.findData("IDE.REG." + f).tryToSetContent(reg.de(f).getContent());
		// The declaration as stored now and before its last change.
		DataSet sad = doc.applyMiddleEvent(3049, keys).getResult();
		if (sad == null)
			return;
		Document currentSAD = doc.currentSAD = (Document) sad.de("CURRENT").getContent();
		doc.previousSAD = (Document) sad.de("PREVIOUS").getContent();
		for (int i = 0; i < FROM_SAD.length; i += 2) {
			Object v = currentSAD.findData(FROM_SAD[i + 1]).getContent();
			if (v != null)
				doc.findData(FROM_SAD[i]).tryToSetContent(v);
		}
		String mod = (currentSAD.ds("IDE").ds("TYP").de("SAD").getString("") + " " + currentSAD.ds("IDE").ds("TYP").de("PRC").getString("")).trim();
		if (!mod.isEmpty())
			doc.ds("SAD").de("MOD").tryToSetContent(mod);
	}
}
