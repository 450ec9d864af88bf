/*
 * Runs when a declaration document is about to be sent for an operation, and lets that operation
 * go ahead or stops it by consuming the event. It first asks the middle tier (event 330) for the
 * selectivity-after-assessment flag, then picks a confirmation message and pre-checks by operation
 * ID. For assessment operations with a positive duty amount and a matching UN_MOD_TAB row, it
 * shows a payment dialog. The widgets of that dialog are fields shared with the inner PayAction
 * listener, and the chosen payment is copied into both the document and the event's outgoing
 * result. Reroute operations are then checked against the current lane in CheckColor, and the
 * progress bar is shown only if the event is still not consumed.
 */
package un.broker.asysad.client.rules;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;

import so.i18n.IntlObj;
import so.kernel.client.ClientHTVerifier;
import so.kernel.client.DesktopMain;
import so.kernel.client.FormatDictionary;
import so.kernel.client.KEndOfTransactionDialog;
import so.kernel.client.KLookupModel;
import so.kernel.client.KOuterPage;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.HTVerifier;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.Message;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.kernel.core.events.PrepareDocumentToSendEvent;
import so.kernel.core.events.StartOperationEvent;
import so.kernel.core.ht.DefaultHistorizeModel;
import so.swing.KComboBox;
import so.swing.KLabel;
import so.swing.KOptionPane;
import so.swing.KTextField;

import un.adtcommons.visual.ClientProgressBarFactory;
import un.adtcommons.visual.ProgressBar;
import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VD_asysad;
import un.globalConfig.util.GlobalConfigUtilities;

/**
 * Registers itself as a property listener on the tendered-amount field; the fields below carry the
 * payment dialog's widgets and state between apply and the inner listeners, and are rebuilt on
 * each apply call that reaches the payment step.
 */
public class R_Final_Action extends Rule implements PropertyChangeListener{

	/**
	 * Built only inside apply's payment step; PayAction writes its status messages into it, and
	 * its listeners are attached only after it exists.
	 */
	private KEndOfTransactionDialog dlg;
	private JCheckBox chkPaySAD;
	private KComboBox payMopCombo;
	private KComboBox payBnkCombo;
	private KTextField  payText;
	private JFormattedTextField payAmtTnd;
	private JFormattedTextField payAmtChg;
	private KLabel payLabel;
	private KLabel TndLabel;
	private KLabel ChgLabel;
	private DecimalFormat numberFormat;
	/**
	 * Duty amount read from FIN/AMT/DTY; tendered cash is compared with it, and change is tendered
	 * minus this value.
	 */
	private Double amtTBP;
	/**
	 * Read from the Client.AW.CurrencyCode global property and shown in the tendered and change
	 * labels.
	 */
	private String currency;
	/**
	 * Set to an empty string before the dialog is built, and put back as the dialog message once
	 * input becomes valid, which clears an earlier warning.
	 */
	private String msg;
	/**
	 * Set both by PayAction and by the validation loop from the selected combo item. It is
	 * compared against lng() texts, so the comparisons only match when the combo was filled with
	 * the same translated strings.
	 */
	private String payMop;

	ProgressBar progressPopup;

	public R_Final_Action(ProgressBar progressPopup) {
		this.progressPopup = progressPopup;
	}

