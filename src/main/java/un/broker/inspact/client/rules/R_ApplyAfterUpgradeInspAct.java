/*
 * Decides once, at construction, whether a control applies, by comparing the given field's date
 * with the configured upgrade date. The flag stays true unless that date is strictly earlier. It
 * also stays true when the field is empty, the property is missing or blank, or either date fails
 * to parse.
 */
package un.broker.inspact.client.rules;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import so.kernel.core.DataField;
import so.kernel.core.Rule;
import so.util.calendar.DateValue;

import un.globalConfig.util.GlobalConfigUtilities;

public class R_ApplyAfterUpgradeInspAct extends Rule {
	
	private boolean applyControl;
	
	public R_ApplyAfterUpgradeInspAct(DataField df) {
		applyControl = true;
		
		if (df.getContent() != null) {
			DateFormat formatter 	= new SimpleDateFormat("dd/MM/yyyy");
			Date regDate       		= null;
			Date upgrade1Date  		= null;
			String upgrade1DateStr 	= GlobalConfigUtilities.getProperty("Client.AW.InspAct.Upgrade1Date");
			
			if (upgrade1DateStr == null || upgrade1DateStr.equals("")) {
				System.out.println("R_ApplyAfterUpgradeInspAct Client.AW.InspAct.Upgrade1Date is empty or null");
				return ;			 
			}
			
			try {
				// Formatting and reparsing as dd/MM/yyyy drops the time of day, so any moment on
				// the upgrade day itself does not count as before it.
				String regDateString = formatter.format(new DateValue(((Date)df.getContent()).getTime()));
				
				regDate		  = formatter.parse(regDateString);
				upgrade1Date  = formatter.parse(upgrade1DateStr);
			} catch (Exception ex) {
				ex.printStackTrace();
				return ;
			}
			
			if (regDate.before(upgrade1Date)) {
				applyControl = false;
			}			
		}
	}

	public boolean isApplyControl() {
		return applyControl;
	}

	public void setApplyControl(boolean applyControl) {
		this.applyControl = applyControl;
	}	
}
