package un.broker.inspact.client.rules;

import java.util.Enumeration;

import javax.swing.JOptionPane;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.client.VisualForm;
import so.kernel.client.VisualPage;
import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.Message;
import so.kernel.core.MessageDestination;
import so.kernel.core.Rule;
import so.kernel.core.SubDataSet;
import so.kernel.core.TransactionEvent;
import so.kernel.core.rules.KR_DataMandatory;
import so.swing.KOptionPane;

import un.broker.inspact.C_InspAct;
import un.broker.inspact.DS_FrdItm;
import un.broker.inspact.DS_InfoItm;
import un.broker.inspact.DS_QueryResp;
import un.broker.inspact.D_InspAct;
import un.broker.inspact.client.VD_InspAct;
import un.broker.inspact.client.VP_InspAct;
import un.broker.inspact.client.VP_QueryResp;
import un.broker.sharedUtils.Utils;

public class R_Itm_New extends Rule implements C_InspAct {

	/**
	 * The window whose pages the buttons act on; the no-arg constructor leaves it null.
	 */
	private VD_InspAct vd;
	private DataSet tmp_itm;
	int selectedRow;
	VisualPage vp;
	SubDataSet sds_itm; // NumberedSubDataSet
	KNumberedSubDocument nSubDoc;
	Object message;

	// FIXME: why the constructor and this field ?
	public R_Itm_New() {
	}

	public R_Itm_New(VD_InspAct vd) {
		this.vd = vd;
	}

