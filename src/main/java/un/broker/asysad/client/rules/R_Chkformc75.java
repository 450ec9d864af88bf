/*
 * Fills the supplier fields of the attached document set from a value-declaration record, when the
 * attachment form is selected and its C75 reference has both a date and a number. The reference is
 * looked up through middle event 6582. A missing result at any of three levels shows a message and
 * clears the reference. On success, clean resets the supplier fields, then the code, name and
 * address parts from SEL_COD, SEL_NAM and SEL_ADR are set, passed to changeOriginalContent and
 * disabled.
 */
package un.broker.asysad.client.rules;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.client.KVisualPage;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.kernel.core.rules.DocumentRead_Item;
import so.swing.KOptionPane;

import un.broker.asysad.C_asysad;
import un.broker.asysad.DS_Atchdoc;
import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VD_asysad;
import un.broker.asysad.client.VF_Atchdoc;

public class R_Chkformc75 extends Rule implements C_asysad {

    /**
     * Supplies the selected form and page; doc issues the middle event.
     */
    private VD_asysad vd;
    private D_asysad doc;

    public R_Chkformc75(D_asysad doc, VD_asysad vd) {
        this.vd = vd;
        this.doc = doc;
    }

    @Override
    public void apply(KernelEvent e) {
        DS_Atchdoc supplier  = null;
        
        
        // Any other selected form returns without changing anything.
        if(vd.getSelectedForm() instanceof VF_Atchdoc){
                   
        KVisualPage vp = (KVisualPage) vd.getSelectedForm().getSelectedPage();
        supplier = (DS_Atchdoc)vp.getAttachedDataSet();
        
        // If either date or number is empty, nothing is looked up or cleared.
        if("".equals(supplier.ds("C75").ds("REF").de("DAT").getString("")) || "".equals(supplier.ds("C75").ds("REF").de("NBR").getString("")))
            return;
        
        } else {
            return;
        }

        // The criteria mirror the C75.REF path and carry copies of the number and date.
        DataSet source = new DataSet();
        DataSet c75 = source.seg("C75");
        DataSet ref = c75.seg("REF");
        ref.add("NBR");
        ref.add("DAT");
        source.ds("C75").ds("REF").de("DAT").copyFrom(supplier.ds("C75").ds("REF").de("DAT"));
        source.ds("C75").ds("REF").de("NBR").copyFrom(supplier.ds("C75").ds("REF").de("NBR"));

        TransactionEvent te = doc.applyMiddleEvent(6582, source);
        DataSet dest = te.getResult();

        // A null result, null content and a null data set each give the same message and clear the
        // reference date and number.
        if( dest == null) {
            KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Value Declaration form does not exist"));
            supplier.ds("C75").ds("REF").de("DAT").tryToSetContent(null);
            supplier.ds("C75").ds("REF").de("NBR").tryToSetContent(null);
            return;
        }

        DocumentRead_Item item = (DocumentRead_Item) dest.getContent();
        
        if( item == null) {
            KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Value Declaration form does not exist"));
            supplier.ds("C75").ds("REF").de("DAT").tryToSetContent(null);
            supplier.ds("C75").ds("REF").de("NBR").tryToSetContent(null);
            return;
        }

        DataSet keys = item.getDataSet();
        
        if(keys == null){
        	KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Value Declaration form does not exist"));
        	supplier.ds("C75").ds("REF").de("DAT").tryToSetContent(null);
        	supplier.ds("C75").ds("REF").de("NBR").tryToSetContent(null);
        	return;
        }

        String[] invNbr = null;

        // Runs only after a successful lookup, so a failed lookup leaves existing supplier fields
        // as they were.
        clean(supplier);

        supplier.de("SPL_COD").tryToSetContent(keys.de("SEL_COD").getContentString());
        supplier.de("SPL_NAM").tryToSetContent(keys.de("SEL_NAM").getContentString());

        supplier.de("SPL_COD").changeOriginalContent();
        supplier.de("SPL_NAM").changeOriginalContent();

        supplier.de("SPL_NAM").setEnabled(false);

        // Lines are assigned from the most detailed case down. For example, "Z\nS\nC\nK" gives zip
        // Z, street S, city C and country K; three lines drop the zip, and two lines give city and
        // country. Lines past the fourth are ignored, and an empty address splits into one empty
        // line that fills only the country.
        String[] selAdr = keys.de("SEL_ADR").getContentString().split("\n");

        System.out.println("length " + selAdr.length);

         if (selAdr.length >= 4) { // zip, street, city and country

            supplier.de("SPL_ZIP").tryToSetContent(selAdr[0]);
            supplier.de("SPL_STR").tryToSetContent(selAdr[1]);
            supplier.de("SPL_CIT").tryToSetContent(selAdr[2]);
            supplier.de("SPL_CTY").tryToSetContent(selAdr[3]);

            supplier.de("SPL_ZIP").changeOriginalContent();
            supplier.de("SPL_STR").changeOriginalContent();
            supplier.de("SPL_CIT").changeOriginalContent();
            supplier.de("SPL_CTY").changeOriginalContent();

            supplier.de("SPL_ZIP").setEnabled(false);
            supplier.de("SPL_STR").setEnabled(false);
            supplier.de("SPL_CIT").setEnabled(false);
            supplier.de("SPL_CTY").setEnabled(false);
        }else if (selAdr.length >= 3){ // street, city and country

            supplier.de("SPL_STR").tryToSetContent(selAdr[0]);
            supplier.de("SPL_CIT").tryToSetContent(selAdr[1]);
            supplier.de("SPL_CTY").tryToSetContent(selAdr[2]);

            supplier.de("SPL_STR").changeOriginalContent();
            supplier.de("SPL_CIT").changeOriginalContent();
            supplier.de("SPL_CTY").changeOriginalContent();

            supplier.de("SPL_STR").setEnabled(false);
            supplier.de("SPL_CIT").setEnabled(false);
            supplier.de("SPL_CTY").setEnabled(false);

        } else if (selAdr.length == 2) { // city and country only

            supplier.de("SPL_CIT").tryToSetContent(selAdr[0]);
            supplier.de("SPL_CTY").tryToSetContent(selAdr[1]);

            supplier.de("SPL_CIT").changeOriginalContent();
            supplier.de("SPL_CTY").changeOriginalContent();

            supplier.de("SPL_CIT").setEnabled(false);
            supplier.de("SPL_CTY").setEnabled(false);
        } else { // country only

            supplier.de("SPL_CTY").tryToSetContent(selAdr[0]);
            supplier.de("SPL_CTY").changeOriginalContent();
            supplier.de("SPL_CTY").setEnabled(false);
        }
    }

