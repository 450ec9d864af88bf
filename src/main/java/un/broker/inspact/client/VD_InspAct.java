package un.broker.inspact.client;

import so.i18n.IntlObj;
import so.kernel.client.VisualDocument;
import so.kernel.client.VisualForm;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEventConstants;

import un.broker.inspact.C_InspAct;
import un.broker.inspact.D_InspAct;
import un.broker.inspact.client.rules.R_Itm_Del;
import un.broker.inspact.client.rules.R_Itm_New;
import un.broker.inspact.client.rules.R_SADSegFieldDOM;
import un.broker.inspact.client.rules.R_SetUserName;
import un.broker.inspact.client.rules.R_VerifyDocument;
import un.broker.inspact.client.rules.R_VerifyInput;
import un.broker.inspact.client.rules.R_VerifyQueryResp;
import un.broker.inspact.client.rules.R_onchangeSegment;

/**
 * The inspection act window: the "Inspection Act" form (findings and information) and the
 * "Query - Response" form, and the act's rules on the events they handle.
 */
public class VD_InspAct extends VisualDocument implements C_InspAct, KernelEventConstants {

	public VD_InspAct() {
		D_InspAct doc = new D_InspAct();
		setDocument(doc);
		VisualForm vf = new VisualForm("Inspection Act");
		vf.addPage(new VP_InspAct(), lng("Inspection Act"));
		addForm(vf);
		addForm(new VF_QueryResp());

		// The page buttons: add a fraud, info, query row, update a query; delete a fraud, info, query row.
		R_Itm_New itmNew = new R_Itm_New(this);
		for (int id : new int[] {1044, 1045, 1054, 1056})
			doc.addRule(itmNew, id);
		R_Itm_Del itmDel = new R_Itm_Del(this);
		for (int id : new int[] {1047, 1048, 1055})
			doc.addRule(itmDel, id);

		doc.addRule(new R_VerifyInput(doc), DOCUMENT_VERIFY);
		doc.addRule(new R_VerifyDocument(this, doc), DOCUMENT_VERIFY);
		doc.addRule(new R_SetUserName(this, doc), DOCUMENT_OPENED);

		DataSet ftmp = doc.ds("FTMP");
		ftmp.de("SEG").addRule(new R_onchangeSegment(doc, this), DATA_CHANGED);
		R_SADSegFieldDOM segFieldDom = new R_SADSegFieldDOM(doc, this);
		for (String f : new String[] {"SEG", "FLD", "ITM"})
			ftmp.de(f).addRule(segFieldDom, DATA_VERIFY);
		doc.ds("QTMP").ds("QRY").de("INF").addRule(new R_VerifyQueryResp(doc, this), DATA_CHANGED);
	}

	private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}
}
