/*
 * For operations 259, 280 and 278, sends the consignee company code, language, PTY/WDE date and
 * declaration type to server event 3295. When the result reports a positive COUNT of unpaid
 * declarations, it shows a warning dialog, attaches one error per returned line to the consignee
 * code field and consumes the event. A result without COUNT, or with COUNT 0, lets the operation
 * go on.
 */
package un.broker.asysad.client.rules;

import java.text.MessageFormat;
import java.util.ArrayList;

import so.i18n.IntlObj;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.kernel.core.events.PrepareDocumentToSendEvent;
import so.swing.KOptionPane;

import un.broker.asysad.D_asysad;

/**
 * 
 * Blocks the operation when the consignee company has declarations with
 * unpaid amounts, and lists them as errors.
 * 
 */
public class R_ChkCmpDelayedPayment extends Rule {

    private D_asysad sad;

    /**
     * Constructor of the rules
     */
    public R_ChkCmpDelayedPayment(D_asysad sad) {
        this.sad = sad;
    }

    /*
     * (non-Javadoc)
     * 
     * @see so.kernel.core.Rule#apply(so.kernel.core.KernelEvent)
     */
    protected void apply(KernelEvent e) {
        // The cast is unchecked, so the rule must be registered only for
        // PrepareDocumentToSendEvent; any other event type throws ClassCastException.
        PrepareDocumentToSendEvent ev = (PrepareDocumentToSendEvent) e;
        int op = ev.getOperation().getID();
        // Every pending-payment error and the system error are attached to this consignee code
        // field.
        DataField d = sad.ds("CMP").ds("CON").de("COD");

        if (op != 259 && op != 280 && op != 278) {
            return;
        }
        
        DataSet source = new DataSet();
        source.add("LNG").tryToSetContent(sad.de("LNG").getString("").trim());
        source.add("COD");
        source.de("COD").tryToSetContent(sad.ds("CMP").ds("CON").de("COD").getContent());
        source.add("DAT");
        source.de("DAT").tryToSetContent(sad.ds("PTY").de("WDE").getContent());
        source.add("TYP").tryToSetContent(sad.ds("IDE").ds("TYP").de("SAD").getContent());

		TransactionEvent te = sad.applyMiddleEvent(3295, source);

        if ((te.getException() == null) && (te.getResult() != null)) {
        	if (te.getResult().de("COUNT") != null) {
                int count = te.getResult().de("COUNT").getContentInteger();
                // Each LINES row is a list with at least five values describing one unpaid
                // declaration.
                ArrayList<ArrayList> lines = (ArrayList<ArrayList>) te.getResult().de("LINES").getContent();
                if (count > 0){
            		MessageFormat formater = new MessageFormat(
                    		lng("Pursuant to [Section 84(5) of the Customs Act Chapter 69:01 of the Revised Laws of the Commonwealth of Dominica 2017]") + ".\n" +
                    		lng("You are unable to assess this declaration as a consequence of the following unpaid amounts.") + "\n" +
                    		lng("Kindly facilitate the necessary payments in order to assess this declaration."));

            		// count is passed to MessageFormat as argument 0 of the localized text.
            		KOptionPane.showMessageDialog(null, formater.format(new Object[] {Integer.valueOf(count)}), "Warning", KOptionPane.INFORMATION_MESSAGE);
                		
                	for (int i = 0; i < lines.size(); i++) {
                		// For example, the row [A, B, C, D, E] gives "A  -  B  CD  -  E"; values 2
                		// and 3 are joined with no space.
                		String declRef = lines.get(i).get(0)
                				+ "  -  " + lines.get(i).get(1)
                				+ "  " + lines.get(i).get(2)
                				+ "" + lines.get(i).get(3)
                				+ "  -  " + lines.get(i).get(4);
                        setError(d, "Declaration pending payment: " + declRef, KernelEventConstants.DOCUMENT_VERIFY);
                        sad.setErrorWindowVisible(true);
                	}
        			// The event is consumed once, after all lines have been added as errors.
        			e.consume();
        			return;
                }
        	}
        }
        else {
            // Raised when the server call threw or returned no result; the event is not consumed
            // here.
            setError(d, lng("System error: Server exception in rule un.broker.asysad.client.rules.R_ChkCmpDelayedPayment"), e);
        }
    }
    
	private static String lng(String s) {
		return IntlObj.createMessage("un.asybrk", s);
	}    
	
}
