/*
 * Copies one entry typed into the TEM scratch dataset onto a declaration item and onto the
 * matching line of the INT list, when event 2062 comes from the "Previous document" page. apply
 * calls fillSad first, which checks TEM: item number, required fields, remaining quantity and
 * mass, and a warehouse code. If the checks pass, fillSad writes packages, weights, supplementary
 * quantities and value into the ITM item and recomputes the declaration totals through
 * sumDeclaration. Any failed check consumes the event. Only an unconsumed event reaches
 * updateLine, which copies TEM into the INT line and then clears TEM, so it must run after fillSad
 * has read TEM.
 */
package un.broker.asysad.client.rules;

import java.math.BigDecimal;
import java.math.RoundingMode;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.client.VisualForm;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.swing.IconResourcer;
import so.swing.KOptionPane;

import un.broker.asysad.DS_Sup;
import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VD_asysad;
import un.broker.asysad.client.VP_PreviousDocument;
import un.globalConfig.util.GlobalConfigUtilities;

/**
 * Rule bound to one declaration and its visual document; all the data it reads and writes lives in
 * doc's datasets.
 */
public class R_UpdatePreviousDocument extends Rule {
    private D_asysad doc;
    private VD_asysad vd;

    public R_UpdatePreviousDocument(D_asysad doc, VD_asysad vd) {
        this.doc = doc;
        this.vd = vd;
    }

    public void apply(KernelEvent e) {
        int eventId = e.getID();

        // The page is found through the translated form title, and its first page is cast to
        // VP_PreviousDocument to reach the table of lines.
        VisualForm vf = this.vd.getForm(lng("Previous document"));

        VP_PreviousDocument vp = (VP_PreviousDocument) vf.getVisualPageAt(0);

        switch (eventId) {
            // Event 2062 is the only event handled; every other id falls through and does nothing.
            case 2062:


                fillSad(e, vp.getTable().getSelectedRow() + 1);
                // A rejected entry is not written to the line either.
                if (!e.isConsumed())
                    updateLine(vp.getTable().getSelectedRow() + 1);

                // The page is refreshed whether or not the entry was accepted.
                vp.updateLine();
                break;


            default:
        }
    }

