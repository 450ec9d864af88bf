/*
 * Keeps the attached-document rows of every declaration item in step with a single temporary
 * record at TEM.ATD, which acts as an editing buffer. The edit event loads a row into the buffer
 * through updTempFields. The add and update events run checkFields, which validates the buffer and
 * asks the server for scan and LPCO instance ids, then write the buffer back with upd and empty it
 * with clearFields. The delete event removes the source row. The verify event walks all
 * attachments and reports the first one lacking a reference or a required scan. The static list of
 * scan-exempt codes is reloaded from global configuration on each event that gets past the Post
 * audit check.
 */
package un.broker.asysad.client.rules;

import java.util.Date;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.client.VisualBinderManager;
import so.kernel.client.VisualDocument;
import so.kernel.client.VisualForm;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.MessageDestination;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.kernel.core.events.StartOperationEvent;
import so.swing.KOptionPane;

import un.broker.asysad.C_asysad;
import un.broker.asysad.DS_Att;
import un.broker.asysad.DS_Itm;
import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VD_asysad;
import un.broker.asysad.client.VF_AttDoc;
import un.broker.asysad.client.VP_AttDoc;
import un.globalConfig.util.GlobalConfigUtilities;

public class R_ManageAttDoc extends Rule implements C_asysad {

  private VD_asysad vd;
  /**
   * Codes that need no scan, matched with String.contains, so a code counts as exempt whenever it
   * occurs anywhere in the setting's value; shared by all instances and overwritten on each apply.
   */
  private static String noScanRequired;

  /**
   * Looks up a localised message for the given key in the un.asybrk message set.
   */
  public static String lng(String property) {
    return IntlObj.createMessage("un.asybrk", property);
  }

  /**
   * The visual document is kept so getVP and the update case can reach its forms and pages.
   */
  public R_ManageAttDoc(VD_asysad aVD) {
    vd = aVD;
  }

