/*
 * Submits the inward inventory of old stock for the document through middle event 8025 and reports
 * the outcome in a modal dialog. It acts only while the document has a transaction and is not
 * committed; otherwise applying the rule does nothing.
 */
package un.broker.asysad.client;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.swing.KOptionPane;

import un.broker.asysad.D_asysad;

@SuppressWarnings("serial")
public class G_InwardInventory extends Rule {

	private D_asysad doc;

	public G_InwardInventory(D_asysad doc) {
		this.doc = doc;
	}
	
	protected void apply(KernelEvent kernelEvent) {
		if (doc.getTransaction() != null && !doc.isDocumentCommited()) {
			TransactionEvent te = doc.applyMiddleEvent(8025, new DataSet());
			// A false ERR flag means success, and then the ADD flag selects the text. For example,
			// ERR false and ADD false gives the already-submitted notice, while ERR false and ADD
			// true gives the success notice.
			if (!te.getResult().de("ERR").getContentBoolean()) {
				String message = lng("The Inward Inventory has been successfully submitted for old stock from this previous declaration.");
				if (!te.getResult().de("ADD").getContentBoolean()) {
					message = lng("The Inward Inventory for this previous declaration has already been submitted.");
				}
				KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), 
						message, "Inward Inventory Stock",	KOptionPane.INFORMATION_MESSAGE);
			} else {
				String message = lng("An error occurred while attempting to submit the Inward Inventory. Please contact support for assistance.");
				KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), 
						message, "Inward Inventory Stock",	KOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}
}
