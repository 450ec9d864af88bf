/*
 * Before a declaration is sent, checks through server middle event 3082 that the bills of lading
 * its items refer to can be written off against the manifest named in the declaration. If they
 * cannot, it reports errors and consumes the event. apply first filters on a configuration switch,
 * the operation class and the operation ID, and chooses a full or partial check. It may also copy
 * the first item's B/L reference onto other items. It then builds a criteria DataSet and branches
 * on which key the server result carries: MAN, PST or ERR. Per-item errors are matched with
 * containsBLRef and placed with getMessageDestination. Direct assessment uses printDirectError's
 * dialog instead of the error window.
 */
package un.broker.asysad.client.rules;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.MessageDestination;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.kernel.core.events.PrepareDocumentToSendEvent;
import so.swing.KOptionPane;

import un.broker.asysad.C_asysad;
import un.broker.asysad.D_asysad;
import un.broker.asysad.sadUtil;
import un.broker.sharedUtils.ServerDate;
import un.globalConfig.util.GlobalConfigUtilities;
import un.kernel.util.AWUtil;

/**
 * This Rule checks the BL for a write-off through server middle event
 * 
 */
public class R_ChkBLWriteOff extends Rule {

    /**
     * Declaration this rule reads and updates; set once by the constructor.
     */
    private D_asysad doc;

    public R_ChkBLWriteOff(D_asysad doc) {
        super();
        this.doc = doc;
    }

