/*
 * Finishes an operation on a declaration document on the client side. When the server is done,
 * apply hides the progress bar and builds a summary message holding the declarant, customs and
 * assessment references, plus a coloured selectivity-lane label. It shows these in an
 * end-of-transaction dialog. The dialog offers print, payment and e-mail checkboxes, and
 * isPrintEnable decides from configuration, keyed by print option and operation name, which ones
 * appear. After the dialog, apply copies server-returned fields into the document for certain
 * operation IDs, sets the window title status, and then fires one event or server print call for
 * each ticked option. Follow-up operations and automatic mails come next, and the dialog's option
 * finally decides whether the document is closed.
 */
package un.broker.asysad.client.rules;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.client.KEndOfTransactionDialog;
import so.kernel.client.KVisualDocument;
import so.kernel.client.OSBrowser;
import so.kernel.core.BinderShortcut;
import so.kernel.core.ConnectionToServer;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Operation;
import so.kernel.core.Rule;
import so.kernel.core.events.CommitedServerEvent;
import so.kernel.core.events.DoCloseEvent;
import so.kernel.core.events.OperationDoneEvent;
import so.kernel.core.events.SendMailEvent;
import so.kernel.core.events.ServerEvent;
import so.kernel.core.events.StartOperationEvent;
import so.kernel.core.exceptions.ServerTemporaryOutException;
import so.kernel.core.rules.DocumentRead_Item;
import so.swing.KComboBox;
import so.swing.KOptionPane;

import un.accounts.cashDeclIn.D_cashDeclIn;
import un.adtcommons.visual.ClientProgressBarFactory;
import un.broker.asysad.C_asysad;
import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VD_asysad;
import un.broker.asysad.client.VP_Gsg;
import un.globalConfig.util.GlobalConfigUtilities;
import un.kernel.client.KEndOfTransactionDialogDisplayer;
import un.kernel.client.KOuterPage;
import un.kernel.util.JasperPrintingToolClient;

/**
 * Rule run when an operation on the declaration document finishes; all of its work happens in
 * apply, which expects an OperationDoneEvent and reads both the local document and the server's
 * result data set.
 */
public class R_EndOfTransaction extends Rule {
    /**
     * Declaration read throughout apply for references, dates, colour indicator and financial
     * fields; it is also the source or target of every event fired.
     */
    private D_asysad asysad;
    /**
     * Visual document that supplies the progress bar, the selected form and the window title, and
     * owns the e-mail panel built in apply.
     */
    private VD_asysad vd;

    /**
     * Takes the document from the visual document once; the cast requires it to be a D_asysad, so
     * both fields refer to the same declaration for the rule's lifetime.
     */
    public R_EndOfTransaction(VD_asysad vdp) {
        vd = vdp;
        asysad = (D_asysad) vd.getDocument();
    }


