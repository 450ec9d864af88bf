/*
 * On system retrieval only, sets an error on FTMP.COD when the JFRD, JINF and QINF tables all have
 * no rows, so examination or query information has to be entered first. The three sets are held in
 * fields that each such run overwrites; other operations neither set nor clear the error.
 */
package un.broker.inspact.client.rules;

import so.i18n.IntlObj;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.SubDataSet;

import un.broker.inspact.C_InspAct;
import un.broker.inspact.D_InspAct;
import un.broker.inspact.client.VD_InspAct;

public class R_VerifyDocument extends Rule implements C_InspAct
{

  private VD_InspAct vd;
  private D_InspAct doc;
  int selectedRow = 0;
  SubDataSet sdsFrd = null;
  SubDataSet sdsInf = null;
  SubDataSet sdsQry = null;

  public R_VerifyDocument(VD_InspAct vd, D_InspAct doc)
  {
    this.vd = vd;
    this.doc = doc;
  }

  protected void apply(KernelEvent e)
  {
    if (doc.getOperationClassName().equals(OPE_SYS_RETRIEVE))
    {

      sdsFrd = (SubDataSet) doc.ds("JFRD");
      sdsInf = (SubDataSet) doc.ds("JINF");
      sdsQry = (SubDataSet) doc.ds("QINF");

      // A single row in any one of the three sets is enough to pass.
      if (sdsFrd.countAll() <= 0 && sdsInf.countAll() <= 0 && sdsQry.countAll() <= 0)
      {
        this.setError(doc.ds("FTMP").de("COD"), lng("Your Examinaton or Query information must be entered\nExamination Code, conform option or query information must be completed."));

      }
    }
  }

  private static String lng(String property)
  {
    return IntlObj.createMessage("un.asybrk", property);
  }
}
