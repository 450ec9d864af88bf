/*
 * Runs, as a rule on a declaration document, a chain of modal dialogs that builds a simplified
 * declaration's items from one or more manifest B/Ls or, for the baggage type, from a name and
 * address alone. apply checks the user's permission with a middle event and asks for office, type,
 * manifest and number of B/Ls. It then calls showWayBillFrame once per B/L, which validates the
 * B/L through chkBol, copies its header data with getBol and setGenFieldValues, and hands off to
 * createItmsPage, which calls setItmValueFrame for each item. Swing fields and flags such as
 * isDO_BAGGAGE, isSD and the running item number sadItmNbr are instance state shared by these
 * steps, so they must run in this order within one apply call. Pressing Cancel in any dialog
 * consumes the KernelEvent, and that ends every remaining loop.
 */
package un.broker.asysad.client.rules;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import so.i18n.IntlObj;
import so.kernel.client.ClientHTVerifier;
import so.kernel.client.DesktopMain;
import so.kernel.client.FormatDictionary;
import so.kernel.client.KLookupModel;
import so.kernel.client.KVisualPage;
import so.kernel.client.VisualForm;
import so.kernel.client.swing.model.HistorizeComboBoxTableViewModel;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.HTVerifier;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.kernel.core.client.facets.DecimalDocument;
import so.kernel.core.client.facets.TextDocument;
import so.kernel.core.ht.DefaultHistorizeModel;
import so.kernel.core.rules.DocumentRead_Item;
import so.swing.KComboBox;
import so.swing.KOptionPane;
import so.util.DebugOutput;

import un.broker.asysad.DS_Itm;
import un.broker.asysad.DS_Sup;
import un.broker.asysad.D_asysad;
import un.broker.asysad.client.DC_asysad;
import un.broker.asysad.client.VD_asysad;
import un.broker.asysad.sadUtil;
import un.globalConfig.util.GlobalConfigUtilities;
import un.kernel.core.client.format.TextPatternFormatter;
import un.kernel.util.AWUtil;

/**
 * The rule also acts as an ItemListener; itemStateChanged reacts to events from listOrManual and
 * to any deselection.
 */
public class R_NewGetBol extends Rule implements ItemListener{

    /**
     * The declaration the dialogs read from and write to; every middle event, historized table and
     * HT verifier lookup goes through it.
     */
    private transient D_asysad doc = null;
    /**
     * Gives apply the selected form and page, and is passed to the reference data rules defined
     * for each item.
     */
    private transient VD_asysad vd;

	public R_NewGetBol(D_asysad a_doc, VD_asysad a_vd){
		doc = a_doc;
		vd = a_vd;
	}
	
	private transient DS_Itm itm;    
	//General
	private transient KComboBox Fcx_curCod;
	/**
	 * Combos are built afresh by loadComboBoxes on each apply call and are reused by every item
	 * dialog; initItemsField and setItmValueFrame reselect the currency, procedure and origin
	 * values for each item.
	 */
	private transient KComboBox Fcx_cuoCod;
	private transient KComboBox Fcx_decTyp;
	private transient KComboBox	Fcx_locCod;
	// Item 
	private transient KComboBox Fcx_cp4Cod;
	private transient KComboBox Fcx_cp3Cod;
	private transient KComboBox Fcx_prfCod;
	private transient KComboBox Fcx_hscCod;
	private transient KComboBox Fcx_ctyOrg;
	private transient JCheckBox listOrManual;
	// Text fields of the dialogs
	private transient JTextField Ftd_ideMan;
	/**
	 * Ftd_ideMan and Ftd_nbrBol are built once per run in loadComboBoxes, while the B/L and item
	 * fields are recreated for each dialog, so focusListener always works on the fields of the
	 * dialog on screen.
	 */
	private transient JTextField Ftd_nbrBol;
	private transient JTextArea Ftx_namAdd;
	private transient JTextField Ftx_gdsDs3;
	private transient JTextField Ftd_hscCod;
	private transient JTextField Ftd_invFcx;
	private transient JTextField Ftd_supQty;
	private transient JTextField Ftd_nbrPck;
	private transient JTextField Ftd_opeWgt;
	private transient JTextField Ftd_supVal;	
	private transient JTextField Ftd_tptRef;
	private transient JTextField Ftd_ptyNbr;
	private transient JLabel Lbl_supVal,Lbl_curCod;
	/**
	 * Rebuilt by each item dialog; itemStateChanged and focusListener repaint whichever panel is
	 * current.
	 */
	private transient JPanel JPanel_item;
	/**
	 * Configured declaration types read by initProp: the default type, the simplified type and the
	 * baggage type, each compared with the trimmed IDE.TYP.SAD value.
	 */
	private transient String Pty_decTypNC = "";
	private transient String Pty_decTypSD = "";
	private transient String Pty_decTypBG = "";
	/**
	 * Configured defaults for the procedure codes, the declarant code, the currency and the
	 * procedure type, used where the declaration or item has no value yet.
	 */
	private transient String Pty_cp4CodNC = null;
	private transient String Pty_cp3CodNC = null;
	private transient String Pty_decCodNC = null;
	private transient String Pty_curCodNC = null;
	private transient String Pty_typPrcNC = null;
	/**
	 * True when the declaration type equals the configured simplified type. It makes
	 * setGenFieldValues take the consignee code from the B/L shipper code (index 20 of getBol's
	 * list) and chkBol compare the shipper name (index 21).
	 */
	private transient boolean isSD = false;
	private transient String Var_AmtFcx = "";
	private transient String Var_gdsDs3 = null;
	private transient String Var_AmtFcxCur = null;
	private transient double Var_frgAmtFcx;
	private transient String Var_frgAmtFcxCur = null;
	private transient double Var_insAmtFcx;
	private transient String Var_insAmtFcxCur = null;
	private transient String Var_sadCurCod;
	/**
	 * Read from the user's settings by getUserSADPermission; the office and location values become
	 * defaults in initGenFields, and an empty owner grants the permission outright.
	 */
	private transient String Pty_userOwner = "";
	private transient String Pty_cuoCod_default = "";
	private transient String Pty_locCod_default = "";
	/**
	 * Result of getUserSADPermission; apply stops with an error message when it is false.
	 */
	private transient boolean isALLOW_SSAD = false;
	/**
	 * Set by setBaggage when the stored type equals the baggage type; no method of this class sets
	 * it back to false, so it stays on for later apply calls on the same rule object.
	 */
	private transient boolean isDO_BAGGAGE = false;
	/**
	 * Holds the general dialog's answer; the B/L and item dialogs use local variables of the same
	 * name instead.
	 */
	private transient int CHOSEN_OPTION;
	/**
	 * Number of B/Ls typed in the general dialog; apply calls showWayBillFrame this many times.
	 */
	private transient int Var_nbrBols = 0;
	private transient int addTotItems;
	/**
	 * Last item number handed out; createItmsPage increments it before each item, and
	 * setItmValueFrame writes to the item at that number.
	 */
	private transient int sadItmNbr;

	/**
	 * Entry point of the rule. initProp and loadComboBoxes must come first because initGenFields
	 * selects values in those combos and compares against the configured types, and
	 * getUserSADPermission must precede initGenFields because it loads the office and location
	 * defaults.
	 */
	public void apply(KernelEvent e) {

		initProp();
		// Load all the combox fields
		loadComboBoxes();
		//Get Item reference DataSet
		VisualForm vf = vd.getSelectedForm();
		KVisualPage vp = (KVisualPage)vf.getSelectedPage();
		this.itm = (DS_Itm)vp.getAttachedDataSet();
		// Besides the permission, this call stores Pty_cuoCod_default and Pty_locCod_default,
		// which initGenFields reads just below.
		isALLOW_SSAD = getUserSADPermission();
		if(isALLOW_SSAD == false) { 
			String msg = lng("Simplified S.A.D not permitted");
			KOptionPane.showMessageDialog(DesktopMain.sharedInstance(),lng(msg),lng("Error"),JOptionPane.ERROR_MESSAGE);
			// Consuming the event also keeps the later loops from running, so no dialog is shown
			// at all.
			e.consume();
			return;
		}

		initGenFields();
		
		// The panel is built once and shown again on each retry, so the user's entries survive a
		// failed check.
		JPanel addGenPanel = createGeneralSegmentJPanel(Fcx_cuoCod,Fcx_decTyp,Ftd_ideMan,Ftd_nbrBol,Fcx_locCod);	
		/*
		 * Show General Frame
		 */
		setBaggage();
		boolean gotInput = false;
		// The general dialog repeats until every check passes; any non-OK answer ends the run, and
		// any exception, such as a non-numeric B/L count, just shows the dialog again.
		do {
			CHOSEN_OPTION = JOptionPane.showConfirmDialog(DesktopMain.sharedInstance(), addGenPanel, lng("General info for SSAD"), JOptionPane.OK_CANCEL_OPTION);
			if (CHOSEN_OPTION != JOptionPane.OK_OPTION) {
				e.consume();
				return;
			}
			// At this point the document still holds the type from before the dialog, since the
			// new one is written just below; the call after the checks picks up the new type.
			setBaggage();
			if(Fcx_cuoCod.getSelectedItem() != null){
				// Only a non-null selection is written, so an empty combo leaves the stored office
				// as it was, and the check below then judges that value.
				doc.ds("normal").ds("IDE").ds("CUO").de("COD").tryToSetContent(Fcx_cuoCod.getSelectedItem().toString().trim());
			}
			if(Fcx_decTyp.getSelectedItem() != null){
				doc.ds("normal").ds("IDE").ds("TYP").de("SAD").tryToSetContent(Fcx_decTyp.getSelectedItem().toString().trim());
			}
			// The procedure type always comes from configuration, not from the dialog.
			doc.ds("normal").ds("IDE").ds("TYP").de("PRC").tryToSetContent(Pty_typPrcNC);
			doc.ds("normal").ds("IDE").de("MAN").tryToSetContent(Ftd_ideMan.getText().trim());
			// Determine the manifest keys from the office and the manifest reference
			DataSet criteria = AWUtil.decodeManifest(doc.ds("IDE").de("MAN").getString("").trim(),doc.ds("IDE").ds("CUO").de("COD").getString(""));
			try {
                // Office and type are required in every mode; a manifest reference that
                // decodeManifest can turn into keys with an IDE part is required only outside
                // baggage mode.
                if (isEmpty(doc.ds("IDE").ds("CUO").de("COD")) || isEmpty(doc.ds("IDE").ds("TYP").de("SAD"))) {
                    gotInput = false;
                } else {
                    if ((!isDO_BAGGAGE) && isEmpty(doc.ds("IDE").de("MAN"))) {
                        gotInput = false;
                    } else if ((!isDO_BAGGAGE) && (criteria == null || criteria.ds("IDE") == null)) {
                        gotInput = false;
                    }
                    else {
                        gotInput = true;
                    }
                }
				//Set the BL #	
				Var_nbrBols = Integer.parseInt(Ftd_nbrBol.getText());
				// More than one B/L turns off TPT.SBL, which setFieldDefaults reads to decide
				// whether later items copy the first item's transport reference.
				if((Var_nbrBols > 1)){	
					doc.ds("TPT").de("SBL").tryToSetContent(false);
				}
				setBaggage();
				isSD = doc.ds("IDE").ds("TYP").de("SAD").getString("").trim().equals(Pty_decTypSD);
			}catch(Exception e_) {gotInput = false;};		
		} while(gotInput == false);
		/*
		 * Depending on the #BL the process is looped 
		 */
		sadItmNbr = 0;
		System.out.println(">>>>>>>>>>>>>>>>> SAD ITM NUMBER: " + sadItmNbr);
		// Item numbering restarts at 1 on every run and continues across B/Ls, so the items of B/L
		// 2 follow those of B/L 1. An item already present at a number is prefilled from its
		// stored values by initItemsField.
		// A Cancel in a B/L or item dialog consumes the event and stops the run.
		for(int i = 0; i<Var_nbrBols && !e.isConsumed(); i++){
			// Each call receives the same event, so a Cancel inside any B/L or item dialog ends
			// this loop too.
			showWayBillFrame(doc,i+1,Var_nbrBols,e);
		}
	}
	/**
	 *To Check Baggage case
	 */
	private void setBaggage(){
		// Compares the trimmed stored type with the configured baggage type; it only ever switches
		// baggage mode on.
		if(Pty_decTypBG.equals(doc.ds("IDE").ds("TYP").de("SAD").getString("").trim())) {
			isDO_BAGGAGE = true;
		}		
	}
  	
