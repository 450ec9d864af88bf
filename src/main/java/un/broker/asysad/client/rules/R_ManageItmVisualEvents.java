/*
 * Keeps the declaration's item operations and page state in step with what the user is looking at.
 * When a form gains focus, it switches operation events on or off by form, by item count against a
 * configured limit and by the page shown, and it restores the page saved in PTY.PAG. When a page
 * gains focus, it attaches verification rules to each item once, recomputes the same
 * page-dependent events and saves the new page index. Events 1025 and 1027 re-verify an invoice
 * amount and recheck the item limit, and they consume the event when the limit is exceeded.
 */
package un.broker.asysad.client.rules;

import so.kernel.client.DesktopMain;
import so.kernel.client.VisualForm;
import so.kernel.client.VisualPage;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.Rule;
import so.kernel.core.events.client.GUIFormGainFocusEvent;
import so.kernel.core.events.client.GUIPageGainFocusEvent;

import un.broker.asysad.DS_Itm;
import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VD_asysad;
import un.broker.asysad.client.VF_ValItm;
import un.broker.asysad.client.VF_asysad;
import un.broker.asysad.client.VP_Atchdoc;
import un.broker.asysad.client.VP_Gsg;
import un.broker.asysad.client.VP_Itm;
import un.broker.asysad.client.VP_ValItm;
import un.globalConfig.util.GlobalConfigUtilities;

public class R_ManageItmVisualEvents extends Rule {

    private D_asysad doc;
    private VD_asysad vd;
    /**
     * Set from the .AW.DecStd.3ItemsPerPage setting ("Y" in any case). It decides whether event
     * 11036 follows the page and whether VP_Itm pages crosscheck company info.
     */
    private boolean is3ItemsPage = false;
    /** The items whose fields have their verification rules already. */
    private final java.util.Set<DataSet> itemsWithRules = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /**
     * This form leaves doc and vd null, while the 1025/1027 branch of apply uses both, so that
     * branch needs the two-argument constructor.
     */
    public R_ManageItmVisualEvents() {
        is3ItemsPage = "Y".equalsIgnoreCase(GlobalConfigUtilities.getProperty(".AW.DecStd.3ItemsPerPage"));
    }

    public R_ManageItmVisualEvents(D_asysad aDoc, VD_asysad aVD) {
        doc = aDoc;
        vd = aVD;
        is3ItemsPage = "Y".equalsIgnoreCase(GlobalConfigUtilities.getProperty(".AW.DecStd.3ItemsPerPage"));
    }

