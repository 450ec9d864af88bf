/*
 * Validates the vehicle table of a D_asysad document against its items and against bill-of-lading
 * data fetched through a middle-tier event. On DOCUMENT_VERIFY it checks each VEH row: the item
 * must exist, the chassis must be filled, and the chassis must be found on the item's BL
 * reference. It then compares, for each item whose joined tariff code starts with a configured
 * prefix, the supplementary quantity with the number of VEH rows pointing at that item. On
 * VP_Vehicle.EVT_ADD or EVT_UPDATE it checks the vehicle being edited in TEM.VEH instead. Blocking
 * failures show a dialog, move focus and consume the event, while count mismatches on verify go
 * through setError.
 */
package un.broker.asysad.client.rules;

import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JOptionPane;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.swing.KOptionPane;

import un.broker.asysad.C_asysad;
import un.broker.asysad.DS_Sup;
import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VP_Vehicle;
import un.globalConfig.util.GlobalConfigUtilities;
import un.kernel.util.AWUtil;
import un.kernel.util.R_ApplyAfterUpgrade;

public class R_ChkVehicleOnSadGsg extends Rule implements C_asysad {

    /**
     * Tariff prefixes read once at construction and only read afterwards. A blank entry between
     * two commas is stored as an empty string, which startsWith matches for every tariff code.
     */
    private HashSet<String> tariffCodes = new HashSet<String>();

    public R_ChkVehicleOnSadGsg() {

        // If the property is absent the set stays empty, so isVehicleTariffConfig returns false
        // for every tariff and no item is treated as a vehicle item.
        String tariffCodes = GlobalConfigUtilities.getProperty("Client.un.asybrk.asysad.vehiclePage.tariff");
        if (tariffCodes != null) {
            String[] tariffList = tariffCodes.split(",");

            for (String code : tariffList) {
                if (code != null) {
                    this.tariffCodes.add(code.trim());
                }
            }
        }
    }

    @Override
    protected void apply(KernelEvent e) {
        if (e.getData() instanceof D_asysad) {
            D_asysad doc = (D_asysad) e.getData();

            // A clone of the registration date is handed to R_ApplyAfterUpgrade; when
            // isApplyControl is false, no check runs for any event.
            DataField df = (DataField) doc.ds("IDE").ds("REG").de("DAT").clone();
            R_ApplyAfterUpgrade applyAfterUpdate = new R_ApplyAfterUpgrade(df);
            Boolean apply = applyAfterUpdate.isApplyControl();

            if (!apply) {
                return;
            }

            KNumberedSubDataSet sds_veh = (KNumberedSubDataSet) doc.ds("VEH");
            KNumberedSubDataSet items = (KNumberedSubDataSet) doc.ds("ITM");

            // Counted once and reused by both the verify loop and the add/update duplicate loop.
            int totalVehicles = sds_veh.countDocuments();

            if (e.getID() == KernelEventConstants.DOCUMENT_VERIFY.getID()) {
                // Rows are numbered from 1. The first failing row ends the whole check with its
                // dialog, so later rows are not examined.
                for (int v = 1; v <= totalVehicles; v++) {
                    KNumberedSubDocument vehicle = sds_veh.getDocument(v);

                    String blReference = "";
                    String tableVin = vehicle.de("CHA").getString("").trim();
                    int tableItm = vehicle.de("ITM").getInt(0);

                    // An empty chassis and an unknown item share this warning, whose text names
                    // only the item number.
                    if (!itemFound(doc, tableItm) || tableVin == null || "".equals(tableVin)) {
                        KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("WARNING: Item No. (" + tableItm + ") does not exist on S.A.D."), "Warning", JOptionPane.WARNING_MESSAGE);
                        doc.ds("TEM").ds("VEH").de("CHA").jumpHere();
                        e.consume();
                        return;
                    } else {
                        // The BL reference comes from the item at position tableItm in ITM,
                        // trimmed before the lookup.
                        blReference = items.getDocument(tableItm).ds("LNK").de("TPT").getString("").trim();
                        boolean isOnBL = verifyChassisOnBL(blReference, tableVin, doc);

                        if (!isOnBL) {
                            KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("ERROR:Chassis No. (" + tableVin + ") is not found on BL(" + blReference + ")"), "Error", JOptionPane.ERROR_MESSAGE);
                            doc.ds("TEM").ds("VEH").de("CHA").jumpHere();
                            e.consume();
                            return;
                        }
                    }
                }
            }

