/*
 * Resolves the inspection act's chosen declaration segment, field and item (FTMP.SEG, FLD, ITM)
 * into a value from the SAD, written to FTMP.CUR and, when FTMP.AGR is set, also to FTMP.NEW.
 * apply first asks the middle tier, by a transaction event carrying SEG and FLD, for the field's
 * document path, stores it in FTMP.DOM and then walks it. For general and valuation-note-GS
 * selections the path addresses a SAD field directly; otherwise its first dot-separated part names
 * a numbered sub-dataset whose row at the item number is read, and the rest names the element in
 * that row's "normal" part. Supplementary-unit elements go through getSupplementaryUnits to a
 * fixed TAR.SUP row, whose number lands in FTMP.SDS_RNK, and inPreviousFraudList decides whether a
 * missing row is an error. Each missing-row case shows an error dialog, sets the same text as an
 * error on FTMP.FLD and consumes the event.
 */
package un.broker.inspact.client.rules;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JOptionPane;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;

import un.broker.asysad.DS_Att;
import un.broker.asysad.DS_Ctn;
import un.broker.asysad.DS_Sup;
import un.broker.asysad.DS_Vehicle;
import un.broker.inspact.C_InspAct;
import un.broker.inspact.DS_FrdItm;
import un.broker.inspact.D_InspAct;
import un.broker.inspact.R_OCRetrieve;
import un.broker.inspact.client.VD_InspAct;

public class R_SADSegFieldDOM extends Rule implements C_InspAct {

    private D_InspAct doc;
    private VD_InspAct vd;

    public R_SADSegFieldDOM(D_InspAct doc, VD_InspAct vd) {
        this.doc = doc;
        this.vd = vd;
    }

