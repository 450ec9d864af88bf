/*
 * Adjusts the buttons of the selected page of the "Query - Response" form for officers: when the
 * query flag QRY.FLG is not 1 and the user is not a declarant, an empty QRY.INF disables add,
 * update, clear and delete, while a filled one enables only add. apply just calls verifyQueryResp,
 * which needs the two-argument construction because it reads vd and doc.
 */
package un.broker.inspact.client.rules;

import so.i18n.IntlObj;
import so.kernel.client.VisualForm;
import so.kernel.client.VisualPage;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;

import un.broker.inspact.C_InspAct;
import un.broker.inspact.D_InspAct;
import un.broker.inspact.client.VD_InspAct;
import un.broker.inspact.client.VF_QueryResp;
import un.broker.inspact.client.VP_QueryResp;
import un.broker.sharedUtils.Utils;

public class R_VerifyQueryResp extends Rule implements C_InspAct {

    /**
     * The document and view of the two-argument construction; the no-argument constructor leaves
     * them null.
     */
    private D_InspAct doc;
    private VD_InspAct vd;
    /**
     * Set from the form's selected page on each run; the casts below expect it to be a
     * VP_QueryResp.
     */
    private VisualPage vp;

    public R_VerifyQueryResp() {
    }
    
    public R_VerifyQueryResp(D_InspAct doc,VD_InspAct vd) {

        this.doc = doc;
        this.vd = vd;
    }

    public void apply(KernelEvent e) {

        verifyQueryResp();
    }

    public void verifyQueryResp() {

        DataSet tmp_itm = null;

        VisualForm vf = vd.getForm("Query - Response");

        // A form of another type, or none, leaves the page and buttons untouched.
        if (vf instanceof VF_QueryResp) {

            vp = vf.getSelectedPage();

            tmp_itm = doc.ds("QTMP");

            boolean isDecl = Utils.isDeclarant(doc);

            int flg = tmp_itm.ds("QRY").de("FLG").getInt(0);

            // Declarants and a FLG of 1 change nothing here.
            if (flg != 1 && !isDecl) {

                if (isEmpty(tmp_itm.ds("QRY").de("INF"))) {

                    System.out.println("Verify Query Officer part isEmpty");

                    ((VP_QueryResp) vp).enableBtnAdd(false);
                    ((VP_QueryResp) vp).enableBtnUpd(false);
                    ((VP_QueryResp) vp).enableBtnClr(false);
                    ((VP_QueryResp) vp).enableBtnDel(false);

                } else {

                    System.out.println("Verify Query Officer part NOT Empty");

                    ((VP_QueryResp) vp).enableBtnAdd(true);
                    ((VP_QueryResp) vp).enableBtnUpd(false);
                    ((VP_QueryResp) vp).enableBtnClr(false);
                    ((VP_QueryResp) vp).enableBtnDel(false);

                }

            }
        }

    }

    /**
     * Only String content with non-blank text counts as filled, e.g. "  " and null are both empty,
     * as is any non-String content.
     */
    private static boolean isEmpty(DataField df) {

        boolean isEmpty = true;

        if (df.getContent() != null && df.getContent() instanceof String && df.getString("").trim().length() > 0) {
            isEmpty = false;
        }

        return isEmpty;

    }

    private static String lng(String property) {
        return IntlObj.createMessage("un.asybrk", property);
    }

}