  public void apply(KernelEvent e) {

    // The source is either the whole declaration or a data set inside it, such as the DS_Att row
    // behind the delete and edit events; both resolve to the owning D_asysad.
    DataSet field = (DataSet) e.getSource();

    D_asysad doc;

    if (D_asysad.class.isInstance(field)) {
      doc = (D_asysad) field;
    } else {
      doc = (D_asysad) field.getDocument();
    }

    // During Post audit nothing is managed, and the configuration reload below is skipped as well.
    if (doc.getOperationClassName().equals("Post audit")) {
      return;
    }

    // R_ApplyAfterUpgrade gets a clone of the registration date; its isApplyControl answer gates
    // only the missing-scan check of event 49.
    DataField df = (DataField) doc.ds("IDE").ds("REG").de("DAT").clone();
    un.kernel.util.R_ApplyAfterUpgrade applyAfterUpdate = new un.kernel.util.R_ApplyAfterUpgrade(df);
    Boolean apply = applyAfterUpdate.isApplyControl();
    noScanRequired = GlobalConfigUtilities.getProperty("Client.AW.NoScanRequired");

    if ("Control Results".equals(doc.getOperationClassName())) {
      return;
    }

    // The editing buffer shared by every case: edit and error paths fill it, add and update read
    // it, and all but the edit case end by clearing it.
    DataSet tmp = doc.ds("TEM").ds("ATD"); // temporary field

    switch (e.getID()) {

      // verify that every attached document has a reference and, where required, a scan
      case 49:
        KNumberedSubDataSet itmSds = (KNumberedSubDataSet) doc.ds("ITM");
        // Items and attachments are numbered from 1, so both loops run up to countDocuments
        // inclusive.
        for (int i = 1; i <= itmSds.countDocuments(); i++) {
          KNumberedSubDataSet attSds = (KNumberedSubDataSet) itmSds.getDocument(i).ds("ATD").ds("DOC");
          for (int j = 1; j <= attSds.countDocuments(); j++) {
            DataSet att = attSds.getDocument(j);
            // The first attachment whose reference is blank or only spaces is loaded into the
            // buffer so the error lands on the buffer's REF field; verification stops there and
            // later rows are not checked.
            if ("".equals(att.de("REF").getString("").trim())) {

              updTempFields(att, tmp, e);
              // Same button state as the edit case: first flag false, second flag false only when
              // RUL is "1"; clearFields sets both back to true.
              getVP().updVisibleButton(false, !("1".equals(att.de("RUL").getContent())));

              setError(tmp.de("REF"), lng("Attached Document Reference is Mandatory"),
                  KernelEventConstants.DATA_VERIFY);
              return;
            }

            // A scan is demanded only when AUT is empty, the registration-date control applies and
            // the code is not listed in Client.AW.NoScanRequired; a row with a blank SCAN_EDOC but
            // an AUT value passes.
            boolean isEDoc = noScanRequired != null && noScanRequired.contains(att.de("COD").getString(""));
            // SCAN_EDOC validation
            if ("".equals(att.de("SCAN_EDOC").getString("").trim())
                && !(att.de("AUT").getContent()!=null )&& apply && !isEDoc) {
              updTempFields(att, tmp, e);
              getVP().updVisibleButton(false, !("1".equals(att.de("RUL").getContent())));
              setError(tmp.de("REF"), lng("No scan document referenced for this attached document."),
                  KernelEventConstants.DATA_VERIFY);
              return;
            }

          }
        }
        break;

      // add a new attached document to the selected item
      case 3124:

        // Besides validating, checkFields fills SCAN_EDOC and LPCO_EDOC in the buffer, which upd
        // then copies onto the row.
        if (checkFields(tmp, doc, e)) { // check fields
          // ITM holds the 1-based item number, already range-checked by checkFields.
          KNumberedSubDocument itm = ((KNumberedSubDataSet) doc.ds("ITM")).getDocument(tmp.de("ITM").getInt(0));
          KNumberedSubDataSet sds = (KNumberedSubDataSet) itm.ds("ATD").ds("DOC");
          DataSet att = sds.addDocument();
          upd(tmp, att);
          // Runs after upd so other rows with the same code, reference and date take the same scan
          // id; the row just written already holds it and is skipped.
          updateMatchingScanDocs(tmp, doc);
          clearFields(tmp); // clear fields
        }
        break;

      // update the attached document being edited
      case 3127:

        if (checkFields(tmp, doc, e)) { // check fields

          VisualForm vf = vd.getSelectedForm();
          VP_AttDoc vp = (VP_AttDoc) vf.getSelectedPage();

          KNumberedSubDocument itm = ((KNumberedSubDataSet) doc.ds("ITM")).getDocument(tmp.de("ITM").getInt(0));
          KNumberedSubDataSet sds = (KNumberedSubDataSet) itm.ds("ATD").ds("DOC");
          // RNK, saved when editing began, selects the row through at() within the item now named
          // in ITM.
          DataSet att = sds.at(tmp.de("RNK").getInt(0));
          upd(tmp, att);
          updateMatchingScanDocs(tmp, doc);
          clearFields(tmp); // clear fields
        }
        break;

      // delete the attached document
      case 3125:

        // Here the source is the attachment row itself; its enclosing item supplies the list it is
        // deleted from, and no field checks are made.
        KNumberedSubDataSet sds = (KNumberedSubDataSet) field.getAncestor(DS_Itm.class).ds("ATD")
            .ds("DOC");
        sds.deleteDocument((DS_Att) field);
        clearFields(tmp); // clear fields
        break;

      // start editing the attached document
      case 3126:

        // Only loads the row into the buffer; nothing is written back until the update event.
        updTempFields(field, tmp, e); // update fields in VD
        getVP().updVisibleButton(false, !("1".equals(field.de("RUL").getContent())));
        break;

      default:
        break;
    }
  }