    @Override
    public void apply(KernelEvent e) {

        // All three are trimmed, so a value of only spaces counts as empty in every test below.
        String sadSegment = doc.ds("FTMP").de("SEG").getString("").trim();
        String sadField = doc.ds("FTMP").de("FLD").getString("").trim();
        String sadItem = doc.ds("FTMP").de("ITM").getString("").trim();

        // CUR and the error an earlier selection set on FLD are cleared before any early return,
        // so neither stays behind.
        doc.ds("FTMP").de("CUR").tryToSetContentNull();
        doc.ds("FTMP").de("FLD").clearMessages(KernelEventConstants.DATA_VERIFY);

        // Both segment and field are required; the item may be empty, since general and
        // valuation-note-GS selections take none.
        if ("".equals(sadSegment) || "".equals(sadField)) {
            return;
        }

        // Segment names match ignoring case. General and valuation-note-GS need an empty item and
        // the five row segments a non-empty one, so a general segment given an item, or a row
        // segment without one, leaves every flag false; it then takes the row path below with no
        // branch matching, and only DOM and SDS_RNK are touched. The non-empty checks on segment
        // and field repeat what the early return already ensures.
        boolean isGeneralSegment = (!"".equals(sadSegment)) && "General segment".equalsIgnoreCase(sadSegment) && (!"".equals(sadField)) && ("".equals(sadItem));
        boolean isValueNoteGSSegment = (!"".equals(sadSegment)) && "Valuation note-GS".equalsIgnoreCase(sadSegment) && (!"".equals(sadField)) && ("".equals(sadItem));
        boolean isItemSegment = (!"".equals(sadSegment)) && ("Item segment".equalsIgnoreCase(sadSegment)) && (!"".equals(sadField)) && ((!"".equals(sadItem)));
        boolean isCtnSegment = (!"".equals(sadSegment)) && ("Container segment".equalsIgnoreCase(sadSegment)) && (!"".equals(sadField)) && ((!"".equals(sadItem)));
        boolean isvehSegment   = (!"".equals(sadSegment)) && ("Vehicle segment".equalsIgnoreCase(sadSegment)) && (!"".equals(sadField)) && ((!"".equals(sadItem)));
        boolean isAttSegment = (!"".equals(sadSegment)) && ("Attachment segment".equalsIgnoreCase(sadSegment)) && (!"".equals(sadField)) && ((!"".equals(sadItem)));
        boolean isValueNoteItemSegment = (!"".equals(sadSegment)) && ("Valuation note-item".equalsIgnoreCase(sadSegment)) && (!"".equals(sadField)) && ((!"".equals(sadItem)));

        // retrieve DOM for the specific segment and field
        DataSet source = new DataSet();
        // Only SEG and FLD go to the lookup; the item plays no part in finding DOM.
        source.add("SEG").tryToSetContent(sadSegment);
        source.add("FLD").tryToSetContent(sadField);

        TransactionEvent te = doc.applyMiddleEvent(8704, source);

        DataSet dest = te.getResult();

        // A null result ends the rule with CUR already cleared and DOM left as it was.
        if (dest == null) {
            return;
        }

        DataSet sad = null;
        DataSet sad2 = null;
        
        System.out.println("R_SADSegFieldDOM FTMP.AGR value is: "+doc.ds("FTMP").de("AGR").getBoolean(false));
        
        // Without AGR sad2 stays null; every later read of sad2, or of foundRow, which only sad2
        // can supply, sits under an AGR test or a foundRow null check.
        if (doc.ds("FTMP").de("AGR").getBoolean(false)) {
           sad = R_OCRetrieve.getPreviousSAD(doc).ds("normal"); 
           sad2 = R_OCRetrieve.getCurrentSAD(doc);
        }
        else{
            sad = R_OCRetrieve.getCurrentSAD(doc);
        }
        // get document field for sad segment - sad field
        System.out.println("R_SADSegFieldDOM sadSegment value is: "+sadSegment); 
            
        // When sad is null nothing further is written, not even DOM.
        if (sad != null) {

            doc.ds("FTMP").de("DOM").tryToSetContent(dest.de("DOM").getString("").trim());

            if (!isGeneralSegment && !isValueNoteGSSegment) {

                // For example a DOM of "A.B.C" gives subDS "A" and element "B.C"; a one-part DOM
                // "A" leaves element empty until it is reset to "A" further down.
                String[] dbDOM = dest.de("DOM").getString("").trim().split("[.]");

                String subDS = dbDOM[0];

                ArrayList domList = new ArrayList<String>(Arrays.asList(dbDOM));

                domList.remove(0);

                String element = String.join(".", domList);
                
                System.out.println("R_SADSegFieldDOM initial element value is: "+element);

                KNumberedSubDataSet itm_sds = null;
                KNumberedSubDataSet itm_sds2=null;
                Object declaredRow = null;
                Object foundRow=null;

                // SDS_RNK is cleared here so that only a getSupplementaryUnits match in this run
                // leaves a row number behind.
                doc.ds("FTMP").de("SDS_RNK").tryToSetContent(null);

                if (isItemSegment || isValueNoteItemSegment || isAttSegment) {
                    
                    // With AGR set, declaredRow comes from the previous SAD and foundRow from the current one,
                    // both at the same item number, as for the header.
                    if(doc.ds("FTMP").de("AGR").getBoolean(false)){
                        
                        itm_sds=(KNumberedSubDataSet)sad.ds(subDS);
                        
                        // The item must be a number: parseInt throws NumberFormatException
                        // otherwise, here and in every later row lookup.
                        declaredRow =  itm_sds.at(Integer.parseInt(sadItem));
                        
                        itm_sds2=(KNumberedSubDataSet)sad2.ds(subDS);
                        
                        foundRow=itm_sds2.at(Integer.parseInt(sadItem));
                    }
                    else{
                        itm_sds = (KNumberedSubDataSet) sad.ds(subDS);

                        declaredRow = itm_sds.at(Integer.parseInt(sadItem));
                    }

                    // Only the supplementary quantity and code elements of item and
                    // valuation-note-item segments take this path; an attachment segment never
                    // does.
                    if ((element.equalsIgnoreCase("TAR.SUP.QTY") || element.equalsIgnoreCase("TAR.SUP.COD")) && (sadSegment.equalsIgnoreCase("Item Segment") || sadSegment.equalsIgnoreCase("Valuation note-item"))) {
                        
                        // With AGR and a fraud-list entry for the same segment, field and item,
                        // both rows are resolved without the missing-row error, so a null
                        // declaredRow simply writes nothing.
                        if(doc.ds("FTMP").de("AGR").getBoolean(false) && inPreviousFraudList(doc,sadSegment,sadField,sadItem) ){
                            
                            foundRow = getSupplementaryUnits(itm_sds2, element, sadItem, sadField);
                                
                            declaredRow=getSupplementaryUnits(itm_sds, element, sadItem, sadField);
                        }
                        else{
                        
                            // Otherwise the declared supplementary row is required; null means the
                            // item is missing or TAR.SUP lacks the row the field maps to.
                            declaredRow = getSupplementaryUnits(itm_sds, element, sadItem, sadField);
                        
                            if (declaredRow == null) {
                                JOptionPane.showMessageDialog(DesktopMain.sharedInstance(), "Field " + sadField + " is empty on declaration!", "Error", JOptionPane.ERROR_MESSAGE);
                                setError(doc.ds("FTMP").de("FLD"), "Field " + sadField + " is empty on declaration!");
                                e.consume();
                                return;
                            }

                            // With AGR set, the current SAD's row is read as well.
                            if (foundRow != null)
                                foundRow = getSupplementaryUnits(itm_sds2, element, sadItem, sadField);
                        }   
                        

                        // The supplementary row is now the row itself, so element drops to the
                        // last DOM part, e.g. "QTY" for TAR.SUP.QTY.
                        element = dbDOM[dbDOM.length - 1];

                    }

                    if (isAttSegment) {

                        DS_Att att = null;

                        // declaredRow must be a row that holds ATD.DOC. A missing item or an empty attachment
                        // list stops with an error.
                        KNumberedSubDataSet att_sds = declaredRow == null ? null : (KNumberedSubDataSet) ((KNumberedSubDocument) declaredRow).ds("ATD").ds("DOC");

                        if (att_sds == null || att_sds.countDocuments() == 0) {
                            JOptionPane.showMessageDialog(DesktopMain.sharedInstance(), "SAD has no attachments", "Error", JOptionPane.ERROR_MESSAGE);
                            setError(doc.ds("FTMP").de("FLD"), "SAD has no attachments");
                            e.consume();
                            return;
                        }

                        // The element is the fourth DOM part, so an attachment DOM needs at least
                        // four parts or this throws ArrayIndexOutOfBoundsException.
                        element = dbDOM[3];

                        // only the first attachment is used
                        int j = 1;
                        // The count check above already guarantees a first row.
                        if (j <= att_sds.countDocuments()) {
                            // The attachment replaces the item row; with AGR, foundRow likewise
                            // becomes the current SAD's first attachment.
                            att = (DS_Att) att_sds.at(j);
                            declaredRow=att;
                            if (foundRow != null)
                                foundRow = ((KNumberedSubDataSet) ((KNumberedSubDocument) foundRow).ds("ATD").ds("DOC")).at(j);
                        }

                    }

                }
                 else if (isCtnSegment && "CTN".equals(subDS)) {

                    // Container and vehicle rows come only from sad, so foundRow stays null and
                    // NEW is not written for them even with AGR.
                    KNumberedSubDataSet ctn_sds = (KNumberedSubDataSet) sad.ds("CTN");

                    if (ctn_sds.countDocuments() == 0) {
                        JOptionPane.showMessageDialog(DesktopMain.sharedInstance(), "SAD has no containers", "Error", JOptionPane.ERROR_MESSAGE);
                        setError(doc.ds("FTMP").de("FLD"), "SAD has no containers");
                        e.consume();
                        return;
                    }

                    // An item number above the row count reports the field as empty, e.g. item "4"
                    // with three containers.
                    if (!isValidItemOrRow(ctn_sds, sadItem)) {
                        JOptionPane.showMessageDialog(DesktopMain.sharedInstance(), "Field " + sadField + " is empty on container table on declaration!", "Error", JOptionPane.ERROR_MESSAGE);
                        setError(doc.ds("FTMP").de("FLD"), "Field " + sadField + " is empty on container table on declaration!");
                        e.consume();
                        return;
                    }

                    DS_Ctn ctn = (DS_Ctn) ctn_sds.at(Integer.parseInt(sadItem));
                    declaredRow=ctn;
                                        
                    if (dbDOM.length == 1) {
                        element = dbDOM[dbDOM.length - 1];
                    }

                } else if (isvehSegment  && "VEH".equals(subDS) ){

                    // Vehicles follow the container checks; a DOM whose first part is not VEH
                    // skips this branch and reads nothing.
                    KNumberedSubDataSet veh_sds = (KNumberedSubDataSet) sad.ds("VEH");

                    if (veh_sds.countDocuments() == 0) {
                        JOptionPane.showMessageDialog(DesktopMain.sharedInstance(), "SAD has no vehicles", "Error", JOptionPane.ERROR_MESSAGE);
                        setError(doc.ds("FTMP").de("FLD"), "SAD has no vehicles");
                        e.consume();
                        return;
                    }

                    if (!isValidItemOrRow(veh_sds, sadItem)) {
                        JOptionPane.showMessageDialog(DesktopMain.sharedInstance(), "Field " + sadField + " is empty on vehicle table on declaration!", "Error", JOptionPane.ERROR_MESSAGE);
                        setError(doc.ds("FTMP").de("FLD"), "Field " + sadField + " is empty on vehicle table on declaration!");
                        e.consume();
                        return;
                    }
                    
                    DS_Vehicle veh = (DS_Vehicle) veh_sds.at(Integer.parseInt(sadItem));
                    declaredRow=veh;
                
                }

                // A one-part DOM names the element itself, e.g. "A" is read from the row as "A".
                if (dbDOM.length == 1) {
                    element = dbDOM[dbDOM.length - 1];
                }
                
                System.out.println("R_SADSegFieldDOM final element value: "+element);
                
                // The value comes from the row's "normal" part. NEW is written only when AGR is
                // set and the current SAD's row was found; CUR then holds the previous version's.
                if (element != null && !element.isEmpty() && declaredRow!=null) {
                    
                    // Only content equal to the empty string is skipped; a null content is not
                    // caught by this test.
                    if (!"".equals(  ((KNumberedSubDocument) declaredRow).ds("normal").de(element).getContent() ) ){

                        // With AGR but no foundRow, as for containers and vehicles, only CUR is
                        // written, from the previous SAD's row.
                        if(doc.ds("FTMP").de("AGR").getBoolean(false) && foundRow!=null){
                                
                            doc.ds("FTMP").de("CUR").tryToSetContent(((KNumberedSubDocument) declaredRow).ds("normal").de(element).getString(""));
                            doc.ds("FTMP").de("NEW").tryToSetContent(((KNumberedSubDocument) foundRow).ds("normal").de(element).getString(""));
                            
                        }else{
                        
                            doc.ds("FTMP").de("CUR").tryToSetContent(((KNumberedSubDocument) declaredRow).ds("normal").de(element).getString(""));
                        
                        }   

                    }
                }
                
            } else if (doc.ds("FTMP").de("AGR").getBoolean(false)){
                
                    // General and valuation-note-GS DOMs address a SAD field directly by the whole
                    // path: CUR from the previous SAD's "normal" part, NEW from the current SAD.
                    doc.ds("FTMP").de("CUR").tryToSetContent(sad.de(dest.de("DOM").getString("")).getContent());
                    doc.ds("FTMP").de("NEW").tryToSetContent(sad2.de(dest.de("DOM").getString("")).getContent());
            }
            else {

                // Without AGR only CUR is set, from the current SAD.
                doc.ds("FTMP").de("CUR").tryToSetContent(sad.de(dest.de("DOM").getString("")).getContent());

            }
        }

    }