    /**
     * Validates TEM against the remaining figures and fills ITM item nbItm. Every rejection shows
     * a dialog and consumes e, which is how apply knows to skip updateLine.
     */
    private void fillSad(KernelEvent e, int nbItm) {
        KNumberedSubDataSet prvDoc = (KNumberedSubDataSet) this.doc.ds("INT");

        String natCurCod = Document.getClientProperty(".config.NonCommercial.CUR");

        // These TEM values are read as trimmed text so they can be parsed below; an empty field
        // becomes a parse failure rather than a number.
        String tempArc = this.doc.ds("TEM").de("ART").getString("").trim();
        String tempNbr = this.doc.ds("TEM").de("NBR").getString("").trim();
        String netC = this.doc.ds("TEM").de("NET").getString("").trim();
        String tempQty = this.doc.ds("TEM").de("QTY").getString("").trim();
        String tempQtyI = this.doc.ds("TEM").de("QTYI").getString("").trim();
        String tempQtyR = this.doc.ds("TEM").de("QTYR").getString("").trim();
        String tempNetR = this.doc.ds("TEM").de("NETR").getString("").trim();
        String sp1 = this.doc.ds("TEM").de("SP1").getString("");
        String sp2 = this.doc.ds("TEM").de("SP2").getString("");
        String art = String.valueOf(this.doc.ds("TEM").de("ART").getInt(0));
        String nb1 = this.doc.ds("TEM").de("NB1").getString("");
        String nb2 = this.doc.ds("TEM").de("NB2").getString("");
        String nb5 = this.doc.ds("TEM").de("NB5").getString("").trim();


        String pr = this.doc.ds("TEM").de("CTY").getString("");

        String whsCode = this.doc.ds("normal").ds("WHS").de("COD").getString("");

        String decl_itm_nb = this.doc.ds("TEM").de("ARC").getString("");

        // ARC holds the current declaration item number; without it nothing else is checked.
        if (decl_itm_nb.equals("")) {
            KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Please input the current declaration item number"));
            e.consume();
            return;
        }
        // A missing package number, net weight or quantity is asked for before the checks below.
        if (!isTemComplete()) {
            e.consume();
            return;
        }

        // A parse failure in the try block leaves this value and every later one at 0.0. For
        // example, an empty QTYR throws at once, so all four stay 0 and the first check below
        // rejects the entry.
        double supQtyR = 0.0D;
        double supQtyC = 0.0D;
        double netR = 0.0D;
        double netO = 0.0D;

        try {
            supQtyR = Double.parseDouble(tempQtyR);
            supQtyC = Double.parseDouble(tempQty);
            netR = Double.parseDouble(tempNetR);
            netO = Double.parseDouble(netC);
        } catch (Exception e1) {
        }

        // The checks run in order and only the first failure is reported. Example: QTYR 10 with
        // QTY 12 passes the first check and fails on the Sup. Unit check.
        if (supQtyR <= 0.0D || netR <= 0.0D) {
            KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Not enough quantities remaining."));
            e.consume();
        } else if (supQtyR < supQtyC) {
            KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Not enough Sup. Unit remaining."));
            e.consume();
        } else if (netR + 0.01D < netO) {
            KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Not enough mass remaining."));
            e.consume();
        } else {
            try {
                // ART must be a whole number; a value such as "3a" is rejected before anything is
                // written.
                Integer.parseInt(tempArc);
            } catch (Exception _e) {
                KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Incorrect item number format"));
                e.consume();
                return;
            }

            KNumberedSubDataSet Article1 = (KNumberedSubDataSet) this.doc.ds("ITM");

            int nbrItm = Article1.countDocuments();


            // Procedure codes come from the target item and fall back to item 1 when blank, so an
            // item without its own procedure is judged by the first item's.
            String extPrc = Article1.at(nbItm).ds("normal").ds("TAR").ds("PRC").de("EXT").getString("");

            String extNat = Article1.at(nbItm).ds("normal").ds("TAR").ds("PRC").de("NAT").getString("");

            if ("".equals(extPrc)) {
                extPrc = Article1.at(1).ds("normal").ds("TAR").ds("PRC").de("EXT").getString("");
            }

            if ("".equals(extNat)) {
                extNat = Article1.at(1).ds("normal").ds("TAR").ds("PRC").de("NAT").getString("");
            }

            // A warehouse code is demanded only when the procedure is a warehouse one.
            if ("".equals(whsCode) && isWhsSAD(extPrc)) {
                KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Please insert warehouse code"));
                e.consume();
                return;
            }


            // NBR, NET and QTY are present, as isTemComplete above made sure.
            double pckNbr = Double.parseDouble(tempNbr);
            double wgtNet = Double.parseDouble(netC);
            double supQty = Double.parseDouble(tempQty);

            // The CIF value comes from TEM.VLC as a BigDecimal, with zero passed as the fallback.
            BigDecimal prvRefCif = GlobalConfigUtilities.getBigDecimal(this.doc.ds("TEM").de("VLC"), "NMU", BigDecimal.ZERO);


            // Gross and net weight both receive TEM.NET. The copied fields are disabled so the
            // user cannot edit them on the item.
            Article1.at(nbItm).ds("PCK").de("NBR").tryToSetContent(pckNbr);
            Article1.at(nbItm).ds("PCK").de("NBR").setEnabled(false);
            Article1.at(nbItm).ds("VIT").ds("WGT").de("GRS").tryToSetContent(wgtNet);
            Article1.at(nbItm).ds("VIT").ds("WGT").de("GRS").setEnabled(false);
            Article1.at(nbItm).ds("VIT").ds("WGT").de("NET").tryToSetContent(wgtNet);
            Article1.at(nbItm).ds("VIT").ds("WGT").de("NET").setEnabled(false);

            // Rank 1 of the item's SUP list receives the taken quantity, and ranks 2 and 3 receive
            // the SP1 and SP2 quantities.
            KNumberedSubDataSet sup_sds = (KNumberedSubDataSet) Article1.at(nbItm).ds("TAR").ds("SUP");

            DS_Sup ds_sup = (DS_Sup) sup_sds.at(1);
            DS_Sup sup_val_1 = (DS_Sup) sup_sds.at(2);
            DS_Sup sup_val_2 = (DS_Sup) sup_sds.at(3);

            ds_sup.de("QTY").tryToSetContent(supQty);
            ds_sup.de("QTY").setEnabled(false);
            double sp;
            double qtyI = Double.parseDouble(tempQtyI);

            // SP values above 1 are scaled by the share of the quantity taken. Example: SP1 50,
            // QTYI 100, QTY 20 gives 50 / 100 * 20 = 10.0. Values of 1 or less, such as 0.5, are
            // copied unchanged.
            if (!"".equals(sp1)) {
                sp = Double.parseDouble(sp1);
                if (sp > 1.0D) {
                    sp = roundMe(sp / qtyI * supQty, 2);
                }
                sup_val_1.de("QTY").tryToSetContent(sp);
            }
            if (!"".equals(sp2)) {
                sp = Double.parseDouble(sp2);
                if (sp > 1.0D) {
                    sp = roundMe(sp / qtyI * supQty, 2);
                }
                sup_val_2.de("QTY").tryToSetContent(sp);
            }


            Article1.at(nbItm).ds("VIT").ds("INV").ds("AMT").de("FCX").tryToSetContent(prvRefCif);

            Article1.at(nbItm).ds("VIT").ds("INV").ds("AMT").de("FCX").changeOriginalContent();
            // Unlike the other copied fields, FCX is left enabled, so the value can still be
            // edited on the item.
            Article1.at(nbItm).ds("VIT").ds("INV").ds("AMT").de("FCX").setEnabled(true);
            // Totals are recomputed from the items; updateLine then reads TEM and clears it.
            sumDeclaration(this.doc);


        }
    }

