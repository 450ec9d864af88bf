/*
 * Produces a release order for a declaration and shows it as a zipped PDF. While the document is
 * open and not committed, middle event 4029 returns the PDF, or an ERR code that refuses it.
 * Otherwise the event source supplies the declaration key, and the same event number is sent
 * directly to the server through the document's parent binder shortcut. A progress dialog is
 * opened first and closed on every path. When no PDF bytes were obtained, a generic print error is
 * shown.
 */
package un.broker.asysad.client;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.BinderShortcut;
import so.kernel.core.ConnectionToServer;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.kernel.core.events.ServerEvent;
import so.swing.KOptionPane;

import un.broker.asysad.D_asysad;
import un.globalConfig.util.GlobalConfigUtilities;
import un.kernel.util.JasperPrintingToolClient;

@SuppressWarnings("serial")
public class PR_ReleaseOrder extends Rule {

	private D_asysad doc;

	public PR_ReleaseOrder(D_asysad queryPopulatedDocument) {
		this.doc = queryPopulatedDocument;
	}

	/**
	 * The dialog id must reach endPrintDialog on every exit. The refusal branches close it before
	 * returning, and every other path closes it once all fetching is done.
	 */
	protected void apply(KernelEvent kernelEvent) {
		int dlgId = JasperPrintingToolClient.startPrintDialog();
		byte[] zippedPDF= null;
		DataSet source= null;
		// If the document is not yet committed, a Middle event checks whether the Release order
		// can be generated for this declaration; otherwise it is queried on the server side using its key.
		if (doc.getTransaction() != null && !doc.isDocumentCommited()) {
			TransactionEvent te = doc.applyMiddleEvent(4029, new DataSet());
			// When this property is "Y", or the event gave no result, the refusal codes below are not
			// checked.
			if (te.getResult() != null && !"Y".equals(GlobalConfigUtilities.getProperty("Client.un.asybrk.asysad.releaseOrderItems"))) {
				// ERR is compared after trimming, so padded codes still match. Each recognised
				// code stops the rule with its own message, and nothing is printed.
				if (te.getResult().de("ERR").getString("").trim().equals("NO_AGENT_CLEAR")) {
					JasperPrintingToolClient.endPrintDialog(dlgId);
					KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), 
							lng("Operation not permitted. Waybill release still pending."),
							"Cannot process Customs Release",	KOptionPane.ERROR_MESSAGE);
					JasperPrintingToolClient.endPrintDialog(dlgId);
					return;
				}
				if (te.getResult().de("ERR").getString("").trim().equals("EMPTY")) {
					JasperPrintingToolClient.endPrintDialog(dlgId);
					KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), 
							lng("Operation not permitted. Release-Order query returned no data."),
							"Cannot process Customs Release",	KOptionPane.ERROR_MESSAGE);
					JasperPrintingToolClient.endPrintDialog(dlgId);
					return;
				}
				if (te.getResult().de("ERR").getString("").trim().equals("NO_BROKER_RELEASE")) {
					JasperPrintingToolClient.endPrintDialog(dlgId);
					KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), 
							lng("Operation not permitted, release orders can only be issued for declarations"
									+" selected Green or Blue lane. \nPlease proceed to the Customs examiner for further processing."),
							"Cannot process Customs Release",	KOptionPane.ERROR_MESSAGE);
					JasperPrintingToolClient.endPrintDialog(dlgId);
					return;
				}
			}
			// An exception, a missing result or a missing PDF field leaves zippedPDF null, which
			// leads to the generic error dialog below.
			if (te.getException() != null || te.getResult() == null || te.getResult().de("PDF") == null) {
			} else							zippedPDF= (byte[]) te.getResult().de("PDF").getContent();
		// In this case the Release order already exists on the server side, we query it there.
		} else if ((source = (DataSet) kernelEvent.getSource()) == null || source.getContent() == null || source.getName() == null) {
		} else {
			// The criteria hold one field named after the source DataSet and carrying its content,
			// which is the declaration key. They also hold LNG and LCT copied from the document.
			DataSet criteria = new DataSet();
			DataField delcarationKey = criteria.add(source.getName());
			delcarationKey.tryToSetContent(source.getContent());
			criteria.add("LNG").copyFrom(doc.de("LNG"));
			criteria.add("LCT").copyFrom(doc.de("LCT"));
		    BinderShortcut bs = doc.getParentShortcut();
		    ServerEvent se = new ServerEvent(criteria, 4029);
			try {
				// The reply's source replaces the local source. Any exception is only printed, so
				// zippedPDF stays null and the error dialog follows.
				se = ConnectionToServer.getConnection().applyEvent(bs.getBinderName(), bs.getShortcutId(), se);
			    source = (DataSet) se.getSource();
			    if (source != null && source.de("PDF") != null)
			    	zippedPDF= (byte[]) source.de("PDF").getContent();
			} catch (Exception ex) {				ex.printStackTrace();			}
		}
	    JasperPrintingToolClient.endPrintDialog(dlgId);
		// The dialog is closed before either the PDF viewer or the error message appears.
		if  (zippedPDF != null){
			JasperPrintingToolClient.showZippedPDFPrint(zippedPDF);
		} else
			KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), 
					lng("ERROR: Exception thrown during the print creation on the server, please contact your administrator."),
					lng("ERROR on creating the report"),	KOptionPane.ERROR_MESSAGE);
	}

	private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}
}