	protected final void apply(KernelEvent e) {

		D_InspAct doc = (D_InspAct) e.getData();
		// Runs for every event ID before the switch; its DAT value is the time stamp written on
		// new and updated items.
		TransactionEvent te = doc.applyMiddleEvent(8678, doc);
		DataSet result = te.getResult();
		boolean isDecl = Utils.isDeclarant(doc);
		VisualForm vf = null;

		if (e.getData() instanceof D_InspAct) {
			switch (e.getID()) {
				case 1044:

					vf = vd.getForm("Inspection Act");
					vp = vf.getSelectedPage();

					/* Add Item in ITMP */
					tmp_itm = doc.ds("FTMP"); // the sds tmpITMP value
					sds_itm = (SubDataSet) doc.ds("JFRD"); // the sds ListView
															// fraudItems

					nSubDoc = (DS_FrdItm) sds_itm.createDocument();

					// Transfer DOMAIN to document
					tmp_itm.de("DOM").tryToSetContent(doc.ds("FTMP").de("DOM").getString(""));

					// Transfer USER Name to document
					tmp_itm.de("USR").tryToSetContent(DesktopMain.getUserName());

					// Transfere time stamp to doc
					tmp_itm.de("TDAT").tryToSetContent(result.de("DAT").getString(""));

					tmp_itm.de("FLG").setInteger(1);

					// Operate management rules on values set in tmpITMP
					// -Mandatory value ?
					// -segment code is correct
					//
					// TODO: field values don't seem to be restricted
					// - mandatory field value ?
					// - Item code is correct ?
					// - Table correct for segment ?
					message = checkFrdItm(doc, sds_itm, tmp_itm);
					// On failure the entry stays in the temp set for correction, and the document
					// created above is never added.
					if (message != null) {
						KOptionPane.showConfirmDialog(DesktopMain.sharedInstance(), message, lng("Item incorrect"), JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
						return;
					}

					// Pass all check/rules ==> add new Item in JListView
					D_InspAct.fillFrdItm(tmp_itm, nSubDoc);
					sds_itm.addDocument(nSubDoc);

					// Allow user to reset all object in tmpITMP if necessary
					tmp_itm.de("CHK").tryToSetContent(1);

					// Clear all entries
					((VP_InspAct) vp).clearFraudFacets();

					break;

				case 1045:
					vf = vd.getForm("Inspection Act");
					vp = vf.getSelectedPage();

					/* Add Item in ITMP */
					tmp_itm = doc.ds("ITMP"); // the sds tmpITMP value
					selectedRow = ((VP_InspAct) vp).getInfoTable().getSelectedRow();

					sds_itm = (SubDataSet) doc.ds("JINF"); // the sds ListView

					nSubDoc = (DS_InfoItm) sds_itm.createDocument();

					// Transfere time stamp to doc
					tmp_itm.de("TDAT").tryToSetContent(result.de("DAT").getString(""));

					// Transfer USER Name to document
					tmp_itm.de("USR").tryToSetContent(DesktopMain.getUserName());

					tmp_itm.de("FLG").tryToSetContent(1);

					// Operate management rules on values set in tmpITMP
					// -Mandatory value ?
					// -segment code is correct
					// -Item code is correct ?
					message = checkInfoItm(sds_itm, tmp_itm);
					if (message != null) {
						KOptionPane.showConfirmDialog(DesktopMain.sharedInstance(), message, lng("Item incorrect"), JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
						return;
					}

					// Pass all check/rules ==> add new Item in JListView
					D_InspAct.fillInfoItm(tmp_itm, nSubDoc);
					sds_itm.addDocument(nSubDoc);

					// Allow user to reset all object in tmpITMP if necessary
					tmp_itm.de("CHK").tryToSetContent(1);

					// Clear all entries
					D_InspAct.fillInfoItm(null, tmp_itm);

					break;

				case 1054:

					vf = vd.getForm("Query - Response");
					vp = vf.getSelectedPage();

					tmp_itm = doc.ds("QTMP");

					sds_itm = (SubDataSet) doc.ds("QINF");

					nSubDoc = (DS_QueryResp) sds_itm.createDocument();
					tmp_itm.ds("QRY").de("DAT").tryToSetContent(result.de("DAT").getString(""));
					tmp_itm.ds("QRY").de("FLG").setInteger(1);

					// QINF must be numbered; the duplicate check indexes it with at().
					KNumberedSubDataSet qinf_sds = (KNumberedSubDataSet) doc.ds("QINF"); // subdocs
																							// (in
																							// JQRY
																							// view)
					if (checkInListAdd(qinf_sds, tmp_itm.ds("QRY").de("INF").getString("")))
						return;

					// The duplicate check runs first, so a repeated INF is reported even if other
					// fields are also invalid.
					message = checkQueryRespItm(sds_itm, tmp_itm);
					if (message != null) {
						KOptionPane.showConfirmDialog(DesktopMain.sharedInstance(), message, lng("Item incorrect"), JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
						return;
					}

					// Pass all check/rules ==> add new Item in JListView
					D_InspAct.fillQueryRespItm(tmp_itm, nSubDoc, isDecl);
					sds_itm.addDocument(nSubDoc);

					// Clear all entries
					((VP_QueryResp) vp).clearQueryRespFacets();

					break;

			// FIXME: what about vp ? is vf.getSelectedPage() OK ?
			case 1056:

				vf = vd.getForm("Query - Response");
				vp = vf.getSelectedPage();

				// Shadows the field of the same name; -1 means no row is selected.
				int selectedRow = ((VP_QueryResp) vp).queryRespTable.getSelectedRow();

				if (selectedRow != -1) {
					DataSet sdsAll = doc.ds("QINF").getDataSet("all");

					// -- perform the update
					DataSet toDS = ((DataSet) sdsAll.getDataPos(selectedRow)).ds("normal");
					// Only a declarant gets the response reporter and date stamped.
					if (isDecl) {
						doc.ds("QTMP").ds("RSE").de("REP").tryToSetContent(DesktopMain.getUserName());
						doc.ds("QTMP").ds("RSE").de("DAT").tryToSetContent(result.de("DAT").getString(""));
					}
					qinf_sds = (KNumberedSubDataSet) doc.ds("QINF"); // subdocs
																	// (in JQRY
																	// view)

					if (checkInListUpd(qinf_sds, doc.ds("QTMP").ds("QRY").de("INF").getString(""), selectedRow))
						return;

					message = checkQueryRespItm(qinf_sds, doc.ds("QTMP"));
					if (message != null) {
						KOptionPane.showConfirmDialog(DesktopMain.sharedInstance(), message, lng("Item incorrect"), JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
						return;
					}

					D_InspAct.fillQueryRespItm(doc.ds("QTMP"), toDS, isDecl);
					// Set after the fill so the flag is 1 whatever the fill copied.
					toDS.ds("QRY").de("FLG").tryToSetContent(1);

					// reseting query form
					((VP_QueryResp) vp).clearQueryRespFacets();
				} else {
					JOptionPane.showMessageDialog(DesktopMain.sharedInstance(), "Nothing selected to update", "Error", JOptionPane.ERROR_MESSAGE);
				}

				break;
			default:
				break;
			}
		}
	}

	/**
	 * 
	 * Contains the checking management rules set in the FRAUD page
	 * 
	 * 
	 * @param doc
	 * @param sds_itm
	 * @param tmp_itm
	 */

	public static Object checkFrdItm(D_InspAct doc,
			SubDataSet sds_itm,
			DataSet tmp_itm) {

		// Checks run in order SEG, FLD, then ITM; only the first missing field is reported.
		Object message = getMandatoryMessage(tmp_itm.de("SEG"));
		if (message == null)
			message = getMandatoryMessage(tmp_itm.de("FLD"));

		// These segments also require an item
		String mySegment = doc.ds("FTMP").de("SEG").getString("");
		if (message == null && ("Attachment segment".equalsIgnoreCase(mySegment) || "Container segment".equalsIgnoreCase(mySegment) || "Item segment".equalsIgnoreCase(mySegment)
				|| "Valuation note-item".equalsIgnoreCase(mySegment) || "Vehicle segment".equalsIgnoreCase(mySegment))) {

			message = getMandatoryMessage(tmp_itm.de("ITM"));
		}

		// 2/ Check any DataFields and Datasets contained within
		if (message == null) {
			// Runs only once the mandatory fields are present, and reports only the first field in
			// error.
			CheckError chk_error = new CheckError();
			tmp_itm.doDownwards(chk_error);
			message = chk_error.message;
		}
		return message;
	}

	protected Object checkInfoItm(SubDataSet sds_itm,
			DataSet tmp_itm) {

		Object message = getMandatoryMessage(tmp_itm.de("INF")); // check for
																// INF
		// 2/ Check any DataFields and Datasets contained within
		if (message == null) {
			CheckError chk_error = new CheckError();
			tmp_itm.doDownwards(chk_error);
			message = chk_error.message;
		}
		return message;
	}

	protected Object checkInstItm(SubDataSet sds_itm,
			DataSet tmp_itm) {

		Object message = getMandatoryMessage(tmp_itm.de("QRY")); // check for
																// QRY
		// 2/ Check any DataFields and Datasets contained within
		if (message == null) {
			CheckError chk_error = new CheckError();
			tmp_itm.doDownwards(chk_error);
			message = chk_error.message;
		}
		return message;
	}

	protected Object checkQryItm(DataSet sds_itm,
			DataSet tmp_itm) {

		Object message = getMandatoryMessage(tmp_itm.de("RES")); // check for
																// RES
		// 2/ Check any DataFields and Datasets contained within
		if (message == null) {
			CheckError chk_error = new CheckError();
			tmp_itm.doDownwards(chk_error);
			message = chk_error.message;
		}
		return message;
	}

	/**
	 * Returns the mandatory-field message when the field is empty, otherwise null.
	 */
	protected static String getMandatoryMessage(DataField df) {

		String message = null;

		// Only null counts as missing; an empty string passes.
		if (df.getContent() == null) {
			Object name = df.getHumanName();
			if (name == null) {
				name = df.getName();
			}
			message = KR_DataMandatory.lng(name).getTranslation();
		}
		return message;
	}

	public static Object checkQueryRespItm(SubDataSet sds_itm, DataSet tmp_itm) {
		Object message = getMandatoryMessage(tmp_itm.ds("QRY").de("INF"));
		if (message == null)
			message = getMandatoryMessage(tmp_itm.ds("QRY").de("DAT"));

		if (message == null) {
			CheckError chk_error = new CheckError();
			tmp_itm.doDownwards(chk_error);
			message = chk_error.message;
		}
		return message;
	}

	/**
	 * Warns and returns true if the query information is already in the list.
	 */
	public boolean checkInListAdd(KNumberedSubDataSet itm, String qry_inf) {
		// Numbered subdocuments are addressed from 1, hence at(i + 1).
		for (int i = 0; i < itm.countDocuments(); i++) {
			KNumberedSubDocument sub_itm = itm.at(i + 1);
			String q_inf = sub_itm.ds("QRY").de("INF").getString("");
			if (q_inf.equals(qry_inf)) {
				KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Query information already in the list"));
				return true;
			}
		}
		return false;
	}

	/**
	 * Warns and returns true if the query information is already in the list
	 * on a row other than the selected one.
	 */
	// FIXME: Check that this function has only "int selectedRow" as
	// number of arguments.
	public boolean checkInListUpd(KNumberedSubDataSet itm, String qry_inf, int selectedRow) {

		for (int i = 0; i < itm.countDocuments(); i++) {
			KNumberedSubDocument sub_itm = itm.at(i + 1);
			String q_inf = sub_itm.ds("QRY").de("INF").getString("");

			// Assumes table row i and document at(i + 1) are the same item.
			if (q_inf.equals(qry_inf) && selectedRow != i) {
				KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Updated Query information already in the list"));
				return true;
			}
		}
		return false;
	}

	private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}

	/**
	 * Finds the first DataField in ERROR status and takes its message from the document's message
	 * container. Once a message is set, check returns false.
	 */
	private static class CheckError implements DataSet.RunnableOnData {

		private Object message;

		public boolean check(Data data) {
			return message == null;
		}

		public void applyBeforeTree(Data data) {
			if (data instanceof DataField && data.getErrorStatus() == Data.ERROR) {
				int cpt = 0;
				// Messages and destinations are paired by position, so both must list in the same
				// order. Uses the document the field belongs to.
				for (Enumeration enume = data.getDocument().getMessageContainer().getMessages(); enume.hasMoreElements();) {
					Message msg = (Message) enume.nextElement();
					MessageDestination msg_dest = data.getDocument().getMessageContainer().getMessageDestinationAt(cpt);
					if (msg_dest.getShadowSource() == data) {
						// A field in error with no matching destination leaves message null, and
						// validation passes.
						message = msg.getMessage();
						return;
					}
					cpt++;
				}
			}
		}

		public void applyAfterTree(Data data) {
		}
	}

}
