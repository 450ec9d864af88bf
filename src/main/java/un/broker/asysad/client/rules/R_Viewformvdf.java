/*
 * Opens the value declaration named by the VDF reference on the selected attachment page. It only
 * runs when an attachment form is selected. It copies the reference number and date from the
 * page's data set into a request and sends it as middle event 17579. On a full reply it starts a
 * view operation with the returned key segment. Missing reference fields make it return silently,
 * while an empty reply, item or key set shows the same not-created message.
 */
package un.broker.asysad.client.rules;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.client.KVisualPage;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.kernel.core.events.StartOperationEvent;
import so.kernel.core.rules.DocumentRead_Item;
import so.swing.KOptionPane;

import un.broker.asysad.C_asysad;
import un.broker.asysad.DS_Atchdoc;
import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VD_asysad;
import un.broker.asysad.client.VF_Atchdoc;

public class R_Viewformvdf extends Rule implements C_asysad {


    private VD_asysad vd;
    private D_asysad doc;

    public R_Viewformvdf(D_asysad doc, VD_asysad vd) {
        this.vd = vd;
        this.doc = doc;
    }

    public void apply(KernelEvent e) {
        // With any other form selected, nothing happens.
        if (vd.getSelectedForm() instanceof VF_Atchdoc) {
            KVisualPage vp = (KVisualPage) vd.getSelectedForm().getSelectedPage();
            DS_Atchdoc supplier = (DS_Atchdoc) vp.getAttachedDataSet();
            // Both parts of the reference must be present; a null date or number ends the rule
            // without telling the user.
            if (supplier.ds("VDF").ds("REF").de("DAT").getContent() == null || supplier.ds("VDF").ds("REF").de("NBR").getContent() == null)
                return;
            // The request holds only the VDF reference pair, declared before copyFrom so that the
            // lookups find the elements.
            DataSet source = new DataSet();
            DataSet vdf = source.seg("VDF");
            DataSet ref = vdf.seg("REF");
            ref.add("NBR");
            ref.add("DAT");
            source.ds("VDF").ds("REF").de("DAT").copyFrom(supplier.ds("VDF").ds("REF").de("DAT"));
            source.ds("VDF").ds("REF").de("NBR").copyFrom(supplier.ds("VDF").ds("REF").de("NBR"));
            TransactionEvent te = doc.applyMiddleEvent(17579, source);
            DataSet dest = te.getResult();
            if (dest == null) {
                KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Value Declaration form not created"));
                return;
            }
            DocumentRead_Item item = (DocumentRead_Item) dest.getContent();
            if (item == null) {
                KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Value Declaration form not created"));
                return;
            }
            DataSet keys = item.getDataSet();
            if (keys == null) {
                KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Value Declaration form not created"));
                return;
            }
            // The nested keys segment, not the whole returned data set, is passed as the
            // operation's keys.
            KernelEvent evt = new StartOperationEvent("un.asydev Val_declaration", doc, "View", keys.ds("keys"));
            doc.fire(evt);

        }
    }

    private static String lng(String property) {
        return IntlObj.createMessage("un.asybrk", property);
    }


}
