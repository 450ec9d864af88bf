/* Stand-in for the host's rule base: whether a control applies to a declaration registered on or after the upgrade date. */
package un.kernel.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import so.kernel.core.DataField;
import so.kernel.core.Rule;
import un.globalConfig.util.GlobalConfigUtilities;

public class R_ApplyAfterUpgrade extends Rule {
  private boolean applyControl = true;

  /** The control applies unless the date (registration date) is before setting Client.AW.Upgrade1Date (dd/MM/yyyy). */
  public R_ApplyAfterUpgrade(DataField df) {
    String upgrade = GlobalConfigUtilities.getProperty("Client.AW.Upgrade1Date", "");
    if (!(df.getContent() instanceof Date) || upgrade.isEmpty()) return;
    DateFormat f = new SimpleDateFormat("dd/MM/yyyy");
    try {
      applyControl = !f.parse(f.format((Date) df.getContent())).before(f.parse(upgrade));
    } catch (ParseException e) {
      e.printStackTrace();
    }
  }

  public boolean isApplyControl() { return applyControl; }
}