    /**
     * Every early return leaves the event untouched, so the operation goes on; only the branches
     * that call e.consume() stop it.
     */
    public void apply(KernelEvent e) {
        // Check if writeoff is on or not
        if (!"1".equals(GlobalConfigUtilities.getProperty(doc, "Client.AW.Man"))) {
            return;
        }
        // op stays 0 unless the event is a PrepareDocumentToSendEvent, so any other event skips
        // every operation-specific branch and gets the default full check.
        int op = 0;
        if (doc.getOperationClassName().equals("Post audit")) {
            return;
        }
        if (e instanceof PrepareDocumentToSendEvent) {
            PrepareDocumentToSendEvent ev = (PrepareDocumentToSendEvent) e;
            op = ev.getOperation().getID();
        }
        // Operation 261 goes on only when the declaration already has an assessment serial or B/L
        // reservation is set to "Y".
        if (op == 261) {
            if ("".equals(doc.ds("IDE").ds("AST").de("SER").getString("").trim())
                    && !"Y".equals(GlobalConfigUtilities.getProperty(".AW.ManStd.Bol_Res"))) {
                // Not yet assessed and B/Ls not reserved: nothing to check
                return;
            }
        }
        // These operation IDs, and the list below, never reach the server check.
        if (op == 275 || op == 272 || op == 270) {
            return;
        }
        if (op == 289 || op == 288 || op == 287 || op == 286 || op == 352 || op == 351
                || op == 354 || op == 355) {
            return;
        }

        // Default full check
        boolean fullChk = true;

        // Partial check
        if (op == 274 || op == 273 || op == 276 || op == 271) {
            fullChk = false;
        }

        // If Bol is reserved, then do full check
        if ("Y".equals(GlobalConfigUtilities.getProperty(".AW.ManStd.Bol_Res"))) {
            // Reservation overrides the partial list above, so with "Y" operations 271, 273, 274
            // and 276 also get the full check.
            fullChk = true;
        }

        // Set the reference year to the current server year
        if (op == 276 || op == 259) {
            // The year comes from the server date for this event, not from the client clock.
            ServerDate s_date = new ServerDate();
            s_date.initServerDate(doc, e);
            Calendar cal = Calendar.getInstance();
            cal.setTime(s_date);
            int curYear = cal.get(Calendar.YEAR);
            doc.ds("DEC").ds("REF").de("YER").tryToSetContent(curYear);
            doc.ds("DEC").ds("REF").de("YER").changeOriginalContent();
        }

        KNumberedSubDataSet itm_sds = (KNumberedSubDataSet) doc.ds("ITM");
        String manifestRef = doc.ds("IDE").de("MAN").getString("");
        // Without a manifest reference there is nothing to check against, so the operation is let
        // through.
        if ("".equals(manifestRef)) {
            return;
        }

        KNumberedSubDocument itmCln = null;

        boolean directAsst = false;
        // For operations 281 and 297, errors are shown as a single dialog from printDirectError
        // instead of field errors in the error window.
        if (op == 281 || op == 297) {
            directAsst = true;
        }

        // If First bol is the only bol, then duplicate BL reference
        boolean singleBol = ("Y".equals(GlobalConfigUtilities.getProperty(".AW.ManStd.SingleBol")))
                || doc.ds("TPT").de("SBL").getBoolean(false);
        // Items are numbered from 1, so at(1) is the first item; its LNK/TPT value is the
        // reference copied below.
        String firstBL = itm_sds.at(1).ds("normal").ds("LNK").de("TPT").getContentString();
        for (int i = 0; i < itm_sds.countDocuments(); i++) {
            itmCln = itm_sds.at(i + 1);
            if (singleBol) {
                // In single-B/L mode an item takes the first reference when its NB1 code is
                // filled, or when its number is 2, 5, 8 and so on. For example, i = 4 gives item
                // 5, and 5 % 3 == 2.
                if (!"".equals(itmCln.ds("TAR").ds("HSC").de("NB1").getString(""))
                        || i + 1 == 2 || (i + 1) % 3 == 2) {
                    itmCln.ds("normal").ds("LNK").de("TPT").tryToSetContent(firstBL);
                }
            }
        }

        // The B/L map is built after the copying above, so copied references are included; an
        // empty map ends the check without a server call.
        Map bills = AWUtil.getListOfBLs(itm_sds, e);

        if (bills.isEmpty()) {
            return;
        }

        DataSet criteria = new DataSet();

        criteria.add("MAN").tryToSetContent(manifestRef);
        criteria.add("BLS").tryToSetContent(bills);
        criteria.add("CUO").tryToSetContent(doc.ds("IDE").ds("CUO").de("COD").getString(""));

        String fld_cod = doc.ds("IDE").ds("TYP").de("SAD").getString("");
        String fld_gpc = doc.ds("IDE").ds("TYP").de("PRC").getString("");

        criteria.add("SAD").tryToSetContent(fld_cod);
        criteria.add("PRC").tryToSetContent(fld_gpc);
        criteria.add("FLW").tryToSetContent(sadUtil.getSADFlow(doc));
        criteria.add("LOC").tryToSetContent(doc.ds("TPT").de("LOC").getString(""));

        // Office code, RYR, registration serial and registration number, joined by single spaces.
        String declRef = doc.ds("IDE").ds("CUO").de("COD").getContentString();
        declRef += " " + doc.ds("AST").de("RYR").getContentString();
        declRef += " " + doc.ds("IDE").ds("REG").de("SER").getContentString();
        declRef += " " + doc.ds("IDE").ds("REG").de("NBR").getContentString();
        criteria.add("REF").tryToSetContent(declRef);

        // TYP is 0 when there is no assessment serial and 1 otherwise; only type 1 also carries
        // the nested IDE, AST and DEC identification segments.
        if ("".equals(doc.ds("IDE").ds("AST").de("SER").getString("").trim())) {
            criteria.add("TYP").tryToSetContent(0);
        } else {
            criteria.add("TYP").tryToSetContent(1);

            DataSet ide = criteria.seg("IDE");
            DataSet cuo = ide.seg("CUO");
            cuo.add("COD").tryToSetContent(doc.ds("IDE").ds("CUO").de("COD").getContent());

            DataSet reg = ide.seg("REG");
            reg.add("SER").tryToSetContent(doc.ds("IDE").ds("REG").de("SER").getContent());
            reg.add("NBR").tryToSetContent(doc.ds("IDE").ds("REG").de("NBR").getContent());

            DataSet ast = criteria.seg("AST");
            ast.add("RYR").tryToSetContent(doc.ds("AST").de("RYR").getContentString());

            DataSet dec = criteria.seg("DEC");
            DataSet ref = dec.seg("REF");
            ref.add("YER").tryToSetContent(doc.ds("DEC").ds("REF").de("YER").getContent());

        }

        // Reduced copy of the declaration holding only the normal IDE/TYP PRC and SAD fields and
        // the IDE/CUO COD field, sent as DOC.
        DataSet docSad = new DataSet();

        docSad.seg("normal").seg("IDE").seg("TYP").add("PRC");
        docSad.ds("normal").ds("IDE").ds("TYP").de("PRC")
                .copyFrom(doc.ds("normal").ds("IDE").ds("TYP").de("PRC"));

        docSad.ds("normal").ds("IDE").ds("TYP").add("SAD");
        docSad.ds("normal").ds("IDE").ds("TYP").de("SAD")
                .copyFrom(doc.ds("normal").ds("IDE").ds("TYP").de("SAD"));

        docSad.ds("normal").ds("IDE").seg("CUO").add("COD");
        docSad.ds("normal").ds("IDE").ds("CUO").de("COD")
                .copyFrom(doc.ds("normal").ds("IDE").ds("CUO").de("COD"));

        criteria.add("DOC").tryToSetContent(docSad);

        // The branches below test MAN first, then PST, then ERR, so only the first of these
        // present in the result is handled.
        TransactionEvent te = doc.applyMiddleEvent(3082, criteria);
        DataSet err = te.getResult();
        if ((err != null) && (err.de("MAN") != null)) { // Error unknown
                                                                // manifest
            if (directAsst) {
                printDirectError();
                e.consume();
            } else {
                doc.setErrorWindowVisible(false);
                setError(doc.ds("IDE").de("MAN"), lng("Manifest does not exist"),
                        KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);
                e.consume();
                doc.setErrorWindowVisible(true);
            }
            return;
        } else if ((err != null) && (err.de("PST") != null)) { // Error post
                                                                // entry does not
                                                                // exist
            if (directAsst) {
                printDirectError();
                e.consume();
            } else {
                doc.setErrorWindowVisible(false);
                setError(doc.ds("IDE").de("MAN"),
                        lng("Declaration before post entry not found in the system, B/L write-off not possible"),
                        KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);
                e.consume();
                doc.setErrorWindowVisible(true);
            }
            return;
        } else if ((err != null) && (err.de("ERR") != null)) { // Other errors
            // Each ERR element is an Object[] of error code (a String), B/L reference and
            // optionally package code; an empty list means no B/L problem.
            ArrayList errors = (ArrayList) err.de("ERR").getContent();
            if (errors.size() == 0) {
                return;
            }

            KNumberedSubDocument itm = null;
            boolean atLeastOneError = false;
            for (int i = 0; i < itm_sds.countDocuments(); i++) {
                itm = itm_sds.at(i + 1);

                // Must check if this billRef has errors
                String billRef = itm.ds("normal").ds("LNK").de("TPT").getString("");
                // The B/L line number is needed only to match errors 26 to 28, which containsBLRef
                // keys by reference and line.
                String billRefLine = itm.ds("normal").ds("LNK").de("SLN").getString("");
                ArrayList errorsList = containsBLRef(errors, billRef, billRefLine);

                // By BL, enumerate the list of errors then display them if
                // necessary
                Object[] errorsTable = null;
                int error = -1;
                for (int j = 0; j < errorsList.size(); j++) {
                    errorsTable = (Object[]) errorsList.get(j);

                    // containsBLRef has already turned the code into an Integer; code 0 means that
                    // B/L passed.
                    error = ((Integer) errorsTable[0]).intValue();
                    if (error == 0) {
                        continue; // Good
                    }

                    // Do a partial check or a full check dependently
                    boolean regChk = (C_asysad.errorManifestWO2[error][2].equals("1"));
                    if (!fullChk && !regChk) {
                        continue;
                    }

                    // Find the message destination depending the error
                    MessageDestination cleanCheck = getMessageDestination(error, itm);

                    // Errors 9 and 10 only concern items with the reported package code
                    if (error == 9 || error == 10) {
                        // Verify that it's the same PCK
                        String itemPckCode = itm.ds("PCK").ds("TYP").de("COD").getString("");
                        // Third element of the server row, or "" when the row had only two, so an
                        // item with a non-blank package code never matches a row without one.
                        String errorPckCode = (String) errorsTable[1];
                        if (!itemPckCode.equals(errorPckCode)) {
                            continue; // No error for others packages
                        }
                    }

                    atLeastOneError = true;
                    // The message is the localized text from column 0 plus ", " and the B/L
                    // reference, attached to every field named for that error.
                    setError(cleanCheck, lng(C_asysad.errorManifestWO2[error][0]) + ", " + billRef, cleanCheck,
                            KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);

                }
            }
            // Only errors that survived the partial-check and package filters stop the operation;
            // if all were skipped, it goes on.
            if (atLeastOneError) {
                if (directAsst) {
                    printDirectError();
                    e.consume();
                } else {
                    doc.setErrorWindowVisible(false);
                    e.consume();
                    doc.setErrorWindowVisible(true);
                }
            }
            return;
        } else {
            // Reached when the result is null or carries none of MAN, PST and ERR; this is treated
            // as a failed check.
            if (directAsst) {
                printDirectError();
                e.consume();
            } else {
                doc.setErrorWindowVisible(false);
                setError(doc.ds("IDE").de("MAN"), lng("Problem during BLs checking"),
                        KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);
                e.consume();
                doc.setErrorWindowVisible(true);
            }
            return;
        }
    }