  private void updateMatchingScanDocs(DataSet tmp, D_asysad doc) {
    // checkFields has already rejected a blank COD, REF or DAT before this runs from add or
    // update.
    String cod = tmp.de("COD").getString("").trim();
    String ref = tmp.de("REF").getString("").trim();
    Date tmpDate = (Date) tmp.de("DAT").getContent();
    String instanceId = tmp.de("SCAN_EDOC").getString("").trim();

    // Without a scan instance id there is nothing to share, for example for a new scan-exempt
    // attachment.
    if (instanceId.isEmpty())
      return;

    KNumberedSubDataSet itmSds = (KNumberedSubDataSet) doc.ds("ITM");
    for (int i = 1; i <= itmSds.countDocuments(); i++) {
      KNumberedSubDataSet attSds = (KNumberedSubDataSet) itmSds.getDocument(i).ds("ATD").ds("DOC");
      for (int j = 1; j <= attSds.countDocuments(); j++) {
        DataSet att = attSds.getDocument(j);

        Date attDate = (Date) att.de("DAT").getContent();

        // Matches trimmed code and reference and an equal date, and fills only rows whose
        // SCAN_EDOC is still blank, so existing scan links are kept. Example: items 1 and 3 each
        // holding code X, reference 55 and the same date with no scan both receive the id.
        if (cod.equals(att.de("COD").getString("").trim()) && ref.equals(att.de("REF").getString("").trim())
            && (tmpDate.equals(attDate))
            && "".equals(att.de("SCAN_EDOC").getString("").trim())
            && (att.de("SCAN_EDOC").getString("").trim().isEmpty())) {
          att.de("SCAN_EDOC").tryToSetContent(instanceId);
          System.out.println("Updated SCAN_EDOC for COD: " + cod + ", REF: " + ref + ", DAT: " + attDate);
        }
      }
    }
  }

