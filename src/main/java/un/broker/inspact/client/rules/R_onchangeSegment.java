/*
 * When the event's field is enabled, clears FTMP's FLD, ITM and NEW and drops ITM's data-verify
 * messages, so a field or item picked under the previous segment does not carry over.
 */
package un.broker.inspact.client.rules;

import so.kernel.core.DataField;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.Rule;

import un.broker.inspact.C_InspAct;
import un.broker.inspact.D_InspAct;
import un.broker.inspact.client.VD_InspAct;

public class R_onchangeSegment extends Rule implements C_InspAct {

    private D_InspAct doc;
    private VD_InspAct vd;

    public R_onchangeSegment(D_InspAct doc, VD_InspAct vd) {
        this.doc = doc;
        this.vd = vd;
    }

    public void apply(KernelEvent e) {

        DataField d = e.getDataField();
        if (d.isEnabled()) {

            // CUR and DOM stay as they are here; R_SADSegFieldDOM clears CUR on its own run.
            doc.ds("FTMP").de("FLD").tryToSetContentNull();
            doc.ds("FTMP").de("ITM").tryToSetContentNull();
            doc.ds("FTMP").de("NEW").tryToSetContentNull();
            doc.ds("FTMP").de("ITM").clearMessages(KernelEventConstants.DATA_VERIFY);
        }

    }

}
