/*
 * For operations 351, 352, 354 and 355, stops the operation with a dialog when the document status
 * is "Totally exited" and the RLS/FLG count of release orders is not exactly 1. Whether the check
 * runs at all is decided by R_ApplyAfterUpgrade, which is built from the registration date field.
 * The event must be a PrepareDocumentToSendEvent, since it is cast without a check.
 */
package un.broker.asysad.client.rules;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.DataField;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.events.PrepareDocumentToSendEvent;
import so.swing.KOptionPane;

import un.broker.asysad.D_asysad;
import un.kernel.util.R_ApplyAfterUpgrade;

/** 
 * 
 * Blocks exit operations on a declaration that is already totally exited,
 * unless exactly one release order has been generated for it.
 *   
 */
public class R_ChkExited extends Rule {
	
	public void apply(KernelEvent e) {
		PrepareDocumentToSendEvent ev = (PrepareDocumentToSendEvent) e;
		int op = ev.getOperation().getID();
		if(
				op != 355 && 
				op != 354 &&
				op != 352 && 
				op != 351
				)
		{
			return;
		}
		System.out.println("Totally Exited OPID :" + op);
		D_asysad doc = (D_asysad) ev.getDocument();
		String status = ev.getDocument().getDocumentStatus();
		DataField df = (DataField) doc.ds("IDE").ds("REG").de("DAT").clone();
		R_ApplyAfterUpgrade applyAfterUpdate = new R_ApplyAfterUpgrade(df);
		// When isApplyControl returns false, the check is skipped and the operation goes on.
		Boolean apply = applyAfterUpdate.isApplyControl();
		if (apply == false ) return; 
		System.out.println("Number of release order generated to date: " +doc.ds("normal").ds("RLS").de("FLG").getInt(0));
		System.out.println("Current status; " + status);
		// FLG defaults to 0 when empty; only a count of exactly 1 lets the exit go ahead, so 0 or
		// 2 both block it.
		boolean onsitePermitted = doc.ds("normal").ds("RLS").de("FLG").getInt(0) == 1;
		// The status is compared by its exact text "Totally exited".
		if(status.equals("Totally exited") && !onsitePermitted){
			String message = lng("Declaration already exited!");
			KOptionPane.showMessageDialog(DesktopMain.sharedInstance(),message);
			// Consuming the event after the dialog is what stops the exit operation here.
			e.consume();
			return;
		}
	}
	
	
	private static String lng(String s) {
		return IntlObj.createMessage("un.asybrk", s);
	}

}
