package un.broker.inspact;

import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import standin.Server;
import standin.Store;

/**
 * When the act is opened for a declaration, reads that declaration as stored now and as stored
 * before its last change (the same one when it never changed), and shows its references on the act.
 */
public class R_OCRetrieve extends Rule implements C_InspAct {

	private static Document currentSAD;
	private static Document previousSAD;

	/** Act field, then the declaration field it shows. */
	private static final String[] FROM_SAD = ("IDE.CUO.NAM IDE.CUO.NAM SAD.DEC.COD DEC.COD SAD.DEC.NAM DEC.NAM "
			+ "SAD.DEC.REF.YEA DEC.REF.YER SAD.DEC.REF.NBR DEC.REF.NBR SAD.AST.SER IDE.AST.SER SAD.AST.NBR IDE.AST.NBR "
			+ "SAD.AST.DAT IDE.AST.DAT SAD.ITM PTY.NBR.ITM").split(" ");

	public static Document getCurrentSAD() {
		return currentSAD;
	}

	public static Document getPreviousSAD() {
		return previousSAD;
	}

	protected void apply(KernelEvent e) {
		D_InspAct doc = (D_InspAct) e.getSource();
		DataSet reg = doc.ds("SAD").ds("REG");
		// An act not stored yet takes the declaration's references from the keys it was opened with.
		if (reg.de("NBR").getContent() == null && doc.getOpenKeys() != null)
			Store.fill(doc, Store.flatten(doc.getOpenKeys()));
		currentSAD = previousSAD = null;
		if (reg.de("NBR").getContent() == null)
			return;
		DataSet keys = new DataSet("keys", null);
		D_InspAct.declare(keys, "IDE.CUO.COD", "IDE.REG.SER", "IDE.REG.NBR", "IDE.REG.DAT");
		keys.findData("IDE.CUO.COD").tryToSetContent(doc.ds("IDE").ds("CUO").de("COD").getContent());
		for (String f : new String[] {"SER", "NBR", "DAT"})
			keys.findData("IDE.REG." + f).tryToSetContent(reg.de(f).getContent());
		Store.Stored sad = Server.getInstance().getStore().find(BINDER_SAD, keys);
		if (sad == null)
			return;
		currentSAD = open(sad);
		previousSAD = sad.previous == null ? currentSAD : open(sad.previous);
		for (int i = 0; i < FROM_SAD.length; i += 2) {
			Object v = sad.content.get(FROM_SAD[i + 1]);
			if (v != null)
				doc.findData(FROM_SAD[i]).tryToSetContent(v);
		}
		String mod = (sad.get("IDE.TYP.SAD") + " " + sad.get("IDE.TYP.PRC")).trim();
		if (!mod.isEmpty())
			doc.ds("SAD").de("MOD").tryToSetContent(mod);
	}

	/** The stored declaration in its own document, or in a plain one holding every stored path. */
	private static Document open(Store.Stored s) {
		Document d;
		try {
			d = (Document) Class.forName(SAD_CLASS).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException x) {
			d = new Document(BINDER_SAD);
			for (String path : s.content.keySet())
				build(d.ds("normal"), path.split("\\."), 0);
		}
		Store.fill(d, s.content);
		return d;
	}

	/** Declares one stored path; a numbered part makes rows of a numbered sub data set. */
	private static void build(DataSet d, String[] p, int i) {
		if (i == p.length - 1) {
			d.add(p[i]);
		} else if (p[i + 1].matches("\\d+")) {
			KNumberedSubDataSet s = d.getData(p[i]) instanceof KNumberedSubDataSet ? (KNumberedSubDataSet) d.getData(p[i])
					: new KNumberedSubDataSet(p[i], d, KNumberedSubDocument::new);
			int r = Integer.parseInt(p[i + 1]);
			while (s.countDocuments() < r)
				s.addDocument();
			if (i + 2 < p.length)
				build(s.at(r).ds("normal"), p, i + 2);
		} else {
			build(d.seg(p[i]), p, i + 1);
		}
	}
}
