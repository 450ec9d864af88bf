/*
 * Finds the bill of lading (B/L) named by the declaration's manifest reference and the first
 * item's transport link, through middle-tier events 3045 and 3099. On event 1034 it opens the
 * found B/L for viewing. On data or document verify it rejects a missing B/L or one of read type
 * 3, and copies vessel name and nationality into the transport section. On document verify of the
 * configured SAD type, it then walks every item's B/L, copying location and, when more than one
 * distinct B/L is involved, consignee details into item marks. A blank manifest or first-item
 * reference makes it do nothing.
 */
package un.broker.asysad.client.rules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.client.KVisualPage;
import so.kernel.client.VisualForm;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.kernel.core.events.StartOperationEvent;
import so.kernel.core.rules.DocumentRead_Item;
import so.swing.KOptionPane;

import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VD_asysad;
import un.globalConfig.util.GlobalConfigUtilities;
import un.kernel.util.AWUtil;

/**
 * Rule tied to one declaration; the manifest criteria it builds are reused for every lookup, with
 * only the REF value changed.
 */
public class R_ViewBol extends Rule {
    /**
     * Marked transient so these references are skipped if the rule is serialized.
     */
    private transient VD_asysad vd;

    private transient D_asysad doc = null;

    public R_ViewBol(D_asysad doc, VD_asysad vd) {
        this.doc = doc;
        this.vd = vd;
    }

    public void apply(KernelEvent e) {
        VisualForm vf = this.vd.getSelectedForm();


        KVisualPage vp = (KVisualPage) vf.getSelectedPage();

        KNumberedSubDataSet itm_sds = (KNumberedSubDataSet) this.doc.ds("ITM");

        // The manifest reference and the first item's transport reference are both required; if
        // either is blank the rule returns quietly.
        if (
                "".equals(this.doc.ds("IDE").de("MAN").getString("").trim())) {
            return;
        }

        if ("".equals(itm_sds.at(1).ds("LNK").de("TPT").getString("").trim())) {
            return;
        }

        if (this.doc.ds("IDE").de("MAN").getString("") == null) {
            return;
        }


        if (itm_sds.at(1).ds("LNK").de("TPT").getString("") == null) {
            return;
        }


        // The manifest string is decoded together with the customs office code; a null result or
        // one without IDE is reported as an invalid reference.
        DataSet criteria = AWUtil.decodeManifest(this.doc.ds("IDE").de("MAN").getString("").trim(), this.doc.ds("IDE").ds("CUO").de("COD").getString(""));

        if (criteria == null || criteria.ds("IDE") == null) {
            String msg = lng("Invalid manifest reference");
            KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng(msg), lng("Error"), KOptionPane.ERROR_MESSAGE);

            return;
        }

        String reference = itm_sds.at(1).ds("LNK").de("TPT").getString("").trim();
        // REF is added to the IDE part of the decoded criteria, and the per-item loop below later
        // overwrites it.
        criteria.ds("IDE").add("REF").tryToSetContent(reference);


        // Event 3045 returns the manifest keys. A missing result or item is reported only for
        // event 1034; for every other event the rule stops without a message.
        TransactionEvent te = this.doc.applyMiddleEvent(3045, criteria);

        DataSet manifestKeys = te.getResult();

