/*
 * Builds the form panel for one supplier invoice attachment of a declaration, and lets the user
 * load or view the invoice file. initVisualControls places the labels, pooled fields, a file-name
 * text field and two buttons at fixed positions. initFacets binds the header fields to the
 * declaration's IDE, DEC and AST data, and binds the supplier fields to the dataset attached to
 * this panel. initRules then disables the header and description fields so they only display
 * values. Button and field clicks build popup menus or fire numbered KernelEvents on the document,
 * and other code handles those events.
 */
package un.broker.asysad.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import so.i18n.IntlObj;
import so.kernel.client.FormatDictionary;
import so.kernel.client.elf.ElfField;
import so.kernel.core.Data;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.client.facets.VisualFacetJTextField;
import so.swing.KButton;
import so.swing.KTextField;

import un.adtcommons.client.swing.models.RestrictHTComboBoxModelMultipleData;
import un.adtcommons.client.visual.AWVisualTemplate;
import un.broker.asysad.DS_Atchdoc;
import un.broker.asysad.D_asysad;

public class VP_Atchdoc extends AWVisualTemplate {

	/**
	 * Each field comes from the shared elfFieldPool while the instance is built. The invoice-date
	 * field is the only one taken with getKPopupBox, and initFacets binds it to SPL_INV_DAT with a
	 * "Date" facet.
	 */
	private transient ElfField fld_spl_cod = VP_Atchdoc.elfFieldPool.getElfField();
	private transient ElfField fld_spl_inv_dat = VP_Atchdoc.elfFieldPool.getKPopupBox();
	private transient ElfField fld_spl_nam = VP_Atchdoc.elfFieldPool.getElfField();
	private transient ElfField fld_spl_inv_nbr = VP_Atchdoc.elfFieldPool.getElfField();
	private transient ElfField fld_spl_inf = VP_Atchdoc.elfFieldPool.getElfField();

	private transient ElfField fld_spl_add = VP_Atchdoc.elfFieldPool.getElfField();
	private transient ElfField fld_spl_str = VP_Atchdoc.elfFieldPool.getElfField();
	private transient ElfField fld_spl_zip = VP_Atchdoc.elfFieldPool.getElfField();
	private transient ElfField fld_spl_cty = VP_Atchdoc.elfFieldPool.getElfField();
	private transient ElfField fld_spl_tel = VP_Atchdoc.elfFieldPool.getElfField();

	private transient ElfField fld_spl_cit = VP_Atchdoc.elfFieldPool.getElfField();
	private transient ElfField fld_spl_fax = VP_Atchdoc.elfFieldPool.getElfField();
	/**
	 * The code field gets a combo facet on the attached TYP/COD element in initFacets. The
	 * description field shows TYP/NAM and is disabled in initRules.
	 */
	private transient ElfField Fcx_Typedoc= VP_Atchdoc.elfFieldPool.getElfField();	
	private transient ElfField fld_TypeDesc= VP_Atchdoc.elfFieldPool.getElfField();	
	private transient ElfField fdt_Date= VP_Atchdoc.elfFieldPool.getElfField();
	
	/**
	 * Stays null until initVisualControls creates it. initFacets wraps it in a
	 * VisualFacetJTextField, so initFacets must run after initVisualControls.
	 */
	private transient JTextField fld_FileName=null;

	/**
	 * These fields mirror the declaration's header data rather than the attached supplier data,
	 * and initRules disables every one of them.
	 */
	private transient ElfField Fcx_OffCod= VP_Atchdoc.elfFieldPool.getElfField();
	private transient ElfField Fcx_OffNam= VP_Atchdoc.elfFieldPool.getElfField();
	private transient ElfField Fld_Model= VP_Atchdoc.elfFieldPool.getElfField();
	private transient ElfField Fld_Regime= VP_Atchdoc.elfFieldPool.getElfField();
	private transient ElfField Fld_RegYear= VP_Atchdoc.elfFieldPool.getElfField();
	private transient ElfField Fld_DecYea= VP_Atchdoc.elfFieldPool.getElfField();
	private transient ElfField Fld_DecRef= VP_Atchdoc.elfFieldPool.getElfField();
	private transient ElfField Fld_RegSer= VP_Atchdoc.elfFieldPool.getElfField();
	private transient ElfField Fld_RegNbr= VP_Atchdoc.elfFieldPool.getElfField();
	private transient ElfField Fld_RegDat= VP_Atchdoc.elfFieldPool.getElfField();
	private transient ElfField Fld_AssYea= VP_Atchdoc.elfFieldPool.getElfField();
	private transient ElfField Fld_AssSer= VP_Atchdoc.elfFieldPool.getElfField();
	private transient ElfField Fld_AssNbr= VP_Atchdoc.elfFieldPool.getElfField();
	private transient ElfField Fld_AssDat= VP_Atchdoc.elfFieldPool.getElfField();
	
