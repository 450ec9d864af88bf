/*
 * Opens, in view mode, the declaration keyed by the document's SAD data set. apply copies SAD's
 * CUO, DEC, NBR and DAT contents into IDE/CUO/COD, DEC/COD, DEC/REF/NBR and IDE/REG/DAT of a new
 * request tree. It sends that tree as middle event 2032. When the result carries a
 * DocumentRead_Item with a data set, it fires a StartOperationEvent on binder un.asybrk B_asysad
 * for the View operation, passing that data set as keys.
 */
package un.broker.admitmsel.client.rules;

import so.i18n.IntlObj;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.kernel.core.events.StartOperationEvent;
import so.kernel.core.rules.DocumentRead_Item;

import un.broker.admitmsel.D_AdmItmSel;
import un.broker.admitmsel.client.VD_AdmItmSel;

public class R_RetrieveDoc extends Rule {
	
  private transient VD_AdmItmSel vd;
  private transient D_AdmItmSel doc = null;

  public R_RetrieveDoc(VD_AdmItmSel vd, Document doc) {
    this.doc = (D_AdmItmSel)doc;
    this.vd = vd;
  }
  
  public void apply(KernelEvent e) {
    DataSet admSAD = doc.ds("SAD");
    String binderName = "un.asybrk B_asysad";
    DataSet source = new DataSet();
    DataSet ide = source.seg("IDE");
    DataSet reg = ide.seg("REG");
    DataSet dec = source.seg("DEC");
    ide.seg("CUO").add("COD").tryToSetContent(admSAD.de("CUO").getContent());
    dec.add("COD").tryToSetContent(admSAD.de("DEC").getContent());
    dec.seg("REF").add("NBR").tryToSetContent(admSAD.de("NBR").getContent());
    reg.add("DAT").tryToSetContent(admSAD.de("DAT").getContent());
	TransactionEvent te = doc.applyMiddleEvent(2032,source);
    DataSet dest = te.getResult();
    // A null result or a null item ends the rule quietly, and no operation is started.
    if (dest==null) {
      return;
    }
    DocumentRead_Item item = (DocumentRead_Item)dest.getContent();
    if (item==null) {
      return;
    }
    DataSet keys = item.getDataSet();
    // Without a keys data set there is nothing to open, so no event is fired.
    if (keys!=null) {
      KernelEvent evt = new StartOperationEvent(binderName,doc, "View", keys);
      doc.fire(evt);
    }
  }

  private static String lng(String property) {
    return IntlObj.createMessage("un.asybrk", property);
  }

}