        if (manifestKeys == null) {
            if (e.getID() == 1034) {
                String msg = lng("Cannot find the B/L");
                KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng(msg), lng("Error"), KOptionPane.ERROR_MESSAGE);
                return;
            }
            return;
        }


        DocumentRead_Item item = (DocumentRead_Item) manifestKeys.getContent();

        if (item == null || item.getDataSet() == null) {
            if (e.getID() == 1034) {
                String msg = lng("Cannot find the B/L");
                KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng(msg), lng("Error"), KOptionPane.ERROR_MESSAGE);
                return;
            }
            return;
        }
        if (e.getID() == KernelEventConstants.DATA_VERIFY.getID() || e.getID() == KernelEventConstants.DOCUMENT_VERIFY.getID()) {
            TransactionEvent te2 = this.doc.applyMiddleEvent(3099, criteria);
            DataSet manifestNormal = te2.getResult();


            DocumentRead_Item BolDs = manifestNormal == null ? null : (DocumentRead_Item) manifestNormal.getContent();


            // A B/L whose read type is 3, or none at all, marks the first item's transport link in
            // error and consumes the event.
            if (BolDs == null || BolDs.getType() == 3) {
                setError(itm_sds.at(1).ds("LNK").de("TPT"), lng("Invalid BL Status"), e);

                e.consume();

                return;
            }

            DataSet Bols = BolDs.getDataSet();


            // Copied only when non-empty, so blank B/L values never erase names or nationalities
            // already entered.
            if (!"".equals(Bols.ds("GEN").ds("TPT").de("NAM").getString(""))) {
                this.doc.ds("TPT").ds("MOT").ds("DPA").de("NAM").tryToSetContent(Bols.ds("GEN").ds("TPT").de("NAM").getString(""));

                this.doc.ds("TPT").ds("MOT").ds("BRD").de("NAM").tryToSetContent(Bols.ds("GEN").ds("TPT").de("NAM").getString(""));
            }

            if (!"".equals(Bols.ds("GEN").ds("TPT").ds("NAT").de("COD").getString(""))) {
                this.doc.ds("TPT").ds("MOT").ds("BRD").de("CTY").tryToSetContent(Bols.ds("GEN").ds("TPT").ds("NAT").de("COD").getString(""));

                this.doc.ds("TPT").ds("MOT").ds("DPA").de("CTY").tryToSetContent(Bols.ds("GEN").ds("TPT").ds("NAT").de("COD").getString(""));
            }


            // The full per-item pass runs only on document verify and only when the declaration
            // type equals the configured SD value.
            String sD = GlobalConfigUtilities.getProperty("Client.config.NonCommercial.SD");

            if (sD.equals(this.doc.ds("IDE").ds("TYP").de("SAD").getString("").trim()) && (e.getID() == KernelEventConstants.DOCUMENT_VERIFY.getID())) {
                DataSet bolList = getListBols(this.doc);
                int countBols = bolList.de("COUNT").getInt(0);

                DataSet itm = null;
                // Each item's own reference replaces REF in the shared criteria. Items with a
                // blank reference, or whose B/L is not found, are skipped. Later items overwrite
                // the transport fields, so the last B/L found decides the vessel and location.
                for (int i = 0; i < itm_sds.countDocuments(); i++) {
                    itm = itm_sds.at(i + 1);


                    reference = itm.ds("LNK").de("TPT").getString("").trim();


                    if (!reference.equals("")) {

                        criteria.ds("IDE").de("REF").tryToSetContent(reference);


                        te2 = this.doc.applyMiddleEvent(3099, criteria);

                        if (te2.getResult() != null && te2.getResult().getContent() != null) {
                            manifestNormal = te2.getResult();
                            BolDs = (DocumentRead_Item) manifestNormal.getContent();

                            Bols = BolDs.getDataSet();
                            if (!"".equals(Bols.ds("GEN").ds("TPT").de("NAM").getString(""))) {
                                this.doc.ds("TPT").ds("MOT").ds("DPA").de("NAM").tryToSetContent(Bols.ds("GEN").ds("TPT").de("NAM").getString(""));

                                this.doc.ds("TPT").ds("MOT").ds("BRD").de("NAM").tryToSetContent(Bols.ds("GEN").ds("TPT").de("NAM").getString(""));
                            }

                            if (!"".equals(Bols.ds("GEN").ds("TPT").ds("NAT").de("COD").getString(""))) {
                                this.doc.ds("TPT").ds("MOT").ds("BRD").de("CTY").tryToSetContent(Bols.ds("GEN").ds("TPT").ds("NAT").de("COD").getString(""));

                                this.doc.ds("TPT").ds("MOT").ds("DPA").de("CTY").tryToSetContent(Bols.ds("GEN").ds("TPT").ds("NAT").de("COD").getString(""));
                            }


                            if (!"".equals(Bols.ds("GEN").ds("SHI").de("COD").getString(""))) {
                            }


                            if (!"".equals(Bols.ds("BOL").ds("OPE").ds("LOC").de("COD").getString(""))) {
                                this.doc.ds("TPT").de("LOC").tryToSetContent(Bols.ds("BOL").ds("OPE").ds("LOC").de("COD").getString(""));
                            }

                            // Consignee details go into the item marks only when several B/Ls are involved
                            if (countBols > 1) {
                                // Example: items referencing B1, B1 and B2 give a count of 2, so
                                // each item receives its own consignee name and address.
                                if (!"".equals(Bols.ds("BOL").ds("CON").de("NAM").getString(""))) {
                                    itm.ds("PCK").ds("MRK").de("MK1").tryToSetContent(Bols.ds("BOL").ds("CON").de("NAM").getString(""));
                                }

                                if (!"".equals(Bols.ds("BOL").ds("CON").de("ADD").getString(""))) {
                                    itm.ds("PCK").ds("MRK").de("MK2").tryToSetContent(Bols.ds("BOL").ds("CON").de("ADD").getString(""));
                                }
                            }
                        }
                    }
                }
            }
        } else if (e.getID() == 1034) {
            // Opens the found B/L in view mode by firing a start-operation event on the
            // declaration with the B/L dataset.
            KernelEvent evt = new StartOperationEvent("un.asyman B_Bol", this.doc, "View", item.getDataSet());

            this.doc.fire(evt);
        }
    }


    /**
     * Empties the departure and border vessel names and the transport customs office code.
     */
    public void clearFields() {
        this.doc.ds("TPT").ds("MOT").ds("DPA").de("NAM").tryToSetContentNull();

        this.doc.ds("TPT").ds("MOT").ds("BRD").de("NAM").tryToSetContentNull();


        this.doc.ds("TPT").ds("CUO").de("COD").tryToSetContentNull();
    }


    /**
     * Counts distinct non-blank transport references across all items and returns the number in a
     * new dataset's COUNT field. Example: "B1", " B1 ", "" and "B2" trim to the set {"B1", "",
     * "B2"}, giving 2.
     */
    private DataSet getListBols(D_asysad sad) {
        DataSet bolData = new DataSet();
        bolData.add("COUNT");

        List<String> list = new ArrayList<>();

        KNumberedSubDataSet itm_sds = (KNumberedSubDataSet) sad.ds("ITM");

        DataSet itm = null;

        int countBols = 0;


        for (int i = 0; i < itm_sds.countDocuments(); i++) {
            itm = itm_sds.at(i + 1);

            String tpt = itm.ds("LNK").de("TPT").getString("").trim();

            list.add(tpt);
        }

        Set<String> unique = new HashSet<>(list);

        for (String name : unique) {
            if (!"".equals(name.trim())) {
                countBols++;
            }
        }


        System.out.println("R_NewGetBol countBols: " + countBols);
        bolData.de("COUNT").tryToSetContent(countBols);


        return bolData;
    }

    /**
     * Looks up the translated text for property in the "un.asybrk" message bundle.
     */
    private static String lng(String property) {
        return IntlObj.createMessage("un.asybrk", property);
    }
}