	/**
	 * Because this field is static, each call to initVisualControls on any instance replaces the
	 * single reference that all instances share.
	 */
	public static transient KButton Btn_Inv;
	
	/**
	 * Bound in initFacets to the attached C75/REF number and date.
	 */
	private transient ElfField Fld_C75Date= VP_Atchdoc.elfFieldPool.getElfField();
	private transient ElfField Fld_C75Ref= VP_Atchdoc.elfFieldPool.getElfField();
	private transient KButton Btn_View=null;

	public VP_Atchdoc() {
		super("asybrk.SAD", 980, 925);
		// The first four numeric arguments of the add calls below give each component's placement;
		// setLocation(855, 535) on Btn_View uses the same x, y values.
		initVisualControlsI18n();
	}

	public void initVisualControls() {

		// declaration header
		add(20, 60, 100, 20, lng("Customs Office"));			    	 
		add(30, 121, 41, 20, lng("Model"));
		add(380, 80, 171, 20, lng("Identification of the declaration"));
		add(390, 120, 160, 20, lng("Declarant reference"));
		add(120, 120, 116, 20, lng("Customs reference"));
		add(570, 120, 134, 20, lng("Assessment reference"));
		     	
		// The header fields sit on row y=140, one row below their group labels at y=120. The
		// office code and office name sit at y=60, beside their label.
		add(120, 60, 41, 20, Fcx_OffCod, lng("Office Code"));
		add(170, 60, 150, 20, Fcx_OffNam, lng("Office Name"));	
		add(20, 140, 30, 20, Fld_Model, lng("Model of Declaration"));
		add(100, 140, 30, 20, Fld_RegYear, lng("Registration Year"));
		add(55, 140, 15, 20, Fld_Regime, lng("General Regime"));
			    	
		add(380, 140, 30, 20, Fld_DecYea, lng("Declarant reference Year"));
		add(420, 140, 100, 20, Fld_DecRef, lng("Declarant reference number"));		
		add(140, 140, 15, 20, Fld_RegSer, lng("Registration serial"));
		add(160, 140, 100, 20, Fld_RegNbr, lng("Registration number"));
		add(270, 140, 80, 20, Fld_RegDat, lng("Registration Date"));
		add(560, 140, 30, 20, Fld_AssYea, lng("Assessment Year"));
		add(600, 140, 15, 20, Fld_AssSer, lng("Assessment Serial"));
		add(620, 140, 100, 20, Fld_AssNbr, lng("Assessment Number"));
		add(730, 140, 80, 20, Fld_AssDat, lng("Assessment Date"));
		
		
		addTitleStripe(72, 9, 852, 32, lng("SUPPLIERS  -  Invoices"));
		
		add(40, 210, 852, 18, lng("Supplier's Information"));
		add(669, 505, 235, 24, lng("Value Declaration Form Details"));
		add(670, 535, 92, 24, lng("Reg. Number"));
		add(670, 565, 92, 24, lng("Reg. Date"));
		add(40, 505, 220, 24, lng("Invoice Details"));		
		
		
		// Each supplier label at x=40 shares its y value with the field placed at x=255, in steps
		// of 30 from 235 to 445, so labels and fields pair up row by row.
		add(40, 235, 210, 24, lng("Supplier's code .............................................................................."));		
		add(40, 265, 210, 24, 	lng("Supplier's Name .............................................................................."));		
		add(40, 295, 210, 24, 	lng("Country ......................................................................................"));		
		add(40, 325, 210, 24, 	lng("City ........................................................................................."));		
		add(40, 355, 210, 24, 	lng("Street ......................................................................................."));
		add(40, 385, 210, 24, 	lng("Zip Code ....................................................................................."));
		add(40, 415, 210, 24, 	lng("Tel .........................................................................................."));
		add(40, 445, 210, 24, 	lng("Fax .........................................................................................."));	  	
		
		add(40, 535, 120, 24, lng("Document type"));
		add(210, 535, 120, 24, lng("Description"));
		add(40, 565, 120, 24, lng("Invoice Number"));
		add(360, 565, 120, 24, lng("Invoice Date"));
		
		add(40, 595, 120, 24, lng("File"));
		
		// The anonymous subclass overrides actionPerformed to fire event 1924 on the document. The
		// cast throws ClassCastException if the document is not a D_asysad.
		add(Btn_View = new KButton("View", lng("View Declaration form")) {
			public void actionPerformed(ActionEvent e) {
	    		D_asysad doc = (D_asysad) VP_Atchdoc.this.getDocument();
	    		doc.fire(new KernelEvent(doc,1924));				
				}
			});

			// The button goes just right of the Value Declaration reference field, which spans
			// x=750 to 850.
			Btn_View.setLocation(855, 535);  
			

		add(255, 235, 280, 20, fld_spl_cod, lng("Suppliers - code"));		    	
	    add(255, 265, 280, 20, fld_spl_nam, lng("Suppliers - name"));
    	add(255, 295, 280, 20, fld_spl_cty, lng("Country"));		    	
		add(255, 325, 280, 20, fld_spl_cit, lng("City"));
		add(255, 355, 280, 20, fld_spl_str, lng("Street"));		    	
		add(255, 385, 280, 20, fld_spl_zip, lng("Zip Code"));	
		add(255, 415, 280, 20, fld_spl_tel, lng("Telephone"));		    	
		add(255, 445, 280, 20, fld_spl_fax, lng("Fax"));
		
		// The type code spans x=135 to 200, and its description field starts at x=280 on the same
		// row (y=535).
		add(135, 535, 65, 20, Fcx_Typedoc, lng("Type of document"));
	    	
	    
	    add(135, 565, 190, 20, fld_spl_inv_nbr, lng("Invoice Number"));
	    add(280, 535, 290, 20, fld_TypeDesc, lng("Description"));
    	add(450, 565, 120, 20, fld_spl_inv_dat, lng("Invoice Date"));		    	
	    
		
		add(750, 535, 100, 20, Fld_C75Ref, lng("Value Declaration reference number"));
		add(750, 565, 100, 20, Fld_C75Date,  lng("Value Declaration reference date"));		

		
		// Created here rather than drawn from the pool, because the file name is bound through a
		// plain JTextField facet.
		fld_FileName = new KTextField();
		add(135, 595, 410, 20, fld_FileName, lng("Invoice file name"));	

		// A new button is assigned on every call to initVisualControls.
		Btn_Inv = new KButton("ForwardAlt");
        add(550, 595, 18, 18, Btn_Inv, lng("Click here to attach Supplier's invoice"));
        
        // The menu is rebuilt on each click, so its items reflect the operation running at that
        // moment. It opens at x=17 relative to the button and at the click's y. Any exception
        // while building or showing the menu is caught, and the click then has no visible effect.
        Btn_Inv.addMouseListener(new MouseAdapter() {			
			public void mouseClicked(MouseEvent e) {
				try { SetMenuPopup().show(e.getComponent(), 17, e.getY());} catch (Exception ex){}
			}
		});
        
		// A click on the file name always offers the view-only menu, opened at the click point.
		fld_FileName.addMouseListener(new MouseAdapter() {			
			public void mouseClicked(MouseEvent e) {
				SetMenuPopupView().show(e.getComponent(), e.getX(), e.getY());				
			}
		});
        
	}

