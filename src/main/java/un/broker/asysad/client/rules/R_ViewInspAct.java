/*
 * Opens the inspection act linked to the current declaration in a view operation. apply copies the
 * declaration's office code and registration series, number and date into a new data set. It sends
 * that data set to the server as middle event 3048 and unwraps the reply into a key data set.
 * Users who are not declarants get the view at once. Declarants get it only when the declaration
 * has a registration date and R_ApplyAfterUpgradeInspAct, built on that date, allows it.
 */
package un.broker.asysad.client.rules;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.kernel.core.events.StartOperationEvent;
import so.kernel.core.rules.DocumentRead_Item;
import so.swing.KOptionPane;

import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VD_asysad;
import un.broker.inspact.client.rules.R_ApplyAfterUpgradeInspAct;
import un.broker.sharedUtils.Utils;

public class R_ViewInspAct extends Rule{


    private transient VD_asysad vd;
    private transient D_asysad doc= null;

    public R_ViewInspAct( D_asysad doc, VD_asysad vd){
        this.doc = doc;
        this.vd = vd;
    }

    public void apply(KernelEvent e) {
        // The segments and elements are declared first so that the ds and de lookups in the copy
        // steps below find them; the request carries only these four key fields.
        DataSet source = new DataSet();
        DataSet ide = source.seg("IDE");
        DataSet cuo = ide.seg("CUO");
        cuo.add("COD");
        DataSet reg = ide.seg("REG");
        reg.add("SER");
        reg.add("NBR");
        reg.add("DAT");
        source.ds("IDE").ds("CUO").de("COD").copyFrom(doc.ds("IDE").ds("CUO").de("COD"));
        source.ds("IDE").ds("REG").de("SER").copyFrom(doc.ds("IDE").ds("REG").de("SER"));
        source.ds("IDE").ds("REG").de("NBR").copyFrom(doc.ds("IDE").ds("REG").de("NBR"));
        source.ds("IDE").ds("REG").de("DAT").copyFrom(doc.ds("IDE").ds("REG").de("DAT"));

        TransactionEvent te = doc.applyMiddleEvent(3048, source);
        DataSet dest = te.getResult();
        // Each of the three null checks (no reply, no item, no key data set) shows the same
        // message, so the user cannot tell which step came back empty.
        if (dest == null){
            KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Inspection Act not created"));
            return;
        }
            DocumentRead_Item item = (DocumentRead_Item) dest.getContent();
            if (item == null){
                KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Inspection Act not created"));
                return;
            }
            DataSet keys = item.getDataSet();
            if (keys == null) {
                KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Inspection Act not created"));
                return;
            }
            boolean isDeclarant = Utils.isDeclarant(doc);
            if (!isDeclarant) {
                KernelEvent evt = new StartOperationEvent("un.asybrk B_Inspection_Act", doc, "View", keys);
                doc.fire(evt);
            }
            // For a declarant with no registration date, neither the message nor the view happens,
            // and the rule ends with no feedback.
            if (isDeclarant){
                DataField df = new DataField();
                df.tryToSetContent(doc.ds("IDE").ds("REG").de("DAT").getContent());
                R_ApplyAfterUpgradeInspAct applyAfterUpdate = new R_ApplyAfterUpgradeInspAct(df);
                Boolean apply = applyAfterUpdate.isApplyControl();
                if (df.getContent() != null) {
                    // A dated declaration that the upgrade check rejects gets a refusal message
                    // instead of the view.
                    if (!apply) {
                        KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("You are not allowed to view old Inspection Act"));
                        return;
                    }
                    KernelEvent evt = new StartOperationEvent("un.asybrk B_Inspection_Act", doc, "View", keys);
                    doc.fire(evt);
                }
            }
    }
    private static String lng(String property) {
        return IntlObj.createMessage("un.asybrk", property);
    }



}
