/*
 * Shows an operator billing notice before a procedure 7 declaration for a WIM-enabled warehouse is
 * sent. apply checks, in turn, the operation ID, the WIM module property, the procedure, the
 * billing property and the warehouse. It then sends the declaration as middle event 2065 and reads
 * the days unpaid and the reference from the result. The configured day thresholds choose between
 * an overdue dialog that consumes the event, a warning dialog, and nothing.
 */
package un.broker.asysad.client.rules;

import java.text.MessageFormat;
import java.util.Date;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.kernel.core.events.PrepareDocumentToSendEvent;
import so.swing.KOptionPane;

import un.broker.asysad.D_asysad;
import un.broker.asysad.client.wimUtils.WarehouseService;
import un.globalConfig.util.GlobalConfigUtilities;

/**
 * Rule that notifies users about the operator billing status before a
 * procedure 7 declaration for a WIM enabled warehouse is sent.
 * 
 * Logic:
 * - If daysUnpaid >= delayDays → OverdueMessage, the event is consumed
 * - Else if daysUnpaid >= warningDays → WarningMessage
 * - Otherwise → No notification
 */
public class R_WIM_Notifier extends Rule {

    @Override
    public void apply(KernelEvent e) {
        // The event is cast without a check, so the rule works only with
        // PrepareDocumentToSendEvent; only operation IDs 259, 280 and 278 go further.
        PrepareDocumentToSendEvent ev = (PrepareDocumentToSendEvent) e;
        int op = ev.getOperation().getID();
        
        if (op != 259 && op != 280 && op != 278) return;  
        
        
        D_asysad sad = (D_asysad) ev.getDocument();
        
        String wimModuleEnabled = GlobalConfigUtilities.getProperty("Client.un.asywim.module.enabled");
	    if (!"Y".equalsIgnoreCase(wimModuleEnabled)) {
	        System.out.println("WIM module is not enabled. Skipping processing.");
	        return;
	    }
	    
	    // The procedure here is fixed at 7 and does not read the general suspense property used by
	    // the clearance rule.
	    if(!sad.ds("IDE").ds("TYP").de("PRC").getString("").trim().equals("7")) return;
	    
	    String wimOpertorBilling = GlobalConfigUtilities.getProperty("Client.un.asywim.billing.operator.licence.enabled");
	    if (!"Y".equalsIgnoreCase(wimOpertorBilling)) {
	        System.out.println("WIM operator billing notification is not enabled. Skipping processing.");
	        return;
	    }
	    
        Date wde = (Date) sad.ds("PTY").de("WDE").getContent();
	 	String warehouseCode  = sad.ds("WHS").de("COD").getString("");
	 	//check if warehouse is wim warehouse
		if(!isWIMWarehouseEnabled(warehouseCode)) return;
        
        // Any server exception ends the rule with no notice, and a missing or null WIM_DAYS also
        // means no notification.
        TransactionEvent te = sad.applyMiddleEvent(2065, sad);
        if (te.getException() == null) {
			DataSet result = te.getResult();
			if (result.de("WIM_DAYS") != null && result.de("WIM_DAYS").getContent() != null) {
				String legalRef = GlobalConfigUtilities.getProperty("Client.un.asywim.billing.operator.legal.reference");
                String delayDaysStr = GlobalConfigUtilities.getProperty("Client.un.asywim.billing.operator.licence.delay.days");
                String warningDaysStr = GlobalConfigUtilities.getProperty("Client.un.asywim.billing.operator.licence.warning.days");
                String warningMsg = GlobalConfigUtilities.getProperty("Client.un.asywim.billing.operator.warning.message");
                String overdueMsg = GlobalConfigUtilities.getProperty("Client.un.asywim.billing.operator.overdue.message");		     
                
                // Parse delay days with fallback
	            int totalDueDays = 30; // default
	            int warnDays = 15;     // default
	            // Both values are parsed in one try block. If the delay parse fails, both keep
	            // their defaults, but if only the warning parse fails the delay value is kept and
	            // warnDays stays 15. A missing property also lands in the catch, since parseInt
	            // rejects null.
	            try {
	            	totalDueDays = Integer.parseInt(delayDaysStr);
	            	warnDays = Integer.parseInt(warningDaysStr);
	            } catch (NumberFormatException ne) {
	                System.out.println("Invalid delay days value. Using default: 30 days.");
	            }
	            
	            int daysUnpaid = result.de("WIM_DAYS").getInt(0);
	        	String reference = result.de("WIM_REF").getString("");	
	        	String message = "";
	        	
	        	// MessageFormat placeholders {0} to {3} receive the warehouse code, days unpaid,
	        	// billing reference and legal reference in that order.
	        	Object[] messageArgs = {warehouseCode, daysUnpaid, reference, legalRef};
	        	// Apply notification thresholds
	            if (daysUnpaid >= warnDays || daysUnpaid >= totalDueDays) {	            	
	                if (daysUnpaid >= totalDueDays) {
	                	// overdue: notify the user
		            	message = overdueMsg;
		            	String formattedMessage = MessageFormat.format(message, messageArgs);
				    	KOptionPane.showMessageDialog((DesktopMain.sharedInstance()), formattedMessage);
				    	
				    	// consume the event
				    	e.consume();
				    	return;
	                } else {
	                	// warning: notify the user, the event is not consumed
	                	message = warningMsg;
	                	String formattedMessage = MessageFormat.format(message, messageArgs);
				    	KOptionPane.showMessageDialog((DesktopMain.sharedInstance()), formattedMessage);
				    	return;
	                	
	                }
	            }				
			}
        }         

       
	}   
	
    /**
     * A new WarehouseService is created on every call; a false result ends apply before the server
     * is asked for billing days.
     */
    private boolean isWIMWarehouseEnabled(String warehouseCode) {
		// check if warehouse is wim warehouse
		WarehouseService service = new WarehouseService();
		return service.isWarehouseEnabled(warehouseCode);
	}    

	private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}
}