	/**
	 * Asks for one B/L: its reference, or in baggage mode a name and address, plus the number of
	 * items it holds. It checks the reference with chkBol, reads the B/L into the declaration
	 * header and creates the items. blNbr is 1-based and also picks which existing item reference
	 * is offered, through getBolRef.
	 */
	public void showWayBillFrame(D_asysad doc,int blNbr, int numberOfbills,KernelEvent e){
		//Field text
		Dimension dimension = new Dimension(180, 20);
        // These fields are created anew for every B/L, so nothing typed for the previous B/L
        // remains in them.
        Ftd_tptRef = new JTextField();
        Ftd_tptRef.setPreferredSize(dimension);
        TextPatternFormatter format1 = new TextPatternFormatter("X35");
        Ftd_tptRef.setDocument(new TextDocument(format1));

		dimension = new Dimension(30, 20);
		TextPatternFormatter format2 = new TextPatternFormatter("N1");
		Ftd_ptyNbr= new JTextField();
		Ftd_ptyNbr.setPreferredSize(dimension);
		Ftd_ptyNbr.setDocument(new TextDocument(format2));

		dimension = new Dimension(50, 80);
		TextPatternFormatter fontFormat3 = new TextPatternFormatter("UX120");
        Ftx_namAdd = new JTextArea(5,20);
        Ftx_namAdd.setPreferredSize(dimension);
        Ftx_namAdd.setDocument(new TextDocument(fontFormat3));
	
		//Panel
		GridBagLayout gridbag = new GridBagLayout();
		// Construct the panel to hold the widgets
		JPanel addPanel = new JPanel(gridbag);
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(10,10,10,10);
		c.anchor = GridBagConstraints.WEST;

		// The reference, or the name and address, sits in row 0 and the item count in row 1,
		// labels in column 0 and fields in column 1.
		c.gridx = 1;
		c.gridy = 0;
		gridbag.setConstraints(Ftd_tptRef, c);
		
		c.gridx = 1;
		c.gridy = 1;
		gridbag.setConstraints(Ftd_ptyNbr, c);
		c.gridx = 0;
		c.gridy = 0;
		JLabel label3 = new JLabel(lng("Name and Address:"),JLabel.LEFT);
		
		JLabel label1 = new JLabel(lng("B/L Reference"),JLabel.LEFT);
		gridbag.setConstraints(label1, c);
		c.gridy = 1;
		JLabel label2 = new JLabel(lng("Nbr of items"),JLabel.LEFT);
		gridbag.setConstraints(label2, c);			
		// Baggage mode replaces the reference row with the name and address area; the item count
		// row is added in both modes.
		if(isDO_BAGGAGE == false){
			addPanel.add(label1);
			addPanel.add(Ftd_tptRef);
		}else if(isDO_BAGGAGE == true){
			addPanel.add(label3);
			addPanel.add(Ftx_namAdd);
		}
		addPanel.add(label2);
		addPanel.add(Ftd_ptyNbr);
		
		// Prefill for a declaration that already has items: with item references A, A, B and blNbr
		// 2 the reference is B and the count field shows 1. A blNbr beyond the distinct references
		// gives "" and leaves the count empty.
		String bolRef = getBolRef(blNbr);
		
		int nbrItmsForBol = getNumberOfItemsForBol(bolRef);
		if(isDO_BAGGAGE == false){
			if(nbrItmsForBol > 0){
				Ftd_ptyNbr.setText(""+nbrItmsForBol);
			}
			Ftd_tptRef.setText(bolRef);
		}
		//checking for Baggage
		if(isDO_BAGGAGE == true){
			// In baggage mode the area starts from the consignee name already stored on the
			// declaration.
			Ftx_namAdd.setText(doc.ds("CMP").ds("CON").de("NAM").getString(""));
		}

		int waybillItms = 0;

		
		boolean gotAllInput = false;
		String err = "";

        String title = "Number of items";
        // In baggage mode criteria stays an empty DataSet and is never sent to the middle tier.
        DataSet criteria = new DataSet();

        if(isDO_BAGGAGE == false){
        	title = "BL# "+blNbr;
        	// Get B/L
        	criteria = AWUtil.decodeManifest(doc.ds("IDE").de("MAN").getString("").trim(),doc.ds("IDE").ds("CUO").de("COD").getString(""));
    		//Load the value into criteria
    		criteria.ds("IDE").add("REF");
    	}		
		// Only Cancel stops the run; closing the dialog gives neither OK nor Cancel, so
		// gotAllInput stays false and the dialog is shown again with the last message in its
		// title.
		do { 
			gotAllInput = false;
			int CHOSEN_OPTION = JOptionPane.showConfirmDialog(DesktopMain.sharedInstance(), addPanel, lng(title+" "+err), JOptionPane.OK_CANCEL_OPTION);
			if(CHOSEN_OPTION == JOptionPane.CANCEL_OPTION){
				e.consume();
				return;
			}
			try {
				if(isDO_BAGGAGE == false){
					bolRef = Ftd_tptRef.getText();
				}				
				if(isDO_BAGGAGE == true){
					// In baggage mode the name, address and a package count of 1 are written on
					// every answer, before any validation, so they stay in the document even when
					// the item count is then rejected.
					String namAndAdd = Ftx_namAdd.getText();
					doc.ds("normal").ds("CMP").ds("CON").de("NAM").tryToSetContent(namAndAdd);
					doc.ds("normal").ds("PTY").ds("NBR").de("PCK").tryToSetContent(1);
					System.out.println("COMPANY NAME AND ADDRESS "+namAndAdd);
				}
				if(!"".equals(Ftd_ptyNbr.getText())){
					waybillItms = Integer.parseInt(Ftd_ptyNbr.getText());
				}			
				if(CHOSEN_OPTION == JOptionPane.OK_OPTION) {
					//checking for Baggage
					if(isDO_BAGGAGE == false){
						criteria.ds("IDE").de("REF").tryToSetContent(bolRef);
					}									
					String error = null;
					if(isDO_BAGGAGE == false){
						// chkBol sends the middle event and returns a message, or null when the
						// B/L may be used; baggage mode has no B/L to check.
						error = chkBol(criteria,blNbr);
					}
					if(error != null) {
						err = error;
						gotAllInput = false;
					} else {
						gotAllInput = true;
					}
				}
				// These checks run after chkBol and overwrite its message, so an empty field or a
				// count below 1 is reported in place of a B/L error.
				if ( ( "".equals(Ftd_tptRef.getText()) && (isDO_BAGGAGE == false) ) || ((isDO_BAGGAGE == true) && ("".equals(Ftx_namAdd.getText())))  || ("".equals(Ftd_ptyNbr.getText())) ) {					
					err = ": All fields must be filled";
					gotAllInput = false;
				}
				// This message is set last, so it wins over the empty-field message when both
				// apply.
				if (waybillItms < 1) {					
					err = ": Number of items must be greater than zero";
					gotAllInput = false;
				}
			} catch(Exception s) {
				if ( ( "".equals(Ftd_tptRef.getText()) && (isDO_BAGGAGE == false) ) || "".equals(Ftd_ptyNbr.getText()) ) {					
					err = ": All fields must be filled";
					gotAllInput = false;
				}				
				else {
                    // A NumberFormatException comes from the item count; any other exception shows
                    // its own message in the title.
                    err = s instanceof NumberFormatException ? ": Digits only for Nbr of items" : ": " + s.getMessage();
				}
				gotAllInput = false;
				s.printStackTrace();
			}
		} while (gotAllInput == false);
		
		// The loop only ends with gotAllInput true or by returning, so this block always runs
		// after a valid OK.
		if (gotAllInput) {
			KNumberedSubDataSet itm_sds = (KNumberedSubDataSet)doc.ds("ITM");

			itm_sds.countDocuments();
			addTotItems += waybillItms;
			// one item page per item entered for this B/L
			int pages = waybillItms;
			TransactionEvent te = null;
			DataSet manifestKeys = null;
			DocumentRead_Item BolDs = null;
			ArrayList bol = null;
			DataSet Bols = null;
			
			System.out.println("showWayBillFrame pages " + pages);	

			if (isDO_BAGGAGE == false) {
				// Get B/L
				te = doc.applyMiddleEvent(3099, criteria);
				// get the result
				manifestKeys = te.getResult();
				BolDs = (DocumentRead_Item)manifestKeys.getContent();
				Bols = BolDs.getDataSet();
				bol = getBol(Bols);
				// update the document with B/L data
				setGenFieldValues(doc, bol);
			}
			
			createItmsPage(doc, pages, bolRef, blNbr,bol,e);
		}
	}
	
	/**
	 * Creates and fills the items of one B/L. i counts items within the B/L from 1 to pages, while
	 * sadItmNbr counts them across the whole declaration; a new page is requested only when
	 * sadItmNbr goes beyond the items already in the document.
	 */
	private void createItmsPage(D_asysad doc, int pages, String bolRef, int bolNbr,ArrayList bol,KernelEvent e){
		System.out.println("createItmsPage pages " + pages);			
		KNumberedSubDataSet itm_sds = (KNumberedSubDataSet)doc.ds("ITM");
		itm_sds.countDocuments();
		
		boolean firstItemForThisBL = true;
		boolean itm1AlreadyFilled = false;
		boolean firstItemOk = false;

        boolean is3ItemPage = "Y".equalsIgnoreCase(GlobalConfigUtilities.getProperty(".AW.DecStd.3ItemsPerPage"));
        int itemsPerPage = DS_Itm.getNbrOfItemsInPage(); 
		
		for (int i=1;i<=pages && !e.isConsumed();i++) {
			sadItmNbr++;
			firstItemForThisBL = (i==1);
			// The items in place (the first one, those of earlier B/Ls and pages) need no page.
			firstItemOk = sadItmNbr > itm_sds.countDocuments();
            
            // When the three-items setting is on and getNbrOfItemsInPage returns 3, the event
            // fires for item numbers 2, 5, 8 and so on; with the setting off it fires for every
            // item beyond the existing count.
            if (firstItemOk && (( is3ItemPage && ((sadItmNbr%itemsPerPage)==(itemsPerPage-1)) ) || !is3ItemPage )) {
    			System.out.println("Item is now at " + sadItmNbr);
    			// add new page to document item
    			doc.fire(new KernelEvent(1026));
            }            
            
			// define the reference data rules of the current item
			DC_asysad.define_ReferenceDataRulesItem(doc, vd, itm_sds.at(sadItmNbr), false);
			//set the nbr of pages
			int realFormTotal = calculateNbrFromTot(sadItmNbr);
            doc.ds("PTY").ds("FRM").de("TOT").setInteger(realFormTotal);
			((KNumberedSubDataSet) doc.ds("ITM")).at(sadItmNbr).ds("LNK").de("TPT").setString(bolRef);
			System.out.println("curItm page " + sadItmNbr);

			// A Cancel inside the item dialog consumes e, which stops this loop and the B/L loop
			// in apply.
			setItmValueFrame(doc,sadItmNbr,bolRef,bol,firstItemForThisBL,pages,bolNbr,i,e);
		}
	}
	/**
	 * Fill the item frame fields from the item page or from the default properties
	 */
	private void initItemsField(D_asysad doc,int itmNbr) {
		KNumberedSubDataSet itm_sds = (KNumberedSubDataSet)doc.ds("ITM");
		if (isEmpty(itm_sds.at(itmNbr).ds("TAR").ds("PRC").de("EXT"))) {
			Fcx_cp4Cod.setSelectedItem(Pty_cp4CodNC);
		} else {
			Fcx_cp4Cod.setSelectedItem(itm_sds.at(itmNbr).ds("TAR").ds("PRC").de("EXT").getString(""));
		}
		
		if (isEmpty(itm_sds.at(itmNbr).ds("TAR").ds("PRC").de("NAT"))) {
			Fcx_cp3Cod.setSelectedItem(Pty_cp3CodNC);
		} else {
			Fcx_cp3Cod.setSelectedItem(itm_sds.at(itmNbr).ds("TAR").ds("PRC").de("NAT").getString(""));
		}
		// NB1 and NB2 are joined, so a stored 12345678 and 01 show as 1234567801, the same split
		// setItmFieldValues writes back.
		Ftd_hscCod.setText(itm_sds.at(itmNbr).ds("TAR").ds("HSC").de("NB1").getString("").trim() + "" + itm_sds.at(itmNbr).ds("TAR").ds("HSC").de("NB2").getString("").trim());
		if (itm_sds.at(itmNbr).ds("PCK").de("NBR").getInt(0) > 0)
			Ftd_nbrPck.setText(""+itm_sds.at(itmNbr).ds("PCK").de("NBR").getInt(0));
		if (itm_sds.at(itmNbr).ds("VIT").ds("INV").ds("AMT").de("FCX").getDouble(0) > 0)
			Ftd_invFcx.setText(""+itm_sds.at(itmNbr).ds("VIT").ds("INV").ds("AMT").de("FCX").getDouble(0));
		if (itm_sds.at(itmNbr).ds("VIT").ds("WGT").de("GRS").getDouble(0) > 0)
			Ftd_opeWgt.setText(""+itm_sds.at(itmNbr).ds("VIT").ds("WGT").de("GRS").getDouble(0));

		if ("".equals(itm_sds.at(itmNbr).ds("VIT").ds("INV").ds("CUR").de("COD").getString(""))) {
			Fcx_curCod.setSelectedItem(Pty_curCodNC);
		} else {
			Fcx_curCod.setSelectedItem(itm_sds.at(itmNbr).ds("VIT").ds("INV").ds("CUR").de("COD").getString(""));
		}
		Ftx_gdsDs3.setText(itm_sds.at(itmNbr).ds("GDS").de("DS3").getString("").trim());

		//check for supplementary units
		KNumberedSubDataSet sds_sup = (KNumberedSubDataSet)itm_sds.at(itmNbr).ds("TAR").ds("SUP");

		DS_Sup sup = (DS_Sup)sds_sup.at(1);
		DS_Sup sup2 = (DS_Sup)sds_sup.at(2);
		if (sup.de("QTY").getDouble(0) > 0) {
			Ftd_supQty.setText(""+sup.de("QTY").getDouble(0));
		}
		if(!isEmpty(sup2.de("QTY"))) {						
			Ftd_supVal.setText(sup2.de("QTY").getString("").trim());	
		}
	}	
	
