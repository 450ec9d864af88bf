/*
 * Checks that an inspection act carries fraud rows (JFRD) or query rows (QINF), setting a
 * document-level error on FTMP.COD when both are empty and clearing it as soon as either has a
 * row.
 */
package un.broker.inspact.client.rules;

import so.i18n.IntlObj;
import so.kernel.core.DataField;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.Rule;

import un.broker.inspact.C_InspAct;
import un.broker.inspact.D_InspAct;

public class R_VerifyInput extends Rule implements C_InspAct
{

  private D_InspAct doc;

  public R_VerifyInput(D_InspAct doc)
  {
    this.doc = doc;
  }

  public void apply(KernelEvent e)
  {

    KNumberedSubDataSet frd_sds = (KNumberedSubDataSet) doc.ds("JFRD");
    KNumberedSubDataSet qry_sds = (KNumberedSubDataSet) doc.ds("QINF");

    if (frd_sds.countDocuments() <= 0 && qry_sds.countDocuments() <= 0)
    {

      // With CFM set, only the "Re-route to query" and "Validate query response" operations can
      // raise the error; any other operation returns leaving the current messages untouched.
      if (doc.de("CFM").getBoolean(false)) {

        String sadOperation = doc.de("SAD_RTE_OPE").getString("");

        if (!sadOperation.equals("Re-route to query") && !sadOperation.equals("Validate query response")) {
             return;
        }

        if("".equals(sadOperation))
            return;
        
        
      }

      // The SAD registration date is copied into a standalone field for
      // R_ApplyAfterUpgradeInspAct, which decides whether the control applies; with no
      // registration date no error is set.
      DataField df = new DataField();

      df.tryToSetContent(doc.ds("SAD").ds("REG").de("DAT").getContent());

      R_ApplyAfterUpgradeInspAct applyAfterUpdate = new R_ApplyAfterUpgradeInspAct(df);

      Boolean apply = applyAfterUpdate.isApplyControl();
      
      if(df.getContent()!=null && apply)
        setError(doc.ds("FTMP").de("COD"), lng("Please, complete the inspection act report or query information page"), KernelEventConstants.DOCUMENT_VERIFY);

    } else
    {
      doc.ds("FTMP").de("COD").clearMessages(KernelEventConstants.DOCUMENT_VERIFY);
    }
  }

  private static String lng(String property)
  {
    return IntlObj.createMessage("un.asybrk", property);
  }
}
