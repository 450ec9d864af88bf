/*
 * Shows a warning when the declaration's SAD type equals the configured NonCommercial.MC value and
 * its procedure code is 4, saying the item 1 waybill reference will be copied to all items. It
 * runs on a data field event and does nothing for disabled fields or when the property is unset.
 */
package un.broker.asysad.client.rules;

import javax.swing.JOptionPane;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.DataField;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.swing.KOptionPane;

import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VD_asysad;
import un.globalConfig.util.GlobalConfigUtilities;

public class R_CheckMC4 extends Rule {

	public R_CheckMC4(VD_asysad vd) {
		this.vd = vd;
	}

	@Override
	public void apply(KernelEvent e) {
		DataField d = e.getDataField();
		// Disabled fields never produce the warning.
		if(!d.isEnabled()) return;
		D_asysad sad = (D_asysad)d.getDocument();
		String sadType = GlobalConfigUtilities.getProperty("Client.config.NonCommercial.MC");
		// Without the configuration property, no type can match, so nothing is shown.
		if(sadType != null){
			String sadProc = sad.ds("IDE").ds("TYP").de("PRC").getString("").trim();
			// Both codes are trimmed before comparing, and the procedure must be exactly 4.
			if(sadType.equals(sad.ds("IDE").ds("TYP").de("SAD").getString("").trim())
					&& "4".equals(sad.ds("IDE").ds("TYP").de("PRC").getString("").trim())
					){
				String msg = "You have changed the Declaration Regime type from "+sadType+sadProc+". The waybill reference on item 1 will be copied on all items."
						+"\n If this was not your intention, Please change the Declaration Regime type back to "+sadType+sadProc;
				// The message and title go through lng for localisation and are shown as a warning
				// dialog.
				KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), this.lng(msg), this.lng("Error"), JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	private static String lng(String property) {
		return 	IntlObj.createMessage("un.asybrk", property);
	}

	VD_asysad vd;
}