	/**
	 * Shows the dialog for one item and, on a valid OK, stores its values. It splits the B/L's
	 * packages and gross weight over the items, builds fresh fields, prefills them with
	 * initItemsField and validates the entry, including a chkTar lookup. It then calls
	 * setFieldDefaults, setItmFieldValues and calculateTotalAmount in that order. itmNbr is the
	 * declaration item number; itmNbrBol is the position within the B/L and goes into the title.
	 */
	public void setItmValueFrame(D_asysad doc, int itmNbr, String bolRef, ArrayList bol,boolean firstItemForThisBL,int pages,int bolNbr,int itmNbrBol,KernelEvent e){
        
        KNumberedSubDataSet itm_sds = (KNumberedSubDataSet)doc.ds("ITM");
        itm_sds.countDocuments();

		double bolPck = 0;
		double bolGrs = 0;
		String bolPckCod = "PK";
		String bolOrg = "";
		String nat_ = "";
		String ext_ = "";
		String mrks = "";

		if(!isDO_BAGGAGE) {
			// get values from B/L
			bolPck = ((Double)bol.get(1)).doubleValue();
			bolGrs = ((Double)bol.get(2)).doubleValue();
			bolPckCod = (String)bol.get(3);
			mrks = (String)bol.get(6);
			bolOrg = (String)bol.get(14);
		}
        
        //Global pieces and total gross weight divide by number of pages
        double itmPkg = 0;
	    double itmGrs = 0;
        double itmPkg_ = 0;
	    double itmGrs_ = 0;
		
			System.out.println("bolGrs " + bolGrs);
            System.out.println("setItmValueFrame pages " + pages);
	            // Worked example: bolGrs 100 over 3 items gives 33.33 each; tot is 99.99 and diff
	            // 0.01, so the first item gets 33.34 and the three add up to 100. With a single
	            // item diff stays 0.
	            itmGrs = bolGrs / pages;
	            itmGrs = roundMe(itmGrs);
		    	System.out.println("roundMe(itmGrs) "+itmGrs);	
    	
		    	//Check if the weight is fitted in the number of pages
	        	double diff = 0;
	        	if(pages > 1){
		            double tot = itmGrs * pages;
	            	diff = bolGrs - tot;  
	            	diff = roundMe(diff);
	            }				
		    	System.out.println("diff "+diff);
	        	
	            // the first item of the B/L takes the packages and the rounding difference
	            if(firstItemForThisBL){
			    	itmPkg = bolPck; 
	        		itmGrs = itmGrs + diff;
			    	System.out.println("first bl item grs " + itmGrs);
		    	}
		/*
		 * Item frame (Pop window)
		 */		
		//This frame shows description, hscode, quantity, supplementary unit, packaging, weight, tariff, origin and currencies
		Dimension dimension = new Dimension(200, 20);
		Ftx_gdsDs3 = new JTextField();
		Ftx_gdsDs3.setPreferredSize(dimension);
		TextPatternFormatter  format3= new TextPatternFormatter("UX40");
		// The description field uses the dictionary text format UX50.
		Ftx_gdsDs3.setDocument(new TextDocument(FormatDictionary.getInstance().getTextFormat("UX50")));
		Ftx_gdsDs3.addFocusListener(focusListener);
		
		//--- Use a text field and check the format at the level of the Ok button press.
		dimension = new Dimension(150, 20);
		Ftd_hscCod = new JTextField();
		Ftd_hscCod.setPreferredSize(dimension);
		
		// The tariff length is 8 plus the NP property, so NP 2 gives 10 digits; a missing or
		// non-numeric property leaves 8 and prints the exception. focusListener computes the
		// length the same way.
		String prp = GlobalConfigUtilities.getProperty("Client.tar.config.NP");
		int nationalTariffLength = 8;
		try{
			int np = Integer.parseInt(prp);
			nationalTariffLength += np;			
		}catch(Exception ex){
			ex.printStackTrace();
		}

		// The field's pattern length matches the length checked when OK is pressed.
		Ftd_hscCod.setDocument(new TextDocument(new TextPatternFormatter("N"+nationalTariffLength)));
		Ftd_hscCod.addFocusListener(focusListener);
		
		//format
		TextPatternFormatter format5= new TextPatternFormatter("N10");
		//amount
		dimension = new Dimension(120, 20);		
		Ftd_invFcx = new JTextField(10);
		// Decimal fields use the dictionary's numeric formats, and getTextFieldAmount parses them
		// with the same DecimalFormat; the package field is a text field and is parsed with
		// Double.parseDouble.
		Ftd_invFcx.setDocument(new DecimalDocument(FormatDictionary.getInstance().getNumericFormat("FMU")));	
		Ftd_invFcx.setEnabled(true);
		
        Ftd_supQty = new JTextField(5);
		Ftd_supQty.setDocument(new DecimalDocument(FormatDictionary.getInstance().getNumericFormat("SUP")));	
		Ftd_nbrPck = new JTextField(5);
		Ftd_nbrPck.setDocument(new TextDocument(format5));
		Ftd_opeWgt = new JTextField(5);
		TextPatternFormatter format6= new TextPatternFormatter("AN10");
		Ftd_opeWgt.setDocument(new DecimalDocument(FormatDictionary.getInstance().getNumericFormat("WGT")));
		Ftd_supVal = new JTextField(5);
		Ftd_supVal.setDocument(new DecimalDocument(FormatDictionary.getInstance().getNumericFormat("SUP")));
			
		// Rows 0 to 6 hold description, tariff, value with currency, quantity with supplementary
		// value, package with origin, weight and the two procedure codes.
		GridBagLayout gridbag = new GridBagLayout();
		JPanel_item= new JPanel(gridbag);
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(10,10,10,10);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;
		c.gridy = 0;
		JLabel label1 = new JLabel(lng("Description"),JLabel.LEFT);
		gridbag.setConstraints(label1, c);
		c.gridx = 1;
		c.gridy = 0;      
		gridbag.setConstraints(Ftx_gdsDs3, c);
		c.gridx = 0;
		c.gridy = 1;
		JLabel label2 = new JLabel(lng("Tariff"),JLabel.LEFT);
		gridbag.setConstraints(label2, c);
		c.gridx = 1;
		c.gridy = 1;
		gridbag.setConstraints(Ftd_hscCod, c);
		c.gridx = 0;
		c.gridy = 2;
		JLabel label3 = new JLabel(lng("Item value"),JLabel.LEFT);
		gridbag.setConstraints(label3, c);
		c.gridx = 1;
		c.gridy = 2;
		gridbag.setConstraints(Ftd_invFcx, c);	
		c.gridx = 2;
		c.gridy = 2;
		Lbl_curCod = new JLabel(lng("Currency"),JLabel.RIGHT);
		gridbag.setConstraints(Lbl_curCod, c);
		c.gridx = 3;
		c.gridy = 2;
		gridbag.setConstraints(Fcx_curCod, c);
		c.gridx = 0;
		c.gridy = 3;
		JLabel label4 = new JLabel(lng("Quantity"),JLabel.LEFT);
		gridbag.setConstraints(label4, c);		
		c.gridx = 1;
		c.gridy = 3;
		gridbag.setConstraints(Ftd_supQty, c);
		c.gridx = 2;
		c.gridy = 3;
		Lbl_supVal = new JLabel(lng("Sup. value"),JLabel.RIGHT);
		gridbag.setConstraints(Lbl_supVal, c);	
		c.gridx = 3;
		c.gridy = 3;
		gridbag.setConstraints(Ftd_supVal, c);
        c.gridx = 0;
        c.gridy = 4;
		JLabel label5 = new JLabel(lng("Package"),JLabel.LEFT);		
		gridbag.setConstraints(label5, c);
        c.gridx = 1;
        c.gridy = 4;
           gridbag.setConstraints(Ftd_nbrPck, c);
        c.gridx = 2;
        c.gridy = 4;
		JLabel Lbl_ctyOrg = new JLabel(lng("Origin"),JLabel.LEFT);
		gridbag.setConstraints(Lbl_ctyOrg, c);
		c.gridx = 3;
		c.gridy = 4;
        gridbag.setConstraints(Fcx_ctyOrg, c);
        c.gridx = 0;
        c.gridy = 5;
        JLabel label6 = new JLabel(lng("Weight"),JLabel.LEFT);
        gridbag.setConstraints(label6, c);		
        c.gridx = 1;
        c.gridy = 5;
		gridbag.setConstraints(Ftd_opeWgt, c);
		//Procedure
        c.gridx = 0;
        c.gridy = 6;
        JLabel label8 = new JLabel(lng("Procedure"),JLabel.LEFT);
        gridbag.setConstraints(label8, c);		
        c.gridx = 1;
        c.gridy = 6;
        gridbag.setConstraints(Fcx_cp4Cod, c);
        c.gridx = 2;
        c.gridy = 6;
        gridbag.setConstraints(Fcx_cp3Cod, c);
        
		JPanel_item.add(label1);
		JPanel_item.add(Ftx_gdsDs3);
		JPanel_item.add(Ftd_hscCod);
		JPanel_item.add(label2);
		JPanel_item.add(label3);
		JPanel_item.add(label4);
		JPanel_item.add(Ftd_invFcx);
		JPanel_item.add(Lbl_curCod);
		JPanel_item.add(Fcx_curCod);
		JPanel_item.add(Ftd_supQty);
		JPanel_item.add(label5);
		JPanel_item.add(Ftd_nbrPck);
		JPanel_item.add(Lbl_ctyOrg);
		JPanel_item.add(Fcx_ctyOrg);
		JPanel_item.add(Ftd_opeWgt);
		JPanel_item.add(label6);
		JPanel_item.add(Fcx_cp4Cod);
		JPanel_item.add(Fcx_cp3Cod);
		JPanel_item.add(label8);
		JPanel_item.add(Ftd_supVal);
		JPanel_item.add(Lbl_supVal);

		// The supplementary value starts disabled; focusListener enables it when chkTar reports a
		// second unit for the tariff.
		Ftd_supVal.setEnabled(false);

		//init Fields
		initItemsField(doc, itmNbr);
		
		//set value for the split fields of the B/L values
		int pkg = (int)itmPkg;
        String pkg_ = "";
        String itmGRs_ ="";
        if(isDO_BAGGAGE == false){
        	pkg_ = pkg + "";
        }else{
        	pkg_ = "";
        }
        if(isDO_BAGGAGE == false){
        	itmGRs_ = itmGrs + "";
        }else{
        	itmGRs_ = "";
        }
		// The split values fill only empty fields, so values already stored on the item win over
		// the B/L split.
		if(Ftd_nbrPck.getText().trim().length() == 0) {
			Ftd_nbrPck.setText(pkg_);
		}
		if(Ftd_opeWgt.getText().trim().length() == 0) {
			Ftd_opeWgt.setText(itmGRs_);
		}
		// The origin combo always shows the item's stored origin, whatever the previous item
		// selected.
		Fcx_ctyOrg.setSelectedItem(itm_sds.at(itmNbr).ds("GDS").ds("ORG").de("CTY").getString(""));

		String description = "";
		String itmHsCod = "";
		Double itmVal = 0.0;
		Double itmSup1 = 1.0;
		Double itmSupVal1 = 0.0;
		boolean getInput = false;
		
		// err starts as a suffix naming the B/L; after a failed check it holds the error text
		// instead.
		String err = " for waybill: "+bolRef;
		String title = "SAD Item #: "+itmNbrBol;
		
		if(isDO_BAGGAGE == false){
			title = "SAD Item #: "+itmNbrBol;
		}
		// As in the B/L dialog, only Cancel consumes the event and returns; a closed dialog is
		// shown again.
		do {
			getInput = false;
			int CHOSEN_OPTION = JOptionPane.showConfirmDialog(DesktopMain.sharedInstance(),JPanel_item, lng(title+" "+err), JOptionPane.OK_CANCEL_OPTION);
			// set initial focus
			Ftx_gdsDs3.requestFocus();

			if(CHOSEN_OPTION == JOptionPane.CANCEL_OPTION) {
				e.consume();
				return;
			}
			try {
				// getTextFieldAmount returns 0 for unparsable text, so a bad number passes these
				// reads; a combo with no selection throws NullPointerException and lands in the
				// catch.
				description = Ftx_gdsDs3.getText();
				itmHsCod = Ftd_hscCod.getText();
				itmVal = getTextFieldAmount(Ftd_invFcx);
				itmSup1 = getTextFieldAmount(Ftd_supQty);
				itmPkg_ =getTextFieldAmount(Ftd_nbrPck);
				itmGrs_ = getTextFieldAmount(Ftd_opeWgt);
				nat_ = Fcx_cp3Cod.getSelectedItem().toString().trim();
				ext_ = Fcx_cp4Cod.getSelectedItem().toString().trim();
				Var_sadCurCod = Fcx_curCod.getSelectedItem().toString().trim();
				// if filled and supplementary units are needed
				if(!"".equals(Ftd_supVal.getText())){
					itmSupVal1= getTextFieldAmount(Ftd_supVal);
				}
				if(CHOSEN_OPTION == JOptionPane.OK_OPTION) {
					getInput = true;
				}
				DataSet tar = null;
				// Every listed field must be non-empty, including the currency selection, and the
				// tariff must have exactly nationalTariffLength characters. The supplementary
				// value is not in this list; chkTar decides whether it is required.
				if("".equals(Ftx_gdsDs3.getText()) || "".equals(Ftd_hscCod.getText()) || "".equals(Ftd_invFcx.getText()) || "".equals(Ftd_supQty.getText()) || "".equals(Ftd_nbrPck.getText()) || "".equals(Ftd_opeWgt.getText()) || "".equals(Fcx_curCod.getSelectedItem().toString().trim())) {
					err = ": All fields must be filled";
					getInput = false;
				} else if(Ftd_hscCod.getText().length() != nationalTariffLength) {
					err = ": Tariff must be "+nationalTariffLength+" numbers";
					getInput = false;
				}
				// chkTar runs only when OK was pressed and the checks above passed. An MSG of "1"
				// means a supplementary value is required.
				if(getInput) {
					// The lookup result always has ERROR, MSG and SUP; a non-null ERROR colours
					// the tariff red and keeps the dialog open.
					tar = chkTar(itmHsCod);
					// check for unit
					if(tar != null) {
						if(tar.de("ERROR").getContent() != null) {
							err = tar.de("ERROR").getContentString();
							Ftd_hscCod.setForeground(Color.red);
							getInput = false;
						} else {
							//check the number of units
							if("1".equals(tar.de("MSG").getContentString())) {
								// supplementary value is required
								if("".equals(Ftd_supVal.getText())) {
									err = ": sup. value must be filled";
									getInput = false;
								} else {
									Ftd_hscCod.setForeground(Color.black);
									getInput = true;
								}
							} else {
								Ftd_hscCod.setForeground(Color.black);	
								getInput = true;
							}
						}
					} else {
						err = ": Tariff doesn't exist";
						Ftd_hscCod.setForeground(Color.red);
						getInput = false;
					}
				}
			} catch (Exception s) {
				// The first matching message is used; when none matches, err keeps its previous
				// text.
				if ("".equals(Ftx_gdsDs3.getText()) || "".equals(Ftd_hscCod.getText()) || "".equals(Ftd_invFcx.getText()) || "".equals(Ftd_supQty.getText()) || "".equals(Ftd_nbrPck.getText()) || "".equals(Ftd_opeWgt.getText()))
					err = ": All fields must be filled";
				else if(Ftd_hscCod.getText().length() != nationalTariffLength)
					err = ": Tariff must be "+nationalTariffLength+" numbers";
				else if(!isValidDouble(Ftd_invFcx.getText())){
					err = ": Customs Value must be a numeric type";
				} else if(!isValidDouble(Ftd_opeWgt.getText())){
					err = ": Weight must be a numeric type";
				}
				getInput = false;
				s.printStackTrace();
			}
		} while(getInput == false);	

		if(getInput){		 	
			//first set the default marks value on doc
			 setFieldDefaults(doc, itmNbr, mrks);
			// The origin chosen in the combo is stored on the item, else the B/L's (index 14); the
			// package code comes from the B/L (index 3). In baggage mode they are "" and "PK".
			String org = Fcx_ctyOrg.getSelectedItem() == null ? "" : Fcx_ctyOrg.getSelectedItem().toString().trim();
			setItmFieldValues(doc, itmNbr, bolPckCod,"".equals(org) ? bolOrg : org, itmGrs_, itmPkg_, itmHsCod,description,itmVal,itmSup1,firstItemForThisBL,pages,bolNbr,itmSupVal1,ext_,nat_, nationalTariffLength);
			// Totals are recomputed over all items after every item, so the header matches the
			// items after each OK.
			calculateTotalAmount();
		}
	}

	/**
	 * Set the ITM values entered in the item frame
	 */
	public void setItmFieldValues(DataSet doc,int itemNbr, String itmPkgCod, String unl_cty, double itmGrs, double itmPck,String itmHsCod,String description,double itmVal,double itmSup1,boolean firstItemForThisBL,int pages,int bolNbr,double itmSupVal1, String ext, String nat,int nationalTariffLength){
		KNumberedSubDataSet itm_sds = (KNumberedSubDataSet)doc.ds("ITM");
		itm_sds.at(itemNbr).ds("normal").ds("PCK").ds("TYP").de("COD").tryToSetContent(itmPkgCod);		
			itm_sds.at(itemNbr).ds("normal").ds("PCK").de("NBR").tryToSetContent(itmPck);		 	
			itm_sds.at(itemNbr).ds("normal").ds("VIT").ds("WGT").de("GRS").tryToSetContent(itmGrs);
		itm_sds.at(itemNbr).ds("normal").ds("VIT").ds("WGT").de("NET").tryToSetContent(itmGrs);
		itm_sds.at(itemNbr).ds("normal").ds("GDS").ds("ORG").de("CTY").tryToSetContent(unl_cty);
		// Get the right HS Code
	    itm_sds.at(itemNbr).ds("normal").ds("TAR").ds("HSC").de("NB1").tryToSetContent(itmHsCod.substring(0, 8));
		itm_sds.at(itemNbr).ds("normal").ds("TAR").ds("HSC").de("NB2").tryToSetContent(itmHsCod.substring(8, nationalTariffLength));
			itm_sds.at(itemNbr).ds("normal").ds("GDS").de("DS3").tryToSetContent(description);
		itm_sds.at(itemNbr).ds("normal").ds("VIT").ds("INV").ds("AMT").de("FCX").setDouble(itmVal);
		itm_sds.at(itemNbr).ds("normal").ds("VIT").ds("INV").ds("CUR").de("COD").tryToSetContent(Var_sadCurCod);
		    KNumberedSubDataSet sds_sup = (KNumberedSubDataSet)itm_sds.at(itemNbr).ds("normal").ds("TAR").ds("SUP");
			DS_Sup sup = (DS_Sup)sds_sup.at(1);
			DS_Sup sup2 = (DS_Sup)sds_sup.at(2);
			sup.de("QTY").tryToSetContent(itmSup1);
			// The second line is written only for a positive value, so 0 leaves any earlier value
			// on that line.
			if(itmSupVal1 > 0){
				sup2.de("QTY").tryToSetContent(itmSupVal1);
			}
		itm_sds.at(itemNbr).ds("normal").ds("TAR").ds("PRC").de("EXT").tryToSetContent(ext);
		itm_sds.at(itemNbr).ds("normal").ds("TAR").ds("PRC").de("NAT").tryToSetContent(nat);
	}
	
