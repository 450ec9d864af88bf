/*
 * Validates a company code when its field triggers the rule. It asks server event 1029 whether the
 * code exists and is active at the PTY/WDE date, then fills and locks the sibling NAM field or
 * sets an error on the code. The check is skipped for the non-commercial and baggage declaration
 * types taken from client configuration, in the View operation, and when the field is disabled. A
 * blank code re-enables NAM for manual entry.
 */
package un.broker.asysad.client.rules;

import so.i18n.IntlObj;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;

import un.broker.asysad.D_asysad;

/**
 * 
 * Code converter which check if the company is authorized. If the company is
 * authorized, the name companay is automatically filled.
 * 
 */
public class R_ChkCmp extends Rule {

    private D_asysad sad;

    /**
     * Constructor of the rules
     */
    public R_ChkCmp(D_asysad sad) {
        this.sad = sad;
    }

    protected void apply(KernelEvent e) {
        DataField d = e.getDataField();
        // The parent segment holds both COD and NAM, so the rule works on any segment that has
        // those two siblings.
        DataSet ds = d.getParent();

        String bG = Document.getClientProperty(".config.NonCommercial.BAGGAGE");
        String nTrade = Document.getClientProperty(".config.NonCommercial.typSAD");

        // A missing property becomes "", which matches only a blank declaration type and so skips
        // the check then.
        if (nTrade == null) {
            nTrade = "";
        }
        if (bG == null) {
            bG = "";
        }
        if (nTrade.equals(sad.ds("IDE").ds("TYP").de("SAD").getString("")) || bG.equals(sad.ds("IDE").ds("TYP").de("SAD").getString(""))) {
            return;
        }

		if ("View".equals(d.getDocument().getStartedOperation().getName())) {
			return;
		}
		
    	if (!d.isEnabled()){
			return;
		}        

        if ((d.getContent() == null) || (d.getContentString().trim().equals(""))) {
            ds.de("NAM").setEnabled(true);
            return;
        }

        DataSet source = new DataSet();
        source.add("LNG").tryToSetContent(sad.de("LNG").getString("").trim());
        source.add("COD");
        source.de("COD").tryToSetContent(ds.de("COD").getContent());
        source.add("DAT");
        source.de("DAT").tryToSetContent(sad.ds("PTY").de("WDE").getContent());

		TransactionEvent te = sad.applyMiddleEvent(1029, source);

        if ((te.getException() == null) && (te.getResult() != null)) {
            // A result without NAM means the code is unknown; NAM with STA true means active; any
            // other result means suspended.
            if (te.getResult().de("NAM") == null) {
                setError(d, lng("Company code incorrect"));
            } else if ((te.getResult().de("STA") != null) && te.getResult().de("STA").getBoolean(false)) {
                DataSet result = te.getResult();
                ds.de("NAM").tryToSetContent(result.de("NAM").getString(""));
                ds.de("NAM").changeOriginalContent();
                // The name is locked so it keeps the value returned by the server.
                ds.de("NAM").setEnabled(false);

            } else {
                setError(d, lng("Company is suspended"));
            }
        } else {
            // Raised when the server call threw or returned no result.
            setError(d, lng("System error: Server exception in rule un.broker.asysad.client.rules.R_ChkCmp"), e);
        }
    }

	private static String lng(String s) {
		return IntlObj.createMessage("un.asybrk", s);
	}
}
