/*
 * Opens, in view mode, the declaration referenced by the document's SAD data set. apply copies
 * SAD's CUO, NBR, YEA and DEC values as strings into IDE/CUO/COD, DEC/REF/NBR, DEC/REF/YER and
 * DEC/COD of a request tree. It sends that tree as middle event 1027. It then starts the View
 * operation on binder un.asybrk B_asysad with the data set of the returned DocumentRead_Item.
 */
package un.broker.admitmsel.client.rules;

import so.i18n.IntlObj;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.kernel.core.events.StartOperationEvent;
import so.kernel.core.rules.DocumentRead_Item;

import un.broker.admitmsel.D_AdmItmSel;
import un.broker.admitmsel.client.VD_AdmItmSel;

public class R_ViewSAD extends Rule {
	
  private transient VD_AdmItmSel vd;
  private transient D_AdmItmSel doc = null;

  public R_ViewSAD(D_AdmItmSel doc, VD_AdmItmSel vd) {
    this.doc = doc;
    this.vd = vd;
  }
  
  public void apply(KernelEvent e) {
    DataSet source = new DataSet();
    source.seg("IDE").seg("CUO").add("COD").tryToSetContent(doc.ds("SAD").de("CUO").getString(""));
    source.seg("DEC").seg("REF").add("NBR").tryToSetContent(doc.ds("SAD").de("NBR").getString(""));
    // Reaches DEC and REF through ds, which relies on the previous line having created them with
    // seg, so these lines must stay in this order.
    source.ds("DEC").ds("REF").add("YER").tryToSetContent(doc.ds("SAD").de("YEA").getString(""));
    source.ds("DEC").add("COD").tryToSetContent(doc.ds("SAD").de("DEC").getString(""));
    TransactionEvent te = doc.applyMiddleEvent(1027,source);
    String binderName = "un.asybrk B_asysad";
    DataSet dest = te.getResult();
    // A null result or a null item ends the rule with no operation started; a null keys set does
    // the same.
    if (dest==null) {
      return;
    }
    DocumentRead_Item item = (DocumentRead_Item)dest.getContent();
    if (item==null) {
      return;
    }
    DataSet keys = item.getDataSet();
    if (keys!=null) {
      KernelEvent evt = new StartOperationEvent(binderName,doc, "View", keys);
      doc.fire(evt);
    }
  }

  private static String lng(String property) {
    return IntlObj.createMessage("un.asybrk", property);
  }

}