  /**
   * Returns false at the first failed check, each shown in a modal error dialog; true means the
   * buffer may be written to a row. As a side effect it sets SCAN_EDOC and LPCO_EDOC in the
   * buffer.
   */
  private boolean checkFields(DataSet tmp, D_asysad doc, KernelEvent e) {

    int itemNumber = tmp.de("ITM").getInt(0);
    // The item number must lie between 1 and the item count; an empty ITM reads as 0 and fails.
    if (itemNumber < 1 || itemNumber > ((KNumberedSubDataSet) doc.ds("ITM")).countDocuments()) {
      KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Invalid item number"), lng("ERROR"),
          KOptionPane.ERROR_MESSAGE);
      return false;
    }
    if ("".equals(tmp.de("COD").getString(""))) {
      KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Attached Document Code is mandatory"),
          lng("ERROR"), KOptionPane.ERROR_MESSAGE);
      return false;

    }
    if ("".equals(tmp.de("REF").getString(""))) {
      KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Reference is mandatory"), lng("ERROR"),
          KOptionPane.ERROR_MESSAGE);
      return false;
    }
    if ("".equals(tmp.de("DAT").getString(""))) {
      KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Reference date is mandatory"), lng("ERROR"),
          KOptionPane.ERROR_MESSAGE);
      return false;
    }
    // The declarant code is required because the scan lookup below is keyed on it.
    if ("".equals(doc.ds("DEC").de("COD").getString(""))) {
      KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Declarant code must be entered"), lng("ERROR"),
          KOptionPane.ERROR_MESSAGE);
      return false;
    }

    // The scan lookup is skipped when AUT is set or the code is scan-exempt under the same
    // substring rule as event 49.
    boolean isValDec = noScanRequired != null && noScanRequired.contains(tmp.de("COD").getString(""));
    if (tmp.de("AUT").getContent() == null && !isValDec) {

      // Request for server event 11117: one SCN segment carrying declarant, code, reference and
      // date.
      DataSet source = new DataSet();
      source.seg("SCN").add("DEC");
      source.ds("SCN").add("COD");
      source.ds("SCN").add("REF");
      source.ds("SCN").add("DAT");

      source.ds("SCN").de("DEC").tryToSetContent(doc.ds("DEC").de("COD").getContent());
      source.ds("SCN").de("COD").tryToSetContent(tmp.de("COD").getContent());
      source.ds("SCN").de("REF").tryToSetContent(tmp.de("REF").getContent());
      source.ds("SCN").de("DAT").tryToSetContent(tmp.de("DAT").getContent());

      // Fields that receive the error if the server call fails.
      MessageDestination md = getList(new MessageDestination[] { doc.ds("DEC").de("COD"),
          tmp.de("COD"), tmp.de("DAT"), tmp.de("REF") });
      // look up the scanned document on the server
      TransactionEvent te = doc.applyMiddleEvent(11117, source);
      if ((te.getException() == null) && (te.getResult() != null)) {
        // A result without an instanceId element means no scan is on file. The user may start a
        // new scan document, but the attachment is rejected either way and must be submitted again
        // after uploading.
        if ((te.getResult().de("instanceId")) == null) {
          int answer = KOptionPane.showConfirmDialog(DesktopMain.sharedInstance(),
              lng("Error: Scan document not found!\nWould you like to upload documents now?"),
              lng("Scan Documents Upload"), KOptionPane.YES_NO_OPTION);

          if (answer == KOptionPane.YES_OPTION) {
            DataSet scan = new DataSet();
            // The scan window opens only when both its shortcut and operation resolve; its
            // declarant and document keys are prefilled from this attachment and locked, so the
            // upload carries the keys the lookup uses.
            StartOperationEvent soe = new StartOperationEvent(scan, "un.asyscan.scan.D_Scan", "New");
            if (soe.getShortcut() != null) {
              if (soe.getOperation() != null) {
                VisualDocument vd_report = (VisualDocument) VisualBinderManager.startUserTransactionVisualBinder(
                    soe.getShortcut(), soe.getOperation());
                Document doc_report = vd_report.getDocument();
                try {
                  doc_report.ds("DEC").de("COD").setEnabled(false);
                  doc_report.ds("DOC").de("COD").setEnabled(false);
                  doc_report.ds("DOC").de("REF").setEnabled(false);
                  doc_report.ds("DOC").de("DAT").setEnabled(false);
                  doc_report.ds("DEC").de("COD").tryToSetContent(doc.ds("DEC").de("COD").getContent());
                  doc_report.ds("DOC").de("COD").tryToSetContent(tmp.de("COD").getContent());
                  doc_report.ds("DOC").de("REF").tryToSetContent(tmp.de("REF").getContent());
                  doc_report.ds("DOC").de("DAT").tryToSetContent(tmp.de("DAT").getContent());
                } catch (Exception ex) {
                  ex.printStackTrace();
                }

              }
            }
          }
          return false;
        } else
          tmp.de("SCAN_EDOC").tryToSetContent((te.getResult().de("instanceId")).getContent());
      } else {
        // The error is recorded on the fields, but the method does not return false here and goes
        // on to the LPCO step.
        setError(md, lng("System error: Server exception in rule un.broker.asysad.client.rules.R_ChkScan"), e);
      }

    }

    // External service for Lpco
    if (tmp.de("AUT").getContent() != null && "LPCO".equals(tmp.de("AUT").getString(""))) {
      // When AUT is LPCO, REF is sent as LIC.NBR to server event 1003035, and the returned
      // LPCO_INSTANCE_ID is kept in the buffer.
      DataSet source = new DataSet();
      source.seg("LIC").add("NBR");
      source.ds("LIC").de("NBR").tryToSetContent(tmp.de("REF").getContent());
      MessageDestination md = getList(new MessageDestination[] { tmp.de("REF") });
      TransactionEvent te = doc.applyMiddleEvent(1003035, source);

      if ((te.getException() == null) && (te.getResult() != null)) {
        tmp.de("LPCO_EDOC").tryToSetContent(te.getResult().de("LPCO_INSTANCE_ID").getContent());
      } else {
        // As with the scan lookup, a failure is reported but the method still returns true.
        setError(md, lng("System error: Server exception in rule R_ManageAttDoc"), e);
      }
    }

    return true;
  }

  /**
   * Empties the buffer after add, update or delete, and clears REF's messages as well; RNK is left
   * as it is.
   */
  private void clearFields(DataSet tmp) {
    tmp.de("ITM").tryToSetContentNull();
    tmp.de("COD").tryToSetContentNull();
    tmp.de("NAM").tryToSetContentNull();
    tmp.de("AUT").tryToSetContentNull();
    tmp.de("REF").tryToSetContentNull();
    tmp.de("DAT").tryToSetContentNull();
    tmp.de("RUL").tryToSetContentNull();
    tmp.de("IMG").tryToSetContentNull();
    tmp.de("REF").clearMessages(KernelEventConstants.IMPOSSIBLE_EVENT);
    tmp.de("SCAN_EDOC").tryToSetContentNull();
    tmp.de("LPCO_EDOC").tryToSetContentNull();
    getVP().updVisibleButton(true, true);
  }

  /**
   * Returns the first page of the first VF_AttDoc form in the visual document, or null when no
   * such form exists.
   */
  private VP_AttDoc getVP() {

    for (int i = 0; i < vd.getVisualFormCount(); i++) {
      if (VF_AttDoc.class.isInstance(vd.getVisualFormAt(i))) {
        return (VP_AttDoc) vd.getVisualFormAt(i).getVisualPageAt(0);
      }
    }

    return null;
  }

  /**
   * Copies the buffer onto a row, SCAN_EDOC and LPCO_EDOC included; RNK is not copied, so the row
   * keeps its own rank.
   */
  private void upd(DataSet tmp, DataSet att) {
    att.de("ITM").tryToSetContent(tmp.de("ITM").getInt(0));
    att.de("COD").tryToSetContent(tmp.de("COD").getContent());
    att.de("NAM").tryToSetContent(tmp.de("NAM").getContent());
    att.de("AUT").tryToSetContent(tmp.de("AUT").getContent());
    att.de("REF").tryToSetContent(tmp.de("REF").getContent());
    att.de("DAT").tryToSetContent(tmp.de("DAT").getContent());
    att.de("RUL").tryToSetContent(tmp.de("RUL").getContent());
    att.de("IMG").tryToSetContent(tmp.de("IMG").getContent());
    att.de("SCAN_EDOC").tryToSetContent(tmp.de("SCAN_EDOC").getContent());
    att.de("LPCO_EDOC").tryToSetContent(tmp.de("LPCO_EDOC").getContent());
  }

  /**
   * Inverse of upd: fills the buffer from a row, takes ITM from the enclosing item's RNK and saves
   * the row's RNK for the later update.
   */
  private void updTempFields(DataSet field, DataSet tmp, KernelEvent e) {
    tmp.de("COD").tryToSetContent(field.de("COD").getContent());
    tmp.de("NAM").tryToSetContent(field.de("NAM").getContent());
    tmp.de("AUT").tryToSetContent(field.de("AUT").getContent());
    tmp.de("REF").tryToSetContent(field.de("REF").getContent());
    tmp.de("DAT").tryToSetContent(field.de("DAT").getContent());
    tmp.de("RUL").tryToSetContent(field.de("RUL").getContent());
    tmp.de("IMG").tryToSetContent(field.de("IMG").getContent());
    tmp.de("ITM")
        .tryToSetContent(field.getAncestor(DS_Itm.class).de("RNK").getContent());
    tmp.de("RNK").tryToSetContent(field.de("RNK").getContent());
    tmp.de("SCAN_EDOC").tryToSetContent(field.de("SCAN_EDOC").getContent());
    tmp.de("LPCO_EDOC").tryToSetContent(field.de("LPCO_EDOC").getContent());
  }
}