    /**
     * Writes TEM into INT line rnk_new and then clears TEM. It checks completeness again, so a
     * direct call with incomplete TEM changes nothing.
     */
    public void updateLine(int rnk_new) {
        if (!isTemComplete()) {
            return;
        }

        KNumberedSubDataSet prvDocWO_sds = (KNumberedSubDataSet) this.doc.ds("INT");

        KNumberedSubDocument sub_int = prvDocWO_sds.at(rnk_new);

        DataSet sub_doc = sub_int.ds("normal");

        // The remaining figures (NETR, QTYR, NBRR) go into VIP, SPP and PCP. The amounts taken now
        // (NET, QTY, NBR) go into VIT, SUP and PCK.
        sub_doc.ds("VAL").de("PRC").tryToSetContent(this.doc.ds("TEM").de("VLU").getDouble(0.0D));
        sub_doc.ds("VAL").de("CUR").tryToSetContent(this.doc.ds("TEM").de("VLC").getDouble(0.0D));
        sub_doc.ds("VIP").ds("WGT").de("NET").tryToSetContent(this.doc.ds("TEM").de("NETR").getContentDouble());
        sub_doc.ds("SPP").de("QTY").tryToSetContent(this.doc.ds("TEM").de("QTYR").getContentDouble());
        sub_doc.ds("PCP").de("NBR").tryToSetContent(this.doc.ds("TEM").de("NBRR").getContentInteger());

        sub_doc.ds("VIT").ds("WGT").de("NET").tryToSetContent(this.doc.ds("TEM").de("NET").getContentDouble());


        sub_doc.ds("SUP").de("QTY").tryToSetContent(this.doc.ds("TEM").de("QTY").getContentDouble());


        sub_doc.ds("PCK").de("NBR").tryToSetContent(this.doc.ds("TEM").de("NBR").getContentInteger());

        // Clearing must come after every TEM read above, or the line would receive empty values.
        cleanFields();

        // ARC and ART are cleared here, apart from cleanFields, so the next entry starts without
        // an item number.
        this.doc.ds("TEM").de("ARC").tryToSetContent(null);

        this.doc.ds("TEM").de("ART").tryToSetContent(null);
    }

    /**
     * NBR, NET, QTY, ARC and ART are left in place.
     */
    private void cleanFields() {
        this.doc.ds("TEM").de("NB1").tryToSetContent(null);
        this.doc.ds("TEM").de("NB2").tryToSetContent(null);
        this.doc.ds("TEM").de("NB5").tryToSetContent(null);


        this.doc.ds("TEM").de("PRV").tryToSetContent(null);


        this.doc.ds("TEM").de("CTY").tryToSetContent(null);


        this.doc.ds("TEM").de("NBRR").tryToSetContent(null);
        this.doc.ds("TEM").de("NBRI").tryToSetContent(null);
        this.doc.ds("TEM").de("NETR").tryToSetContent(null);
        this.doc.ds("TEM").de("NETI").tryToSetContent(null);
        this.doc.ds("TEM").de("QTYI").tryToSetContent(null);
        this.doc.ds("TEM").de("QTYR").tryToSetContent(null);
        this.doc.ds("TEM").de("VLU").tryToSetContent(null);
        this.doc.ds("TEM").de("EXT").tryToSetContent(null);

        this.doc.ds("TEM").de("DS3").tryToSetContent(null);
        this.doc.ds("TEM").de("SP1").tryToSetContent(null);
        this.doc.ds("TEM").de("SP2").tryToSetContent(null);

        this.doc.ds("TEM").de("TYP").tryToSetContent(null);

        this.doc.ds("TEM").de("MK1").tryToSetContent(null);

        this.doc.ds("TEM").de("HSC").tryToSetContent(null);
        this.doc.ds("TEM").de("CTC").tryToSetContent(null);
        this.doc.ds("TEM").de("VLC").tryToSetContent(null);
    }