	/**
	 * Binds two data sources: sad supplies the declaration header, and supplier is the dataset
	 * attached to this panel. The string after each data element is the format name passed to the
	 * facet.
	 */
	public void initFacets() {
		D_asysad sad = (D_asysad) getDocument();
    	DataSet supplier = getAttachedDataSet();
    	addFacetText(Fcx_OffCod, sad.ds("IDE").ds("CUO").de("COD"), "UN5");
		addFacetText(Fcx_OffNam, sad.ds("IDE").ds("CUO").de("NAM"), "X35");
		addFacetText(Fld_Model, sad.ds("IDE").ds("TYP").de("SAD"), "UN3");
		addFacetText(Fld_Regime, sad.ds("IDE").ds("TYP").de("PRC"), "N1");
		addFacetText(Fld_DecYea, sad.ds("DEC").ds("REF").de("YER"), "N4");
		addFacetText(Fld_DecRef, sad.ds("DEC").ds("REF").de("NBR"), "UX11");
		addFacetText(Fld_RegYear, sad.ds("AST").de("RYR"), "N4");
		addFacetText(Fld_RegSer, sad.ds("IDE").ds("REG").de("SER"), "U1");
		addFacetText(Fld_RegNbr, sad.ds("IDE").ds("REG").de("NBR"), "N11");
		addFacetDate(Fld_RegDat, sad.ds("IDE").ds("REG").de("DAT"), "Date");
		addFacetText(Fld_AssYea, sad.ds("AST").de("AYR"), "N4");
		addFacetText(Fld_AssSer, sad.ds("IDE").ds("AST").de("SER"), "U1");
		addFacetText(Fld_AssNbr, sad.ds("IDE").ds("AST").de("NBR"), "N11");
		addFacetDate(Fld_AssDat, sad.ds("IDE").ds("AST").de("DAT"), "Date");

		
		// Only the supplier code uses a history facet, keyed by "CmpCod" and "history_14a_2".
		addFacetTextHistory(fld_spl_cod, supplier.de("SPL_COD"), "CmpCod", "history_14a_2");
		addFacetText(fld_spl_nam, supplier.de("SPL_NAM"), "UX35");
		addFacetText(fld_spl_str, supplier.de("SPL_STR"), "UX35");
		addFacetText(fld_spl_zip, supplier.de("SPL_ZIP"), "UX35");
		addFacetText(fld_spl_cit, supplier.de("SPL_CIT"), "UX35");
		addFacetText(fld_spl_cty, supplier.de("SPL_CTY"), "UX35");
		addFacetText(fld_spl_tel, supplier.de("SPL_TEL"), "UX35");
		addFacetText(fld_spl_fax, supplier.de("SPL_FAX"), "UX35");
		
		// This Data holds 11 document-type codes. In New and Retrieve operations it limits the
		// type combo to those codes; other operations bind the full UN_ATD_TAB table.
		Data data = new Data();
        String[] value = {"BL01","IV01", "IV02", "IV03", "IV04", "IV05", "IV06", "IV07", "IV08" , "IV09", "IV10"};
        data.tryToSetContent(value);		
        
        // new or retrieved declarations may only pick the listed document types
		if (sad.getOperationClassName().equals("New") ||  sad.getOperationClassName().equals("Retrieve"))
        	addFacetHistorizeRestrictedMultipleData(Fcx_Typedoc, supplier.ds("TYP").de("COD"), new RestrictHTComboBoxModelMultipleData(data, sad.htI18n("UN_ATD_TAB", 0), FormatDictionary.getInstance().getLookupFormat("ATD_CODNAM"), "ATD_COD"), "ATD_CODNAM", null);
		else
			addFacetHistorize(Fcx_Typedoc, supplier.ds("TYP").de("COD"), sad.htI18n("UN_ATD_TAB", 0), "ATD_CODNAM");
		
		// The description comes from TYP/NAM, the same TYP subset as the code the combo writes.
		addFacetText(fld_TypeDesc, supplier.ds("TYP").de("NAM"), "X70");
		addFacetText(fld_spl_inv_nbr, supplier.de("SPL_INV_NBR"), "X35");
		addFacetDate(fld_spl_inv_dat, supplier.de("SPL_INV_DAT"), "Date");
		
		// fld_FileName is a JTextField, not an ElfField, so it gets an explicit
		// VisualFacetJTextField on FLE/NAM instead of addFacetText.
		addVisualFacet(new VisualFacetJTextField(supplier.ds("FLE").de("NAM"), fld_FileName,"X100"));
				

		// The Value Declaration reference number and date live under the supplier's C75/REF
		// subset.
		addFacetText(Fld_C75Ref, supplier.ds("C75").ds("REF").de("NBR"), "UX11");
		addFacetDate(Fld_C75Date, supplier.ds("C75").ds("REF").de("DAT"), "Date");
	}
	

