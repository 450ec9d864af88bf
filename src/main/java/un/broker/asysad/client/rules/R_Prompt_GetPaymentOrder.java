/*
 * Opens an existing payment order for the current declaration and fills it from the declaration's
 * data. perform asks the server, through getPORInstance, for the order's instance and starts a
 * "Modify" transaction on D_PaymentOrder with that key. It then copies declarant, trader and
 * declaration references into the order's "normal" data and fires event 1042 on the order. A zero
 * instance, or a transaction that cannot be started, stops the run with an error dialog before
 * anything is copied.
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
import so.kernel.core.TransactionEvent;
import so.kernel.core.events.StartOperationEvent;
import so.swing.KOptionPane;

import un.broker.asysad.D_asysad;
import un.globalConfig.util.GlobalConfigUtilities;
import un.kernel.util.AWUtil;

public class R_Prompt_GetPaymentOrder extends AsynchronousRule {
	private D_asysad doc;
	
    /**
     * Keeps the declaration that getPORInstance sends to the server. supportMultiThread(false) is
     * set at construction.
     */
    public R_Prompt_GetPaymentOrder(D_asysad doc){
		this.doc = doc;
		this.supportMultiThread(false);
    }

	private static String lng (String property ) {
	   return IntlObj.createMessage("un.asybrk", property);
	}

	protected void perform(KernelEvent kernelevent) {
		// The data is copied from the event's source. This local shadows the field, which
		// getPORInstance uses instead.
		D_asysad doc = (D_asysad) kernelevent.getSource();

		/** Keys of the payment order to open */
		DataSet keys = new DataSet("keys");
		
		keys.add("INSTANCE_ID");  /** Payment order instance **/	
		// The instance comes from the server and is 0 when the lookup fails: no order is opened then.
		keys.de("INSTANCE_ID").tryToSetContent(getPORInstance(doc.ds("normal").ds("POR")));
		// getInt(0) treats a missing instance as 0, which leads to the "Payment order not found"
		// dialog.
		if (keys.de("INSTANCE_ID").getInt(0) == 0) {
			KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Payment order not found"), lng("Error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		StartOperationEvent soe = new StartOperationEvent(doc, "un.accounts.paymentorder.D_PaymentOrder", "Modify",keys);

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
		
		//Declarant - only fill in, if it is not filled in yet
		String declarantCode = asysadNormal.ds("DEC").de("COD").getString("").trim();
		// Declarant and trader are written only when the opened order has no declarant code, so an
		// order already filled keeps its parties. The SAD section below is always overwritten.
		if("".equals(paymentDocNormal.ds("TRA").ds("DEC").de("COD").getString(""))) {
			if(declarantCode.isEmpty()==false) {
				paymentDocNormal.ds("TRA").ds("DEC").de("COD").tryToSetContent( declarantCode );
			}
	
			//Trader: Consignee for import, Exporter for export
			DataSet trader = doc.isImport()? asysadNormal.ds("CMP").ds("CON") : asysadNormal.ds("CMP").ds("EXP");
	
			String traderCode = trader.de("COD").getString("").trim();
			if(traderCode.isEmpty()==false){
				paymentDocNormal.ds("TRA").ds("CMP").de("COD").tryToSetContent( traderCode );
			}else{
				String traderName = trader.de("NAM").getString("").trim();
				if( "".equals(traderName) == false ){
					// Example: "ACME\n12 Port Road" gives NAM "ACME" and ADD "12 Port Road". The
					// address part starts with the newline until trim removes it. A name with no
					// newline clears ADD.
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
		}
		//SAD information
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");

		paymentDocNormal.ds("TMP").ds("SAD").ds("CUO").de("COD").tryToSetContent( asysadNormal.ds("IDE").ds("CUO").de("COD").getContent() );

		paymentDocNormal.ds("TMP").ds("SAD").ds("DEC").de("YEA").tryToSetContent( asysadNormal.ds("DEC").ds("REF").de("YER").getContent() );
		paymentDocNormal.ds("TMP").ds("SAD").ds("DEC").de("REF").tryToSetContent( AWUtil.getRefNbr(asysadNormal.ds("DEC").ds("REF").de("NBR").getString("")) );//Get only the number from the above value
		// The amount to be paid is read through GlobalConfigUtilities with "NMU", passing
		// BigDecimal.ZERO as the fallback.
		paymentDocNormal.ds("TMP").ds("SAD").de("AMT").tryToSetContent( GlobalConfigUtilities.getBigDecimal(asysadNormal.ds("FIN").ds("AMT").de("TBP"), "NMU", BigDecimal.ZERO) );

		String typeDeclaration = asysadNormal.ds("IDE").ds("TYP").de("SAD").getString("").trim();
		String typeProcedure = asysadNormal.ds("IDE").ds("TYP").de("PRC").getString("").trim();
		paymentDocNormal.ds("TMP").ds("SAD").de("MOD").tryToSetContent( AWUtil.getModel(typeDeclaration,typeProcedure,4) );

		// Assessment Date
		paymentDocNormal.ds("TMP").ds("SAD").ds("ASS").de("YEA").tryToSetContent( sdf.format( asysadNormal.ds("IDE").ds("AST").de("DAT").getContent() ) );
		paymentDocNormal.ds("TMP").ds("SAD").ds("ASS").de("SER").tryToSetContent( asysadNormal.ds("IDE").ds("AST").de("SER").getContent() );
		paymentDocNormal.ds("TMP").ds("SAD").ds("ASS").de("NBR").tryToSetContent( asysadNormal.ds("IDE").ds("AST").de("NBR").getContent() );

		//Finally fire rebuild
		paymentDoc.fire(new KernelEvent(1042));
	}

	/**
	 * Get the payment order instance sequence from the server
	 * @param po
	 * @return SEQ (PORInstance)
	 */
	public Integer getPORInstance(DataSet po) {
		// Stays 0 when event 1003038 throws, returns no result or has no SEQ, and perform treats 0
		// as "not found".
		Integer instance = 0;
		TransactionEvent te = doc.applyMiddleEvent( 1003038, po);
		if (te.getException() == null && te.getResult() != null) {
			if (te.getResult().de("SEQ") != null) {
				instance = te.getResult().de("SEQ").getInt();
			}
			return instance;
		}
		return instance;
	}

}
