/*
 * Before a declaration is sent with operation 286, 287 or 289, asks the user whether an examiner
 * should be assigned automatically. The question is asked only when PTY/COL/IND is "0" or "1" and
 * the setting for the flow is "true": Client.ESec for flow 0, Client.ISec for flow 1. Flows other
 * than 0 and 1 skip the setting check. Any answer other than OK adds NO_ANSWER to the event's
 * result.
 */
package un.broker.asysad.client.rules;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.events.PrepareDocumentToSendEvent;
import so.swing.KOptionPane;

import un.broker.asysad.D_asysad;
import un.broker.asysad.sadUtil;
import un.globalConfig.util.GlobalConfigUtilities;

public class R_ExaminerAssignment extends Rule {
	
	private D_asysad sad;
	
	public R_ExaminerAssignment(D_asysad sad){ 
	super(); 
	this.sad=sad;
	}
	
	 public void apply(KernelEvent e){
		 PrepareDocumentToSendEvent ev = (PrepareDocumentToSendEvent) e;
		 int op = ev.getOperation().getID();
		 // Only for the supported operations
		 if (!(op == 286 || op == 287 || op == 289))
			 return;
		 
		 String col_ind = sad.ds("PTY").ds("COL").de("IND").getString("");
		 if (!col_ind.equals("0") && !col_ind.equals("1"))
			 return;

		 // equals is then called on both values, so each property must be present whenever the
		 // flow checks below reach it.
		 String sec_im = GlobalConfigUtilities.getProperty(sad, "Client.ISec");
		 String sec_ex = GlobalConfigUtilities.getProperty(sad, "Client.ESec");
		 
		 int typ=sadUtil.getSADFlow(sad);
		 if (typ == 0 && !sec_ex.equals("true") )
			 return;
		 if (typ == 1 && !sec_im.equals("true") )
			 return;
		 if (op == 286 || op == 287 || op == 289 ) {
			 int answer = KOptionPane.showConfirmDialog(DesktopMain.sharedInstance(), lng("Do you want an automatic assignment of an examiner?"),lng("Examiner assignment"),KOptionPane.OK_CANCEL_OPTION);
			 // Any answer other than OK adds NO_ANSWER to the send result.
			 if (answer!=KOptionPane.OK_OPTION) ev.getResult().add("NO_ANSWER");
		 }
	}

	private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk",property);
	}
}