	/**
	 * Get Total amount of invoice currency
	 */
	public void calculateTotalAmount(){
		// Sums the invoice amount and package count over all items (numbered from 1) into the
		// header. When an item's amount cannot be read, the exception skips that item's packages
		// too. The header currency is Var_sadCurCod, the one chosen in the last item dialog.
		KNumberedSubDataSet itm_sds = (KNumberedSubDataSet)doc.ds("ITM");
		KNumberedSubDocument item = null;        
		Double itmInvAmt = 0.0;
		Double itmNbrPck = 0.0;
		//get the total items
		for(int i=0;i<itm_sds.countDocuments();i++){
			int nbr = i+1;
			item = itm_sds.at(nbr);            
			try {
				itmInvAmt = itmInvAmt + item.ds("normal").ds("VIT").ds("INV").ds("AMT").de("FCX").getDouble();	            
				itmNbrPck = itmNbrPck + item.ds("normal").ds("PCK").de("NBR").getDouble();
			} catch(Exception e){}
		}

		// set total invoice amount
		doc.ds("VGS").ds("INV").ds("CUR").de("COD").tryToSetContent(Var_sadCurCod);
		doc.ds("VGS").ds("INV").ds("AMT").de("FCX").setDouble(itmInvAmt);
		// set total package
		doc.ds("PTY").ds("NBR").de("PCK").tryToSetContent(itmNbrPck);
	}
	
	/**
	 * Shows or hides the description field
	 * @param ie
	 */
	@Override
	public void itemStateChanged(ItemEvent ie)
	{ 
		// Var_gdsDs3 is the B/L goods description stored by getBol. When an event from
		// listOrManual is a deselection, both branches run and the field ends hidden.
		Object source = ie.getItemSelectable();
		if (source == listOrManual){  
			Ftx_gdsDs3.setVisible(true);
			Ftx_gdsDs3.setText(Var_gdsDs3);			
		}
		if (ie.getStateChange() == ItemEvent.DESELECTED){  
			Ftx_gdsDs3.setVisible(false);
			JPanel_item.repaint();
		}
	}
	
	/**
	 * Plain Double.parseDouble, so "1,5" or "1 000" fail while "1e3" passes; it only chooses the
	 * error message in the item dialog.
	 */
	public static boolean isValidDouble(String nbr){
		try {
            double d = Double.parseDouble(nbr);
        }catch(Exception ex) {
            return false;
        }
        return true;
    }
	
	/**
	 * Parse the amount entered in the given field
	 * @return the amount, 0 if empty or not parsable
	 */
	private Double getTextFieldAmount(JTextField fld_amt)
	{
		// The parse depends on the field's document: TextDocument fields use Double.parseDouble,
		// the others are cast to DecimalDocument and use its DecimalFormat, which stops at the
		// first character it cannot read, so "12abc" gives 12. Null, empty or failed input gives
		// 0.
		Double amtFcx = 0.0;
		String valueText = fld_amt.getText(); 
		if(valueText!=null && !(valueText=valueText.trim()).equals("")){
			try {
				if(fld_amt.getDocument() instanceof TextDocument) {
					amtFcx = Double.parseDouble(valueText.trim());
				} else {
					DecimalFormat format = ((DecimalDocument)fld_amt.getDocument()).getFormat();
					amtFcx = format.parse(valueText).doubleValue();
				}
			}catch(Exception e){}
		}
		return amtFcx;
	}
	
	/**
	 * Shared by the description and tariff fields of each item dialog and reads the current fields
	 * when the event arrives. Leaving the description looks up UN_DSC_HS8 with the text as DSC_COD
	 * for the current time and, when a code comes back, replaces the tariff text with HS8_COD.
	 * Leaving a tariff of full length runs chkTar and updates the supplementary value field and
	 * label.
	 */
	FocusListener focusListener = new FocusListener() {
		@Override
		public void focusGained(FocusEvent e) {}
		@Override
		public void focusLost(FocusEvent e) {
			// Same length rule as in setItmValueFrame: 8 plus the NP property, 8 when it cannot be
			// parsed.
			String prp = GlobalConfigUtilities.getProperty("Client.tar.config.NP");
			int nationalTariffLength = 8;
			try{
				int np = Integer.parseInt(prp);
				nationalTariffLength += np;			
			}catch(Exception ex){
				ex.printStackTrace();
			}			
			if(e.getSource()== Ftx_gdsDs3){
				String dsc = Ftx_gdsDs3.getText();
				if(!"".equals(dsc)) {
					Date wde = new Date(System.currentTimeMillis());
					HTVerifier verifier = ClientHTVerifier.getHTVerifier(doc);
					//Find the HS code return by the HS8 description table using the DSC description code
					Iterator it = verifier.find("UN_DSC_HS8", wde, "HS8_COD", "DSC_COD", dsc);
					//If HS exists
					if(it.hasNext()) {    		
						String hs8 = (String)it.next();
						//Get and check if the HS8 item is not null 
						if(hs8!= null && !"".equals(hs8)){
							Ftd_hscCod.setText(hs8);
						}
					}
					// Close the iterator
					if(it!=null){
						verifier.closeIterator(it);
					}
				}
			}
			if(e.getSource()== Ftd_hscCod){
				// Text of any other length is left alone here and reported at OK. An 8-character
				// code from the description lookup only triggers this check when the length is 8,
				// that is, when NP is 0 or missing.
				if(!"".equals(Ftd_hscCod.getText()) && Ftd_hscCod.getText().length() == nationalTariffLength){
					DataSet tar = chkTar(Ftd_hscCod.getText());					
					if(tar != null) {
						if(tar.de("ERROR").getContent() != null) {
							Ftd_supVal.setEnabled(false);
							Lbl_supVal.setText("Sup. value");
							Lbl_supVal.setForeground(Color.black);
							Ftd_hscCod.setForeground(Color.red);
						} else {
							//check the number of units
							if("1".equals(tar.de("MSG").getContentString())) {
								//enable supplementary
								Ftd_supVal.setEnabled(true);
								Lbl_supVal.setText(tar.de("SUP").getContentString());
								Lbl_supVal.setForeground(Color.red);
								Ftd_hscCod.setForeground(Color.black);
								System.out.println("MSG: 1"+tar.de("SUP").getContentString());
							}else {
								Ftd_supVal.setEnabled(false);
								Lbl_supVal.setText("Sup. value");
								Lbl_supVal.setForeground(Color.black);
								Ftd_hscCod.setForeground(Color.black);
								System.out.println("Color.red");
							}
						} 
					}else {						
						Ftd_supVal.setEnabled(false);
						Lbl_supVal.setText("Sup. value");
						Lbl_supVal.setForeground(Color.black);
						Ftd_hscCod.setForeground(Color.red);
						System.out.println("Color.black");						
					}
					JPanel_item.repaint();
				}
			}
		
		}
    };

	/**
	 * set the general segment fields with B/L values
	 * @param doc
	 * @param bolDatalist
	 */
	public void setGenFieldValues(DataSet doc,ArrayList bolDatalist) {
		//Get all the variables
		String bolExpNam = (String)bolDatalist.get(5);
		// Copies B/L header data into the declaration, filling only fields that are still empty,
		// so with several B/Ls the first B/L's values stay. Indexes follow getBol's list: 5 and 18
		// exporter name and address, 6 and 19 consignee, 8 the built reference, 9 consignee code,
		// 10 to 13 transport, 14 loading country, 15 location, 20 and 21 shipper code and name.
		String bolExpAdd = (String)bolDatalist.get(18);
		String con_cod = (String)bolDatalist.get(0);
		String bolConNam = (String)bolDatalist.get(6);
		String bolConAdd = (String)bolDatalist.get(19);
		String bolConCod = (String)bolDatalist.get(9);
		String sadReference = (String)bolDatalist.get(8);
		String idtTransport = (String)bolDatalist.get(10);
		String natTransport = (String)bolDatalist.get(11);
		String idtBrdTransport = (String)bolDatalist.get(12);
		String brdTransportCod = (String)bolDatalist.get(13);
		String unl_cty = (String)bolDatalist.get(14);
		String gdsLocation = (String)bolDatalist.get(15);
		String genShipCod =(String)bolDatalist.get(20);
		String genShipNam =(String)bolDatalist.get(21);
		String conNamAndAddress= bolConNam+'\n'+bolConAdd;
		// In SD mode the code written to consignee and fiscal parties is the shipper code.
		if (isSD) {
			// Consignor is the simplified declarant
			bolConCod = genShipCod;
		}
		// A loading country equal to the destination country is cleared before it fills the
		// export, flow and trade countries.
		if(unl_cty.equals(doc.ds("normal").ds("GEN").ds("CTY").ds("DES").de("COD").getString("").trim())) {
			unl_cty = "";
		}
		if(isEmpty(doc.ds("normal").ds("CMP").ds("EXP").de("NAM"))) {
			// Exporter name and address are joined on two lines.
			doc.ds("normal").ds("CMP").ds("EXP").de("NAM").tryToSetContent(bolExpNam+'\n'+bolExpAdd);
		}
		// With a consignee code on the B/L, codes go to the consignee and fiscal parties; without
		// one, the joined consignee name and address go to both names.
		if (con_cod != null && !"".equals(con_cod)) {
			// set consignee and fiscal codes
			if(isEmpty(doc.ds("normal").ds("CMP").ds("CON").de("COD")))  {			
				doc.ds("normal").ds("CMP").ds("CON").de("COD").tryToSetContent(bolConCod);			
			}
			if(isEmpty(doc.ds("normal").ds("CMP").ds("FIS").de("COD")))  {			
				doc.ds("normal").ds("CMP").ds("FIS").de("COD").tryToSetContent(bolConCod);			
			}
		} else {// B/L does not have a consignee code
			// set consignee and fiscal names
			if(isEmpty(doc.ds("normal").ds("CMP").ds("CON").de("NAM")))  {
		        doc.ds("normal").ds("CMP").ds("CON").de("NAM").tryToSetContent(conNamAndAddress);
		    }
			if(isEmpty(doc.ds("normal").ds("CMP").ds("FIS").de("NAM")))  {
		        doc.ds("normal").ds("CMP").ds("FIS").de("NAM").tryToSetContent(conNamAndAddress);
		    }
		}
		
		// In SD mode the shipper code also fills an empty consignee code when the B/L had no
		// consignee code.
		if (isSD) {
			if(isEmpty(doc.ds("normal").ds("CMP").ds("CON").de("COD")))  {			
				doc.ds("normal").ds("CMP").ds("CON").de("COD").tryToSetContent(bolConCod);			
			}
		}

		if(isEmpty(doc.ds("normal").ds("DEC").de("COD"))) {
			//Declarant Code	
			doc.ds("normal").ds("DEC").de("COD").tryToSetContent(Pty_decCodNC);	
		}		
		// The reference built in getBol always has 16 characters.
		if(isEmpty(doc.ds("normal").ds("DEC").ds("REF").de("NBR"))) {
			// Declaration reference
			doc.ds("normal").ds("DEC").ds("REF").de("NBR").tryToSetContent(sadReference);						
		}		
		if(isEmpty(doc.ds("normal").ds("TPT").ds("MOT").ds("DPA").de("NAM"))) {
			//Transport Id DPA
	        doc.ds("normal").ds("TPT").ds("MOT").ds("DPA").de("NAM").tryToSetContent(idtTransport);
		}		
		if(isEmpty(doc.ds("normal").ds("TPT").ds("MOT").ds("DPA").de("CTY"))) {
			//National id
			doc.ds("normal").ds("TPT").ds("MOT").ds("DPA").de("CTY").tryToSetContent(natTransport);
		}		
		//Transport id
		if(isEmpty(doc.ds("normal").ds("TPT").ds("MOT").ds("BRD").de("NAM"))) {
			doc.ds("normal").ds("TPT").ds("MOT").ds("BRD").de("NAM").tryToSetContent(idtBrdTransport);			
		}
		if(isEmpty(doc.ds("normal").ds("TPT").ds("MOT").ds("BRD").de("CTY"))) {
			//Transport id
			doc.ds("normal").ds("TPT").ds("MOT").ds("BRD").de("CTY").tryToSetContent(natTransport);	
		}
		//Transport id
		if(isEmpty(doc.ds("normal").ds("TPT").ds("MOT").ds("BRD").de("COD"))) {
			doc.ds("normal").ds("TPT").ds("MOT").ds("BRD").de("COD").tryToSetContent(brdTransportCod);							
		}
		//World Country Code - Export
		if(isEmpty(doc.ds("normal").ds("GEN").ds("CTY").ds("EPT").de("COD"))) {
			doc.ds("normal").ds("GEN").ds("CTY").ds("EPT").de("COD").tryToSetContent(unl_cty);							
		}
		// Flow and trade countries are filled only in SD mode.
		if(isEmpty(doc.ds("normal").ds("GEN").ds("CTY").de("FLT")) && isSD) {
	        //World Country Code - Flow
			doc.ds("normal").ds("GEN").ds("CTY").de("FLT").tryToSetContent(unl_cty);
	   }
		if(isEmpty(doc.ds("normal").ds("GEN").ds("CTY").de("TRD")) && isSD) {
	        //World Country Code - Trade
	        doc.ds("normal").ds("GEN").ds("CTY").de("TRD").tryToSetContent(unl_cty);
		}
        //Loading location
		if(isEmpty(doc.ds("normal").ds("TPT").de("LOC"))) {
				doc.ds("normal").ds("TPT").de("LOC").tryToSetContent(gdsLocation);
		}
	}
	
