package un.broker.inspact;

import so.kernel.core.AbstractOperation;
import so.kernel.core.Data;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KernelEventConstants;

/**
 * The inspection act of a declaration: the declaration's references (IDE, SAD, in the keys), the
 * examination findings (JFRD, entered in FTMP), the examination information (JINF, entered in ITMP)
 * and the queries with their responses (QINF, entered in QTMP).
 */
public class D_InspAct extends Document implements C_InspAct {
	private static final long serialVersionUID = 1L;

	static final String[] FRD_FIELDS = p("COD SEG FLD ITM CUR NEW DOM AGR SDS_RNK USR TDAT FLG");
	static final String[] INFO_FIELDS = p("INF USR TDAT FLG");
	static final String[] QRY_FIELDS = p("QRY.INF QRY.OFF QRY.DAT QRY.FLG RSE.INF RSE.REP RSE.DAT");

	private static final String[] QRY = p("QRY.INF QRY.OFF QRY.DAT QRY.FLG");
	private static final String[] RSE = p("RSE.INF RSE.REP RSE.DAT");
	/** What a selected query row shows: all but the user's own name and date stamp. */
	// The flag first: R_VerifyQueryResp, on the query text's change, leaves the buttons of a flagged row alone.
	private static final String[] FACETS_DECL = p("QRY.FLG QRY.INF QRY.OFF QRY.DAT RSE.INF");
	private static final String[] FACETS_OFF = p("QRY.FLG QRY.INF RSE.INF RSE.REP RSE.DAT");

	/** The keys the act was opened with; they name the declaration of an act not yet stored. */
	private transient DataSet openKeys;
	/** The act's declaration as stored now and before its last change, read by R_OCRetrieve. */
	transient Document currentSAD, previousSAD;

	public D_InspAct() {
		super(BINDER_INSP_ACT);
		declare(ds("keys"), p("IDE.CUO.COD IDE.CUO.NAM SAD.REG.SER SAD.REG.NBR SAD.REG.DAT SAD.DEC.COD SAD.DEC.NAM "
				+ "SAD.DEC.REF.YEA SAD.DEC.REF.NBR SAD.AST.SER SAD.AST.NBR SAD.AST.DAT SAD.ITM SAD.MOD"));
		DataSet n = ds("normal");
		declare(n, p("CFM SAD_RTE_OPE FTMP.CHK ITMP.CHK"));
		declare(n.ds("FTMP"), FRD_FIELDS);
		declare(n.ds("ITMP"), INFO_FIELDS);
		declare(n.seg("QTMP"), QRY_FIELDS);
		new KNumberedSubDataSet("JFRD", n, DS_FrdItm::new);
		new KNumberedSubDataSet("JINF", n, DS_InfoItm::new);
		new KNumberedSubDataSet("QINF", n, DS_QueryResp::new);
		int id = 1;
		for (String o : new String[] {OPE_NEW, OPE_RETRIEVE, OPE_SEL_RETRIEVE, OPE_SYS_RETRIEVE, OPE_VIEW})
			operations.add(new AbstractOperation(id++, o));
		addOperation(id, OPE_STORE);
		addRule(new R_OCRetrieve(), KernelEventConstants.DOCUMENT_OPENED);
	}

	public void startOperation(String operationName, DataSet keys) {
		openKeys = keys;
		super.startOperation(operationName, keys);
	}

	DataSet getOpenKeys() {
		return openKeys;
	}

	/** Copies a fraud row between FTMP and a JFRD row; a null source clears the target. */
	public static void fillFrdItm(DataSet from, DataSet to) {
		copy(from, to, FRD_FIELDS);
	}

	/** Copies an information row between ITMP and a JINF row; a null source clears the target. */
	public static void fillInfoItm(DataSet from, DataSet to) {
		copy(from, to, INFO_FIELDS);
	}

	/** QTMP into a QINF row: a declarant writes the response, anyone else the query. */
	public static void fillQueryRespItm(DataSet from, DataSet to, boolean isDecl) {
		copy(from, to, isDecl ? RSE : QRY);
	}

	/** A QINF row into QTMP, keeping the user's own name and date stamp there. */
	public static void fillQueryRespFacets(DataSet from, DataSet to, boolean isDecl) {
		copy(from, to, isDecl ? FACETS_DECL : FACETS_OFF);
	}

	private static void copy(DataSet from, DataSet to, String[] paths) {
		for (String path : paths) {
			Data s = from == null ? null : from.findData(path);
			Data t = to.findData(path);
			if (t != null)
				t.tryToSetContent(s == null ? null : s.getContent());
		}
	}

	/** Declares the fields of the dotted paths below the set, with their segments. */
	static void declare(DataSet set, String... paths) {
		for (String path : paths) {
			String[] n = path.split("\\.");
			DataSet d = set;
			for (int i = 0; i < n.length - 1; i++)
				d = d.seg(n[i]);
			d.add(n[n.length - 1]);
		}
	}

	private static String[] p(String paths) {
		return paths.split(" ");
	}
}
