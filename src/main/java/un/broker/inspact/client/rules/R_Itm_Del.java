/*
 * Deletes a selected row from one of three item tables after the user confirms. apply maps the
 * event ID to a form page, that page's selected table row and the matching sub-dataset. It stores
 * them in shared fields that the delete helpers then read, so those fields must be set before
 * either helper runs. A confirmed delete also resets the entry facets and buttons of the page the
 * row came from.
 */
package un.broker.inspact.client.rules;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.client.VisualForm;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.SubDataSet;
import so.kernel.core.interfaces.DocumentInterface;
import so.swing.KOptionPane;

import un.broker.inspact.C_InspAct;
import un.broker.inspact.D_InspAct;
import un.broker.inspact.client.VD_InspAct;
import un.broker.inspact.client.VP_InspAct;
import un.broker.inspact.client.VP_QueryResp;

/**
 * Gere le remove des items (de fraude, de query -resp)
 */

public class R_Itm_Del extends Rule implements C_InspAct {

	private VD_InspAct vd;
	int selectedRow = 0;
	SubDataSet sds = null;
	VisualForm vf;
	VP_InspAct vp;
	VP_QueryResp vpq;

	public R_Itm_Del(VD_InspAct vd) {
		this.vd = vd;

	}

	protected void apply(KernelEvent e) {

		if (e.getData() instanceof D_InspAct) {
			D_InspAct doc = (D_InspAct) e.getData();

			switch (e.getID()) {
				case 1047:

					vf = vd.getForm("Inspection Act");
					vp = (VP_InspAct) vf.getSelectedPage();
					selectedRow = vp.getFraudTable().getSelectedRow();
					sds = (SubDataSet) doc.ds("JFRD");

					deleteFraudItm();
					break;

				// The info table reuses the fraud helper; since its sub-dataset is not JFRD, the
				// fraud facets and buttons are left as they are.
				case 1048:

					vf = vd.getForm("Inspection Act");
					vp = (VP_InspAct) vf.getSelectedPage();
					selectedRow = vp.getInfoTable().getSelectedRow();
					sds = (SubDataSet) doc.ds("JINF");

					deleteFraudItm();
					break;

				case 1055:

					vf = vd.getForm("Query - Response");
					vpq = (VP_QueryResp) vf.getSelectedPage();
					selectedRow = vpq.getQueryRespTable().getSelectedRow();
					sds = (SubDataSet) doc.ds("QINF");

					deleteQueryRespItm();
					break;
				default:
					break;
			}
		}
	}

	private void deleteFraudItm() {
		// A negative index means no row is selected, and the only result is a message.
		if (selectedRow >= 0) {
			int answer = KOptionPane.showConfirmDialog(DesktopMain.sharedInstance(), lng("Please confirm the delete!"), "", KOptionPane.OK_CANCEL_OPTION, KOptionPane.PLAIN_MESSAGE);
			// Only OK deletes; any other answer leaves the row in place.
			if (answer == KOptionPane.OK_OPTION) {
				// Only a fraud row's delete resets the fraud entry.
				if (sds == vd.getDocument().ds("JFRD")) {
					vp.clearFraudFacets();
					vp.resetEnableFraudButtons(true, true, true, true);
					vp.resetEnableFraudFacets(true, true, false, true, false, true);
				}
				// The table row index is used directly as the sub-dataset position, so both must
				// list rows in the same order.
				sds.deleteDocument((DocumentInterface) sds.getAllAt(selectedRow));
			}
		} else {
			KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("No row selected"));
		}
	}

	// FIXME: merge with above
	private void deleteQueryRespItm() {

		if (selectedRow >= 0) {
			int answer = KOptionPane.showConfirmDialog(DesktopMain.sharedInstance(), lng("Please confirm the delete!"), "", KOptionPane.OK_CANCEL_OPTION, KOptionPane.PLAIN_MESSAGE);
			if (answer == KOptionPane.OK_OPTION) {
				// Leaves the query form ready for a new entry: Add and Clear enabled, Update and
				// Delete disabled.
				vpq.clearQueryRespFacets();
				vpq.enableBtnAdd(true);
				vpq.enableBtnUpd(false);
				vpq.enableBtnClr(true);
				vpq.enableBtnDel(false);
				sds.deleteDocument((DocumentInterface) sds.getAllAt(selectedRow));
			}
		} else {
			KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("No row selected"));
		}
	}

	/**
	 * Looks up the given text in the un.asybrk message resources.
	 */
	private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}
}
