/*
 * Creates a new payment order from the current declaration. perform starts a "New" D_PaymentOrder
 * transaction and copies the declarant, the trader, and the declaration's office, reference,
 * amount, model and assessment data into the order's "normal" data. It then fires event 1042 on
 * the order. If the transaction cannot be started, an access-rights error is shown and nothing is
 * copied.
 */
package un.broker.asysad.client.rules;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import javax.swing.JOptionPane;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.client.VisualBinderManager;
import so.kernel.client.VisualDocument;
import so.kernel.core.AsynchronousRule;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.events.StartOperationEvent;
import so.swing.KOptionPane;

import un.broker.asysad.D_asysad;
import un.globalConfig.util.GlobalConfigUtilities;
import un.kernel.util.AWUtil;

public class R_Prompt_PaymentOrder extends AsynchronousRule {
	private D_asysad doc;

    /**
     * Stores the declaration and sets supportMultiThread(false). perform reads the declaration
     * from the event's source instead of this field.
     */
    public R_Prompt_PaymentOrder(D_asysad doc){
		this.doc = doc;
		this.supportMultiThread(false);
    }

	private static String lng (String property ) {
	   return IntlObj.createMessage("un.asybrk", property);
	}

	protected void perform(KernelEvent kernelevent) {
		// The event's source is the declaration copied from, and this local shadows the field.
		D_asysad doc = (D_asysad) kernelevent.getSource();

		StartOperationEvent soe = new StartOperationEvent(doc, "un.accounts.paymentorder.D_PaymentOrder", "New");

		VisualDocument vdPayment = null;
		try {
			// Start the TU
			vdPayment = (VisualDocument) VisualBinderManager.startUserTransactionVisualBinder(soe.getShortcut(), soe.getOperation());
		} catch (Exception ignore) {
			// Any failure to start the transaction is printed and leaves vdPayment null, so the
			// run ends in the access-rights dialog below.
			ignore.printStackTrace();
		}

        if(vdPayment == null){
        	KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("You do not have access rights to process payments"), lng("Error"), JOptionPane.ERROR_MESSAGE);
        	return;
        }

		DataSet asysadNormal = doc.ds("normal");

		Document paymentDoc = vdPayment.getDocument();
		DataSet paymentDocNormal = paymentDoc.ds("normal");
		//Declarant
		String declarantCode = asysadNormal.ds("DEC").de("COD").getString("").trim();
		// An empty declarant code leaves the new order's declarant unset by this rule.
		if(declarantCode.isEmpty()==false) {
			paymentDocNormal.ds("TRA").ds("DEC").de("COD").tryToSetContent( declarantCode );
		}

		//Trader: Consignee for import, Exporter for export
		DataSet trader = doc.isImport()? asysadNormal.ds("CMP").ds("CON") : asysadNormal.ds("CMP").ds("EXP");

		// doc.isImport() makes the consignee the trader, and otherwise the exporter. A trader code
		// takes priority. Only without a code is the name used: it is split at its first newline
		// into NAM and a trimmed ADD, for example "ACME\n12 Port Road" gives "ACME" and "12 Port
		// Road". A name with no newline clears ADD.
		String traderCode = trader.de("COD").getString("").trim();
		if(traderCode.isEmpty()==false){
			paymentDocNormal.ds("TRA").ds("CMP").de("COD").tryToSetContent( traderCode );
		}else{
			String traderName = trader.de("NAM").getString("").trim();
			if( "".equals(traderName) == false ){
				int index = traderName.indexOf("\n");
				if(index != -1){
					paymentDocNormal.ds("TRA").de("NAM").tryToSetContent( traderName.substring(0, index) );
					paymentDocNormal.ds("TRA").de("ADD").tryToSetContent( traderName.substring(index).trim() );
				}else{
					paymentDocNormal.ds("TRA").de("NAM").tryToSetContent( traderName );
					paymentDocNormal.ds("TRA").de("ADD").tryToSetContent(null);
				}
			}
		}
		//SAD information
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");

		paymentDocNormal.ds("TMP").ds("SAD").ds("CUO").de("COD").tryToSetContent( asysadNormal.ds("IDE").ds("CUO").de("COD").getContent() );

		paymentDocNormal.ds("TMP").ds("SAD").ds("DEC").de("YEA").tryToSetContent( asysadNormal.ds("DEC").ds("REF").de("YER").getContent() );
		paymentDocNormal.ds("TMP").ds("SAD").ds("DEC").de("REF").tryToSetContent( AWUtil.getRefNbr(asysadNormal.ds("DEC").ds("REF").de("NBR").getString("")) );//Get only the number from the above value
		paymentDocNormal.ds("TMP").ds("SAD").de("AMT").tryToSetContent( GlobalConfigUtilities.getBigDecimal(asysadNormal.ds("FIN").ds("AMT").de("TBP"), "NMU", BigDecimal.ZERO) );

		String typeDeclaration = asysadNormal.ds("IDE").ds("TYP").de("SAD").getString("").trim();
		String typeProcedure = asysadNormal.ds("IDE").ds("TYP").de("PRC").getString("").trim();
		paymentDocNormal.ds("TMP").ds("SAD").de("MOD").tryToSetContent( AWUtil.getModel(typeDeclaration,typeProcedure,4) );

		// Assessment Date
		paymentDocNormal.ds("TMP").ds("SAD").ds("ASS").de("YEA").tryToSetContent( sdf.format( asysadNormal.ds("IDE").ds("AST").de("DAT").getContent() ) );
		paymentDocNormal.ds("TMP").ds("SAD").ds("ASS").de("SER").tryToSetContent( asysadNormal.ds("IDE").ds("AST").de("SER").getContent() );
		paymentDocNormal.ds("TMP").ds("SAD").ds("ASS").de("NBR").tryToSetContent( asysadNormal.ds("IDE").ds("AST").de("NBR").getContent() );

		// Fired on the payment document, not the declaration, after every field above has been
		// set.
		paymentDoc.fire(new KernelEvent(1042));
	}

}