    /**
     * Checks NBR, NET and QTY in that order and reports only the first problem in an error dialog.
     * NBR is tested only for null, so zero packages pass, while NET and QTY must be above 0.
     */
    private boolean isTemComplete() {
        if (this.doc.ds("TEM").de("NBR").getContent() == null) {
            KOptionPane.showConfirmDialog(DesktopMain.sharedInstance(), lng("Current declaration Packages, Input required"), lng("Update field error!"), KOptionPane.DEFAULT_OPTION, KOptionPane.ERROR_MESSAGE, IconResourcer.getIcon("img/Icon_Stop.gif"));

            return false;
        }
        if (this.doc.ds("TEM").de("NET").getContent() == null || this.doc.ds("TEM").de("NET").getDouble(0.0D) <= 0.0D) {
            KOptionPane.showConfirmDialog(DesktopMain.sharedInstance(), lng("Current declaration Net Weight, Input required"), lng("Update field error!"), KOptionPane.DEFAULT_OPTION, KOptionPane.ERROR_MESSAGE, IconResourcer.getIcon("img/Icon_Stop.gif"));

            return false;
        }
        if (this.doc.ds("TEM").de("QTY").getContent() == null || this.doc.ds("TEM").de("QTY").getDouble(0.0D) <= 0.0D) {
            KOptionPane.showConfirmDialog(DesktopMain.sharedInstance(), lng("Current declaration Supp Unit, Input required"), lng("Update field error!"), KOptionPane.DEFAULT_OPTION, KOptionPane.ERROR_MESSAGE, IconResourcer.getIcon("img/Icon_Stop.gif"));

            return false;
        }
        return true;
    }

    /**
     * Sums FCX values and package counts over ITM ranks 1 up to the number of INT lines. Example:
     * with 3 INT lines it adds items 1 to 3. If the item at that last rank has a blank procedure
     * code, it returns and leaves the totals unchanged.
     */
    public void sumDeclaration(D_asysad doc) {
        String natCurCod = Document.getClientProperty(".config.NonCommercial.CUR");

        KNumberedSubDataSet Article1 = (KNumberedSubDataSet) doc.ds("ITM");

        KNumberedSubDataSet intrant = (KNumberedSubDataSet) doc.ds("INT");

        BigDecimal sumAmtFcx = BigDecimal.ZERO;
        int sumPckNbr = 0;


        int nbrItm = intrant.countDocuments();


        String extPrc = Article1.at(nbrItm).ds("normal").ds("TAR").ds("PRC").de("EXT").getString("");

        if ("".equals(extPrc)) {
            return;
        }

        for (int i = 0; i < nbrItm; i++) {
            sumAmtFcx = sumAmtFcx.add(GlobalConfigUtilities.getBigDecimal(Article1.at(i + 1).ds("VIT").ds("INV").ds("AMT").de("FCX"), "NMU", BigDecimal.ZERO));


            // Integer package counts are added, so a fractional NBR set by fillSad counts only as
            // its getInt() value.
            sumPckNbr += Article1.at(i + 1).ds("PCK").de("NBR").getInt();
        }


        doc.ds("PTY").ds("NBR").de("PCK").tryToSetContent(sumPckNbr);


        // The delivery-terms code is always set to CIF here, matching the CIF values summed above.
        doc.ds("TPT").ds("TOD").de("COD").tryToSetContent("CIF");


        doc.ds("VGS").ds("INV").ds("AMT").de("FCX").tryToSetContent(sumAmtFcx);

        // The invoice currency is taken from the client configuration, not from any item.
        doc.ds("VGS").ds("INV").ds("CUR").de("COD").tryToSetContent(natCurCod);
    }

    /**
     * Always rounds to two places, half up. new BigDecimal keeps the exact binary
     * value, so 2.675 becomes 2.67.
     */
    public static double roundMe(double nbr, int plc) {
        BigDecimal bd = new BigDecimal(nbr);
        bd = bd.setScale(2, RoundingMode.HALF_UP);
        nbr = bd.doubleValue();
        return nbr;
    }


    // A warehouse procedure has '7' as the third character of the extended procedure code
    private boolean isWhsSAD(String extPrc) {
        boolean isWhsProc = false;

        // The length guard makes codes shorter than three characters return false. Example:
        // "4071000" has '7' in third place and returns true.
        if (extPrc.length() > 2 && extPrc.substring(2, 3).equals("7")) {
            isWhsProc = true;
        }


        return isWhsProc;
    }

    /**
     * Looks up the translated text for property in the "un.asybrk" message bundle.
     */
    public static String lng(String property) {
        return IntlObj.createMessage("un.asybrk", property);
    }
}