	/**
	 * Check the manualy entered B/L reference
	 * @param criteria
	 * @param blNbr
	 * @return the error message, null if the B/L can be used
	 */
	public String chkBol(DataSet criteria, int blNbr) {
		// Reads the B/L with middle event 3099 and returns the first failing rule's message, or
		// null. In order: the B/L must exist, its package and weight values (indexes 1 and 2) must
		// be present, the package value must be above 0, type 711 or MAB is refused as master,
		// nature 22 as export, and from the second B/L on the consignee must match.
		TransactionEvent te = doc.applyMiddleEvent(3099, criteria);
		// get the result
		DataSet manifestKeys = te.getResult();
		DocumentRead_Item BolDs = manifestKeys != null ? (DocumentRead_Item)manifestKeys.getContent() : null;

		//No Match found with the manifest reference
		if(manifestKeys==null || BolDs == null || BolDs.getDataSet()== null) {
			String msg = (lng("ERROR: B/L does not exist"));
			return msg;
		}
		DataSet Bols = BolDs.getDataSet();
		ArrayList bol = getBol(Bols);
		//Check if the B/L is validated or not
		if(bol.get(1)!=null && bol.get(2)!=null){
			if(((Double)bol.get(1)).doubleValue()<=0 ){
				String msg = (lng(": ERROR - B/L already written-off"));	
				return msg;
			}
		}else {
			String msg = (lng(": ERROR - B/L not yet validated"));
			return msg;
		}
		//Check if it is a master b/l or not
		String blType = (String)bol.get(16);
		if ("711".equals(blType) || "MAB".equals(blType)) {
			String msg = (lng(": ERROR - This is a Master B/L"));
			return msg;			
		}
		String blNat = (String)bol.get(17);
		if ("22".equals(blNat)) {
			String msg = (lng(": ERROR - This is an export B/L"));
			return msg;
		}
		// if BlNbr> 1 then check consignee
		if (blNbr > 1 && (!isEmpty(doc.ds("normal").ds("CMP").ds("CON").de("NAM")))) {
			String bolConNam ="";
			if (isSD) {
				bolConNam=(String)bol.get(21);
			} else {
				bolConNam=(String)bol.get(6);
			}
			// Only the first line of a stored name and address is compared, trimmed and ignoring
			// case, so "NAME\nADDRESS" is matched against "name".
			String[] sadConNam = doc.ds("normal").ds("CMP").ds("CON").de("NAM").getContentString().split("\n");
			System.out.println("bolConNam "+bolConNam+", sadConNam "+sadConNam[0]);
			if (!bolConNam.trim().equalsIgnoreCase(sadConNam[0].trim())) {
				String msg = (lng(": ERROR - Consignee is different"));
				return msg;
			}
		}
		return null;
	}
	
	/**
	 * Flattens the B/L read result into a 22-entry list whose positions the other methods read by
	 * number, so adding or moving an entry shifts them all. It also sets Var_gdsDs3 to the goods
	 * description for itemStateChanged.
	 */
	public ArrayList getBol(DataSet Bols) {
		// Year and number are joined as text, so an empty part becomes the text "null" before
		// GetNumericFormat turns it into digits.
		String reg_nbr = Bols.ds("GEN").ds("REG").de("YEA").getContent() + "" + Bols.ds("GEN").ds("REG").de("NBR").getContent();
		ArrayList bolDatalist = new ArrayList();

		// Consignee Code
		String con_cod = Bols.ds("BOL").ds("CON").de("COD").getString("").trim();
		bolDatalist.add(con_cod);
		
		double itmRemPgs = Bols.ds("BOL").ds("OPE").de("PKA").getDouble();
		double itmRemGrs = Bols.ds("BOL").ds("OPE").de("WGA").getDouble();				    
        bolDatalist.add(itmRemPgs);
        bolDatalist.add(itmRemGrs);
        
        String itmPkgCod = Bols.ds("BOL").ds("PCK").de("COD").getString("").trim();
		String gdsDcs = Bols.ds("BOL").ds("GDS").de("DSC").getString("").trim();
		String bolExpNam = Bols.ds("BOL").ds("EXP").de("NAM").getString("");
		String bolExpAdd = Bols.ds("BOL").ds("EXP").de("ADD").getString("");
		String bolConNam = Bols.ds("BOL").ds("CON").de("NAM").getString("");			
		String bolConAdd = Bols.ds("BOL").ds("CON").de("ADD").getString("");
		// The consignee name goes in again at index 7 under this variable, which is then reused to
		// build the user reference.
		String sadReference = Bols.ds("BOL").ds("CON").de("NAM").getString("");
		bolDatalist.add(itmPkgCod);
		bolDatalist.add(gdsDcs);
		bolDatalist.add(bolExpNam);
		bolDatalist.add(bolConNam);
		bolDatalist.add(sadReference);
		String ssadUsrRef="";

		// reference built from the consignee initials, the B/L reference and the registration
		char seperator = ' ';
		String ConName=sadReference;
		int dot=ConName.lastIndexOf(seperator);

		String lastName= ConName.substring(dot+1);
		sadReference=sadReference.substring(0,1);
		sadReference = sadReference + lastName.substring(0,1);
		sadReference = sadReference + Bols.ds("IDE").de("REF").getString("");
		sadReference = GetNumericFormat(sadReference,10);
		reg_nbr = GetNumericFormat(reg_nbr,6);
		ssadUsrRef = reg_nbr+""+sadReference;
		int l = ssadUsrRef.length();
		// An odd length gets a leading zero, so 17 characters become 18 and are then cut to 16;
		// since both parts are padded to at least 16 in total, the result always has 16.
		if ((l>0) &&((l%2)==1) )
		ssadUsrRef= "0"+ssadUsrRef;
		// Anything longer than 16 characters keeps its first 16.
		if(ssadUsrRef.length()>16)
			ssadUsrRef = ssadUsrRef.substring(0,16);
		System.out.println("-----------  ArrayList SSADReference: " + ssadUsrRef);
		bolDatalist.add(ssadUsrRef);
		String bolConCod = Bols.ds("BOL").ds("CON").de("COD").getString("").trim();		
		String idtTransport = Bols.ds("GEN").ds("TPT").de("NAM").getString("");
		String natTransport = Bols.ds("GEN").ds("TPT").ds("NAT").de("COD").getString("");
		String idtBrdTransport = Bols.ds("GEN").ds("TPT").de("NAM").getString("");
		String brdTransportCod = Bols.ds("GEN").ds("TPT").ds("MOT").de("COD").getString("");
		
		// The loading code must have at least 2 characters; a shorter one throws
		// StringIndexOutOfBoundsException.
		String unl_cty = Bols.ds("BOL").ds("LOD").de("COD").getString("").substring(0,2);
		String gdsLocation = Bols.ds("BOL").ds("OPE").ds("LOC").de("COD").getString("");
		String blType = Bols.ds("BOL").ds("TYP").de("COD").getString("").trim();
		String blNat = Bols.ds("BOL").de("NAT").getString("").trim();
		String genShipCod =Bols.ds("GEN").ds("SHI").de("COD").getString("");
		String genShipNam =Bols.ds("GEN").ds("SHI").de("NAM").getString("");
		Var_gdsDs3 = Bols.ds("BOL").ds("GDS").de("DSC").getString("");
		// add the extracted data to arraylist
		bolDatalist.add(bolConCod);
		bolDatalist.add(idtTransport);
		bolDatalist.add(natTransport);
		bolDatalist.add(idtBrdTransport);
		bolDatalist.add(brdTransportCod);
		bolDatalist.add(unl_cty);
		bolDatalist.add(gdsLocation);
		bolDatalist.add(blType);
		bolDatalist.add(blNat);
		bolDatalist.add(bolExpAdd);
		bolDatalist.add(bolConAdd);
		bolDatalist.add(genShipCod);
		bolDatalist.add(genShipNam);
		return bolDatalist;
	}
	
	/**
	 * Create the JPanel of the general segment
	 * 
	 * @param office
	 * @param typDec
	 * @param manRef
	 * @param nbrOfBLs
	 * @param locationCbx
	 * @return addPanel
	 */
	private JPanel createGeneralSegmentJPanel(KComboBox office,KComboBox typDec,JTextField manRef,JTextField nbrOfBLs,KComboBox locationCbx) {
		// Lays out the general dialog from the given widgets and prefills the number of B/Ls with
		// the count of distinct non-empty item references, so a declaration whose items come from
		// 2 B/Ls suggests 2. apply shows this same panel on every retry.
		GridBagLayout gridbag = new GridBagLayout();
		// Construct the panel to hold the widgets
		JPanel addPanel = new JPanel(gridbag);
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(10,10,10,10);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;// left column			
		c.gridy = 0;// first row
		JLabel label1 = new JLabel(lng("Office code"),JLabel.LEFT);
		gridbag.setConstraints(label1, c);
		c.gridx = 1;// right column			
		c.gridy = 0;// first row
		gridbag.setConstraints(office, c);			
		c.gridx = 0;// left column			
		c.gridy = 1;// second row
        JLabel label2 = new JLabel(lng("Type SAD"),JLabel.LEFT);
        gridbag.setConstraints(label2, c);
		c.gridx = 1;// right column			
		c.gridy = 1;// second row
		gridbag.setConstraints(typDec, c);
		c.gridx = 0;// left column			
		c.gridy = 2;// third row
		JLabel label3 = new JLabel(lng("Manifest nbr"),JLabel.LEFT);
		gridbag.setConstraints(label3, c);		
		c.gridx = 1;// right column			
		c.gridy = 2;// third row
		gridbag.setConstraints(manRef, c);
		c.gridx = 0;
		c.gridy = 3;
		JLabel label4 = new JLabel(lng("Location code"),JLabel.LEFT);
		gridbag.setConstraints(label4, c);	
		c.gridx = 1;
		c.gridy = 3;
		gridbag.setConstraints(locationCbx, c);
		c.gridx = 0;
		JLabel label5 = new JLabel(lng("Number of B/Ls"),JLabel.LEFT);
        gridbag.setConstraints(label5, c);
        c.gridx = 1;
        gridbag.setConstraints(nbrOfBLs, c);
        addPanel.add(label1);
		addPanel.add(label2);
		addPanel.add(label3);
	    addPanel.add(office);
	    addPanel.add(typDec);
	    addPanel.add(manRef);
        //Number of Bills
        addPanel.add(nbrOfBLs);
        addPanel.add(label5);
        // get the number of bols
        DataSet bolCountData = getListBols();
        int countBols = bolCountData.de("COUNT").getInt(0);
        if(countBols > 0){
        	nbrOfBLs.setText(""+countBols);	
        }
        return addPanel;
	}
	
	/**
	 * get the user SSAD permission with regard the setting, this 
	 * permission should previously set by administrator in tab for
	 * each user.
	 */
	private boolean getUserSADPermission(){
		// Sends the user id with middle event 4125 and reads four settings from the result. Access
		// is granted when the owner setting is empty, or when PERMIT_SSAD parses to 1; a
		// non-numeric permit counts as 0 and denies access. The office and location defaults are
		// stored as a side effect.
		boolean isALLOW_SSAD = false;
		String ssadpermit="";
		int permissionType = 0;
		DataSet user = new DataSet();
		user.tryToSetContent(DesktopMain.getUserId());
		TransactionEvent te = doc.applyMiddleEvent(4125, user);
		DataSet result = te.getResult();
		Pty_cuoCod_default = getSSADUserOwnerPropertyUtil(result, "OFFICE_SSAD");
		Pty_locCod_default = getSSADUserOwnerPropertyUtil(result,"LOCATION_SSAD");
		ssadpermit = getSSADUserOwnerPropertyUtil(result,"PERMIT_SSAD");
		//owner is referenced
		Pty_userOwner = getSSADUserOwnerPropertyUtil(result,"Owner declarant");
		
		//get permit value
		try{
			permissionType = Integer.parseInt(ssadpermit);
		}catch(Exception e){}

		//if owner empty then always true
		if("".equals(Pty_userOwner)) {
		    isALLOW_SSAD = true;
			//check the permission type for allow or deny Ssad
        } else if(permissionType == 1){
        	isALLOW_SSAD = true;
        } else { // not allowed
		    isALLOW_SSAD = false;
		}
		return isALLOW_SSAD;
	}
	/**
	 * get property value for user owner ID if exists else default value
	 * @param result
	 * @param default_
	 * @param prop
	 * @return prop_ default or the property value
	 */
	private String getSSADUserOwnerPropertyUtil(DataSet result,String default_,String prop) {
		// Reads a field of the result as text, "" when it has no content; the default is used only
		// when the read throws, e.g. for a null result.
		String prop_ = "";
		try { 
				prop_ = result.de(prop).getString("");
		} catch(Exception s) {
			DebugOutput.print("******* R_NewGetBol.getSSADUserOwnerPropertyUtil Exception while retrieving user owner property "+prop);
			prop_ = default_;
		}
		return prop_;
	}
	
	/**
	 * The two-argument form uses "" as default.
	 */
	private String getSSADUserOwnerPropertyUtil(DataSet result,String prop) {
		return getSSADUserOwnerPropertyUtil(result,"",prop);
	}
	
	/**
	 * Builds every combo and the manifest and B/L count fields anew on each apply call, so
	 * selections from an earlier run are lost. Each combo gets a lookup format from the dictionary
	 * and a historized table from the document, and setComboBoxModel picks the model from the
	 * format's column count.
	 */
	private void loadComboBoxes(){
		//General
		Fcx_cuoCod = new KComboBox();
		Fcx_cuoCod.setBackground(Color.white);
	   	KLookupModel lookupModel = FormatDictionary.getInstance().getLookupFormat("CUO_CODNAM");
		DefaultHistorizeModel historize = doc.htI18n("UN_CUO_TAB",0);
		int maxLen = lookupModel.getFieldLength();
		setComboBoxModel(Fcx_cuoCod, null, historize, lookupModel, maxLen);

		//Declaration Type
		Fcx_decTyp = new KComboBox();        
		Fcx_decTyp.setBackground(Color.white);
		lookupModel = FormatDictionary.getInstance().getLookupFormat("MOD_CODNAM");
		historize = doc.htI18n("UN_MOD_TAB",0);
		maxLen = lookupModel.getFieldLength();
		setComboBoxModel(Fcx_decTyp, null, historize, lookupModel, maxLen);        
		//Location
		Fcx_locCod = new KComboBox();        
		Fcx_locCod.setBackground(Color.white);
		lookupModel = FormatDictionary.getInstance().getLookupFormat("SHD_CODNAM");
		historize = doc.htI18n("UNA_SHD_TAB",0);
		maxLen = lookupModel.getFieldLength();
		setComboBoxModel(Fcx_locCod, null, historize, lookupModel, maxLen);
		//item tab
		//Currency
		Fcx_curCod = new KComboBox();
		Fcx_curCod.setBackground(Color.white);
		lookupModel = FormatDictionary.getInstance().getLookupFormat("CUR_CODNAM");
		historize = doc.htI18n("UN_CUR_TAB",0);
		maxLen = lookupModel.getFieldLength();
		setComboBoxModel(Fcx_curCod, null, historize, lookupModel, maxLen);
		
		// Procedure
		Fcx_cp3Cod = new KComboBox();
		Fcx_cp3Cod.setBackground(Color.white);
		// Unlike the others, this combo passes an inline format string rather than a named
		// dictionary format.
		lookupModel = FormatDictionary.getInstance().getLookupFormat("CP3_COD [UX3] * 75; CP3_DSC 250;");
		historize = doc.htI18n("UN_CP3_TAB",0);
		maxLen = lookupModel.getFieldLength();
		setComboBoxModel(Fcx_cp3Cod, null, historize, lookupModel, maxLen);

		// Procedure ext
		Fcx_cp4Cod = new KComboBox();
		Fcx_cp4Cod.setBackground(Color.white);
		lookupModel = FormatDictionary.getInstance().getLookupFormat("CP4_CODNAM");
		historize = doc.htI18n("UN_CP4_TAB",0);
		maxLen = lookupModel.getFieldLength();
		setComboBoxModel(Fcx_cp4Cod, null, historize, lookupModel, maxLen);

		//Origin
		Fcx_ctyOrg = new KComboBox();
		Fcx_ctyOrg.setBackground(Color.white);
		lookupModel = FormatDictionary.getInstance().getLookupFormat("CTY_CODNAM");
		historize = doc.htI18n("UN_CTY_TAB",0);
		maxLen = lookupModel.getFieldLength();
		setComboBoxModel(Fcx_ctyOrg, null, historize, lookupModel, maxLen);
				
		//setup text fields
		Ftd_ideMan = new JTextField(17);
        TextPatternFormatter format1 = new TextPatternFormatter("X17");
        Ftd_ideMan.setDocument(new TextDocument(format1));
		
        Ftd_nbrBol = new JTextField(3);
		TextPatternFormatter format= new TextPatternFormatter("N1");
		Ftd_nbrBol.setDocument(new TextDocument(format));
		
	}
	