            int totalItems = items.countDocuments();
            // The loop runs for both event kinds. In the add/update branch the body ignores i and
            // checks only the edited vehicle, so the same checks repeat once per item and stop at
            // the first failure. With no items, no add/update check runs at all.
            for (int i = 1; i <= totalItems; i++) { // checking item entries against vehicle entries to determine total supplementary units

                KNumberedSubDocument item = items.getDocument(i);
                // NB1, NB2 and NB3 are trimmed and joined. For example, "8703", "23" and "90" give
                // "87032390", which is then prefix-matched against the configured codes.
                String tariffCode = item.ds("TAR").ds("HSC").de("NB1").getString("").trim()
                        + item.ds("TAR").ds("HSC").de("NB2").getString("").trim()
                        + item.ds("TAR").ds("HSC").de("NB3").getString("").trim();

                if (e.getID() == KernelEventConstants.DOCUMENT_VERIFY.getID()) {

                    // Tariffs listed by R_ManageViewVehicleForm.isTariffException are exempt even
                    // when a prefix matches.
                    if (isVehicleTariffConfig(tariffCode) && !R_ManageViewVehicleForm.isTariffException(tariffCode)) {
                        int tableEntries = countItemTableEntries(doc, i); // entry count
                        int suppUnit = getItemSuppValue(doc, i);

                        // These errors are recorded on NB1 without consuming the event. For
                        // example, a quantity of 3 with two matching rows gives the second
                        // message, and zero rows gives the first.
                        if (!itemFoundInTable(doc, i)) {
                            setError(item.ds("TAR").ds("HSC").de("NB1"), lng(suppUnit + " Vehicle(s) for item " + i + " must be entered in vehicle table!!"));
                        } else if (suppUnit != tableEntries) { //item is found...check if entries match...if doesn't match show error
                            setError(item.ds("TAR").ds("HSC").de("NB1"), lng("Please verify number of vehicles entered on vehicle table for line item " + i));
                        }
                    }
                } else if (e.getID() == VP_Vehicle.EVT_ADD || e.getID() == VP_Vehicle.EVT_UPDATE) {
                    // Defaults to 0 when empty, which itemFound matches only if some item has RNK
                    // 0.
                    int vehicleRnk = doc.ds("TEM").ds("VEH").de("ITM").getInt(0);

                    // All five TEM.VEH fields need content. Otherwise the item, tariff, duplicate
                    // and quantity checks are skipped, and only the BL check below runs.
                    if (vehicleIsValid(doc)) { //check if vehicle is valid to process
                        if (!itemFound(doc, vehicleRnk)) {
                            KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("WARNING: Item No. (" + vehicleRnk + ") does not exist on S.A.D."), "Warning", JOptionPane.WARNING_MESSAGE);
                            doc.ds("TEM").ds("VEH").de("ITM").jumpHere();
                            e.consume();
                            return;
                        } else if (!isVehicleItemValidVehicleTariff(doc)) {
                            KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("ERROR: Item No. (" + vehicleRnk + ") is not valid Vehicle tariff"), "Error", JOptionPane.ERROR_MESSAGE);
                            doc.ds("TEM").ds("VEH").de("ITM").jumpHere();
                            e.consume();
                            return;
                        }
                        // Each table row is compared with the edited chassis; a row is skipped
                        // when either chassis is empty.
                        for (int j = 1; j <= totalVehicles; j++) {

                            KNumberedSubDocument veh = sds_veh.getDocument(j);
                            String vehVIN_table = veh.ds("normal").de("CHA").getString("");
                            String vehVIN_field = doc.ds("TEM").ds("VEH").de("CHA").getString("");

                            if ("".equals(vehVIN_table) || "".equals(vehVIN_field)) {
                                // do nothing
                            } else if (vehVIN_field.equals(vehVIN_table) && e.getID() != VP_Vehicle.EVT_UPDATE) {
                                JOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Chassis number already exist in table"), "Chassis exists already", JOptionPane.ERROR_MESSAGE);
                                doc.ds("TEM").ds("VEH").de("CHA").jumpHere();
                                e.consume();
                                return;
                            } else {
                                // The quantity check runs inside the loop, once per row with a
                                // non-duplicate non-empty chassis, so it never runs on an empty
                                // table. For example, quantity 2 with two rows already on the item
                                // refuses the add.
                                int tableEntries = countItemTableEntries(doc, vehicleRnk); // entry count
                                int suppUnit = getItemSuppValue(doc, vehicleRnk);

                                // Refuses another vehicle once the item already has as many rows
                                // as its supplementary quantity, or more.
                                if (suppUnit <= tableEntries && e.getID() != VP_Vehicle.EVT_UPDATE) { //item is found in vehicle table...check if entries match...
                                    JOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Cannot add any more vehicles for Item " + vehicleRnk + ".\nYou have already entered the number of supplementary units"), "Total vehicles", JOptionPane.ERROR_MESSAGE);
                                    doc.ds("TEM").ds("VEH").de("CHA").jumpHere();
                                    e.consume();
                                    return;
                                }
                            }
                        }
                    }


