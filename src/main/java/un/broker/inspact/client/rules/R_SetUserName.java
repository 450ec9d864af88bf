/*
 * Stamps the desktop user's name and a date from the middle tier into QTMP, but only for new,
 * retrieve, selective-retrieve and system-retrieve operations; any other operation returns before
 * the middle tier is called. Declarants are written to the response part RSE, everyone else to the
 * query part QRY.
 */
package un.broker.inspact.client.rules;

import so.kernel.client.DesktopMain;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;

import un.broker.inspact.C_InspAct;
import un.broker.inspact.D_InspAct;
import un.broker.inspact.client.VD_InspAct;
import un.broker.sharedUtils.Utils;

public class R_SetUserName extends Rule implements C_InspAct {

  private VD_InspAct vd;
  private D_InspAct doc;

  public R_SetUserName(VD_InspAct vd, D_InspAct doc) {
    this.vd = vd;
    this.doc = doc;
  }

  public void apply(KernelEvent e) {

    if (!doc.getOperationClassName().equals(OPE_NEW)
        && !doc.getOperationClassName().equals(OPE_RETRIEVE)
        && !doc.getOperationClassName().equals(OPE_SEL_RETRIEVE)
        && !doc.getOperationClassName().equals(OPE_SYS_RETRIEVE))
      return;

    // The whole document goes to the middle tier; only DAT of the result is used, as the date in
    // both branches.
    TransactionEvent te = doc.applyMiddleEvent(8678, doc);
    DataSet result = te.getResult();

    boolean isDecl = Utils.isDeclarant(doc);

    if (isDecl) {
      doc.ds("QTMP").ds("RSE").de("REP").tryToSetContent(DesktopMain.getUserName());
      doc.ds("QTMP").ds("RSE").de("DAT").tryToSetContent(result.de("DAT").getContent());
    } else {
      doc.ds("QTMP").ds("QRY").de("OFF").tryToSetContent(DesktopMain.getUserName());
      doc.ds("QTMP").ds("QRY").de("DAT").tryToSetContent(result.de("DAT").getContent());
    }
  }
}