	/**
	 * Fills the general dialog: stored office or else the user's default office, stored type or
	 * else the configured default type (written into the document first), stored manifest or else
	 * the current year and a space, stored location or else the user's default location.
	 */
	private void initGenFields() {
		System.out.println("R_NewGetBol - Pty_decTypNC"+Pty_decTypNC);
		// Pty_cuoCod_default will be the default one
		if ("".equals(doc.ds("IDE").ds("CUO").de("COD").getString("").trim())) {
			Fcx_cuoCod.setSelectedItem(Pty_cuoCod_default);	
		}else{
			Fcx_cuoCod.setSelectedItem(doc.ds("IDE").ds("CUO").de("COD").getString("").trim());
		}
		if ("".equals(doc.ds("IDE").ds("TYP").de("SAD").getString("").trim())) {
			// The default type is written into the document, not only into the combo, so
			// setBaggage and the checks in apply see it.
			doc.ds("IDE").ds("TYP").de("SAD").tryToSetContent(Pty_decTypNC);	
		}
		//set default declaration value
		Fcx_decTyp.setSelectedItem(doc.ds("IDE").ds("TYP").de("SAD").getString("").trim());
        
		Calendar now = Calendar.getInstance();
		if ("".equals(doc.ds("IDE").de("MAN").getString("").trim())) {
			Ftd_ideMan.setText(new Integer(now.get(Calendar.YEAR))+" ");
		}else{
			Ftd_ideMan.setText(doc.ds("IDE").de("MAN").getString("").trim());
		}
		//set the default location
		if ("".equals(doc.ds("TPT").de("LOC").getString("").trim())) {
			Fcx_locCod.setSelectedItem(Pty_locCod_default);	
		} else {
			Fcx_locCod.setSelectedItem(doc.ds("TPT").de("LOC").getString("").trim());
		}
		
	}
	/**
	 * Set the mandatory properties
	 */
	private void initProp() {
		//Global properties
		String awCfgCurCod = getSSADPropertyUtil("","Client.AW.CurrencyCode");
		//Non commercial working mode		
		Pty_curCodNC = getSSADPropertyUtil(awCfgCurCod,"Client.config.NonCommercial.CUR");
		// Each property falls back to its default only when the read throws; the non-commercial
		// currency falls back to Client.AW.CurrencyCode in that case.
		Pty_decTypBG = getSSADPropertyUtil("","Client.config.NonCommercial.BAGGAGE");
		Pty_decTypNC = getSSADPropertyUtil("","Client.config.NonCommercial.typSAD");
		Pty_decTypSD = getSSADPropertyUtil("","Client.config.NonCommercial.SD");
		Pty_cp4CodNC = getSSADPropertyUtil("","Client.config.NonCommercial.CPC4.default");
		Pty_cp3CodNC = getSSADPropertyUtil("","Client.config.NonCommercial.CPC3.default");
		Pty_decCodNC = getSSADPropertyUtil("","Client.config.NonCommercial.DEC");
		// isSD below reads the type stored in the document when the rule starts; it is read again
		// once the general dialog has set the type.
		Pty_typPrcNC = getSSADPropertyUtil("","Client.config.NonCommercial.typPRC");
		// if Simplify declaration flag ON
		isSD = doc.ds("IDE").ds("TYP").de("SAD").getString("").trim().equals(Pty_decTypSD);
	}
	
	/**
	 * Same pattern as getSSADUserOwnerPropertyUtil against the global configuration; whatever
	 * getProperty returns, null included, is passed on.
	 */
	private String getSSADPropertyUtil(String default_,String prop) {
		String prop_ = "";
		try { 
				prop_ = GlobalConfigUtilities.getProperty(prop);
		} catch(Exception s) {
			DebugOutput.print("******* R_GetBol Exception while retrieving property "+prop);
			prop_ = default_;
		}
		return prop_;
	}

	/**
	 * With more than one lookup column the combo gets a table-view popup whose width and column
	 * widths come from the lookup format; with one column it gets a plain historized model.
	 * Without a historized table the combo holds one entry: the data field's content or n/a.
	 */
	private void setComboBoxModel(KComboBox comboBox,DataField data,DefaultHistorizeModel historize, KLookupModel lookupModel,int maxLen)
	{
		if (lookupModel.size()>1) {
			if (historize==null) {
				String[] str = new String[1];
				if (data.getContent()!=null)
					str[0] = data.getContent().toString();
				else
					str[0] = "n/a";
				ComboBoxModel model = new DefaultComboBoxModel(str);
				comboBox.setModel(model);
			} else {
				ComboBoxModel model = new HistorizeComboBoxTableViewModel(historize, lookupModel);
				comboBox.setModel(model);  
				comboBox.setPreferredPopupSize(new Dimension(lookupModel.getWidth(),100));     
				for (int i=0; i<lookupModel.size(); i++) {
					comboBox.setRangeAt(i, lookupModel.getColWidth(i), lookupModel.getColWidth(i));   //this is how I set up widths of the columns
				}
                comboBox.setTableViewInPopup(true);
			}
		} else {
			if (historize==null) {
				String[] str = new String[1];
				if (data.getContent()!=null)
					str[0] = data.getContent().toString();
				else
					str[0] = "n/a";
				comboBox.setModel(new DefaultComboBoxModel(str));
			} else {
				HistorizeComboBoxTableViewModel model = new HistorizeComboBoxTableViewModel(historize, lookupModel);
				comboBox.setModel(model);
			}
		}
	}
	
	/**
	 * Messages are resolved in the un.asybrk bundle.
	 */
	private static String lng(String property) {
		 return IntlObj.createMessage("un.asybrk", property);
	}
	
	public static boolean isEmpty(DataField df)
	{
		// Null content is empty; text is empty when blank after trimming, so "  " counts as empty;
		// any other non-null content, such as the number 0 or false, counts as filled.
		boolean empty = true;
		if (df.getContent()!=null && df.getContent() instanceof String) {
			if (df.getString("").trim().length()!=0)
				empty = false;
		} else if (df.getContent()!=null) {
			empty = false;
		}
		return empty;
	}
	
	protected String GetNumericFormat(String input, int format){
		// Turns text into digits: after upper-casing, each character is replaced by
		// Character.getNumericValue, so digits stay themselves and letters A to Z become 10 to 35,
		// e.g. "AB12" gives "101112". A character with no numeric value, such as a space, adds
		// "-1". The result is left-padded with zeros to the format length but never cut.
		input=input.toUpperCase();
		String output="";
		if(!"".equals(input)) {
			char[] inputChars = input.toCharArray();
			int[] inputCharsToInt = new int[inputChars.length];
			for (int i=0;i<inputChars.length;i++) {
				Character c = new Character(inputChars[i]);
				int unicodevalue = Character.getNumericValue(c.charValue());
				if ((unicodevalue>=0x30) && (unicodevalue<=0x39)) {
					inputCharsToInt[i] = new Integer(inputChars[i]);
				} else {
        			inputCharsToInt[i] = unicodevalue;
				}
			}
			
			//recreate the numeric reference based on int array
			for (int i=0;i<inputCharsToInt.length;i++) {
				output = output + inputCharsToInt[i];
			}

			// left pad with zeros up to the format length
			int difflength = format - output.length();
			if(difflength > 0 ) {
				for (int i=0;i<difflength;i++) {
					output = 0+output;
				}
			}
		}else{
			// Empty input gives format zeros, e.g. "000000" for 6.
			for(int i=0;i<format;i++){
				output = 0+output;
			}
		}
		return output;
	}
	
	/**
	 * Looks up a tariff with middle event 1030 and returns a DataSet that is never null: ERROR
	 * holds a message on failure, MSG is "1" when the tariff has a UM2 unit and "0" otherwise, and
	 * SUP holds the unit description from UN_UOM_TAB. The first 6 digits form HS6_COD and digits 7
	 * and 8 TAR_PR1, so the text needs at least 8 characters; the date is the declaration's
	 * PTY.WDE.
	 */
	private DataSet chkTar(String tar){
        //Out of a tariff code get:
        // the units
        //Check if the code is valid
        DataSet result = new DataSet();

        result.add("MSG");
        result.add("ERROR");

        result.add("SUP");

        String np = GlobalConfigUtilities.getProperty("Client.tar.config.NP");
        // A missing NP property is reported as a configuration error before any lookup.
        if(np==null) {
            String msg = ": " + lng("Configuration is not set correclty.");
            result.de("ERROR").tryToSetContent(msg);
            return result;
        }
        // get the values corresponding to tariff key to get the tariff from the data base
        DataSet source = new DataSet();
        source.add("HS6_COD");
        source.add("TAR_PR1");
        source.de("HS6_COD").tryToSetContent(tar.substring(0, 6));
        source.de("TAR_PR1").tryToSetContent(tar.substring(6, 8));
        source.add("DAT");
        source.de("DAT").tryToSetContent(doc.ds("PTY").de("WDE").getContent());
        source.add("TAR_PR2");
        // TAR_PR2 is null when NP is "0" and "00" for any other value.
        if("0".equals(np)) {
            source.de("TAR_PR2").tryToSetContent(null);
        }else{
            source.de("TAR_PR2").tryToSetContent("00");
        }

        TransactionEvent te = doc.applyMiddleEvent(1030, source);
        //Check exceptions
        //Check also missing values in the public data base
        if (te.getException() == null && te.getResult() != null) {
        	// A result without a DSC field is treated as an unknown code.
        	if(te.getResult().de("DSC") == null){
            	String msg = ": "+lng("ERROR: HS code incorrect");
            	result.de("ERROR").tryToSetContent(msg);
                return result;
            }

            DataSet res = te.getResult();
            if (!"".equals(res.de("UM2").getString("").trim())) {
                // just to make visible that there is no error
                // but unit found
                result.de("ERROR").tryToSetContent(null);
                result.de("MSG").tryToSetContent("1");
                String uomTab = "UN_UOM_TAB";
                String um2 = res.de("UM2").getString("").trim();
                Date wde = new Date(System.currentTimeMillis());
                HTVerifier verifier = ClientHTVerifier.getHTVerifier(doc);

                Iterator it = verifier.find(uomTab, wde, "UOM_DSC", "UOM_COD", um2);

                //If UOM code exists
                if(it.hasNext()) {
                    String uom = (String)it.next();
                    // the unit description must not exceed 10 characters
                    if(uom!= null && !"".equals(uom))
                    {
                        // A description of 10 characters or more keeps its first 10.
                        if(uom.length() >= 10)
                        {
                            result.de("SUP").tryToSetContent(uom.substring(0, 10));
                        } else
                        {
                            result.de("SUP").tryToSetContent(uom);
                        }
                    }
                }
                // close iterator
                if(it != null) {
                    verifier.closeIterator(it);
                }
            } else {
                result.de("ERROR").tryToSetContent(null);
                result.de("MSG").tryToSetContent("0");
            }
        } else {
            String msg = ": "+lng("Server exception in rule R_ChkTar");
            result.de("ERROR").tryToSetContent(msg);
        }
        //Return the dataset
        return result;
    }

	/**
	 * Rounds to 2 places through Math.round, halves going up, e.g. 33.333 gives 33.33 and 0.125
	 * gives 0.13; used for the B/L weight split.
	 */
	public static double roundMe(double longNbr){
		return Math.round(longNbr * 100.0) / 100.0;
	}
	
	/**
	 * Always scales to two places with ROUND_HALF_UP.
	 */
	public static BigDecimal roundMe(BigDecimal nbr,int plc) {
		BigDecimal bd = nbr;
		bd = bd.setScale(2,BigDecimal.ROUND_HALF_UP);
		return bd;
	}
	
	/**
	 * new BigDecimal(double) keeps the exact binary value, so 2.675, stored slightly below, gives
	 * 2.67 rather than 2.68.
	 */
	public static double roundMe(double nbr,int plc){
		BigDecimal bd = new BigDecimal(nbr);
		bd = bd.setScale(2,BigDecimal.ROUND_HALF_UP);
		nbr = bd.doubleValue();
		return nbr;
	}