    /**
     * Get Message destination for the fields listed for the given error
     * 
     * @param error
     *            in the same indice than the list <code>errorManifestWO2</code>
     * @return the message destination containing DataField
     */
    private MessageDestination getMessageDestination(int error, KNumberedSubDocument itmNormal) {
        // Column 1 is a comma-separated list of field names. For example, "A,B" gives two
        // destinations, each looked up inside the item with findData; names are not trimmed.
        String fields = C_asysad.errorManifestWO2[error][1];
        String[] fieldsTable = fields.split(",");
        MessageDestination[] md = new MessageDestination[fieldsTable.length];

        // Find fields
        for (int i = 0; i < fieldsTable.length; i++) {
            md[i] = ((DataField) itmNormal.findData(fieldsTable[i]));
        }

        // The per-field destinations are combined into one by getList.
        return getList(md);
    }

    /**
     * Collects the errors concerning the given BL
     * 
     * @param errors
     * @param billRef
     * @param billRefLine
     * 
     * @return the list of error code and package code pairs for the current BL ref
     */
    private ArrayList containsBLRef(ArrayList errors, String billRef, String billRefLine) {
        ArrayList resultList = new ArrayList();
        for (int i = 0; i < errors.size(); i++) {
            Object[] table = (Object[]) errors.get(i);
            String errType = (String) table[0];
            String strRef = billRef;

            // For codes 26, 27 and 28 the reference is matched together with its line. For
            // example, B/L "ABC" on line "2" matches "ABC//2"; other codes match the plain
            // reference.
            if ("26".equals(errType) || "27".equals(errType) || "28".equals(errType)) {
                strRef = billRef + "//" + billRefLine;
            }

            if (strRef.equals(table[1])) {
                // new Integer throws NumberFormatException if the server sends a non-numeric code;
                // rows of length 3 supply the package code, otherwise "".
                resultList.add(new Object[] { new Integer(errType), table.length == 3 ? (String) table[2] : "" });
            }
        }
        return resultList;
    }

    /**
     * Show a dialog telling that the declaration cannot be assessed
     */
    private void printDirectError() {
        // The dialog is owned by the desktop main window and tells the user to retrieve and check
        // the declaration.
        KOptionPane.showMessageDialog(so.kernel.client.DesktopMain.sharedInstance(),
                lng("Impossible to assess this declaration!") + "\n"
                        + lng("Please retrieve this declaration and check it."));
    }

	/**
	 * Looks up the localized form of s in the "un.asybrk" message domain.
	 */
	private static String lng(String s) {
		return IntlObj.createMessage("un.asybrk", s);
	}

}