    public void apply(KernelEvent e) {
        if (e instanceof GUIFormGainFocusEvent) {
            GUIFormGainFocusEvent ev = (GUIFormGainFocusEvent) e;
            // The focus branches use the event's own document, which shadows the field.
            Document doc = (Document) ev.getSource();

            VisualForm vf = ev.getForm();

            VisualPage vp;

            KNumberedSubDataSet lin_sds = (KNumberedSubDataSet) doc.ds("LIN");

            // Event 2052 is on only while the VF_asysad form has focus.
            if ((vf instanceof VF_asysad)) {
                doc.setEnabledOperationEvent(2052, true);
            } else {
                doc.setEnabledOperationEvent(2052, false);
            }

            // Item operations are offered only when the declaration has no LIN entries and the
            // form is VF_asysad or VF_ValItm.
            if ((lin_sds.countDocuments() == 0)
                    && ((vf instanceof VF_asysad) || (vf instanceof VF_ValItm))) {
                DS_Itm itm = null;

                KNumberedSubDataSet itm_sds = (KNumberedSubDataSet) doc.ds("ITM");

                int itmCount = itm_sds.countDocuments();
                // The limit is 99 when Client.AW.DecStd.NbrItm is absent; with 99 items, 99 >= 99
                // disables 1025.
                String nbrItm = GlobalConfigUtilities.getProperty("Client.AW.DecStd.NbrItm");
                int itmConfCount = 0;

                if (nbrItm != null) {
                    itmConfCount = Integer.parseInt(nbrItm);
                } else {
                    itmConfCount = 99;
                }

                if (itmCount >= itmConfCount) {
                    doc.setEnabledOperationEvent(1025, false);
                } else {
                    doc.setEnabledOperationEvent(1025, true);
                }

                // The saved page is restored before the selected tab is read, so the checks below
                // see the restored page.
                setSelectedPage(doc, vf);

                vp = vf.getVisualPageAt(vf.getSelectedIndexAtTabbedPane());

                // Events 17575 and 17576 are on only while a VP_Atchdoc page is shown.
                boolean enabled = (vp instanceof VP_Atchdoc);

                doc.setEnabledOperationEvent(17576, enabled);
                doc.setEnabledOperationEvent(17575, enabled);

                if (is3ItemsPage) {
                    // A Gsg page gives off, an Itm page gives on, and a ValItm page gives on
                    // unless it is the form's first tab; any other page gives off.
                    enabled =
                            (vp instanceof VP_Gsg) ? false
                                    : ((vp instanceof VP_Itm) ? true
                                            : (vp instanceof VP_ValItm) ? (!vf.getVisualPageAt(0).equals(vp)) : false);

                    doc.setEnabledOperationEvent(1027, enabled);
                    doc.setEnabledOperationEvent(11036, enabled);
                } else {
                    // Without the three-items layout, 11036 is always off and 1027 is left
                    // unchanged in this branch.
                    doc.setEnabledOperationEvent(11036, false);
                }

            } else {
                // Lines present or a different form: both item operations are switched off.
                doc.setEnabledOperationEvent(1025, false);
                doc.setEnabledOperationEvent(1027, false);

                if (is3ItemsPage) {
                    doc.setEnabledOperationEvent(11036, false);
                }
                setSelectedPage(doc, vf);
            }
        }

        if (e instanceof GUIPageGainFocusEvent) {
            GUIPageGainFocusEvent ev = (GUIPageGainFocusEvent) e;
            Document doc = (Document) ev.getSource();

            VisualPage vp = ev.getPage();

            if (vp instanceof VP_Itm) {
                KNumberedSubDataSet itm_sds1 = (KNumberedSubDataSet) doc.ds("ITM");
                DataSet itm1 = null;
                for (int j = 1; j <= itm_sds1.countDocuments(); j++) {
                    // Verification rules are attached to each item's fields the first time an Itm
                    // page gains focus with that item.
                    itm1 = itm_sds1.getDocument(j);
                    // Set.add returns false for an item already seen, compared by identity, so
                    // each item object gets its rules at most once even though every focus loops
                    // over all items.
                    if (!itemsWithRules.add(itm1))
                        continue;
                    // Regula pentru preferinta in validarea campului nat
                    itm1.ds("TAR").ds("PRC").de("NAT").addRule(
                            new R_NatAgreeNew((D_asysad) doc, vd),
                            KernelEventConstants.DATA_VERIFY);
                    itm1.ds("LNK").ds("PRV").de("WHS").addRule(
                            new R_NatAgreeNew((D_asysad) doc, vd),
                            KernelEventConstants.DATA_VERIFY);
                    itm1.ds("TAR").ds("HSC").de("NB1").addRule(
                            new R_NatAgreeNew((D_asysad) doc, vd),
                            KernelEventConstants.DATA_VERIFY);
                    itm1.ds("TAR").ds("PRC").de("EXT").addRule(
                            new R_ExecSuspProc((D_asysad) doc, vd),
                            KernelEventConstants.DATA_VERIFY);
                    itm1.ds("TXT").de("RSV").addRule(
                            new R_ExecSuspProc((D_asysad) doc, vd),
                            KernelEventConstants.DATA_VERIFY);
                }
            }

            VisualForm vf = vp.getVisualForm();

            // Company info is crosschecked on every Itm page focus, but only in the three-items
            // layout.
            if ((vp instanceof VP_Itm) && is3ItemsPage) {
                ((VP_Itm) vp).crosscheckCompanyInfo();
            }

            // Same page rule as the form-focus branch, applied to the page that just gained focus.
            boolean enabled =
                    (vp instanceof VP_Gsg) ? false
                            : ((vp instanceof VP_Itm) ? true
                                    : (vp instanceof VP_ValItm) ? (!vf.getVisualPageAt(0).equals(vp)) : false);

            doc.setEnabledOperationEvent(1027, enabled);
            if (is3ItemsPage) {
                doc.setEnabledOperationEvent(11036, enabled);
            }

            // Saved as a 1-based index so that 0 can mean no saved page in setSelectedPage; the
            // third tab stores 3.
            doc.ds("PTY").de("PAG").setInteger(vf.getSelectedIndexAtTabbedPane() + 1);
            doc.ds("PTY").de("PAG").changeOriginalContent();
        }

        // Uses the doc and vd fields rather than the event source.
        if ((e.getID() == 1025)
                || (e.getID() == 1027)) {
            VisualForm vf = vd.getSelectedForm();
            // DATA_VERIFY is fired on the FCX amount before the limit is rechecked.
            doc.ds("VGS").ds("INV").ds("AMT").de("FCX").fire(
                    new KernelEvent(doc.ds("VGS").ds("INV").ds("AMT").de("FCX"),
                            KernelEventConstants.DATA_VERIFY));

            KNumberedSubDataSet lin_sds = (KNumberedSubDataSet) doc.ds("LIN");

            if ((lin_sds.countDocuments() == 0)
                    && ((vf instanceof VF_asysad) || (vf instanceof VF_ValItm))) {
                DS_Itm itm = null;

                KNumberedSubDataSet itm_sds = (KNumberedSubDataSet) doc.ds("ITM");

                int itmCount = itm_sds.countDocuments();

                // As in the focus branch, 99 when unset; a non-numeric value throws here.
                int itmConfCount =
                        Integer.parseInt(GlobalConfigUtilities.getProperty(".AW.DecStd.NbrItm", "99"));
                // The limit shifts by one with the event. For 1025 with limit 99 it becomes 98: 98
                // items disable 1025 and 99 items consume the event. For 1027 it becomes 100.
                itmConfCount = (e.getID() == 1025) ? itmConfCount - 1
                        : itmConfCount + 1;

                if (itmCount >= itmConfCount) {
                    doc.setEnabledOperationEvent(1025, false);
                } else {
                    doc.setEnabledOperationEvent(1025, true);
                }

                // Here 1027 is switched on whatever the page, unlike in the focus branches.
                doc.setEnabledOperationEvent(1027, true);

                setSelectedPage(doc, vf);

                if (itmCount > itmConfCount) {
                    e.consume();
                }

            } else {
                doc.setEnabledOperationEvent(1025, false);
                doc.setEnabledOperationEvent(1027, false);

                setSelectedPage(doc, vf);
            }
        }
    }

    /**
     * PAG holds a 1-based tab index; 0 or an empty value leaves the current tab selected.
     */
    private void setSelectedPage(Document doc, VisualForm vf) {

        if (doc.ds("PTY").de("PAG").getInt(0) != 0) {
            vf.setSelectedIndexAtTabbedPane(doc.ds("PTY").de("PAG").getInt(0) - 1);
        }
    }
}