    /**
     * Returns true at the first JFRD row of insp_doc whose ITM, SEG and FLD equal the arguments
     * ignoring case; an empty list returns false.
     */
    private boolean inPreviousFraudList(DataSet insp_doc,String sad_segment,String sad_field, String sad_item){
        
        KNumberedSubDataSet fraud_sds= (KNumberedSubDataSet)insp_doc.ds("JFRD");
        
        for(int i=1;i<=fraud_sds.countDocuments();i++){
            
            DS_FrdItm fraud_item=(DS_FrdItm)fraud_sds.at(i);
            
            if(fraud_item.de("ITM").getString("").equalsIgnoreCase(sad_item) &&
               fraud_item.de("SEG").getString("").equalsIgnoreCase(sad_segment) &&
               fraud_item.de("FLD").getString("").equalsIgnoreCase(sad_field)){
                
                return true;
                
            }
    
        }
    
        return false;
    }
    
    /**
     * Field names map to fixed supplementary rows: quantity or unit to row 1, value-1 or code-1 to
     * row 2, value-2 or code-2 to row 3. The chosen row number goes into FTMP.SDS_RNK. Returns
     * null if the item is missing, no name matches or the set has too few rows.
     */
    private DS_Sup getSupplementaryUnits(KNumberedSubDataSet item_sds, String data_element, String sad_item,String sad_field) {

        KNumberedSubDocument itmsd = item_sds.at(Integer.parseInt(sad_item));
        if (itmsd == null)
            return null;

        KNumberedSubDataSet sup_sds = (KNumberedSubDataSet) itmsd.ds("TAR").ds("SUP");

        // For "Supplementary value-2" the loop passes rows 1 and 2 and returns row 3, setting
        // SDS_RNK to 3; with only two rows it ends with null and SDS_RNK untouched.
        for (int j = 1; j <= sup_sds.countDocuments(); j++) {

            if (j == 1 && (sad_field.equalsIgnoreCase("Supplementary unit") || sad_field.equalsIgnoreCase("Supplementary quantity"))) {

                DS_Sup sup = (DS_Sup) sup_sds.at(j);
                doc.ds("FTMP").de("SDS_RNK").tryToSetContent(j);
                return sup;
            } else if (j == 2 && (sad_field.equalsIgnoreCase("Supplementary value-1") || sad_field.equalsIgnoreCase("Supplementary code-1"))) {

                DS_Sup sup = (DS_Sup) sup_sds.at(j);
                doc.ds("FTMP").de("SDS_RNK").tryToSetContent(j);
                return sup;

            } else if (j == 3 && (sad_field.equalsIgnoreCase("Supplementary value-2") || sad_field.equalsIgnoreCase("Supplementary code-2"))) {

                DS_Sup sup = (DS_Sup) sup_sds.at(j);
                doc.ds("FTMP").de("SDS_RNK").tryToSetContent(j);
                return sup;
            }

        }

        return null;

    }

    /**
     * True when the set exists and has at least as many rows as the item number, e.g. three rows
     * pass item "3" and fail "4"; a non-numeric item throws NumberFormatException.
     */
    private boolean isValidItemOrRow(KNumberedSubDataSet sds, String sad_item) {

        if (sds == null) {
            return false;
        }

        if (sds.countDocuments() >= Integer.parseInt(sad_item)) {
            return true;
        }

        return false;
    }

    private static String lng(String property) {
        return IntlObj.createMessage("un.asybrk", property);
    }
}