                    // This BL check runs for every add or update, whether or not vehicleIsValid
                    // passed. An item number of 0 or below also produces the warning here.
                    String blReference = "";
                    String vehVIN_field = doc.ds("TEM").ds("VEH").de("CHA").getString("");

                    if (!itemFound(doc, vehicleRnk) || vehicleRnk <= 0 || vehVIN_field == null || "".equals(vehVIN_field)) {
                        KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("WARNING: Item No. (" + vehicleRnk + ") does not exist on S.A.D."), "Warning", JOptionPane.WARNING_MESSAGE);
                        doc.ds("TEM").ds("VEH").de("CHA").jumpHere();
                        e.consume();
                        return;

                    } else {
                        // Unlike in the verify branch, this reference is not trimmed before the
                        // lookup.
                        blReference = items.getDocument(vehicleRnk).ds("LNK").de("TPT").getString("");
                        boolean isOnBL = verifyChassisOnBL(blReference, vehVIN_field, doc);

                        if (!isOnBL) {
                            KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("ERROR:Chassis No. (" + vehVIN_field + ") is not found on BL(" + blReference + ")"), "Error", JOptionPane.ERROR_MESSAGE);
                            doc.ds("TEM").ds("VEH").de("CHA").jumpHere();
                            e.consume();
                            return;
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns true without a lookup when the office code or manifest reference is empty. Otherwise
     * it decodes the manifest into office, year and number, sends these with the chassis and BL
     * reference to middle event 101227, and reads an Object array from RES. Element 9 goes to
     * R_ApplyAfterUpgrade, and a false isApplyControl returns true. Otherwise the result is true
     * only when element 8 equals the chassis exactly.
     */
    private boolean verifyChassisOnBL(String blReference, String vehVIN_field, D_asysad doc) {

        if (doc.ds("IDE").ds("CUO").de("COD").getContent() == null || doc.ds("IDE").ds("CUO").de("COD").getContentString().equals("")) {
            return true;
        } else if (doc.ds("IDE").de("MAN").getContent() == null || doc.ds("IDE").de("MAN").getContentString().equals("")) {
            return true;
        } else {

            String officeCode = doc.ds("IDE").ds("CUO").de("COD").getString("");
            String manifestReference = doc.ds("IDE").de("MAN").getString("");
            String manifestRegYear = "";
            String manifestRegNumber = "";

            DataSet decodeManifest = AWUtil.decodeManifest(manifestReference, officeCode);

            // The document's office code is kept when the decoded set lacks one; a missing year or
            // number is sent as an empty string.
            if (decodeManifest.de("IDE.CUO.COD") != null) {
                officeCode = decodeManifest.de("IDE.CUO.COD").getString("").trim();
            }
            if (decodeManifest.de("GEN.REG.YEA") != null) {
                manifestRegYear = decodeManifest.de("GEN.REG.YEA").getString("").trim();
            }
            if (decodeManifest.de("GEN.REG.NBR") != null) {
                manifestRegNumber = decodeManifest.de("GEN.REG.NBR").getString("").trim();
            }

            DataSet criteria = new DataSet();
            criteria.add("CHA").tryToSetContent(vehVIN_field);
            criteria.add("CUO").tryToSetContent(officeCode);
            criteria.add("YER").tryToSetContent(manifestRegYear);
            criteria.add("NBR").tryToSetContent(manifestRegNumber);
            criteria.add("REF").tryToSetContent(blReference);

            TransactionEvent vte = doc.applyMiddleEvent(101227, criteria);
            Object[] vehInfo = (Object[]) vte.getResult().de("RES").getContent();

            DataField df = new DataField();
            df.tryToSetContent(vehInfo[9]);

            R_ApplyAfterUpgrade applyAfterUpdate = new R_ApplyAfterUpgrade(df);
            Boolean apply = applyAfterUpdate.isApplyControl();
            if (!apply) {
                return true;
            }
            // The comparison is case-sensitive, and a null element 8 leads to false.
            if (vehInfo[8] != null && vehInfo[8].equals(vehVIN_field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any configured prefix starts the code; iteration order does not matter, and an
     * empty set gives false.
     */
    private boolean isVehicleTariffConfig(String tariffCode) {
        for (Iterator<String> it = tariffCodes.iterator(); it.hasNext();) {
            String tCode = it.next();

            if (tariffCode.startsWith(tCode)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Matches against keys.RNK of each ITM entry rather than its position; an empty ITM gives
     * false.
     */
    private boolean itemFound(D_asysad doc, int vehRnk) {
        KNumberedSubDataSet sds_items = (KNumberedSubDataSet) doc.ds("ITM");
        for (int j = 1; j <= sds_items.countDocuments(); j++) {

            KNumberedSubDocument item = sds_items.getDocument(j);
            int itemRnk = item.ds("keys").de("RNK").getInt();

            if (vehRnk == itemRnk) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when any VEH row's ITM value equals itm.
     */
    private boolean itemFoundInTable(D_asysad doc, int itm) {
        KNumberedSubDataSet sds_veh = (KNumberedSubDataSet) doc.ds("VEH");
        for (int j = 1; j <= sds_veh.countDocuments(); j++) {

            KNumberedSubDocument veh = sds_veh.getDocument(j);
            int vehRnk = veh.de("ITM").getInt();

            if (itm == vehRnk) {
                return true;
            }
        }

        return false;
    }

    /**
     * For example, rows with ITM values 1, 2 and 1 give 2 for itmNbr 1.
     */
    private int countItemTableEntries(D_asysad doc, int itmNbr) {
        int totalItemRecords = 0;
        KNumberedSubDataSet sds_veh = (KNumberedSubDataSet) doc.ds("VEH");

        for (int j = 1; j <= sds_veh.countDocuments(); j++) {

            KNumberedSubDocument veh = sds_veh.getDocument(j);
            int itemRnk = veh.de("ITM").getInt();

            if (itmNbr == itemRnk) {
                totalItemRecords++;
            }
        }

        return totalItemRecords;
    }

    /**
     * Reads QTY from the first SUP entry of the item at position itmNbr. An empty QTY yields 0,
     * which on add refuses every vehicle for that item because 0 <= entries always holds.
     */
    private int getItemSuppValue(D_asysad doc, int itmNbr) { // finds the value of supplemetary units -- DS_Sup
        int itemSuppValue = 0;

        KNumberedSubDataSet sds_items = (KNumberedSubDataSet) doc.ds("ITM");
        KNumberedSubDocument item = sds_items.getDocument(itmNbr);
        KNumberedSubDataSet sup_sds = (KNumberedSubDataSet) item.ds("TAR").ds("SUP");

        DS_Sup sup = (DS_Sup) sup_sds.at(1);

        itemSuppValue = sup.de("QTY").getInt(0);

        return itemSuppValue;
    }

    private boolean vehicleIsValid(D_asysad doc) {
        // Only null content fails here; the engine capacity is checked as an Integer.
        if (doc.ds("TEM").ds("VEH").de("CHA").getContentString() == null
                || doc.ds("TEM").ds("VEH").ds("ENG").de("NBR").getContentString() == null
                || doc.ds("TEM").ds("VEH").ds("ENG").de("CAP").getContentInteger() == null
                || doc.ds("TEM").ds("VEH").de("LIC").getContentString() == null
                || doc.ds("TEM").ds("VEH").de("ITM").getContentString() == null) {
            return false;
        }

        return true;
    }

    /**
     * Builds the tariff code the same way apply does but does not consult the exception list, so
     * any prefix match passes.
     */
    private boolean isVehicleItemValidVehicleTariff(D_asysad doc) {
        // EXISTENCE HAD BEEN CHECKED BEFORE
        KNumberedSubDataSet sds_veh = (KNumberedSubDataSet) doc.ds("VEH");
        KNumberedSubDataSet items = (KNumberedSubDataSet) doc.ds("ITM");

        KNumberedSubDocument item;

        int tmpVehicleItem = doc.ds("TEM").ds("VEH").de("ITM").getInt(0);
        item = items.getDocument(tmpVehicleItem);

        String tariffCode = item.ds("TAR").ds("HSC").de("NB1").getString("").trim()
                + item.ds("TAR").ds("HSC").de("NB2").getString("").trim()
                + item.ds("TAR").ds("HSC").de("NB3").getString("").trim();

        if (isVehicleTariffConfig(tariffCode)) {
            return true;
        }

        return false;
    }

    /**
     * Passes the text to IntlObj.createMessage under "un.asybrk". Callers concatenate values in
     * first, so the whole formatted string is what gets passed.
     */
    public static String lng(String property) {
        return IntlObj.createMessage("un.asybrk", property);
    }
}