    /**
     * apply operation and and all others stuff when operation is done
     *
     * @param e event
     */
    public void apply(KernelEvent e) {

        // The progress bar is hidden before anything else, so it is already off when the message
        // is built and the dialog is shown.
        ClientProgressBarFactory.hideProgressBar(vd.getProgressBar());

        // The cast throws ClassCastException for any other event type, so this rule must only
        // receive operation-done events.
        OperationDoneEvent ev = (OperationDoneEvent) e;

        // Operation 5822 requests a close right away, but apply does not return here: the message,
        // dialog and follow-up steps below still run for it.
        if (ev.getFinalAction().getID() == 5822) {
            asysad.fire(new DoCloseEvent(ev.getDocument()));
        }

        // The label carries the lane text and colour; when no branch below sets text, it stays
        // empty.
        JLabel labelInfo = new JLabel();
        // Opaque is required for the lane background to be painted, because a non-opaque JLabel
        // ignores its background colour.
        labelInfo.setOpaque(true);

        // Exactly 30 spaces, used to pad the reference labels so their values line up. A
        // translated label too long for its width would give substring a negative end and throw
        // StringIndexOutOfBoundsException.
        String spaces = "                              ";


        StringBuffer decRef = new StringBuffer(lng("Declarant ref.:") + " ");
        // Pads the label to 30 characters. When it comes back as 'Declarant ref.:', that label
        // plus a space is 16 characters, so 14 spaces are appended. append returns the same
        // buffer, so decRef and decRefStr are one object.
        StringBuffer decRefStr = decRef.append(spaces.substring(0, 30 - decRef.length()));

        StringBuffer cusRef = new StringBuffer(lng("Customs ref.:") + " ");
        // Padded one short of 30. When the label is 'Customs ref.:', that label plus a space is 14
        // characters, so 30 - 15 = 15 spaces are added, giving 29 in total.
        StringBuffer cusRefStr = cusRef.append(spaces.substring(0, 30 - (cusRef.length() + 1)));

        StringBuffer assRef = new StringBuffer(lng("Assessment ref.:") + " ");
        // Padded three short of 30. When the label is 'Assessment ref.:', that label plus a space
        // is 17 characters, so 30 - 20 = 10 spaces are added, giving 27 in total.
        StringBuffer assRefStr = assRef.append(spaces.substring(0, 30 - (assRef.length() + 3)));

        Date regDat = (Date) asysad.ds("IDE").ds("REG").de("DAT").getContent();
        String strRegDat = "";
        // Registration and assessment dates are shown as day/month/four-digit year; an unset date
        // yields an empty string, so the message never prints 'null' for it.
        DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        if (regDat != null) {
            strRegDat = formatter.format(regDat);
        }

        Date assDat = (Date) asysad.ds("IDE").ds("AST").de("DAT").getContent();
        String strAssDat = "";
        if (assDat != null) {
            strAssDat = formatter.format(assDat);
        }

        // selectivity colour lane display depends on configuration and on the declaration flag
        boolean brokerColourDisplay = false;
        // Broker colour display needs the DspSelT property to be exactly 'Y' and DEC.FLG to equal
        // '1'. Customs display needs DspSelC to be 'Y' and the flag to be anything but '1'.
        // Because the two flag tests are opposite, at most one of the two can be true, and most
        // lane labels below appear when either one is.
        if ("Y".equals(GlobalConfigUtilities.getProperty("Client.AW.DecStd.DspSelT")) && "1".equals(asysad.ds("DEC").de("FLG").getString(""))) {
            brokerColourDisplay = true;
        }
        boolean customsColourDisplay = false;
        if ("Y".equals(GlobalConfigUtilities.getProperty("Client.AW.DecStd.DspSelC")) && !"1".equals(asysad.ds("DEC").de("FLG").getString(""))) {
            customsColourDisplay = true;
        }

        // Stays null when the selectivity-after-assessment flag is set and the operation ID
        // matches none of that scheme's branches; the dialog then receives a null message.
        String msg = null;

        // Status flags read after the dialog to pick the title status; assessed takes precedence
        // over registeredOrSelected, which takes precedence over stored.
        boolean assessed = false;
        boolean stored = false;
        boolean registeredOrSelected = false;

        // FLGSELAFTASS chooses between the two message schemes below; a missing value counts as
        // false.
        boolean flgSelectivityAfterAssessment = asysad.de("FLGSELAFTASS").getBoolean(false);
        if (flgSelectivityAfterAssessment) {

            // In this scheme, operations 273, 276 and 271 report only the declarant and customs
            // references. No status flag is set, so the title status stays empty for them.
            if (ev.getFinalAction().getID() == 273
                    || ev.getFinalAction().getID() == 276
                    || ev.getFinalAction().getID() == 271) {

                msg = ev.getFinalAction().getHumanName() + " " + lng("is done.") + "\n" + decRefStr +
                        asysad.ds("DEC").ds("REF").de("YER").getContent() + " " +
                        asysad.ds("DEC").de("COD").getString("").trim() + " " +
                        asysad.ds("DEC").ds("REF").de("NBR").getString("").trim() + "\n" + cusRefStr +
                        asysad.ds("IDE").ds("REG").de("SER").getString("").trim() + " " +
                        asysad.ds("IDE").ds("REG").de("NBR").getString("").trim() + " " +
                        strRegDat;

                assessed = false;

            } else if (ev.getFinalAction().getID() == 324
                    || ev.getFinalAction().getID() == 382) {

                // Operations 324 and 382 add the assessment series, number and date to the
                // message. Here too no status flag is set, so the title status stays empty.
                msg = ev.getFinalAction().getHumanName() + " " + lng("is done.") + "\n" + decRefStr +
                        asysad.ds("DEC").ds("REF").de("YER").getContent() + " " +
                        asysad.ds("DEC").de("COD").getString("").trim() + " " +
                        asysad.ds("DEC").ds("REF").de("NBR").getString("").trim() + "\n" + cusRefStr +
                        asysad.ds("IDE").ds("REG").de("SER").getString("").trim() + " " +
                        asysad.ds("IDE").ds("REG").de("NBR").getString("").trim() + " " +
                        strRegDat + "\n" + assRefStr +
                        asysad.ds("IDE").ds("AST").de("SER").getString("").trim() + " " +
                        asysad.ds("IDE").ds("AST").de("NBR").getString("").trim() + " " +
                        strAssDat;

                // The lane follows PTY.COL.IND: '4' is responded (magenta), '0' green, '1' blue,
                // '2' yellow and '3' red, each shown only when a colour display flag is on. Any
                // other value, including empty, always shows a grey ASSESSED label, whatever the
                // flags.
                if ("4".equals(asysad.ds("PTY").ds("COL").de("IND").getString("").trim())) {

                    if (brokerColourDisplay || customsColourDisplay) {
                        labelInfo.setText("  " + lng("RESPONDED") + "  ");
                        labelInfo.setBackground(Color.magenta);
                        labelInfo.setForeground(Color.white);
                    }

                } else if ("0".equals(asysad.ds("PTY").ds("COL").de("IND").getString("").trim())) {

                    if (brokerColourDisplay || customsColourDisplay) {
                        labelInfo.setText("  " + lng("GREEN LANE") + "  ");
                        labelInfo.setBackground(Color.green);
                        labelInfo.setForeground(Color.black);
                    }

                } else if ("1".equals(asysad.ds("PTY").ds("COL").de("IND").getString("").trim())) {

                    if (brokerColourDisplay || customsColourDisplay) {
                        labelInfo.setText("  " + lng("BLUE LANE") + "  ");
                        labelInfo.setBackground(Color.blue);
                        labelInfo.setForeground(Color.white);
                    }

                } else if ("2".equals(asysad.ds("PTY").ds("COL").de("IND").getString("").trim())) {

                    if (brokerColourDisplay || customsColourDisplay) {
                        labelInfo.setText("  " + lng("YELLOW LANE") + "  ");
                        labelInfo.setBackground(Color.yellow);
                        labelInfo.setForeground(Color.black);
                    }

                } else if ("3".equals(asysad.ds("PTY").ds("COL").de("IND").getString("").trim())) {

                    if (brokerColourDisplay || customsColourDisplay) {
                        labelInfo.setText("  " + lng("RED LANE") + "  ");
                        labelInfo.setBackground(Color.red);
                        labelInfo.setForeground(Color.white);
                    }

                } else {
                    labelInfo.setText("  " + lng("ASSESSED") + "  ");
                    labelInfo.setBackground(Color.lightGray);
                    labelInfo.setForeground(Color.white);
                }

            } else if (ev.getFinalAction().getID() == 259
                    || ev.getFinalAction().getID() == 280
                    || ev.getFinalAction().getID() == 278) {

                // For 259, 280 and 278, the label ignores the broker and customs flags and depends
                // only on the autoselectivity property being 'Y'. With that property off, or with
                // an indicator outside '0' to '3' (including '4'), the grey ASSESSED label is
                // shown.
                msg = ev.getFinalAction().getHumanName() + " " + lng("is done.") + "\n" + decRefStr +
                        asysad.ds("DEC").ds("REF").de("YER").getContent() + " " +
                        asysad.ds("DEC").de("COD").getString("").trim() + " " +
                        asysad.ds("DEC").ds("REF").de("NBR").getString("").trim() + "\n" + cusRefStr +
                        asysad.ds("IDE").ds("REG").de("SER").getString("").trim() + " " +
                        asysad.ds("IDE").ds("REG").de("NBR").getString("").trim() + " " +
                        strRegDat + "\n" + assRefStr +
                        asysad.ds("IDE").ds("AST").de("SER").getString("").trim() + " " +
                        asysad.ds("IDE").ds("AST").de("NBR").getString("").trim() + " " +
                        strAssDat;

                // enable/disable selectivity result colour lane display
                if ("Y".equals(GlobalConfigUtilities.getProperty("Client.asysad.autoselectivity.enable"))) {

                    if ("0".equals(asysad.ds("PTY").ds("COL").de("IND").getString("").trim())) {

                        labelInfo.setText("  " + lng("GREEN LANE") + "  ");
                        labelInfo.setBackground(Color.green);
                        labelInfo.setForeground(Color.black);

                    } else if ("1".equals(asysad.ds("PTY").ds("COL").de("IND").getString("").trim())) {

                        labelInfo.setText("  " + lng("BLUE LANE") + "  ");
                        labelInfo.setBackground(Color.blue);
                        labelInfo.setForeground(Color.white);

                    } else if ("2".equals(asysad.ds("PTY").ds("COL").de("IND").getString("").trim())) {

                        labelInfo.setText("  " + lng("YELLOW LANE") + "  ");
                        labelInfo.setBackground(Color.yellow);
                        labelInfo.setForeground(Color.black);

                    } else if ("3".equals(asysad.ds("PTY").ds("COL").de("IND").getString("").trim())) {

                        labelInfo.setText("  " + lng("RED LANE") + "  ");
                        labelInfo.setBackground(Color.red);
                        labelInfo.setForeground(Color.white);

                    } else {

                        labelInfo.setText("  " + lng("ASSESSED") + "  ");
                        labelInfo.setBackground(Color.lightGray);
                        labelInfo.setForeground(Color.white);

                    }

                } else {

                    labelInfo.setText("  " + lng("ASSESSED") + "  ");
                    labelInfo.setBackground(Color.lightGray);
                    labelInfo.setForeground(Color.white);

                }

            } else if (ev.getFinalAction().getID() == 275) {

                // Operation 275 reports only the declarant reference and marks the declaration as
                // stored.
                msg = ev.getFinalAction().getHumanName() + " " + lng("is done.") + "\n" + decRefStr +
                        asysad.ds("DEC").ds("REF").de("YER").getContent() + " " +
                        asysad.ds("DEC").de("COD").getString("").trim() + " " +
                        asysad.ds("DEC").ds("REF").de("NBR").getString("").trim();

                stored = true;

            }

        } else if (!flgSelectivityAfterAssessment) {

            // Without selectivity after assessment, operations 259, 280, 278 and 324 are split on
            // whether an assessment number already exists.
            if (ev.getFinalAction().getID() == 259
                    || ev.getFinalAction().getID() == 280
                    || ev.getFinalAction().getID() == 278
                    || ev.getFinalAction().getID() == 324) {

                // An empty assessment number with indicator '0' to '3' means the declaration was
                // selected. The message says so and carries no assessment reference. Green shows
                // 'STANDBY, GREEN LANE' and blue 'STANDBY, BLUE LANE', while yellow and red show
                // the plain lane names.
                if ("".equals(asysad.ds("IDE").ds("AST").de("NBR").getString("").trim())) {

                    if ("0".equals(asysad.ds("PTY").ds("COL").de("IND").getString("").trim())) {

                        msg = lng("Declaration is selected") + "\n" + decRefStr +
                                asysad.ds("DEC").ds("REF").de("YER").getContent() + " " +
                                asysad.ds("DEC").de("COD").getString("").trim() + " " +
                                asysad.ds("DEC").ds("REF").de("NBR").getString("").trim() + "\n" + cusRefStr +
                                asysad.ds("IDE").ds("REG").de("SER").getString("").trim() + " " +
                                asysad.ds("IDE").ds("REG").de("NBR").getString("").trim() + " " +
                                strRegDat;

                        if (brokerColourDisplay || customsColourDisplay) {
                            labelInfo.setText("  " + lng("STANDBY, GREEN LANE") + "  ");
                            labelInfo.setBackground(Color.green);
                            labelInfo.setForeground(Color.black);
                        }

                        registeredOrSelected = true;

                    } else if ("1".equals(asysad.ds("PTY").ds("COL").de("IND").getString("").trim())) {

                        msg = lng("Declaration is selected") + "\n" + decRefStr +
                                asysad.ds("DEC").ds("REF").de("YER").getContent() + " " +
                                asysad.ds("DEC").de("COD").getString("").trim() + " " +
                                asysad.ds("DEC").ds("REF").de("NBR").getString("").trim() + "\n" + cusRefStr +
                                asysad.ds("IDE").ds("REG").de("SER").getString("").trim() + " " +
                                asysad.ds("IDE").ds("REG").de("NBR").getString("").trim() + " " +
                                strRegDat;

                        if (brokerColourDisplay || customsColourDisplay) {
                            labelInfo.setText("  " + lng("STANDBY, BLUE LANE") + "  ");
                            labelInfo.setBackground(Color.blue);
                            labelInfo.setForeground(Color.white);
                        }

                        registeredOrSelected = true;

                    } else if ("2".equals(asysad.ds("PTY").ds("COL").de("IND").getString("").trim())) {

                        msg = lng("Declaration is selected") + "\n" + decRefStr +
                                asysad.ds("DEC").ds("REF").de("YER").getContent() + " " +
                                asysad.ds("DEC").de("COD").getString("").trim() + " " +
                                asysad.ds("DEC").ds("REF").de("NBR").getString("").trim() + "\n" + cusRefStr +
                                asysad.ds("IDE").ds("REG").de("SER").getString("").trim() + " " +
                                asysad.ds("IDE").ds("REG").de("NBR").getString("").trim() + " " +
                                strRegDat;

                        if (brokerColourDisplay || customsColourDisplay) {
                            labelInfo.setText("  " + lng("YELLOW LANE") + "  ");
                            labelInfo.setBackground(Color.yellow);
                            labelInfo.setForeground(Color.black);
                        }

                        registeredOrSelected = true;

                    } else if ("3".equals(asysad.ds("PTY").ds("COL").de("IND").getString("").trim())) {

                        msg = lng("Declaration is selected") + "\n" + decRefStr +
                                asysad.ds("DEC").ds("REF").de("YER").getContent() + " " +
                                asysad.ds("DEC").de("COD").getString("").trim() + " " +
                                asysad.ds("DEC").ds("REF").de("NBR").getString("").trim() + "\n" + cusRefStr +
                                asysad.ds("IDE").ds("REG").de("SER").getString("").trim() + " " +
                                asysad.ds("IDE").ds("REG").de("NBR").getString("").trim() + " " +
                                strRegDat;

                        if (brokerColourDisplay || customsColourDisplay) {
                            labelInfo.setText("  " + lng("RED LANE") + "  ");
                            labelInfo.setBackground(Color.red);
                            labelInfo.setForeground(Color.white);
                        }

                        registeredOrSelected = true;

                    } else {

                        // Any other indicator, '4' and empty included, is reported as a completed
                        // operation with a green label and counts as assessed.
                        msg = ev.getFinalAction().getHumanName() + " " + lng("is done.") + "\n" + decRefStr +
                                asysad.ds("DEC").ds("REF").de("YER").getContent() + " " +
                                asysad.ds("DEC").de("COD").getString("").trim() + " " +
                                asysad.ds("DEC").ds("REF").de("NBR").getString("").trim() + "\n" + cusRefStr +
                                asysad.ds("IDE").ds("REG").de("SER").getString("").trim() + " " +
                                asysad.ds("IDE").ds("REG").de("NBR").getString("").trim() + " " +
                                strRegDat;

                        if (brokerColourDisplay || customsColourDisplay) {
                            labelInfo.setText("  " + lng("GREEN LANE") + "  ");
                            labelInfo.setBackground(Color.green);
                            labelInfo.setForeground(Color.black);
                        }

                        assessed = true;
                    }

                    // OAS present in Response
                    if (asysad.ds("PTY").de("OAS").getString("").length() != 0) {
                        R_AssessRegisterDirect.updateComment(asysad.ds("PTY").de("OAS").getString(""), labelInfo);
                    }

                } else if ("1".equals(asysad.ds("PTY").ds("COL").de("IND").getString("").trim())) {

                    // With an assessment number present, only indicator '1' still reports
                    // 'selected' (blue lane, with the assessment reference added). Every other
                    // indicator falls to the next branch, which treats it as assessed with a green
                    // label.
                    msg = lng("Declaration is selected") + "\n" + decRefStr +
                            asysad.ds("DEC").ds("REF").de("YER").getContent() + " " +
                            asysad.ds("DEC").de("COD").getString("").trim() + " " +
                            asysad.ds("DEC").ds("REF").de("NBR").getString("").trim() + "\n" + cusRefStr +
                            asysad.ds("IDE").ds("REG").de("SER").getString("").trim() + " " +
                            asysad.ds("IDE").ds("REG").de("NBR").getString("").trim() + " " +
                            strRegDat + "\n" + assRefStr +
                            asysad.ds("IDE").ds("AST").de("SER").getString("").trim() + " " +
                            asysad.ds("IDE").ds("AST").de("NBR").getString("").trim() + " " +
                            strAssDat;

                    if (brokerColourDisplay || customsColourDisplay) {
                        labelInfo.setText("  " + lng("BLUE LANE") + "  ");
                        labelInfo.setBackground(Color.blue);
                        labelInfo.setForeground(Color.white);
                    }

                    registeredOrSelected = true;

                } else {

                    msg = ev.getFinalAction().getHumanName() + " " + lng("is done.") + "\n" + decRefStr +
                            asysad.ds("DEC").ds("REF").de("YER").getContent() + " " +
                            asysad.ds("DEC").de("COD").getString("").trim() + " " +
                            asysad.ds("DEC").ds("REF").de("NBR").getString("").trim() + "\n" + cusRefStr +
                            asysad.ds("IDE").ds("REG").de("SER").getString("").trim() + " " +
                            asysad.ds("IDE").ds("REG").de("NBR").getString("").trim() + " " +
                            strRegDat + "\n" + assRefStr +
                            asysad.ds("IDE").ds("AST").de("SER").getString("").trim() + " " +
                            asysad.ds("IDE").ds("AST").de("NBR").getString("").trim() + " " +
                            strAssDat;

                    if (brokerColourDisplay || customsColourDisplay) {
                        labelInfo.setText("  " + lng("GREEN LANE") + "  ");
                        labelInfo.setBackground(Color.green);
                        labelInfo.setForeground(Color.black);
                    }

                    assessed = true;
                }

            } else if (ev.getFinalAction().getID() == 273
                    || ev.getFinalAction().getID() == 276
                    || ev.getFinalAction().getID() == 271) {

                // Operations 273, 276 and 271 report registration references only and count as
                // registered.
                msg = ev.getFinalAction().getHumanName() + " " + lng("is done.") + "\n" + decRefStr +
                        asysad.ds("DEC").ds("REF").de("YER").getContent() + " " +
                        asysad.ds("DEC").de("COD").getString("").trim() + " " +
                        asysad.ds("DEC").ds("REF").de("NBR").getString("").trim() + "\n" + cusRefStr +
                        asysad.ds("IDE").ds("REG").de("SER").getString("").trim() + " " +
                        asysad.ds("IDE").ds("REG").de("NBR").getString("").trim() + " " +
                        strRegDat;

                registeredOrSelected = true;

            } else {

                // Every remaining operation ID reports only the declarant reference and counts as
                // stored.
                msg = ev.getFinalAction().getHumanName() + " " + lng("is done.") + "\n" + decRefStr +
                        asysad.ds("DEC").ds("REF").de("YER").getContent() + " " +
                        asysad.ds("DEC").de("COD").getString("").trim() + " " +
                        asysad.ds("DEC").ds("REF").de("NBR").getString("").trim();

                stored = true;
            }

            // Operation 324 also went through the first branch group above. Here the post-entry
            // number is appended and assessed is forced true, so its title shows Assessed or Paid
            // even when it was reported as selected.
            if (ev.getFinalAction().getID() == 324) {

                StringBuffer pstRef = new StringBuffer(lng("Post-entry nb.:") + " ");
                // 'Post-entry nb.:' plus a space is 16 characters, so 14 spaces are appended to
                // reach 30.
                StringBuffer pstRefStr = pstRef.append(spaces.substring(0, 30 - pstRef.length()));

                msg = msg + "\n" + pstRefStr + asysad.ds("IDE").ds("PST").de("NBR").getContent();

                assessed = true;
            }
        }

        // refresh the first page of the selected form
        if (vd.getSelectedForm().getVisualPageAt(0) instanceof VP_Gsg) {
            // Only a first page of type VP_Gsg is refreshed; any other first page is left as it
            // is.
            VP_Gsg vp = (VP_Gsg) vd.getSelectedForm().getVisualPageAt(0);
            vp.refresh();
        }


        // dialog for action End-of-Transaction
        KEndOfTransactionDialog dlg = KEndOfTransactionDialogDisplayer.createKEndOfTransactionDialog(DesktopMain.sharedInstance(), msg, labelInfo);

        // Every checkbox is created even when its option is disabled. A checkbox that is never
        // added cannot be ticked, so its isSelected check after the dialog stays false and its
        // action is skipped.
        JCheckBox printDocument = new JCheckBox(lng("Print S.A.D document - customised"));
        if (isPrintEnable(asysad, C_asysad.PRINT_OPTIONS.CUSTOMIZED, ev.getFinalAction())) {
            dlg.addSelectionComponent(printDocument);
        }
        JCheckBox printAttachedDocuments = new JCheckBox(lng("Print S.A.D attached documents"));
        if (isPrintEnable(asysad, C_asysad.PRINT_OPTIONS.ATTACH_DOCS, ev.getFinalAction())) {
            dlg.addSelectionComponent(printAttachedDocuments);
        }
        JCheckBox printDocumentCondensed = new JCheckBox(lng("Print S.A.D document - hardcopy"));
        if (isPrintEnable(asysad, C_asysad.PRINT_OPTIONS.HARDCOPY, ev.getFinalAction())) {
            dlg.addSelectionComponent(printDocumentCondensed);
        }
        JCheckBox printWholeSAD = new JCheckBox(lng("Print S.A.D document"));
        if (isPrintEnable(asysad, C_asysad.PRINT_OPTIONS.WHOLESAD, ev.getFinalAction())) {
            dlg.addSelectionComponent(printWholeSAD);
        }
        JCheckBox printInfoPage = new JCheckBox(lng("Print S.A.D information page"));
        if (isPrintEnable(asysad, C_asysad.PRINT_OPTIONS.INFOPAGE, ev.getFinalAction())) {
            dlg.addSelectionComponent(printInfoPage);
        }
        JCheckBox printWholeSADfirstpage = new JCheckBox(lng("Print S.A.D document (first page)"));
        // The first-page print is offered only when the option is enabled and the ITM subset holds
        // more than one document.
        if (isPrintEnable(asysad, C_asysad.PRINT_OPTIONS.FIRSTPAGE, ev.getFinalAction())
                && ((KNumberedSubDataSet) asysad.ds("ITM")).countDocuments() > 1) {
            dlg.addSelectionComponent(printWholeSADfirstpage);
        }

        // These three are added only in the assessment branch below, and there only one of the
        // notice and the release order is ever added.
        JCheckBox printAssNotice = new JCheckBox(lng("Print S.A.D assessment notice"));

        JCheckBox printReleaseOrder = new JCheckBox(lng("Print S.A.D release order"));

        JCheckBox autopor = new JCheckBox(lng("Auto generate payment to pay online"));

        String color = asysad.ds("PTY").ds("COL").de("IND").getString("").trim();
        // Payment and release options appear only when an assessment number exists and the
        // indicator is '0', '1' or empty; yellow, red and other indicators get none of them.
        if (!"".equals(asysad.ds("IDE").ds("AST").de("NBR").getString("").trim())
                && (color.equals("0") || color.equals("1") || "".equals(color))) {

            // the amount to be paid decides between assessment notice and release order
            DataSet result = ev.getServerEvent().getDataSet().ds("RES");
            BigDecimal tbpAmount = GlobalConfigUtilities.getBigDecimal(result.ds("FIN").ds("AMT").de("TBP"), "NMU", BigDecimal.ZERO);
            String account = asysad.ds("FIN").de("ACC").getString("").trim();
            // TBP comes from the RES subset of the server's result, not from the local document,
            // and defaults to zero. The notice is offered when the amount is non-zero and either
            // no account is set or the amount is negative. Example: 150 with no account gives the
            // notice; 150 with an account, or 0, gives the release order; -20 gives the notice
            // either way.
            if (tbpAmount.compareTo(BigDecimal.ZERO) != 0 && ("".equals(account) || tbpAmount.compareTo(BigDecimal.ZERO) <= 0)) {

                if (isPrintEnable(asysad, C_asysad.PRINT_OPTIONS.ASSESSMENTNOTICE, ev.getFinalAction())) {
                    dlg.addSelectionComponent(printAssNotice);
                }

            } else {
                if (isPrintEnable(asysad, C_asysad.PRINT_OPTIONS.RELEASEORDER, ev.getFinalAction())) {
                    dlg.addSelectionComponent(printReleaseOrder);
                }
            }

            // The online-payment checkbox depends only on the autoPOR property being 'Y', not on
            // the print-option lookup.
            boolean autoPor = "Y".equals(GlobalConfigUtilities.getProperty("Client.AW.asysad.autoPOR"));
            if (autoPor) {
                dlg.addSelectionComponent(autopor);
            }

        }

        // e-Mail panel
        KOuterPage mailPanel = new KOuterPage(vd);

        // A BorderLayout with a 15-pixel horizontal gap places the checkbox to the left of the
        // address combo box.
        mailPanel.setLayout(new BorderLayout(15, 0));

        JCheckBox sendTo = new JCheckBox(lng("e-Mail to:"));
        mailPanel.add("West", sendTo);

        // The combo box comes from a shared pool. addFacet binds it to the temporary field
        // fld_destinee with the any-35 format and the 'history_email_recievers' history key, and
        // that field is read after the dialog as the recipient address.
        KComboBox destinee = KOuterPage.getComboBoxPool().getKComboBox();
        mailPanel.add("Center", destinee);
        DataField fld_destinee = mailPanel.tmp("fld_destinee");

        mailPanel.addFacet(destinee, fld_destinee, KVisualDocument.fmt_ANY35(), "history_email_recievers");
        dlg.addSelectionComponent(mailPanel);

        KEndOfTransactionDialogDisplayer.showKEndOfTransaction(dlg);

        // Only the values 1 and 4 are acted on later: both close the document, and 4 after
        // operation 276 also starts a new declaration.
        int option = dlg.getOption();

        Operation op = ev.getFinalAction();

        // For 276, 259, 273 and 278, the server's BAR value is copied into IDE.BAR, and
        // changeOriginalContent is then called on that field.
        if (op.getID() == 276
                || op.getID() == 259
                || op.getID() == 273
                || op.getID() == 278) {

            DataSet result = ev.getServerEvent().getDataSet();
            if (result != null) {
                asysad.ds("IDE").de("BAR").tryToSetContent(result.de("BAR").getContent());
                asysad.ds("IDE").de("BAR").changeOriginalContent();
            }
        }

        // For these nine operations, the server's instance id and both administration mail lists
        // are copied into the document. This must come before the print and mail steps below,
        // which read IID and the lists.
        if (op.getID() == 275
                || op.getID() == 276
                || op.getID() == 259
                || op.getID() == 273
                || op.getID() == 278
                || op.getID() == 283
                || op.getID() == 271
                || op.getID() == 324
                || op.getID() == 280) {

            DataSet result = ev.getServerEvent().getDataSet();
            if (result != null) {
                asysad.de("IID").tryToSetContent(result.de("IID").getContent());

                asysad.de("EMAIL_ITM_ADMIN_USR_LIST").tryToSetContent(result.de("EMAIL_ITM_ADMIN_USR_LIST").getContent());
                asysad.de("EMAIL_ITM_ADMIN_LIST").tryToSetContent(result.de("EMAIL_ITM_ADMIN_LIST").getContent());

            }
        }


        // Example: assessed with a receipt number gives 'Paid' and without one 'Assessed';
        // otherwise the status is registered, then stored. With no flag set, the title ends in ' -
        // ' followed by an empty status.
        String stat = "";
        if (assessed) {
            if (!"".equals(asysad.ds("IDE").ds("RCP").de("NBR").getString("").trim())) {
                stat = lng("Paid");
            } else {
                stat = lng("Assessed");
            }
        } else if (registeredOrSelected) {
            stat = lng("Registered");
        } else if (stored) {
            stat = lng("Stored");
        }

        // update window caption
        vd.setTitle(asysad.getDescription() + " - " + stat);

        // Ticked options run in a fixed order: customised, attached documents, hardcopy, whole
        // document, info page, release order, assessment notice, online payment, first page, then
        // e-mail.
        if (printDocument.isSelected()) {
            asysad.fire(new KernelEvent(asysad, 1040));
        }


        if (printAttachedDocuments.isSelected()) {
            asysad.fire(new KernelEvent(asysad, 1049));
        }

        if (printDocumentCondensed.isSelected()) {
            asysad.fire(new KernelEvent(asysad, 1032));
        }

        // The whole-document print calls the server directly with event 8682 on the parent
        // shortcut's binder. It sends a copy of the document keys whose instanceId is set from
        // IID, wrapped in a KEY segment, plus the language field LNG.
        if (printWholeSAD.isSelected()) {
            BinderShortcut sadBinderShortcut = DesktopMain.getBinderShortcut("un.asybrk B_asysad");
            sadBinderShortcut.getBinderName();

            DataSet keysForPrint = (DataSet) asysad.getKeys().clone();
            keysForPrint.de("instanceId").tryToSetContent(asysad.de("IID").getContent());

            //send parameter for print dialog
            DataSet keyToSend = new DataSet();
            keyToSend.seg("KEY").copyFrom(keysForPrint);
            keyToSend.add("LNG").tryToSetContent(asysad.de("LNG").getContent());

            byte[] result = null;
            byte[] result2 = null;

            ServerEvent te;
            // The print dialog is opened before the server call. Each response path below,
            // including a null PDF1 field or data set, an item of type 3 and a failed call, closes
            // it again with the same dlgId; a failed call then shows the error dialog.
            int dlgId = un.kernel.util.JasperPrintingToolClient.startPrintDialog();
            try {
                te =
                        ConnectionToServer.getConnection().applyEvent(asysad.getParentShortcut().getBinderName(), asysad.getParentShortcut().getShortcutId(),
                                new ServerEvent(keyToSend, 8682));

                // The response's source must be a DataSet whose content is a DocumentRead_Item. A
                // null destination, an item of type 3, a null item data set or a missing PDF1
                // field all end without any file being opened.
                if (te.getDestination() != null) {

                    DocumentRead_Item item = (DocumentRead_Item) ((DataSet) te.getSource()).getContent();

                    if (item.getType() != 3) {

                        DataSet print = item.getDataSet();
                        if (print != null) {

                            if (print.de("PDF1") == null) {
                                un.kernel.util.JasperPrintingToolClient.endPrintDialog(dlgId);
                            } else {

                                result = (byte[]) print.de("PDF1").getContent();
                                result2 = (byte[]) print.de("PDF2").getContent();

                                un.kernel.util.JasperPrintingToolClient.endPrintDialog(dlgId);

                                boolean onePdf = false;
                                boolean twoPdf = false;
                                File temp = null;
                                File temp2 = null;

                                // PDF1 and PDF2 are each shown when the server gives them
                                // non-empty.
                                if (result != null) {
                                    onePdf = false;
                                    try {
                                        if (result != null && result.length > 0) {

                                            // Each non-empty PDF is written to its own temp file;
                                            // if writing fails, that file is deleted.
                                            temp = File.createTempFile("PDF", ".pdf");

                                            onePdf = true;
                                            try (OutputStream out = new FileOutputStream(temp)) {
                                                out.write(result);
                                            }

                                        }
                                    } catch (IOException io_exp) {
                                        if (temp != null) {
                                            temp.delete();
                                            temp = null;
                                        }
                                    }
                                }
                                if (result2 != null) {
                                    twoPdf = false;
                                    try {
                                        if (result2 != null && result2.length > 0) {

                                            temp2 = File.createTempFile("PDF_2", ".pdf");

                                            twoPdf = true;
                                            try (OutputStream out = new FileOutputStream(temp2)) {
                                                out.write(result2);
                                            }

                                        }
                                    } catch (IOException io_exp) {
                                        if (temp2 != null) {
                                            temp2.delete();
                                            temp2 = null;
                                        }
                                    }
                                }

                                // Opens the written files through OSBrowser, PDF1 first; any
                                // exception while opening is swallowed, so the user sees no
                                // message.
                                try {
                                    if (onePdf == true) {
                                        OSBrowser.displayURL(temp.toURI().toURL().toString());
                                    }

                                    if (twoPdf == true) {
                                        OSBrowser.displayURL(temp2.toURI().toURL().toString());
                                    }
                                } catch (Exception e1) {
                                }
                            }
                        } else {
                            un.kernel.util.JasperPrintingToolClient.endPrintDialog(dlgId);
                        }
                    } else {
                        un.kernel.util.JasperPrintingToolClient.endPrintDialog(dlgId);
                    }
                } else {
                    un.kernel.util.JasperPrintingToolClient.endPrintDialog(dlgId);
                }
            } catch (ServerTemporaryOutException e1) {
                un.kernel.util.JasperPrintingToolClient.endPrintDialog(dlgId);
                showPrintError();
                e1.printStackTrace();
            } catch (RemoteException e1) {
                un.kernel.util.JasperPrintingToolClient.endPrintDialog(dlgId);
                showPrintError();
                e1.printStackTrace();
            }
        }

        if (printInfoPage.isSelected()) {

            DataSet keys = new DataSet("instanceId");
            // The info page, release order, assessment notice and online payment steps all key on
            // IID when the document has a value for it, and otherwise on the instanceId field.
            if (asysad.de("IID") != null && asysad.de("IID").getContent() != null) {
                keys.tryToSetContent(asysad.de("IID").getContent());
            } else {
                keys.tryToSetContent(asysad.de("instanceId").getContent());
            }

            // Event 4030 is fired with the key data set as its source rather than the document.
            asysad.fire(new KernelEvent(keys, 4030));
        }

        if (printReleaseOrder.isSelected()) {

            DataSet keys = new DataSet("keys");
            if (asysad.de("IID") != null && asysad.de("IID").getContent() != null) {
                keys.add("instanceId").tryToSetContent(asysad.de("IID").getContent());
            } else {
                keys.add("instanceId").tryToSetContent(asysad.de("instanceId").getContent());
            }


            String ope = "Release Order (selectivity)";

            // Starts the 'Release Order (selectivity)' operation on D_asysad with a keys set
            // holding instanceId.
            asysad.fire(new StartOperationEvent(asysad, "un.broker.asysad.D_asysad", ope, keys));

        }

        if (printAssNotice.isSelected()) {

            DataSet keys = new DataSet("instanceId");
            if (asysad.de("IID") != null && asysad.de("IID").getContent() != null) {
                keys.tryToSetContent(asysad.de("IID").getContent());
            } else {
                keys.tryToSetContent(asysad.de("instanceId").getContent());
            }

            // Event 4026 is fired with the key data set as its source, the same way as the info
            // page.
            asysad.fire(new KernelEvent(keys, 4026));

        }

        if (autopor.isSelected()) {

            DataSet keys = new DataSet("instanceId");
            if (asysad.de("IID") != null && asysad.de("IID").getContent() != null) {
                keys.tryToSetContent(asysad.de("IID").getContent());
            } else {
                keys.tryToSetContent(asysad.de("instanceId").getContent());
            }

            // Event 1003039 is fired with a clone of the whole document as its source.
            asysad.fire(new KernelEvent(asysad.clone(), 1003039));
        }

        // Same request shape as the whole-document print, but with event 8683, and only PDF1 is
        // read and shown.
        if (printWholeSADfirstpage.isSelected()) {
            BinderShortcut sadBinderShortcut = DesktopMain.getBinderShortcut("un.asybrk B_asysad");
            sadBinderShortcut.getBinderName();

            DataSet keysForPrint = (DataSet) asysad.getKeys().clone();
            keysForPrint.de("instanceId").tryToSetContent(asysad.de("IID").getContent());

            //send parameter for print dialog
            DataSet keyToSend = new DataSet();
            keyToSend.seg("KEY").copyFrom(keysForPrint);
            keyToSend.add("LNG").tryToSetContent(asysad.de("LNG").getContent());

            byte[] result = null;

            ServerEvent te;
            int dlgId = un.kernel.util.JasperPrintingToolClient.startPrintDialog();
            try {
                te =
                        ConnectionToServer.getConnection().applyEvent(asysad.getParentShortcut().getBinderName(), asysad.getParentShortcut().getShortcutId(),
                                new ServerEvent(keyToSend, 8683));


                if (te.getDestination() != null) {

                    DocumentRead_Item item = (DocumentRead_Item) ((DataSet) te.getSource()).getContent();

                    if (item.getType() != 3) {

                        DataSet print = item.getDataSet();
                        if (print != null) {

                            if (print.de("PDF1") == null) {
                                un.kernel.util.JasperPrintingToolClient.endPrintDialog(dlgId);
                            } else {

                                result = (byte[]) print.de("PDF1").getContent();

                                un.kernel.util.JasperPrintingToolClient.endPrintDialog(dlgId);

                                File temp = null;

                                if (result != null) {
                                    try {
                                        if (result != null && result.length > 0) {

                                            temp = File.createTempFile("PDF", ".pdf");
                                            try (OutputStream out = new FileOutputStream(temp)) {
                                                out.write(result);
                                            }

                                        }
                                    } catch (IOException io_exp) {
                                        if (temp != null) {
                                            temp.delete();
                                            temp = null;
                                        }
                                    }
                                }

                                try {
                                    // Any exception while opening the file is swallowed without a
                                    // message.
                                    OSBrowser.displayURL(temp.toURI().toURL().toString());
                                } catch (Exception e1) {
                                }
                            }
                        } else {
                            un.kernel.util.JasperPrintingToolClient.endPrintDialog(dlgId);
                        }
                    } else {
                        un.kernel.util.JasperPrintingToolClient.endPrintDialog(dlgId);
                    }
                } else {
                    un.kernel.util.JasperPrintingToolClient.endPrintDialog(dlgId);
                }
            } catch (ServerTemporaryOutException e1) {
                un.kernel.util.JasperPrintingToolClient.endPrintDialog(dlgId);
                showPrintError();
                e1.printStackTrace();
            } catch (RemoteException e1) {
                un.kernel.util.JasperPrintingToolClient.endPrintDialog(dlgId);
                showPrintError();
                e1.printStackTrace();
            }
        }

        // The mail goes to the address entered or picked in the combo box, with localised subject
        // and body. The document is attached, and when the operation produced a committed server
        // event, that event is passed along with it.
        if (sendTo.isSelected()) {

            SendMailEvent sme = new SendMailEvent(asysad);
            sme.addTo(fld_destinee.getString(""));
            sme.setSubject(lng("Subject"));
            sme.setContent(lng("Body"));

            if (ev.getServerEvent() instanceof CommitedServerEvent) {
                sme.addAttachment(asysad, (CommitedServerEvent) ev.getServerEvent());
            } else {
                sme.addAttachment(asysad);
            }

            asysad.fire(sme);
        }

        if (option == 4 && ev.getFinalAction().getID() == 276) {
            asysad.fire(new StartOperationEvent(asysad, "un.broker.asysad.D_asysad", "New"));
        }

        // when the cash declaration field is set, print it and start the release order
        DataField accField = ev.getServerEvent().getDataSet() == null ? null : ev.getServerEvent().getDataSet().de("PTF");
        // A non-null PTF in the server result triggers two operations in order: first a print of
        // the D_cashDeclIn record whose INSTANCE_ID is copied from PTF, then the release order for
        // this declaration. When the server result has no data set, this step is skipped.
        if (accField != null && accField.getContent() != null) {

            DataSet keys = new DataSet("keys");
            if (asysad.de("IID") != null && asysad.de("IID").getContent() != null) {
                keys.add("instanceId").tryToSetContent(asysad.de("IID").getContent());
            } else {
                keys.add("instanceId").tryToSetContent(asysad.de("instanceId").getContent());
            }

            DataSet accKey = new DataSet("keys");
            accKey.add("INSTANCE_ID").copyFrom(accField);


            String ope = "Release Order (selectivity)";
            asysad.fire(new StartOperationEvent(asysad, D_cashDeclIn.class.getName(), "Print", accKey));


            asysad.fire(new StartOperationEvent(asysad, "un.broker.asysad.D_asysad", ope, keys));
        }

        // For 271, 280 and 324, a 'keys' subset in the server result starts 'System Retrieve' on
        // D_InspAct; without that subset nothing happens.
        if (ev.getFinalAction().getID() == 271
                || ev.getFinalAction().getID() == 280
                || ev.getFinalAction().getID() == 324)
        {
            DataSet result = ev.getServerEvent().getDataSet();
            DataSet doc_keys = result == null ? null : result.ds("keys");
            if (doc_keys != null) {
                asysad.fire(new StartOperationEvent(asysad, "un.broker.inspact.D_InspAct", "System Retrieve", doc_keys));
            }
        }

        //send email to administrations upon item selectivity or declaration registered
        if (ev.getFinalAction().getID() == 276
                || ev.getFinalAction().getID() == 259) {

            // The list may be null, and the join loop below checks for that.
            ArrayList<String> myAdmList = (ArrayList) asysad.de("EMAIL_ITM_ADMIN_LIST").getContent();
            StringBuilder administrations = new StringBuilder();

            // For 276 and 259, a summary mail goes to the logged-in user only when SSAD.PTF is
            // empty. The subject carries the registration reference for 276 and the assessment
            // reference for 259.
            if ("".equals(asysad.ds("SSAD").de("PTF").getString("").trim())) {

                SendMailEvent sme = new SendMailEvent(asysad);
                sme.addTo(DesktopMain.getUserName());

                String subject = null;
                if (ev.getFinalAction().getID() == 276) {
                    subject = lng("Declaration registration:") + " " + asysad.ds("IDE").ds("REG").de("SER").getString("") + " " + asysad.ds("IDE").ds("REG").de("NBR")
                            .getString("");
                } else {
                    subject = lng("Declaration assessment:") + " " + asysad.ds("IDE").ds("AST").de("SER").getString("") + " " + asysad.ds("IDE").ds("AST").de("NBR")
                            .getString("");
                }
                sme.setSubject(subject);
                String content = null;
                if (ev.getFinalAction().getID() == 276) {
                    content = lng("Declaration registered - see attached.");
                } else {
                    content = lng("Declaration assessment - see attached.");
                    if (myAdmList != null) {
                        // Administrations are joined with commas and no trailing comma, so [A, B,
                        // C] ends the body with 'A,B,C'. Only 259 fills this list; for 276 the
                        // suffix after the label is empty.
                        for (int a = 0; a < myAdmList.size(); a++) {
                            administrations.append(myAdmList.get(a));
                            if (a < (myAdmList.size() - 1)) {
                                administrations.append(",");
                            }
                        }
                    }
                }
                sme.setContent(content + "\n Item Administraion Selected:" + administrations);

                if (ev.getServerEvent() instanceof CommitedServerEvent) {
                    sme.addAttachment(asysad, (CommitedServerEvent) ev.getServerEvent());
                } else {
                    sme.addAttachment(asysad);
                }

                asysad.fire(sme);
            }

            //SendMailEvent to User if item is selected by other administration
            String emailAdminSelectivityUsers = GlobalConfigUtilities.getProperty("Client.asysad.EmailAdministrationItemSelectivityUsers");
            String emailAdminSelectivityGroup = GlobalConfigUtilities.getProperty("Client.asysad.EmailAdministrationItemSelectivityByGroup");
            // Per-user mails for 276 and 259 need the users property to equal 'Y' (ignoring case)
            // and a non-null user list. Each user gets one mail. '#' is appended to the address
            // whenever the group property is not the empty string, which includes the case where
            // it is missing.
            if ((emailAdminSelectivityUsers != null && !"".equals(emailAdminSelectivityUsers)) && (emailAdminSelectivityUsers.equalsIgnoreCase("Y"))) {

                if (asysad.de("EMAIL_ITM_ADMIN_USR_LIST").getContent() != null) {

                    ArrayList mylist = (ArrayList) asysad.de("EMAIL_ITM_ADMIN_USR_LIST").getContent();

                    for (int a = 0; a < mylist.size(); a++) {

                        String myuser = (String) mylist.get(a);
                        SendMailEvent sme = new SendMailEvent(asysad);
                        if (!"".equals(emailAdminSelectivityGroup)) {
                            sme.addTo(myuser + "#");
                        } else {
                            sme.addTo(myuser);
                        }

                        String subject = null;
                        if (ev.getFinalAction().getID() == 259) {
                            subject = lng("DECLARATION SELECTED FOR XXX: Declaration registration -") + " " + asysad.ds("IDE").ds("REG").de("SER").getString("")
                                    + " " + asysad.ds("IDE").ds("REG").de("NBR").getString("");
                        }

                        sme.setSubject(subject);
                        String content = lng("Declaration selected by other administrations - see attached.");

                        sme.setContent(content);

                        if (ev.getServerEvent() instanceof CommitedServerEvent) {
                            sme.addAttachment(asysad, (CommitedServerEvent) ev.getServerEvent());
                        } else {
                            sme.addAttachment(asysad);
                        }

                        asysad.fire(sme);
                    }

                }
            }

        }

        // Runs last, after every print, operation and mail event above has been fired.
        if (option == 1 || option == 4) {
            asysad.fire(new DoCloseEvent(ev.getDocument()));
        }
    }