	/**
	 * Builds the confirmation or error text for the operation ID and consumes the event to cancel
	 * the operation. Several branches return early right after consuming, which skips the payment,
	 * color and progress-bar steps.
	 */
	public void apply(KernelEvent e) {
		D_asysad sad = (D_asysad)e.getSource();
		String message = null;
		// The cast assumes this rule is only fired with a PrepareDocumentToSendEvent; the
		// operation ID from it drives every branch below.
		PrepareDocumentToSendEvent ev = (PrepareDocumentToSendEvent) e;
		int op = ev.getOperation().getID();
		boolean confirmationRequired = false;
		boolean confirmationColorReqired = false;
		//Get FLGSELAFTASS from middle
		DataSet source = new DataSet();
		// The request for event 330 carries the procedure, the SAD type and the customs office
		// code, copied from the document under a "normal" root.
		source.seg("normal").seg("IDE").seg("TYP").add("PRC").copyFrom(sad.ds("IDE").ds("TYP").de("PRC"));
		source.ds("normal").ds("IDE").ds("TYP").add("SAD").copyFrom(sad.ds("IDE").ds("TYP").de("SAD"));
		source.ds("normal").ds("IDE").seg("CUO").add("COD").copyFrom(sad.ds("IDE").ds("CUO").de("COD"));
		TransactionEvent te = sad.applyMiddleEvent(330, source);
		boolean flgSelectivityAfterAssessment = false;
		// If the middle call throws or returns nothing, the flag stays false and FLGSELAFTASS and
		// FLGGSEL keep their previous content.
		if ((te.getException() == null) && (te.getResult() != null)) {
			flgSelectivityAfterAssessment = te.getResult().de("FLGSELAFTASS").getBoolean();
			sad.de("FLGSELAFTASS").tryToSetContent(flgSelectivityAfterAssessment);
			sad.de("FLGGSEL").tryToSetContent(te.getResult().de("FLGGSEL").getBoolean());
		}

		/* Request confirmation */
		if (op == 324) {
			message = lng("Do you really want to modify this assessed declaration?");
			confirmationRequired = true;
			// If the location is Response then the confirmation message should be different
			if ((sad.ds("PTY").ds("COL").de("DSC")).getString("").equals("Response")) {
				message = lng("Do you really want to validate this response?");
			}
		}
		else if (op == 382) {
			// Before asking the user for permission to complet this draft, check first for his own queries
			// If this document has been queried by the current user and he has not responded then provide
			// him with other options
			te = sad.applyMiddleEvent(3100, new DataSet());
			DataSet result = te.getResult();
			if ((result != null) && (result.de("FOUND_QUERY_NO_RESPONSE") != null)) {
				int queries_no_response_found = (result.de("FOUND_QUERY_NO_RESPONSE")).getInt(0);
				if (queries_no_response_found > 0) {
					message = lng("You have not responded to 1 or more queries for this declaration ") + "\n";
					message += lng("Would you like to respond to the queries now?");
					int answer = KOptionPane.showConfirmDialog(
							DesktopMain.sharedInstance(
							),
							message,
							lng("Confirmation"),
							KOptionPane.YES_NO_OPTION,
							KOptionPane.QUESTION_MESSAGE,
							null);
					// Yes starts a Retrieve on the inspection-act document with the returned keys,
					// and then consumes this event in every case. So the current operation is
					// cancelled even when no keys came back.
					if (answer == KOptionPane.YES_OPTION) {
						DataSet doc_keys = result.ds("keys");
						if (doc_keys != null) {
							sad.fire(
									new StartOperationEvent(
											sad,
											"un.broker.inspact.D_InspAct",
											"Retrieve",
											doc_keys));
						}
						e.consume();
						return;
					}
				}
			}
			// Reached on No, when there are no unanswered queries, or when the result lacks the
			// count; the user is then asked to confirm normally.
			message = lng("Do you really want to validate this queried declaration?");
			confirmationRequired = true;
		}

		// Each of the four code fields is re-checked with DATA_VERIFY before its error status is
		// read. The fire calls are separate statements, so every field is re-checked even after an
		// earlier one fails, and all their messages end up in the container.
		if ((op == 276) || (op == 273)) {
			boolean error = false;
			DataSet cmp = sad.ds("CMP");
			DataSet dec = sad.ds("DEC");
			// Re-check the trader and declarant codes before validating
			cmp.ds("EXP").de("COD").fire(new KernelEvent(cmp.ds("EXP").de("COD"), KernelEventConstants.DATA_VERIFY));
			error = error || (cmp.ds("EXP").de("COD").getErrorStatus() == DataField.ERROR);
			cmp.ds("CON").de("COD").fire(new KernelEvent(cmp.ds("CON").de("COD"), KernelEventConstants.DATA_VERIFY));
			error = error || (cmp.ds("CON").de("COD").getErrorStatus() == DataField.ERROR);
			cmp.ds("FIS").de("COD").fire(new KernelEvent(cmp.ds("FIS").de("COD"), KernelEventConstants.DATA_VERIFY));
			error = error || (cmp.ds("FIS").de("COD").getErrorStatus() == DataField.ERROR);
			dec.de("COD").fire(new KernelEvent(dec.de("COD"), KernelEventConstants.DATA_VERIFY));
			error = error || (dec.de("COD").getErrorStatus() == DataField.ERROR);
			if (error) {
				// Every message in the document's container goes into the dialog, each on its own
				// line after "- ". The whole joined text is then passed through lng.
				Enumeration<?> msgs = sad.getMessageContainer().getMessages();
				String error_msg = "";
				while (msgs.hasMoreElements()) {
					error_msg = error_msg + "- " + (String) ((Message) msgs.nextElement()).getMessage() + "\n";
				}
				KOptionPane.showMessageDialog(DesktopMain.sharedInstance(),
						lng("This declaration cannot be validated") + "\n\n" + lng(error_msg));
				e.consume();
				return;
			}
			Calendar cal = Calendar.getInstance();
			cal.setTime((Date) sad.ds("PTY").de("WDE").getContent());
			int curYear = cal.get(Calendar.YEAR);
			// Within this branch op is 276 or 273, so only 276 stamps the reference year. The year
			// is taken from WDE and then recorded as the field's original content.
			if ((op == 276) || (op == 259)) {
				sad.ds("DEC").ds("REF").de("YER").tryToSetContent(curYear);
				sad.ds("DEC").ds("REF").de("YER").changeOriginalContent();
			}
			message = lng("Do you really want to validate this declaration?");
			confirmationRequired = true;
		}
		else if ((op == 259) || (op == 278) || (op == 280) || (op == 281)) {

			// Assessment is blocked when the trimmed lane indicator is anything but "1", "0" or
			// blank. For example, IND "2" shows the re-route warning and consumes the event, while
			// " 0 " passes.
			if (!(sad.ds("PTY").ds("COL").de("IND").getString("").trim().equals("1") ||
					sad.ds("PTY").ds("COL").de("IND").getString("").trim().equals("0") ||
					sad.ds("PTY").ds("COL").de("IND").getString("").trim().equals(""))		) {
				message = lng("Declaration already selected,");
				message = message + "\n" + lng("Please re-route the declaration first");
				KOptionPane.showConfirmDialog
				(DesktopMain.sharedInstance(),
						message,
						lng("Error"),
						KOptionPane.DEFAULT_OPTION,
						KOptionPane.WARNING_MESSAGE);
				e.consume();
				return;
			}
			// Debug output to standard output only; it has no effect on the flow.
			System.out.println("OAS++ "+sad.ds("PTY").de("OAS").getString(""));
			System.out.println("ADM "+sad.de("ADM").getContent());
			// The question names the declaration by its registration series and number, read with
			// empty-string defaults.
			message = lng("Do you really want to assess this declaration") + " " + (sad.ds("IDE").ds("REG").de("SER")).getString("") + " " + (sad.ds("IDE").ds("REG").de("NBR")).getString("") + " ?";
			confirmationRequired = true;
		}

		else if (op == 261) {
			message = lng("Do you really want to cancel this declaration") + " " + (sad.ds("IDE").ds("REG").de("SER")).getString("") + " " + (sad.ds("IDE").ds("REG").de("NBR")).getString("") + " ?";
			confirmationRequired = true;
		}
		else if (op == 298) {
			message = lng("Do you really want to clear this declaration") + " " + (sad.ds("IDE").ds("REG").de("SER")).getString("") + " " + (sad.ds("IDE").ds("REG").de("NBR")).getString("") + " ?";
			confirmationRequired = true;
		}
		else if ((op == 266) || (op == 267)) {
			message = lng("Do you really want to delete this declaration") + " " + (sad.ds("IDE").ds("REG").de("SER")).getString("") + " " + (sad.ds("IDE").ds("REG").de("NBR")).getString("") + " ?";
			confirmationRequired = true;
		}
		else if ((flgSelectivityAfterAssessment) && ((op == 288) ||
				(op == 290) ||
				(op == 286) ||
				(op == 287))
				||
				(!flgSelectivityAfterAssessment) && ((op == 286) ||
						(op == 287) ||
						(op == 288) ||
						(op == 289) ||
						(op == 290))) {
			// The lane name comes from rerouteColor and is joined in without going through lng.
			String colorLane = rerouteColor(op);
			message = lng("Do you really want to reroute this declaration") + " (" + (sad.ds("IDE").ds("REG").de("SER")).getString("") + " " + (sad.ds("IDE").ds("REG").de("NBR")).getString("") + ") to " + colorLane + " ?";
			confirmationRequired = true;
			confirmationColorReqired = true;
		}
		else if (op == 359) {
			message = lng("Do you really want to validate query response for this declaration") + " " + (sad.ds("IDE").ds("REG").de("SER")).getString("") + " " + (sad.ds("IDE").ds("REG").de("NBR")).getString("") + "?";
			confirmationRequired = true;
		}
		else if (op == 382) {
			message = lng("Do you really want to validate query response for this declaration") + " " + (sad.ds("IDE").ds("REG").de("SER")).getString("") + " " + (sad.ds("IDE").ds("REG").de("NBR")).getString("") + "?";
			confirmationRequired = true;
		}
		// Allow user to decide if the declaration will be validated or not
		if (confirmationRequired) {
			// Any answer other than OK consumes the event, and closing the dialog counts as such an
			// answer. Consuming cancels the operation.
			int answer = KOptionPane.showConfirmDialog(
					DesktopMain.sharedInstance(
					),
					message,
					lng("Confirmation"),
					KOptionPane.OK_CANCEL_OPTION,
					KOptionPane.QUESTION_MESSAGE,
					null);
			if (answer != KOptionPane.OK_OPTION) {
				e.consume();
			}
		}
	    // Payment runs only for the assessment operations, and only when nothing above has
	    // consumed the event, for example a refused confirmation.
	    if(((op == 259) ||(op == 278) || op == 280 ||
	    		(op == 281) ) && !e.isConsumed()){
	    	// A missing duty amount reads as 0.0, so amtTBP > 0 skips payment for undeclared or
	    	// zero duty.
	    	amtTBP = sad.ds("FIN").ds("AMT").de("DTY").getDouble(0.0);
	    	if(amtTBP >  0){
	    		currency =GlobalConfigUtilities.getProperty("Client.AW.CurrencyCode");
	    		Date wde = (Date)sad.ds("PTY").de("WDE").getContent();
	    		String typ = sad.ds("IDE").ds("TYP").de("SAD").getString("").trim();
	    		String prc = sad.ds("IDE").ds("TYP").de("PRC").getString("").trim();
	    		HTVerifier verifier = ClientHTVerifier.getHTVerifier(sad);
	    		boolean inputIsValid = false;
	    		// The dialog appears only when UN_MOD_TAB, as valid on WDE, has a row with MOD_COD
	    		// equal to the SAD type, CP1_COD equal to the procedure and MOD_DSC2 equal to
	    		// "YES".
	    		if(verifier.contains("UN_MOD_TAB", wde,  new String[] {"MOD_COD", "CP1_COD", "MOD_DSC2"}, new String[] {typ, prc, "YES" }))
	    		{
	    			VD_asysad vd = (VD_asysad)sad.ds("IDE").ds("TYP").de("SAD").getVisualDocument();

	    			JLabel labelInfo = new JLabel();
	    			labelInfo.setOpaque(true);
	    			ActionListener listener = new PayAction();
	    			KeyListener keypressed = new TextFieldListener();
	    			msg = "";

	    			// The header label shows the localized AMOUNT heading and the trimmed duty
	    			// text as stored in the document.
	    			labelInfo.setText(
	    					"   " + lng("AMOUNT") + "   " + "\n"+
	    							sad.ds("FIN").ds("AMT").de("DTY").getString("").trim() + "   ");
	    			labelInfo.setBackground(Color.white);
	    			labelInfo.setForeground(Color.black);

	    			int typebox = 9;
	    			dlg = new KEndOfTransactionDialog(DesktopMain.sharedInstance(), msg,typebox,labelInfo);
	    			dlg.setSize(900, 400);
	    			KOuterPage payPanel = new KOuterPage(vd);
	    			chkPaySAD = new JCheckBox(lng("Automatic Payment S.A.D?"));
	    			// The empty first entry stands for no choice; the validation loop rejects it
	    			// with the means-of-payment message.
	    			payMopCombo = new KComboBox(new String[] {"", lng("In cash"),lng("Cheque"),lng("Credit Card"),lng("Debit Card")});
	    			payMopCombo.setBackground(Color.white);

	    			payBnkCombo = new KComboBox();
	    			payBnkCombo.setPreferredSize(new Dimension(150,20));
	    			payBnkCombo.setBackground(Color.white);
	    			// The bank combo is filled from the BNK_CODNAM lookup format together with the
	    			// UN_BNK_TAB history model, with its width set by the lookup's field length.
	    			KLookupModel lookupModelBank = FormatDictionary.getInstance().getLookupFormat("BNK_CODNAM");
	    			DefaultHistorizeModel historize = sad.htI18n("UN_BNK_TAB", 0);
	    			int maxLen = lookupModelBank.getFieldLength();
	    			R_GetBol.setComboBoxModel(payBnkCombo, null, historize, lookupModelBank, maxLen);

	    			// One PayAction instance serves the checkbox, the mode combo and Enter in the
	    			// tendered field, and tells them apart by event source.
	    			chkPaySAD.addActionListener(listener);
	    			payMopCombo.addActionListener(listener);
	    			payLabel = new KLabel(lng("M.O.P"));
	    			payText = new KTextField();
	    			payAmtTnd = new JFormattedTextField(numberFormat);
	    			// Tendered starts at 0.0, so parsing its text works even when the field is
	    			// never shown.
	    			payAmtTnd.setValue(new Double( 0.0 ));
	    			payAmtTnd.setColumns(11);
	    			payAmtTnd.addPropertyChangeListener("value", this);
	    			payAmtTnd.setEnabled(true);
	    			payAmtTnd.addActionListener(listener);
	    			// The key filter limits typing in the tendered field to digits and dots.
	    			payAmtTnd.addKeyListener(keypressed);

	    			payAmtChg = new JFormattedTextField(numberFormat);
	    			ChgLabel = new KLabel();
	    			TndLabel = new KLabel(lng("Tendered ")+currency);
	    			// Every payment widget except the checkbox starts hidden; PayAction reveals
	    			// them by the chosen mode.
	    			payText.setVisible(false);
	    			payMopCombo.setVisible(false);
	    			payBnkCombo.setVisible(false);
	    			TndLabel.setVisible(false);
	    			ChgLabel.setVisible(false);
	    			payAmtTnd.setVisible(false);
	    			payAmtChg.setVisible(false);
	    			payLabel.setVisible(false);

	    			// All payment widgets sit on one row: a sequential horizontal group with fixed
	    			// preferred widths, and a single baseline-aligned vertical group.
	    			GroupLayout payLayout = new GroupLayout(payPanel);
	    			payPanel.setLayout(payLayout);
	    			payPanel.setSize(900, 360);
	    			payLayout.setHorizontalGroup(
	    					payLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
	    					.addGroup(payLayout.createSequentialGroup()
	    							.addComponent(chkPaySAD)
	    							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	    							.addComponent(payLabel, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
	    							.addComponent(payMopCombo, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
	    							.addComponent(TndLabel, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
	    							.addComponent(payAmtTnd, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
	    							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	    							.addComponent(ChgLabel, GroupLayout.PREFERRED_SIZE, 160, GroupLayout.PREFERRED_SIZE)
	    							.addComponent(payText,GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
	    							.addComponent(payBnkCombo,GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE))

	    					);

	    			payLayout.setVerticalGroup(
	    					payLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
	    					.addGroup(payLayout.createSequentialGroup()
	    							.addContainerGap()
	    							.addGroup(payLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
	    									.addComponent(chkPaySAD)
	    									.addComponent(payLabel)
	    									.addComponent(TndLabel)
	    									.addComponent(ChgLabel)
	    									.addComponent(payMopCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
	    									.addComponent(payText, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
	    									.addComponent(payAmtTnd,GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
	    									.addComponent(payBnkCombo,GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE)
	    									)
	    									.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
	    					);
	    			dlg.addSelectionComponent(payPanel);
	    			// The dialog is shown again until the input is valid or the checkbox is
	    			// cleared. Each pass validates the widgets first and then acts on the button
	    			// that closed the dialog.
	    			do{
	    				inputIsValid = false;
	    				dlg.show();
	    				// Option 1 records or clears the payment, and option 8 disposes the dialog
	    				// and leaves apply. Any other value clears the payment fields.
	    				int option = dlg.getOption();
	    				if(chkPaySAD.isSelected()){
	    					try{
	    						// The tendered text is parsed for every mode. Non-numeric text
	    						// such as "1.2.3" lands in the catch below, while card and cheque
	    						// modes have "0.0" set by PayAction.
	    						Double tndAmt = Double.parseDouble(payAmtTnd.getText());
	    						payMop= (String) payMopCombo.getSelectedItem();
	    						if(payMop.equals(""))
	    						{
	    							dlg.setMessage(lng("PLEASE SELECT MEANS OF PAYMENT!"));
	    							inputIsValid = false;
	    						}
	    						else if(payMop.equals(lng("In cash")))
	    						{
	    							// Example with 100.0 due: tendering 80 is insufficient, and
	    							// 120 without pressing Enter asks for change. Tendering
	    							// exactly 100 is accepted without Enter.
	    							if(tndAmt < amtTBP)
	    							{
	    								dlg.setMessage(lng("AMOUNT TENDERED IS INSUFFICIENT!"));
	    								inputIsValid = false;
	    								payAmtChg.setVisible(false);
	    								ChgLabel.setVisible(false);
	    							}
	    							else if(!tndAmt.equals(amtTBP) && (!payAmtChg.isVisible() || "0.0".equals(payAmtChg.getText())) )
	    							{
	    								dlg.setMessage(lng("PLEASE PRESSS ENTER TO CALCULATE CHANGE"));
	    								inputIsValid = false;
	    							}
	    							else
	    							{
	    								dlg.setMessage(msg);
	    								payAmtChg.setVisible(true);
	    								ChgLabel.setVisible(true);
	    								inputIsValid = true;
	    							}
	    						}
	    						else if((payMop.equals(lng("Cheque")) || payMop.equals(lng("Debit Card")) || payMop.equals(lng("Credit Card")))
	    								&& (payText.getText().equals("") || payBnkCombo.getSelectedItem() == null || payBnkCombo.getSelectedItem().equals("")))
	    						{
	    							dlg.setMessage(lng("PLEASE COMPLETE ALL FIELDS!"));
	    							inputIsValid = false;
	    						}
	    						else{
	    							dlg.setMessage(msg);
	    							inputIsValid = true;
	    						}
	    					}catch(Exception ex){
	    						dlg.setMessage(lng("PLEASE VERIFY INPUT!"));
	    						inputIsValid = false;
	    						payAmtChg.setVisible(false);
	    						ChgLabel.setVisible(false);
	    						dlg.repaint();
	    					}
	    				}
	    				if(option == 1){
	    					// A valid payment is written twice, to the document and to the event's
	    					// "normal" result, so the data sent out carries it. The amounts are
	    					// stored as the fields' display text.
	    					if(chkPaySAD.isSelected() && inputIsValid){
	    						String typPay = (String) payMopCombo.getSelectedItem();
	    						String bnkPay = (String) payBnkCombo.getSelectedItem();
	    						String refPay = payText.getText();
	    						String tndAmt = payAmtTnd.getText();
	    						String chgAmt = payAmtChg.getText();
	    						sad.ds("SSAD").de("PTF").tryToSetContent(true);
	    						ev.getResult().ds("normal").ds("SSAD").de("PTF").tryToSetContent(true);
	    						sad.ds("SSAD").ds("PAY").de("CHG").tryToSetContent(chgAmt);
	    						ev.getResult().ds("normal").ds("SSAD").ds("PAY").de("CHG").tryToSetContent(chgAmt);
	    						sad.ds("SSAD").ds("PAY").de("TND").tryToSetContent(tndAmt);
	    						ev.getResult().ds("normal").ds("SSAD").ds("PAY").de("TND").tryToSetContent(tndAmt);
	    						sad.ds("SSAD").ds("PAY").de("TYP").tryToSetContent(typPay);
	    						ev.getResult().ds("normal").ds("SSAD").ds("PAY").de("TYP").tryToSetContent(typPay);
	    						// Reference and bank are stored only when a reference was typed;
	    						// for cash the reference field stays hidden and empty.
	    						if(!refPay.equals(""))
	    						{
	    							sad.ds("SSAD").ds("PAY").de("REF").tryToSetContent(refPay);
	    							ev.getResult().ds("normal").ds("SSAD").ds("PAY").de("REF").tryToSetContent(refPay);
	    							sad.ds("SSAD").ds("PAY").de("BNK").tryToSetContent(bnkPay);
	    							ev.getResult().ds("normal").ds("SSAD").ds("PAY").de("BNK").tryToSetContent(bnkPay);
	    						}
	    						System.out.println("R_Final_Action Automatic Payment: "+sad.ds("SSAD").de("PTF").getContent() + " "+typPay+" "+refPay);
	    					}
	    					else{
	    						sad.ds("SSAD").ds("PAY").de("CHG").tryToSetContentNull();
	    						sad.ds("SSAD").ds("PAY").de("TND").tryToSetContentNull();
	    						sad.ds("SSAD").ds("PAY").de("CHG").tryToSetContentNull();
	    						sad.ds("SSAD").ds("PAY").de("TYP").tryToSetContentNull();
	    						sad.ds("SSAD").ds("PAY").de("REF").tryToSetContentNull();
	    						sad.ds("SSAD").ds("PAY").de("BNK").tryToSetContentNull();
	    						sad.ds("SSAD").de("PTF").tryToSetContentNull();
	    					}
	    				}
	    				else if (option == 8){
	    					// Returns without consuming the event, so the operation is not
	    					// cancelled. The color check and progress bar below are skipped.
	    					dlg.dispose();
	    					return;
	    				}
	    				else
	    				{
	    					sad.ds("SSAD").ds("PAY").de("CHG").tryToSetContentNull();
	    					sad.ds("SSAD").ds("PAY").de("TND").tryToSetContentNull();
	    					sad.ds("SSAD").ds("PAY").de("CHG").tryToSetContentNull();
	    					sad.ds("SSAD").ds("PAY").de("TYP").tryToSetContentNull();
	    					sad.ds("SSAD").ds("PAY").de("REF").tryToSetContentNull();
	    					sad.ds("SSAD").ds("PAY").de("BNK").tryToSetContentNull();
	    					sad.ds("SSAD").de("PTF").tryToSetContentNull();
	    				}
	    			}
	    			while((!inputIsValid && chkPaySAD.isSelected()));
	    		}
	    	}
	    }

		// Runs only for reroute operations, which never overlap with the payment operations above.
		if (confirmationColorReqired) {
			CheckColor(e,op,  sad,  flgSelectivityAfterAssessment);
		}
		// The progress bar is the last step and is skipped whenever any check or answer above
		// consumed the event.
		if (!e.isConsumed())
			ClientProgressBarFactory.displayProgressBar(progressPopup, lng("Processing..."));
	}

	/**
	 * Consumes the event when a reroute conflicts with the trimmed lane indicator IND. A blank IND
	 * blocks every reroute except 290. With the flag set, 288 is blocked when IND is "0" and 289
	 * when IND is "1".
	 */
	public void CheckColor(KernelEvent e, int op, D_asysad sad, boolean flgSelectivityAfterAssessment) {
		if ((sad.ds("PTY").ds("COL").de("IND").getString("").trim().equals("")) &&
				(op != 290)) {
			// The dialog offers Yes and No, but the answer is not read; the event is consumed
			// either way.
			KOptionPane.showConfirmDialog
			(DesktopMain.sharedInstance(),
					lng("Declaration has not been selected") + " (" + (sad.ds("IDE").ds("REG").de("SER")).getString("") + " " + (sad.ds("IDE").ds("REG").de("NBR")).getString("") + ")",
					lng("Error"),
					KOptionPane.YES_NO_OPTION,
					KOptionPane.ERROR_MESSAGE,
					null);
			e.consume();
		}
		else if (!flgSelectivityAfterAssessment){
			if ((sad.ds("PTY").ds("COL").de("IND").getString("").trim().equals("")) &&
					(op != 290)) {
				KOptionPane.showConfirmDialog
				(DesktopMain.sharedInstance(),
						lng("Declaration has not been selected") + " (" + (sad.ds("IDE").ds("REG").de("SER")).getString("") + " " + (sad.ds("IDE").ds("REG").de("NBR")).getString("") + ")",
						lng("Error"),
						KOptionPane.YES_NO_OPTION,
						KOptionPane.ERROR_MESSAGE,
						null);
				e.consume();
			}

		}
		else if (flgSelectivityAfterAssessment) {
			if (op == 288) {
				if ((sad.ds("PTY").ds("COL").de("IND").getString("").trim().equals("0"))) {
					KOptionPane.showConfirmDialog
					(DesktopMain.sharedInstance(),
							lng("Declaration is already selected green") + " (" + (sad.ds("IDE").ds("REG").de("SER")).getString("") + " " + (sad.ds("IDE").ds("REG").de("NBR")).getString("") + ")",
							lng("Error"),
							KOptionPane.YES_NO_OPTION,
							KOptionPane.ERROR_MESSAGE,
							null);
					e.consume();
				}
			}
			else if (op == 289) {
				if ((sad.ds("PTY").ds("COL").de("IND").getString("").trim().equals("1"))) {
					KOptionPane.showConfirmDialog
					(DesktopMain.sharedInstance(),
							lng("Declaration is already selected blue") + " (" + (sad.ds("IDE").ds("REG").de("SER")).getString("") + " " + (sad.ds("IDE").ds("REG").de("NBR")).getString("") + ")",
							lng("Error"),
							KOptionPane.YES_NO_OPTION,
							KOptionPane.INFORMATION_MESSAGE,
							null);
					e.consume();
				}
			}
		}
	}

	/**
	 * The lane that a reroute operation (286 to 290) sends the declaration to; empty for others.
	 */
	private static String rerouteColor(int op) {
		String color = "";
		if (op == 286) {
			color = "Red Lane";
		} else if (op == 287) {
			color = "Yellow Lane";
		} else if (op == 288) {
			color = "Green Lane";
		} else if (op == 289) {
			color = "Blue Lane";
		}
		else if (op == 290) {
			color = "Query Lane";
		}
		return color;
	}

	/**
	 * Looks up the text in the un.asybrk message set through IntlObj; the combo comparisons depend
	 * on using the same keys that filled the combo.
	 */
	private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}

///////////////////////////////////////////////// PAY ACTION /////////////////////////////////////
	private class PayAction implements ActionListener{
		/**
		 * Formats only the change label to two decimals, while the change field gets
		 * Double.toString. For example, 100.0 due and 150.5 tendered give "50.5" in the field and
		 * "50.50" in the label.
		 */
		private DecimalFormat df = new DecimalFormat("0.00");
		/**
		 * Enter in the tendered field computes change; any other source, the checkbox or mode
		 * combo, switches which widgets are visible.
		 */
		public void actionPerformed(ActionEvent event) {
			if(event.getSource() == payAmtTnd){
				Double tndAmt;
				try {
					tndAmt = Double.parseDouble(payAmtTnd.getText());
				} catch (NumberFormatException ex) {
					dlg.setMessage(lng("PLEASE VERIFY INPUT!"));
					return;
				}
				// Too little tendered blocks only cash; for other modes the change is computed
				// anyway.
				if(tndAmt < amtTBP && payMop.equals(lng("In cash")))
				{
					dlg.setMessage(lng("AMOUNT TENDERED IS INSUFFICIENT!"));
					payAmtChg.setVisible(false);
					ChgLabel.setVisible(false);
				}
				else{
					dlg.setMessage(msg);
					Double chgAmt = tndAmt - amtTBP;
					payAmtChg.setText(chgAmt.toString());
					ChgLabel.setText(lng("Change: ") + currency + " " + df.format(chgAmt));
					payAmtChg.setVisible(true);
					ChgLabel.setVisible(true);
				}
			}
			else{
				// With the checkbox ticked, the mode label and combo are shown, and the rest
				// depends on the selected mode.
				if(chkPaySAD.isSelected()){
					payLabel.setVisible(true);
					payMopCombo.setVisible(true);
					payMop = (String) payMopCombo.getSelectedItem();
					if(payMop.equals(lng("Cheque")) || payMop.equals(lng("Debit Card")) || payMop.equals(lng("Credit Card")) ){
						// Resets both amounts to "0.0" so the validation loop's parse succeeds for
						// non-cash modes.
						payAmtTnd.setText("0.0");
						payAmtChg.setText("0.0");
						payText.setVisible(true);
						payBnkCombo.setVisible(true);
						TndLabel.setVisible(false);
						payAmtTnd.setVisible(false);
						ChgLabel.setVisible(false);
						payAmtChg.setVisible(false);
					}
					else if (payMop.equals(lng("In cash"))){
						payText.setVisible(false);
						TndLabel.setVisible(true);
						payAmtTnd.setVisible(true);
						payAmtChg.setVisible(true);
						payBnkCombo.setVisible(false);
					}
					else{
						payText.setVisible(false);
						payBnkCombo.setVisible(false);
						TndLabel.setVisible(false);
						payAmtTnd.setVisible(false);
						ChgLabel.setVisible(false);
						payAmtChg.setVisible(false);
					}
				}
				else{
					payMopCombo.setVisible(false);
					payText.setVisible(false);
					payBnkCombo.setVisible(false);
					payLabel.setVisible(false);
					TndLabel.setVisible(false);
					payAmtTnd.setVisible(false);
					ChgLabel.setVisible(false);
					payAmtChg.setVisible(false);
				}
				// Repaints so the visibility changes take effect in the open dialog.
				dlg.repaint();
			}
		}
	}

	///////////////////////////////////////////////// Text Input Listener /////////////////////////////
	private class TextFieldListener implements KeyListener{
		public void keyPressed(KeyEvent e){}

		public void keyReleased(KeyEvent e){}

	    /**
	     * Consumes every typed character except digits and '.'; since backspace and delete are not
	     * digits, their checks add nothing. For example, '7' and '.' pass, while '-' and ',' are
	     * dropped. Repeated dots can still be typed and are caught by the parse.
	     */
	    public void keyTyped(KeyEvent e){
	        char c = e.getKeyChar();
	        if((c != '.') && (!Character.isDigit(c) ||

	                (c == KeyEvent.VK_BACK_SPACE) ||

	                (c == KeyEvent.VK_DELETE))) {
	            e.consume();

	        }
	    }
	}

	public void propertyChange(PropertyChangeEvent evt) {}
}