	/**
	 * Forms for itmTot items are 1 + ceil((itmTot - 1) / 3): 1 item needs 1 form, 2 to 4 need 2, 5
	 * to 7 need 3.
	 */
	private int calculateNbrFromTot(int itmTot) {
		return
		(
			new Double
			(
				Math.ceil ((0.0D+new Double(itmTot - 1) )/3 )
			)
		).intValue()+1;			
	}
	/**
	 * Sets the item's marks, then enables, disables or clears its fields by the flow from
	 * sadUtil.getSADFlow and the .AW.Itm properties: a property equal to "P" disables and clears
	 * the field, any other value enables it. Flow 0 clears the price labels and V.M. field and
	 * locks adjustment and price; flow 1 sets the labels and adjustment to 1. Other flows skip
	 * both blocks. Container fields, VIT lines and the single-B/L link follow for every flow.
	 */
	public void setFieldDefaults(D_asysad doc,int itmNbr,String mrks){
		((KNumberedSubDataSet) doc.ds("ITM")).at(itmNbr).ds("PCK").ds("MRK").de("MK1").tryToSetContent(mrks);
		((KNumberedSubDataSet) doc.ds("ITM")).at(itmNbr).ds("PCK").ds("MRK").de("MK1").changeOriginalContent();
		
		
		// MK1 is set before the property checks, so when .AW.ItmPckMrkMk1 is "P" the marks just
		// written are cleared again.
		int typ = sadUtil.getSADFlow(doc);				
		if(typ == 0){
			// label for item value
			DS_Itm itm1 = (DS_Itm)((KNumberedSubDataSet) doc.ds("ITM")).at(itmNbr);
			itm1.ds("LBL").de("PRI").setString("");
			itm1.ds("LBL").de("VTM").setString("");
			itm1.ds("LBL").de("VMC").setString("");
			itm1.ds("LBL").de("ADJ").setString("");						
			itm1.ds("LBL").changeOriginalContent();
			itm1.ds("TAR").de("VTM").setEnabled(false);
			itm1.ds("TAR").de("VTM").setString("");
			itm1.ds("TAR").de("VTM").changeOriginalContent();
			
			// .AW.GdsOrgCrg is read only in flow 0; flow 1 always disables that field.
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.GdsOrgCrg"))){
				itm1.ds("GDS").ds("ORG").de("CRG").setEnabled(false);
				itm1.ds("GDS").ds("ORG").de("CRG").setString("");
				itm1.ds("GDS").ds("ORG").de("CRG").changeOriginalContent();
			}else{
				itm1.ds("GDS").ds("ORG").de("CRG").setEnabled(true);
			}

			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmTxtRsv"))){
				itm1.ds("TXT").de("RSV").setEnabled(false);
				itm1.ds("TXT").de("RSV").setString("");
				itm1.ds("TXT").de("RSV").changeOriginalContent();
			}else{
				itm1.ds("TXT").de("RSV").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmTarPrcNat"))){
				itm1.ds("TAR").ds("PRC").de("NAT").setEnabled(false);
				itm1.ds("TAR").ds("PRC").de("NAT").setString("");
				itm1.ds("TAR").ds("PRC").de("NAT").changeOriginalContent();
			}else{
				itm1.ds("TAR").ds("PRC").de("NAT").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmPckTypCod"))){
				itm1.ds("PCK").ds("TYP").de("COD").setEnabled(false);
				itm1.ds("PCK").ds("TYP").de("COD").setString("");
				itm1.ds("PCK").ds("TYP").de("COD").changeOriginalContent();
			}else{
				itm1.ds("PCK").ds("TYP").de("COD").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmTxtFre"))){
				itm1.ds("TXT").de("FRE").setEnabled(false);
				itm1.ds("TXT").de("FRE").setString("");
				itm1.ds("TXT").de("FRE").changeOriginalContent();
			}else{
				itm1.ds("TXT").de("FRE").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmTarQuo"))){
				itm1.ds("TAR").de("QUO").setEnabled(false);
				itm1.ds("TAR").de("QUO").setString("");
				itm1.ds("TAR").de("QUO").changeOriginalContent();
			}else{
				itm1.ds("TAR").de("QUO").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmLnkTpt"))){
				itm1.ds("LNK").de("TPT").setEnabled(false);
				itm1.ds("LNK").de("TPT").setString("");
				itm1.ds("LNK").de("TPT").changeOriginalContent();
			}else{
				itm1.ds("LNK").de("TPT").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmVitWgtNet"))){
				itm1.ds("VIT").ds("WGT").de("NET").setEnabled(false);
				itm1.ds("VIT").ds("WGT").de("NET").tryToSetContent(null);
				itm1.ds("VIT").ds("WGT").de("NET").changeOriginalContent();
			}else{
				itm1.ds("VIT").ds("WGT").de("NET").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmGdsDsc"))){
				itm1.ds("GDS").de("DSC").setEnabled(false);
				itm1.ds("GDS").de("DSC").setString("");
				itm1.ds("GDS").de("DSC").changeOriginalContent();
			}else{
				itm1.ds("GDS").de("DSC").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmGdsDsc3"))){
				itm1.ds("GDS").de("DS3").setEnabled(false);
				itm1.ds("GDS").de("DS3").setString("");
				itm1.ds("GDS").de("DS3").changeOriginalContent();
			}else{
				itm1.ds("GDS").de("DS3").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmVitWgtGrs"))){
				itm1.ds("VIT").ds("WGT").de("GRS").setEnabled(false);
				itm1.ds("VIT").ds("WGT").de("GRS").tryToSetContent(null);
				itm1.ds("VIT").ds("WGT").de("GRS").changeOriginalContent();
			}else{
				itm1.ds("VIT").ds("WGT").de("GRS").setEnabled(true);
			}
			
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmTarPrf"))){
				itm1.ds("TAR").de("PRF").setEnabled(false);
				itm1.ds("TAR").de("PRF").setString("");
				itm1.ds("TAR").de("PRF").changeOriginalContent();
			}else{
				itm1.ds("TAR").de("PRF").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmLicAmtVal"))){
				itm1.ds("LIC").ds("AMT").de("VAL").setEnabled(false);
				itm1.ds("LIC").ds("AMT").de("VAL").tryToSetContent(null);
				itm1.ds("LIC").ds("AMT").de("VAL").changeOriginalContent();
			}else{
				itm1.ds("LIC").ds("AMT").de("VAL").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmLicAmtQty"))){
				itm1.ds("LIC").ds("AMT").de("QTY").setEnabled(false);
				itm1.ds("LIC").ds("AMT").de("QTY").tryToSetContent(null);
				itm1.ds("LIC").ds("AMT").de("QTY").changeOriginalContent();
			}else{
				itm1.ds("LIC").ds("AMT").de("QTY").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmLicCod"))){
				itm1.ds("LIC").de("COD").setEnabled(false);
				itm1.ds("LIC").de("COD").setString("");
				itm1.ds("LIC").de("COD").changeOriginalContent();
			}else{
				itm1.ds("LIC").de("COD").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmGdsCtnCt4"))){
				itm1.ds("GDS").ds("CTN").de("CT4").setEnabled(false);
				itm1.ds("GDS").ds("CTN").de("CT4").setString("");
				itm1.ds("GDS").ds("CTN").de("CT4").changeOriginalContent();
			}else{
				itm1.ds("GDS").ds("CTN").de("CT4").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmGdsCtnCt3"))){
				itm1.ds("GDS").ds("CTN").de("CT3").setEnabled(false);
				itm1.ds("GDS").ds("CTN").de("CT3").setString("");
				itm1.ds("GDS").ds("CTN").de("CT3").changeOriginalContent();
			}else{
				itm1.ds("GDS").ds("CTN").de("CT3").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmGdsCtnCt2"))){
				itm1.ds("GDS").ds("CTN").de("CT2").setEnabled(false);
				itm1.ds("GDS").ds("CTN").de("CT2").setString("");
				itm1.ds("GDS").ds("CTN").de("CT2").changeOriginalContent();
			}else{
				itm1.ds("GDS").ds("CTN").de("CT2").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmGdsCtnCt1"))){
				itm1.ds("GDS").ds("CTN").de("CT1").setEnabled(false);
				itm1.ds("GDS").ds("CTN").de("CT1").setString("");
				itm1.ds("GDS").ds("CTN").de("CT1").changeOriginalContent();
			}else{
				itm1.ds("GDS").ds("CTN").de("CT1").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmPckNbr"))){
				itm1.ds("PCK").de("NBR").setEnabled(false);
				itm1.ds("PCK").de("NBR").tryToSetContent(null);
				itm1.ds("PCK").de("NBR").changeOriginalContent();
			}else{
				itm1.ds("PCK").de("NBR").setEnabled(true);
			}

			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmTarHscNb5"))){
				itm1.ds("TAR").ds("HSC").de("NB5").setEnabled(false);
				itm1.ds("TAR").ds("HSC").de("NB5").setString("");
				itm1.ds("TAR").ds("HSC").de("NB5").changeOriginalContent();
			}else{
				itm1.ds("TAR").ds("HSC").de("NB5").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmTarHscNb2"))){
				itm1.ds("TAR").ds("HSC").de("NB2").setEnabled(false);
				itm1.ds("TAR").ds("HSC").de("NB2").tryToSetContent(null);
				itm1.ds("TAR").ds("HSC").de("NB2").changeOriginalContent();
			}else{
				itm1.ds("TAR").ds("HSC").de("NB2").setEnabled(true);
			}

			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmPckMrkMk2"))){
				itm1.ds("PCK").ds("MRK").de("MK2").setEnabled(false);
				itm1.ds("PCK").ds("MRK").de("MK2").setString("");
				itm1.ds("PCK").ds("MRK").de("MK2").changeOriginalContent();
			}else{
				itm1.ds("PCK").ds("MRK").de("MK2").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmPckMrkMk1"))){
				itm1.ds("PCK").ds("MRK").de("MK1").setEnabled(false);
				itm1.ds("PCK").ds("MRK").de("MK1").setString("");
				itm1.ds("PCK").ds("MRK").de("MK1").changeOriginalContent();
			}else{
				itm1.ds("PCK").ds("MRK").de("MK1").setEnabled(true);
			}
			// Flow 0 always empties and locks adjustment and item price, whatever the properties
			// say.
			itm1.ds("VIT").de("ADJ").tryToSetContent(null);
			itm1.ds("VIT").de("ADJ").changeOriginalContent();
			itm1.ds("VIT").de("ADJ").setEnabled(false);
			itm1.ds("TAR").de("PRI").tryToSetContent(null);
			itm1.ds("TAR").de("PRI").changeOriginalContent();
			itm1.ds("TAR").de("PRI").setEnabled(false);
		}
		else if(typ == 1){
			//item labels
			DS_Itm itm1 = (DS_Itm)((KNumberedSubDataSet) doc.ds("ITM")).at(itmNbr);
			itm1.ds("LBL").de("PRI").setString(lng("42 Item Price"));
			itm1.ds("LBL").de("VTM").setString(lng("43 V.M."));
			itm1.ds("LBL").de("VMC").setString(lng("code"));
			itm1.ds("LBL").de("ADJ").setString(lng("45 Adjustment"));
			itm1.ds("LBL").changeOriginalContent();
			itm1.ds("GDS").ds("ORG").de("CRG").setEnabled(false);
			
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmTxtRsv"))){
				itm1.ds("TXT").de("RSV").setEnabled(false);
				itm1.ds("TXT").de("RSV").setString("");
				itm1.ds("TXT").de("RSV").changeOriginalContent();
			}else{
				itm1.ds("TXT").de("RSV").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmLnkTpt"))){
				itm1.ds("LNK").de("TPT").setEnabled(false);
				itm1.ds("LNK").de("TPT").setString("");
				itm1.ds("LNK").de("TPT").changeOriginalContent();
			}else{
				itm1.ds("LNK").de("TPT").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmTarPrcNat"))){
				itm1.ds("TAR").ds("PRC").de("NAT").setEnabled(false);
				itm1.ds("TAR").ds("PRC").de("NAT").tryToSetContent(null);
				itm1.ds("TAR").ds("PRC").de("NAT").changeOriginalContent();
			}else{
				itm1.ds("TAR").ds("PRC").de("NAT").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmPckTypCod"))){
				itm1.ds("PCK").ds("TYP").de("COD").setEnabled(false);
				itm1.ds("PCK").ds("TYP").de("COD").setString("");
				itm1.ds("PCK").ds("TYP").de("COD").changeOriginalContent();
			}else{
				itm1.ds("PCK").ds("TYP").de("COD").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmTarQuo"))){
				itm1.ds("TAR").de("QUO").setEnabled(false);
				itm1.ds("TAR").de("QUO").setString("");
				itm1.ds("TAR").de("QUO").changeOriginalContent();
			}else{
				itm1.ds("TAR").de("QUO").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmTxtFre"))){
				itm1.ds("TXT").de("FRE").setEnabled(false);
				itm1.ds("TXT").de("FRE").setString("");
				itm1.ds("TXT").de("FRE").changeOriginalContent();
			}else{
				itm1.ds("TXT").de("FRE").setEnabled(true);
			}

			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmVitWgtNet"))){
				itm1.ds("VIT").ds("WGT").de("NET").setEnabled(false);
				itm1.ds("VIT").ds("WGT").de("NET").tryToSetContent(null);
				itm1.ds("VIT").ds("WGT").de("NET").changeOriginalContent();
			}else{
				itm1.ds("VIT").ds("WGT").de("NET").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmGdsDsc"))){
				itm1.ds("GDS").de("DSC").setEnabled(false);
				itm1.ds("GDS").de("DSC").setString("");
				itm1.ds("GDS").de("DSC").changeOriginalContent();
			}else{
				itm1.ds("GDS").de("DSC").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmGdsDsc3"))){
				itm1.ds("GDS").de("DS3").setEnabled(false);
				itm1.ds("GDS").de("DS3").setString("");
				itm1.ds("GDS").de("DS3").changeOriginalContent();
			}else{
				itm1.ds("GDS").de("DS3").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmVitWgtGrs"))){
				itm1.ds("VIT").ds("WGT").de("GRS").setEnabled(false);
				itm1.ds("VIT").ds("WGT").de("GRS").tryToSetContent(null);
				itm1.ds("VIT").ds("WGT").de("GRS").changeOriginalContent();
			}else{
				itm1.ds("VIT").ds("WGT").de("GRS").setEnabled(true);
			}
			
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmTarPrf"))){
				itm1.ds("TAR").de("PRF").setEnabled(false);
				itm1.ds("TAR").de("PRF").setString("");
				itm1.ds("TAR").de("PRF").changeOriginalContent();
			}else{
				itm1.ds("TAR").de("PRF").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmLicAmtVal"))){
				itm1.ds("LIC").ds("AMT").de("VAL").setEnabled(false);
				itm1.ds("LIC").ds("AMT").de("VAL").tryToSetContent(null);
				itm1.ds("LIC").ds("AMT").de("VAL").changeOriginalContent();
			}else{
				itm1.ds("LIC").ds("AMT").de("VAL").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmLicAmtQty"))){
				itm1.ds("LIC").ds("AMT").de("QTY").setEnabled(false);
				itm1.ds("LIC").ds("AMT").de("QTY").tryToSetContent(null);
				itm1.ds("LIC").ds("AMT").de("QTY").changeOriginalContent();
			}else{
				itm1.ds("LIC").ds("AMT").de("QTY").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmLicCod"))){
				itm1.ds("LIC").de("COD").setEnabled(false);
				itm1.ds("LIC").de("COD").setString("");
				itm1.ds("LIC").de("COD").changeOriginalContent();
			}else{
				itm1.ds("LIC").de("COD").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmGdsCtnCt4"))){
				itm1.ds("GDS").ds("CTN").de("CT4").setEnabled(false);
				itm1.ds("GDS").ds("CTN").de("CT4").setString("");
				itm1.ds("GDS").ds("CTN").de("CT4").changeOriginalContent();
			}else{
				itm1.ds("GDS").ds("CTN").de("CT4").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmGdsCtnCt3"))){
				itm1.ds("GDS").ds("CTN").de("CT3").setEnabled(false);
				itm1.ds("GDS").ds("CTN").de("CT3").setString("");
				itm1.ds("GDS").ds("CTN").de("CT3").changeOriginalContent();
			}else{
				itm1.ds("GDS").ds("CTN").de("CT3").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmGdsCtnCt2"))){
				itm1.ds("GDS").ds("CTN").de("CT2").setEnabled(false);
				itm1.ds("GDS").ds("CTN").de("CT2").setString("");
				itm1.ds("GDS").ds("CTN").de("CT2").changeOriginalContent();
			}else{
				itm1.ds("GDS").ds("CTN").de("CT2").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmGdsCtnCt1"))){
				itm1.ds("GDS").ds("CTN").de("CT1").setEnabled(false);
				itm1.ds("GDS").ds("CTN").de("CT1").setString("");
				itm1.ds("GDS").ds("CTN").de("CT1").changeOriginalContent();
			}else{
				itm1.ds("GDS").ds("CTN").de("CT1").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmTarVmt"))){
				itm1.ds("TAR").de("VTM").setEnabled(false);
				itm1.ds("TAR").de("VTM").setString("");
				itm1.ds("TAR").de("VTM").changeOriginalContent();
			}else{
				itm1.ds("TAR").de("VTM").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmPckNbr"))){
				itm1.ds("PCK").de("NBR").setEnabled(false);
				itm1.ds("PCK").de("NBR").tryToSetContent(null);
				itm1.ds("PCK").de("NBR").changeOriginalContent();
			}else{
				itm1.ds("PCK").de("NBR").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmTarHscNb5"))){
				itm1.ds("TAR").ds("HSC").de("NB5").setEnabled(false);
				itm1.ds("TAR").ds("HSC").de("NB5").setString("");
				itm1.ds("TAR").ds("HSC").de("NB5").changeOriginalContent();
			}else{
				itm1.ds("TAR").ds("HSC").de("NB5").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmTarHscNb2"))){
				itm1.ds("TAR").ds("HSC").de("NB2").setEnabled(false);
				itm1.ds("TAR").ds("HSC").de("NB2").tryToSetContent(null);
				itm1.ds("TAR").ds("HSC").de("NB2").changeOriginalContent();
			}else{
				itm1.ds("TAR").ds("HSC").de("NB2").setEnabled(true);
			}

			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmPckMrkMk2"))){
				itm1.ds("PCK").ds("MRK").de("MK2").setEnabled(false);
				itm1.ds("PCK").ds("MRK").de("MK2").setString("");
				itm1.ds("PCK").ds("MRK").de("MK2").changeOriginalContent();
			}else{
				itm1.ds("PCK").ds("MRK").de("MK2").setEnabled(true);
			}
			if ("P".equals(GlobalConfigUtilities.getProperty(doc,".AW.ItmPckMrkMk1"))){
				itm1.ds("PCK").ds("MRK").de("MK1").setEnabled(false);
				itm1.ds("PCK").ds("MRK").de("MK1").setString("");
				itm1.ds("PCK").ds("MRK").de("MK1").changeOriginalContent();
			}else{
				itm1.ds("PCK").ds("MRK").de("MK1").setEnabled(true);
			}
			
			// Flow 1 always sets adjustment to 1 and leaves it editable, while the item price is
			// locked.
			itm1.ds("VIT").de("ADJ").tryToSetContent(1);
			itm1.ds("VIT").de("ADJ").changeOriginalContent();
			itm1.ds("VIT").de("ADJ").setEnabled(true);
			itm1.ds("TAR").de("PRI").setEnabled(false);
		}
		
		// check if containers are allowed to be created
		DS_Itm itm2 = (DS_Itm)((KNumberedSubDataSet) doc.ds("ITM")).at(itmNbr);
		// With TPT.CTF "false" the whole container group is disabled and its four fields cleared,
		// overriding the per-field choices above; any other value enables the group.
		if("false".equals(doc.ds("TPT").de("CTF").getString(""))) {
			// prevent to create ctn
			itm2.ds("GDS").ds("CTN").setEnabled(false);
			
			itm2.ds("GDS").ds("CTN").de("CT1").setString("");
			itm2.ds("GDS").ds("CTN").de("CT1").changeOriginalContent();
			
			itm2.ds("GDS").ds("CTN").de("CT2").setString("");
			itm2.ds("GDS").ds("CTN").de("CT2").changeOriginalContent();

			itm2.ds("GDS").ds("CTN").de("CT3").setString("");
			itm2.ds("GDS").ds("CTN").de("CT3").changeOriginalContent();

			itm2.ds("GDS").ds("CTN").de("CT4").setString("");
			itm2.ds("GDS").ds("CTN").de("CT4").changeOriginalContent();
			
		}else{
			itm2.ds("GDS").ds("CTN").setEnabled(true);
		}
		
		// The item's VIT lines are opened or locked by the declaration's mode in valSetWrkItm.
		valSetWrkItm(doc,itmNbr);		
		// single B/L: following items take the transport reference of the first item
		boolean singleBol = doc.ds("TPT").de("SBL").getBoolean(false);
		// For items after the first, item 1's reference is copied and locked when present, else
		// the link is cleared and opened. With more than one B/L apply has turned SBL off, so this
		// block is skipped.
		if(singleBol){
			String bolRef = null;
			if(itmNbr > 1) {
			    bolRef = ((KNumberedSubDataSet) doc.ds("ITM")).at(1).ds("LNK").de("TPT").getString("").trim();
		    	if(!"".equals(bolRef)){
		    		((KNumberedSubDataSet) doc.ds("ITM")).at(itmNbr).ds("LNK").de("TPT").setString(bolRef);
		    		((KNumberedSubDataSet) doc.ds("ITM")).at(itmNbr).ds("LNK").de("TPT").setEnabled(false);
		    	}else{
		    		((KNumberedSubDataSet) doc.ds("ITM")).at(itmNbr).ds("LNK").de("TPT").setString("");
		    		((KNumberedSubDataSet) doc.ds("ITM")).at(itmNbr).ds("LNK").de("TPT").setEnabled(true);
		    	}
			}
		}		
	}
	
	//  check VIT
	private void valSetWrkItm(D_asysad sad, int itmNbr){
		
		// Sets which of the item's six VIT lines INV, EFR, IFR, INS, OTC and DED can be edited, by
		// the declaration's mode from isVal_Wrk. Modes 0 and 1 leave only the INV amount open;
		// mode 2 opens INV, IFR and DED amounts and currencies, plus EFR, INS and OTC for New or
		// Retrieve in flow 1. Header currency codes accepted by sadUtil.isCurCodValid are copied
		// to the item, in modes 0 and 1 twice.
		DS_Itm itm = (DS_Itm)((KNumberedSubDataSet) sad.ds("ITM")).at(itmNbr);
		DataSet vit = itm.ds("VIT");
		DataSet inv = vit.ds("INV");
		DataSet efr = vit.ds("EFR");
		DataSet ifr = vit.ds("IFR");
		DataSet ins = vit.ds("INS");
		DataSet otc = vit.ds("OTC");
		DataSet ded = vit.ds("DED");
		
		if(sad != null){
			if(sad.isVal_Wrk(0)) {
				setDisableAllLines(inv,efr,ifr,ins,otc,ded);
				inv.ds("AMT").de("FCX").setEnabled(true);
				copyCurrency(sad,inv,efr,ifr,ins,otc,ded);
			}
			
			if(sad.isVal_Wrk(1)) {
				setDisableAllLines(inv,efr,ifr,ins,otc,ded);
				inv.ds("AMT").de("FCX").setEnabled(true);
				copyCurrency(sad,inv,efr,ifr,ins,otc,ded);
            }
			
			if(sad.isVal_Wrk(2)) {
				setDisableAllLines(inv,efr,ifr,ins,otc,ded);
				// The extra lines are opened only for New or Retrieve operations in flow 1.
				if((sad.getOperationClassName().equals("New") || sad.getOperationClassName().equals("Retrieve"))  && sadUtil.getSADFlow(sad) == 1){
					efr.ds("AMT").de("FCX").setEnabled(true);
					efr.ds("CUR").de("COD").setEnabled(true);			
					ins.ds("AMT").de("FCX").setEnabled(true);
					ins.ds("CUR").de("COD").setEnabled(true);
					
					otc.ds("AMT").de("FCX").setEnabled(true);
					otc.ds("CUR").de("COD").setEnabled(true);		
				}
				inv.ds("AMT").de("FCX").setEnabled(true);
				inv.ds("CUR").de("COD").setEnabled(true);
                ifr.ds("AMT").de("FCX").setEnabled(true);
				ifr.ds("CUR").de("COD").setEnabled(true);					
				ded.ds("AMT").de("FCX").setEnabled(true);
				ded.ds("CUR").de("COD").setEnabled(true);
			}
			
			// other
			if(sad != null && sad.isVal_Wrk(2)==false){
				DataSet vgs = sad.ds("VGS");
				if(sadUtil.isCurCodValid(sad,vgs.ds("INV").ds("CUR").de("COD").getString("").trim())){
					copyCurrencyLine(vgs.ds("INV"),inv);
				}
				if(sadUtil.isCurCodValid(sad,vgs.ds("EFR").ds("CUR").de("COD").getString("").trim())){
	            	copyCurrencyLine(vgs.ds("EFR"),efr);
				}
	            if(sadUtil.isCurCodValid(sad,vgs.ds("IFR").ds("CUR").de("COD").getString("").trim())){
					copyCurrencyLine(vgs.ds("IFR"),ifr);
				}
	            if(sadUtil.isCurCodValid(sad,vgs.ds("INS").ds("CUR").de("COD").getString("").trim())){
					copyCurrencyLine(vgs.ds("INS"),ins);
				}
	            if(sadUtil.isCurCodValid(sad,vgs.ds("OTC").ds("CUR").de("COD").getString("").trim())){
					copyCurrencyLine(vgs.ds("OTC"),otc);
				}
	            if(sadUtil.isCurCodValid(sad,vgs.ds("DED").ds("CUR").de("COD").getString("").trim())){
					copyCurrencyLine(vgs.ds("DED"),ded);
				}					
			}							
		}
	}
	
	/**
	 * Whole line groups are disabled first so that only the fields reopened afterwards stay
	 * editable.
	 */
	private void setDisableAllLines(DataSet inv,DataSet efr,DataSet ifr,DataSet ins,DataSet otc,DataSet ded){
	    inv.setEnabled(false);
	    efr.setEnabled(false);
	    ifr.setEnabled(false);
	    ins.setEnabled(false);
	    otc.setEnabled(false);
	    ded.setEnabled(false);
	}

	/**
	 * Same six checks as the end of valSetWrkItm: a header code is copied only when
	 * sadUtil.isCurCodValid accepts it.
	 */
	private void copyCurrency(D_asysad sad,DataSet inv,DataSet efr,DataSet ifr,DataSet ins,DataSet otc,DataSet ded){
		DataSet vgs = sad.ds("VGS");
		if(sadUtil.isCurCodValid(sad,vgs.ds("INV").ds("CUR").de("COD").getString("").trim())){
			copyCurrencyLine(vgs.ds("INV"),inv);
		}
		if(sadUtil.isCurCodValid(sad,vgs.ds("EFR").ds("CUR").de("COD").getString("").trim())){
        	copyCurrencyLine(vgs.ds("EFR"),efr);
		}
        if(sadUtil.isCurCodValid(sad,vgs.ds("IFR").ds("CUR").de("COD").getString("").trim())){
			copyCurrencyLine(vgs.ds("IFR"),ifr);
		}
        if(sadUtil.isCurCodValid(sad,vgs.ds("INS").ds("CUR").de("COD").getString("").trim())){
			copyCurrencyLine(vgs.ds("INS"),ins);
		}
        if(sadUtil.isCurCodValid(sad,vgs.ds("OTC").ds("CUR").de("COD").getString("").trim())){
			copyCurrencyLine(vgs.ds("OTC"),otc);
		}
        if(sadUtil.isCurCodValid(sad,vgs.ds("DED").ds("CUR").de("COD").getString("").trim())){
			copyCurrencyLine(vgs.ds("DED"),ded);
		}					
	}    	
	//================================================
	//	Copy the currency code of a valuation line
	//================================================
	private void copyCurrencyLine(DataSet dsFrom,DataSet dsTo){
		// A null header code leaves the item's code as it is; a copied code is followed by
		// changeOriginalContent, as with the other defaults.
		Object cod = dsFrom.ds("CUR").de("COD").getContent();
		if(cod != null){
			dsTo.ds("CUR").de("COD").tryToSetContent(cod);
			dsTo.ds("CUR").de("COD").changeOriginalContent();
		}
	}

	/**
	 * Count the distinct non empty transport references of the items
	 * @return a DataSet holding the count in COUNT
	 */
	private DataSet getListBols() {
		// Distinct references are counted through a HashSet and the empty one is left out, so
		// items A, A, "" and B give 2.
		DataSet bolData = new DataSet();
		bolData.add("COUNT");
		List<String> list = new ArrayList<>();
		KNumberedSubDataSet itm_sds = (KNumberedSubDataSet)doc.ds("ITM");
		DataSet itm = null;
		int countBols = 0;
		for (int i=0;i<itm_sds.countDocuments();i++) {
			itm = itm_sds.at(i+1);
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
	 * Count the items linked to the given B/L reference
	 */
	private int getNumberOfItemsForBol(String bolRef) {
		// Exact, case-sensitive match on the trimmed item reference; an empty bolRef gives 0
		// without scanning.
		int itemsCount = 0;
		KNumberedSubDataSet itm_sds = (KNumberedSubDataSet)doc.ds("ITM");
		DataSet itm = null;
		if (!"".equals(bolRef)) {
			for (int i=0;i<itm_sds.countDocuments();i++) {
				itm = itm_sds.at(i+1);
				String tpt = itm.ds("LNK").de("TPT").getString("").trim();
				if (bolRef.equals(tpt)) {
					itemsCount++;
				}
			}
		}
		return itemsCount;
	}

	/**
	 * Get the B/L reference at the given position among the distinct item references
	 */
	private String getBolRef(int bolNbr) {
		// Unlike getListBols, the empty reference stays in the list, in first-seen order, so items
		// "" and A give A for bolNbr 2 and "" for bolNbr 1. No items, or a bolNbr beyond the list,
		// gives ""; a bolNbr of 0 or less gives null.
		ArrayList<String> list = new ArrayList<>();
		KNumberedSubDataSet itm_sds = (KNumberedSubDataSet)doc.ds("ITM");
		DataSet itm = null;
		boolean found = false;
		for (int i=0;i<itm_sds.countDocuments();i++) {
			itm = itm_sds.at(i+1);
			String tpt = itm.ds("LNK").de("TPT").getString("").trim();
			if (!list.contains(tpt)) {
				list.add(tpt);
				found = true;
			}
		}
		if (!found) {
			return "";
		}
		if (bolNbr > list.size()) {
			return "";
		}
		return bolNbr > 0 ? list.get(bolNbr - 1) : null;
	}
}