    /**
     * Empties nine supplier fields and re-enables eight of them, leaving SPL_COD's enabled state
     * as it was.
     */
    private static void clean(DataSet ds) {
        System.out.println("cleaning fields...");

        ds.de("SPL_COD").tryToSetContent(null);
        ds.de("SPL_NAM").tryToSetContent(null);
        ds.de("SPL_ZIP").tryToSetContent(null);
        ds.de("SPL_ADD").tryToSetContent(null);
        ds.de("SPL_STR").tryToSetContent(null);
        ds.de("SPL_CIT").tryToSetContent(null);
        ds.de("SPL_CTY").tryToSetContent(null);
        ds.de("SPL_TEL").tryToSetContent(null);
        ds.de("SPL_FAX").tryToSetContent(null);

        ds.de("SPL_NAM").setEnabled(true);
        ds.de("SPL_ZIP").setEnabled(true);
        ds.de("SPL_ADD").setEnabled(true);
        ds.de("SPL_STR").setEnabled(true);
        ds.de("SPL_CIT").setEnabled(true);
        ds.de("SPL_CTY").setEnabled(true);
        ds.de("SPL_TEL").setEnabled(true);
        ds.de("SPL_FAX").setEnabled(true);

    }

    /**
     * Same wrapper as in the vehicle rule; the fully formatted text is passed under "un.asybrk".
     */
    private static String lng(String property) {
        return IntlObj.createMessage("un.asybrk", property);
    }
}