    /**
     * Takes the first non-blank value of three lookups: the document-scoped property with the
     * operation name in place of {0}, the document-scoped property with '.{0}' removed, then the
     * global property with '.{0}' removed. Example: for a pattern 'P.{0}' and operation 'Store',
     * it tries 'P.Store', then 'P' for the document, then global 'P'. Only exactly 'Y' enables the
     * option.
     */
    private boolean isPrintEnable(DataSet sad, C_asysad.PRINT_OPTIONS option, Operation op) {
        String value = GlobalConfigUtilities.getProperty(sad, MessageFormat.format(option.getProperty(), op.getName()));
        if (value == null || "".equals(value.trim())) {
            value = GlobalConfigUtilities.getProperty(sad, option.getProperty().replace(".{0}", ""));
        }
        if (value == null || "".equals(value.trim())) {
            value = GlobalConfigUtilities.getProperty(option.getProperty().replace(".{0}", ""));
        }
        return "Y".equals(value);
    }

    /** Tells the user that the server failed to make the print. */
    private static void showPrintError() {
        KOptionPane.showMessageDialog(DesktopMain.sharedInstance(),
                lng("ERROR: Exception thrown during the print creation on the server, please contact your administrator."),
                lng("ERROR on creating the report"), KOptionPane.ERROR_MESSAGE);
    }

    /**
     * Localises a message key through IntlObj under the 'un.asybrk' name; every user-visible text
     * in this class goes through it.
     */
    private static String lng(String property) {
        return IntlObj.createMessage("un.asybrk", property);
    }
}