	/**
	 * Builds a new single-item menu on every call. Choosing "View PDF File" fires event 9029 on
	 * the document.
	 */
	public JPopupMenu SetMenuPopupView() {
		D_asysad doc = (D_asysad) getDocument();

		
			JMenuItem labelPopupMenuView = new JMenuItem(lng("View PDF File")); 
			labelPopupMenuView.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					getDocument().fire(new KernelEvent(getDocument(), 9029));	
				}
	        });
			
				
			JPopupMenu labelPopupMenu = new JPopupMenu(); 
			labelPopupMenu.add(labelPopupMenuView);
			return labelPopupMenu;
        
	
	}
	
	/**
	 * Picks the menu from the started operation's name. In "New" or "Retrieve" the menu holds Load
	 * (event 9028) then View (event 9029); in any other operation it holds View only. This checks
	 * getStartedOperation().getName(), while initFacets checks getOperationClassName().
	 */
	public JPopupMenu SetMenuPopup() {
		JMenuItem labelPopupMenuView = null;		
		JMenuItem labelPopupMenuLoad = null;		    	
		D_asysad doc = (D_asysad) getDocument();
		
		if (doc.getStartedOperation().getName().equals("New") ||  doc.getStartedOperation().getName().equals("Retrieve")){
			labelPopupMenuLoad = new JMenuItem(lng("Load PDF file"));
			labelPopupMenuLoad.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					getDocument().fire(new KernelEvent(getDocument(), 9028));						
				}
	        });

			labelPopupMenuView = new JMenuItem(lng("View PDF File"));                  
			labelPopupMenuView.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					getDocument().fire(new KernelEvent(getDocument(), 9029));	
				}
	        });
			
			// Load is added before View, so it appears first in the menu.
			JPopupMenu labelPopupMenu = new JPopupMenu(); 
			labelPopupMenu.add(labelPopupMenuLoad);
			labelPopupMenu.add(labelPopupMenuView);
			return labelPopupMenu;
		}
		else {
			labelPopupMenuView = new JMenuItem(lng("View PDF File"));                  
			labelPopupMenuView.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					getDocument().fire(new KernelEvent(getDocument(), 9029));	
				}
	        });
			
				
			JPopupMenu labelPopupMenu = new JPopupMenu();
			labelPopupMenu.add(labelPopupMenuView);      
			return labelPopupMenu;
			}
	
	}		

		/**
		 * Disabling happens here rather than in initVisualControls, so the header values bound in
		 * initFacets are still shown but cannot be edited.
		 */
		public void initRules() {
    	
		D_asysad sad = (D_asysad) getDocument();
		DataSet supplier = getAttachedDataSet();
		fld_TypeDesc.setEnabled(false);
		Fcx_OffCod.setEnabled(false);
		Fcx_OffNam.setEnabled(false); 
	    Fld_Model.setEnabled(false);
		Fld_Regime.setEnabled(false);
		Fld_DecYea.setEnabled(false); 
		Fld_DecRef.setEnabled(false); 
		Fld_RegYear.setEnabled(false);
		Fld_RegSer.setEnabled(false); 
		Fld_RegNbr.setEnabled(false); 
		Fld_RegDat.setEnabled(false);
		Fld_AssYea.setEnabled(false); 
		Fld_AssSer.setEnabled(false); 
		Fld_AssNbr.setEnabled(false);
		Fld_AssDat.setEnabled(false);     	
    	VD_asysad vd = (VD_asysad) getVisualDocument();
    	
    	// Casting "SPL" to KNumberedSubDataSet gives numbered access to the supplier entries. They
    	// are indexed from 1 to countDocuments() inclusive, and each one is cast to DS_Atchdoc,
    	// which throws ClassCastException for any other type.
    	KNumberedSubDataSet spl_sds = (KNumberedSubDataSet)sad.ds("SPL");
        for (int j=1; j<=spl_sds.countDocuments(); j++) {
        DS_Atchdoc atchdoc = (DS_Atchdoc)spl_sds.at(j);

        }

  	  
	}
	/**
	 * Returns the localized text for property from the "un.asybrk" message set. It is static, so
	 * field initializers and anonymous listeners can call it without an instance.
	 */
	public static String lng (String property) {
	        return IntlObj.createMessage("un.asybrk", property);
	    }

	}
