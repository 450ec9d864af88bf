/*
 * Builds a Swing page that shows a declaration's customs office and references, plus a log of
 * queries and responses kept in the document's numbered sub-dataset "QINF". initVisualControls
 * lays out the fields, buttons and table, initFacets binds them to document data elements, and
 * initRules disables the display-only fields and hides the buttons in view mode. The query and
 * response text fields edit a working copy under "QTMP". Selecting a table row copies that entry
 * into "QTMP" and sets which buttons and fields are enabled, depending on the entry's QRY.FLG and
 * whether the user is a declarant. Add, Edit and Delete only fire kernel events on the document; a
 * right click offers a View dialog for the selected row.
 */
package un.broker.inspact.client;

import java.awt.Color;
import java.awt.Font;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.client.KEndOfTransactionDialog;
import so.kernel.client.KOuterPage;
import so.kernel.client.elf.ElfField;
import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.SubDataSet;
import so.kernel.core.TransactionEvent;
import so.kernel.core.VisualFacet;
import so.kernel.core.client.facets.VisualFacetJTableSDS;
import so.kernel.core.client.facets.VisualFacetJTextField;
import so.swing.IconResourcer;
import so.swing.KButton;

import un.adtcommons.client.swing.KTable;
import un.adtcommons.client.swing.models.RestrictComboBoxModelMultipleDataFactory;
import un.adtcommons.client.visual.AWVisualTemplate;
import un.broker.inspact.C_InspAct;
import un.broker.inspact.D_InspAct;
import un.broker.inspact.client.rules.R_Itm_New;
import un.broker.sharedUtils.Utils;
import un.kernel.client.FormatDictionary;

public class VP_QueryResp extends AWVisualTemplate implements C_InspAct{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Pooled fields for the page; each one gets its data element in initFacets, and the two
	 * customs office fields may be restricted to the user's authorised offices there.
	 */
	private transient ElfField	Fcx_CuoCod	        = elfFieldPool.getElfField();
    private transient ElfField	Fld_CuoNam	        = elfFieldPool.getElfField();
    private transient ElfField	Fld_DecCod	        = elfFieldPool.getElfField();
    private transient ElfField	Fld_DecNam	        = elfFieldPool.getElfField();
    
    /**
     * Declaration identity fields bound to the SAD sub-datasets; initRules disables all of these
     * except the three registration fields (serial, number, date).
     */
    private transient ElfField	Fld_DecRefYea	    = elfFieldPool.getElfField();
    private transient ElfField	Fld_DecRefNbr	    = elfFieldPool.getElfField();
    private transient ElfField	Fld_RegSer	        = elfFieldPool.getElfField();
	private transient ElfField	Fld_RegNbr	        = elfFieldPool.getElfField();
	private transient ElfField	Fdt_RegDat	        = elfFieldPool.getElfField();
	private transient ElfField	Fld_AstSer	        = elfFieldPool.getElfField();
	private transient ElfField	Fld_AstNbr	        = elfFieldPool.getElfField();
	private transient ElfField	Fdt_AstDat	        = elfFieldPool.getElfField();
	private transient ElfField	Fld_Mod	            = elfFieldPool.getElfField();
	private transient ElfField	Fld_Itm	            = elfFieldPool.getElfField();
	
	/**
	 * Editing area for the current query, bound to QTMP.QRY rather than to a QINF entry; only the
	 * text stays editable, because initRules disables the officer and date fields.
	 */
	private transient ElfField	Ftx_QryInf	        = elfFieldPool.getElfField();
	private transient ElfField	Fld_QryOff	        = elfFieldPool.getElfField();
	private transient ElfField	Fdt_QryDat	        = elfFieldPool.getElfField();
	
	/**
	 * Response half of the editing area, bound to QTMP.RSE; declarants get only the text enabled,
	 * through resetEnableQueryRespFacets.
	 */
	private transient ElfField	Ftx_RseInf	        = elfFieldPool.getElfField();
	private transient ElfField	Fld_RseRep	        = elfFieldPool.getElfField();
	private transient ElfField	Fdt_RseDat	        = elfFieldPool.getElfField();
	
	
    /**
     * Created once by getQueryRespTable; its rows are filled by the VisualFacetJTableSDS installed
     * in initQueryRespTableFacets.
     */
    public JTable  queryRespTable;
    /**
     * The four buttons stay null until initVisualControls runs, so the enableBtn helpers and
     * initFacetButtons must not be called before it.
     */
    public KButton queryRespBtn_add    = null;
    public KButton queryRespBtn_del    = null;       
    public KButton queryRespBtn_upd    = null;
    public KButton queryRespBtn_clr    = null;
    
    
    public MenuItem queryRespItem;
    public JPopupMenu queryRespPopupMenu;
    private transient JMenuItem queryRespItemView;
    
    private MouseAdapter popupMenuListener;

	private JScrollPane sp;
	
	/**
	 * Maximum width in pixels for each column; it is indexed like queryRespColumnNames and
	 * queryRespDataNames, and all three hold six entries.
	 */
	private int[] queryRespTableColumns = { 400, 130, 120, 400, 130, 120 };

	/**
	 * A 0 picks the String default renderer and centres it, while any other value would take the
	 * Double renderer unchanged; all six entries are 0.
	 */
	private int[] queryRespTableAlign = { 0,
							    0,
								0,
								0,
								0,
								0,
	};
	
	/**
	 * Headers are looked up through lng when the page is constructed; lng is static, so this field
	 * initialiser can call it.
	 */
	String[]  queryRespColumnNames = new String[] { 
		    lng("Query"), lng("Officer"), lng("Query time"), lng("Response"), lng("Declarant"), lng("Response time")
	    };	
	
	/**
	 * Runs at the end of initQueryRespTableFacets, after the table facet has created the columns,
	 * because getColumn(i) needs all six columns to exist.
	 */
	public void customizeQueryRespTable() {
		TableColumnModel tab = queryRespTable.getColumnModel();
		queryRespTable.setGridColor(Color.LIGHT_GRAY);
		// Table customization 0: Can't reorder columns by drag
		queryRespTable.getTableHeader().setReorderingAllowed(false);

		TableColumnModel cm = queryRespTable.getColumnModel();
		cm.setColumnMargin(1);
		queryRespTable.setColumnModel(cm);

		for (int i = 0; i < queryRespTableColumns.length; i++) {

			tab.getColumn(i).setResizable(false);
			// setResizable changes the width, setMaxWidth too, so: first
			// setResizable, then set the width

			tab.getColumn(i).setMaxWidth(queryRespTableColumns[i]);
			// Table customization 3: All column cells have the same alignment
			DefaultTableCellRenderer tcr = (DefaultTableCellRenderer) queryRespTable
					.getDefaultRenderer(queryRespTableAlign[i] == 0 ? String.class
							: Double.class);
			// Set default cell renderer alignment
			if (queryRespTableAlign[i] == 0) {
				tcr.setHorizontalAlignment(SwingConstants.CENTER);
				tcr.setHorizontalTextPosition(SwingConstants.CENTER);
			}

			tab.getColumn(i).setCellRenderer(tcr);
		}

		queryRespTable.setBackground(java.awt.Color.WHITE);
		queryRespTable.setFont(new Font("Arial", Font.PLAIN, 12));

		queryRespTable.remove(0);
	}
	
	/**
	 * Data element paths within each QINF entry, one per column, in the same order as the headers;
	 * both arrays are handed to VisualFacetJTableSDS.
	 */
	Object[] queryRespDataNames = new Object[] {
		    "QRY.INF","QRY.OFF", "QRY.DAT", "RSE.INF", "RSE.REP", "RSE.DAT"
	};
	
	/**
	 * The page is created with the "asybrk" key and the sizes 900 and 1000; the layout happens
	 * when initVisualControlsI18n runs.
	 */
	public VP_QueryResp() {
		super("asybrk", 900, 1000);
		initVisualControlsI18n();
	}
	
	
	/**
	 * Places each label and field at absolute coordinates. The four buttons share y = 342 and sit
	 * 30 px apart, from x 775 to 865. The table comes last.
	 */
	public void initVisualControls(){
		
		addTitleStripeAndFlag(0, 0, 890, 25, lng("Query / Response information"));

		//CUO
		add(20, 60, 200, 20, lng("Customs Office"));
		add(20, 80, 70, 20, Fcx_CuoCod, lng("Customs Office Code"));
		add(100, 80, 215, 20, Fld_CuoNam, lng("Customs Office Name"));

		//Declaration
		addTitledBorder(10, 110, 890, 150, lng("Declaration"));
		
		//Declarant code, name
		add(20, 130, 150, 20, lng("Declarant Code"));
		add(20, 150, 150, 20, Fld_DecCod, lng("Declarant Code"));
		add(20, 170, 300, 20, lng("Name"));
		add(20, 190, 300, 20, Fld_DecNam, lng("Declarant Name"));
		
		//Declarant reference
        add(20, 210, 240, 20, lng("Declarant reference"));
        add(20, 230, 50, 20, Fld_DecRefYea, lng("Declarant reference year"));
        add(80, 230, 10, 20, "/");
        add(100, 230, 160, 20, Fld_DecRefNbr, lng("Declarant reference number"));     
        
        //Model, Items
        add(330, 210, 50, 20, lng("Model"));
        add(330, 230, 40, 20, Fld_Mod, lng("Model"));
        add(380, 210, 90, 20, lng("Items"));
        add(380, 230, 30, 20, Fld_Itm, lng("Items"));
		
		
		//Customs reference
		add(530, 170, 190, 20, lng("Customs reference"));
		add(530, 190, 20, 20, Fld_RegSer, lng("Customs Reference Serial Letter"));
		add(560, 190, 160, 20, Fld_RegNbr, lng("Customs Reference Number"));
        add(730, 170, 110, 20, lng("Date"));
		add(730, 190, 110, 20, Fdt_RegDat, lng("Customs Reference Date"));
		
		//Assessment reference
		add(530, 210, 190, 20, lng("Assessment Reference"));
		add(530, 230, 20, 20, Fld_AstSer, lng("Assessment Serial Letter"));
		add(560, 230, 160, 20, Fld_AstNbr, lng("Assessment Number"));
        add(730, 210, 110, 20, lng("Date"));
		add(730, 230, 110, 20, Fdt_AstDat, lng("Assessment Date"));
		
		//Query - Response information
		
		addTitledBorder(10, 270, 890, 750, lng("Query - Response information"));
		
		//Query labels
		add(30, 305, 150, 20, lng("Query information"));
	    add(30, 425, 150, 20, lng("Query officer"));
        add(230, 425, 90, 20, lng("Query date"));
        
        //Response labels
		add(470, 305, 150, 20, lng("Response information"));
		add(470, 425, 150, 20, lng("Declarant representative"));
        add(670, 425, 120, 20, lng("Response date"));
        
      //Query info
		add(30, 325, 420, 100, Ftx_QryInf, lng("Query information"));
	    add(30, 445, 180, 20, Fld_QryOff, lng("Query officer"));	
        add(230, 445, 180, 20, Fdt_QryDat, lng("Query date"));
        
        //Response info
		add(470, 325, 420, 100, Ftx_RseInf, lng("Response information"));
		add(470, 445, 180, 20, Fld_RseRep, lng("Declarant representative"));
        add(670, 445, 180, 20, Fdt_RseDat, lng("Response date"));
        
        
      //Buttons
		add(queryRespBtn_add = new KButton("Add", lng("Add a Item")) {
			public void actionPerformed(ActionEvent e) {
				D_InspAct doc = (D_InspAct) VP_QueryResp.this.getDocument();
				doc.fire(new KernelEvent(doc, 1054));
			}
		});
		queryRespBtn_add.setLocation(775, 342);
		
		// Edit fires kernel event 1056 on the document, again leaving the data change to the
		// event's handler.
		add(queryRespBtn_upd = new KButton("Edit", lng("Edit/Update")){
			public void actionPerformed(ActionEvent e) {
				D_InspAct doc = (D_InspAct) VP_QueryResp.this.getDocument();
				doc.fire(new KernelEvent(doc, 1056));
			}			
		});
		queryRespBtn_upd.setLocation(805, 342);
		
		// Clear empties the working query/response text and then sets the same state a fresh page
		// needs. A declarant gets every button disabled and only RSE.INF editable; anyone else
		// gets only Add enabled and only QRY.INF editable. Clear therefore always disables itself.
		add(queryRespBtn_clr = new KButton("Clear", lng("Reset/Clear")) {
			public void actionPerformed(ActionEvent e) {
				D_InspAct doc = (D_InspAct) VP_QueryResp.this.getDocument();
				clearQueryRespFacets();
				boolean isDecl = Utils.isDeclarant(doc);
				if(isDecl) {
                    enableBtnAdd(false);
                    enableBtnUpd(false);
                    enableBtnClr(false);
                    enableBtnDel(false);
                    resetEnableQueryRespFacets(false, false, false, true, false, false);							
				}else {
					enableBtnAdd(true);
					enableBtnUpd(false);
					enableBtnClr(false);
					enableBtnDel(false);
					resetEnableQueryRespFacets(true, false, false, false, false, false);						
				}
				
			}
		});
		queryRespBtn_clr.setLocation(835, 342);
		
		// Delete fires kernel event 1055; it is shown only for non-declarants on an entry whose
		// QRY.FLG is 1.
		add(queryRespBtn_del = new KButton("Delete", lng("Remove item")) {
			public void actionPerformed(ActionEvent e) {
				D_InspAct doc = (D_InspAct) VP_QueryResp.this.getDocument();
				doc.fire(new KernelEvent(doc, 1055));
			}
		});
		queryRespBtn_del.setLocation(865, 342);

        // This must happen here, before initFacets, because initQueryRespTableFacets uses
        // queryRespTable and registers its facet on it.
        getQueryRespTable();
		
		
	}
	
	/**
	 * Binds every field to its data element. The customs office pair is restricted when the code
	 * element is enabled, a transaction is open and middle event 2578 returns a non-empty
	 * USR_AUTHORIZED_CUOS. Only the whole string is trimmed before the comma split, so " A01,B02 "
	 * gives ["A01","B02"], but "A01, B02" keeps a leading space on " B02".
	 */
	public void initFacets() {
	
		D_InspAct doc = (D_InspAct) getDocument();
		
        DataSet cuo = ds("IDE").ds("CUO");
        
        // value stays null unless the server returned a non-empty office list, and a null value
        // selects the unrestricted binding below.
        String []value = null;
		Data data = new Data();
		
		if (cuo.de("COD").isEnabled()
			&& doc.getTransaction() != null) {
			TransactionEvent te = getDocument().applyMiddleEvent(2578,new DataSet()); 
				
			DataSet result = te.getResult();
				
			if (result != null) {
				// Filter active
				String usrAuthorizedCuos = result.de("USR_AUTHORIZED_CUOS").getString("").trim();
					
				if (!usrAuthorizedCuos.equals(""))
					value = usrAuthorizedCuos.split(",");	
					
				if (value != null && value.length > 0)
					data.tryToSetContent(value);
			}						
		}
		
		// Both combos filter the UN_CUO_TAB model through the authorised codes in data: the code
		// field reads column 0 and the name field column 3.
		if (cuo.de("COD").isEnabled()
				&& value != null) {
						
			addFacetHistorizeRestrictedMultipleData(Fcx_CuoCod,
					cuo.de("COD"),
					RestrictComboBoxModelMultipleDataFactory
					.getComponent(
							data,
							doc.htModel("UN_CUO_TAB",
									0),
									FormatDictionary
									.getInstance()
									.getLookupFormat(
											"CUO_CODNAM"),
											"CUO_COD"),
											"CUO_CODNAM", null);

			addFacetHistorizeRestrictedMultipleData(
					Fld_CuoNam,
					cuo.de("NAM"),
					RestrictComboBoxModelMultipleDataFactory
					.getComponent(
							data,
							doc.htModel("UN_CUO_TAB",
									3),
									FormatDictionary
									.getInstance()
									.getLookupFormat(
											"CUO_NAM"),
											"CUO_NAM"),
											"CUO_NAM", null);						
			
			
		} else {	
			// No restriction applies here: the same table and columns are bound without filtering.
			addFacetHistorize(Fcx_CuoCod, cuo.de("COD"),
				doc.htModel("UN_CUO_TAB",
			    0),
			    "CUO_CODNAM");
			
			addFacetHistorize( Fld_CuoNam,
					cuo.de("NAM"),
					doc.htModel("UN_CUO_TAB",
							3),
					"CUO_NAM");
		}

        
        addFacetText(Fld_DecRefYea, ds("SAD").ds("DEC").ds("REF").de("YEA"), "N4");
        addFacetText(Fld_DecRefNbr, ds("SAD").ds("DEC").ds("REF").de("NBR"), "AN17[-/]");
        
        addFacetText(Fld_DecCod, ds("SAD").ds("DEC").de("COD"), "DecCod");
        addFacetText(Fld_DecNam, ds("SAD").ds("DEC").de("NAM"), "AX35");
        
        addFacetText(Fld_RegSer, ds("SAD").ds("REG").de("SER"), "UN1");
        addFacetText(Fld_RegNbr, ds("SAD").ds("REG").de("NBR"), "X11");
        addFacetDate(Fdt_RegDat, ds("SAD").ds("REG").de("DAT"), "Date");
        
        addFacetText(Fld_AstSer, ds("SAD").ds("AST").de("SER"), "UN1");
        addFacetText(Fld_AstNbr, ds("SAD").ds("AST").de("NBR"), "X11");
        addFacetDate(Fdt_AstDat, ds("SAD").ds("AST").de("DAT"), "Date");
        
        addFacetText(Fld_Itm, ds("SAD").de("ITM"), "UN3");
        addFacetText(Fld_Mod, ds("SAD").de("MOD"), "N4");

		// The query and response fields edit QTMP, a single working record, while the table shows
		// QINF. Row selection fills QTMP and Clear empties it.
		addFacetMemo(Ftx_QryInf, ds("QTMP").ds("QRY").de("INF"));
		addFacetText(Fld_QryOff, ds("QTMP").ds("QRY").de("OFF"), "X11");
	    addFacetText(Fdt_QryDat, ds("QTMP").ds("QRY").de("DAT"), "X35");   
	    
	    addFacetMemo(Ftx_RseInf, ds("QTMP").ds("RSE").de("INF"));
	    addFacetText(Fld_RseRep, ds("QTMP").ds("RSE").de("REP"), "X11");
		addFacetText(Fdt_RseDat, ds("QTMP").ds("RSE").de("DAT"), "X35");
	    
		
		initQueryRespTableFacets();
	}
	
    /**
     * Only QRY.INF, QRY.FLG and RSE.INF are nulled; the officer, representative and both dates in
     * QTMP keep their previous values.
     */
    public void clearQueryRespFacets(){
    	
    	D_InspAct doc = (D_InspAct) getDocument();
		doc.ds("QTMP").ds("QRY").de("INF").tryToSetContentNull();
		doc.ds("QTMP").ds("QRY").de("FLG").tryToSetContentNull();

        doc.ds("QTMP").ds("RSE").de("INF").tryToSetContentNull();
    
    }
    
    /**
     * Enables or disables the underlying data elements, not the ElfFields, in argument order.
     * Every call in this class enables exactly one of them: QRY.INF for officers, RSE.INF for
     * declarants.
     */
    public void resetEnableQueryRespFacets(boolean qryInf, boolean qryOff, boolean qryDat, boolean rseInf, boolean rseRep, boolean rseDat) {
    	D_InspAct doc = (D_InspAct) getDocument();
		doc.ds("QTMP").ds("QRY").de("INF").setEnabled(qryInf);
		doc.ds("QTMP").ds("QRY").de("OFF").setEnabled(qryOff);
		doc.ds("QTMP").ds("QRY").de("DAT").setEnabled(qryDat);
		
		doc.ds("QTMP").ds("RSE").de("INF").setEnabled(rseInf);
		doc.ds("QTMP").ds("RSE").de("REP").setEnabled(rseRep);
		doc.ds("QTMP").ds("RSE").de("DAT").setEnabled(rseDat);		
    }
    
    /**
     * These four helpers dereference the buttons, so they are valid only after initVisualControls.
     */
    public void enableBtnAdd(boolean enable){
    	queryRespBtn_add.setEnabled(enable);   	
    }
    
    public void enableBtnUpd(boolean enable){
    	queryRespBtn_upd.setEnabled(enable);   	
    }
    
    public void enableBtnClr(boolean enable){
    	queryRespBtn_clr.setEnabled(enable);    	
    }
    
    public void enableBtnDel(boolean enable){
    	queryRespBtn_del.setEnabled(enable);    	
    }
	
	/**
	 * Installs the table facet. The DataField named "QTMP" wraps QINF, and one JTextField facet is
	 * created per column over the same sub-dataset. The selection mode set here replaces the
	 * single-interval mode set in getQueryRespTable, but the selection listener reads only
	 * getSelectedRow, the first selected row.
	 */
	public void initQueryRespTableFacets() {
		
		D_InspAct doc = (D_InspAct) getDocument();
		
		SubDataSet vde = (SubDataSet) doc.ds("QINF");
		
		DataField d = new DataField("QTMP", ds("QINF"));
		queryRespTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		VisualFacet[] visualFacet = { 
				new VisualFacetJTextField(vde, new JTextField()),
				new VisualFacetJTextField(vde, new JTextField()),
				new VisualFacetJTextField(vde, new JTextField()),
				new VisualFacetJTextField(vde, new JTextField()),
				new VisualFacetJTextField(vde, new JTextField()),
				new VisualFacetJTextField(vde, new JTextField())
		};

		addVisualFacet(new VisualFacetJTableSDS(d, queryRespTable,
				queryRespColumnNames, queryRespDataNames, visualFacet, true, false));
		
		queryRespTable.addMouseListener(this.popupMenuListener);
		customizeQueryRespTable();
		
	}
	
	/**
	 * The table, its scroll pane and the mouse activator are created only while queryRespTable is
	 * null. Each call then runs queryRespPopupMenuCreation, and this class calls the method once,
	 * from initVisualControls.
	 */
	public javax.swing.JTable getQueryRespTable() {
		if (queryRespTable == null) {
			// Cells are never editable, so changes go through the QTMP fields and the buttons
			// instead of in-place edits.
			queryRespTable = new KTable(getDefaultJLabelFont(), 30, true, new DefaultTableModel()) {
				public boolean isCellEditable(int row, int column) {
					return false;
				}
			};
		 
		queryRespTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		// A fully transparent, non-opaque table lets the viewport colour from getBackgroundFilter
		// show through, until customizeQueryRespTable later sets a white background.
		queryRespTable.setBackground(new Color(255,255,255,0));
		queryRespTable.setOpaque(false);
		
		JScrollPane sp = new JScrollPane(queryRespTable);
        
		sp.setLocation(30, 535);
		sp.setSize(860, 500);
		
		sp.getViewport().setBackground(getBackgroundFilter());
		
		// The activator is on both the scroll pane and the table. A left click on a table row
		// selects it, and any other button opens the popup menu.
		queryRespPopupMenuActivator qp = new queryRespPopupMenuActivator();
        sp.addMouseListener(qp);
        queryRespTable.addMouseListener(qp); 
		sp.setFocusable(true);
		add(sp);
	}
	queryRespPopupMenuCreation();
	return queryRespTable;
	}
	
	/**
	 * The selection listener does the main work of the page. When the selection is cleared the row
	 * is -1 and nothing changes; otherwise the QINF entry behind the row drives the button and
	 * field state.
	 */
	public void queryRespPopupMenuCreation(){
		this.queryRespTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent event) {
				D_InspAct doc = (D_InspAct)getDocument();
				boolean isDecl = Utils.isDeclarant(doc);
				
				KNumberedSubDataSet entries = (KNumberedSubDataSet)doc.ds("QINF");
				
				int row = queryRespTable.getSelectedRow();
				
				if(row != -1) {
					clearQueryRespFacets();
					
					// QINF entries are numbered from 1 while table rows start at 0, so row 0 maps
					// to entry 1.
					KNumberedSubDocument entry = entries.at(row +1);
					// A missing flag reads as 0 and takes the else branch. A missing response text
					// reads as "".
					int flg = entry.ds("normal").ds("QRY").de("FLG").getInt(0);
					String rseInf = entry.ds("normal").ds("RSE").de("INF").getString("").trim();
					
					// With flag 1, both roles get Edit and Clear and not Add. Only non-declarants
					// see Delete enabled and may edit the query text; declarants may edit only the
					// response.
					if(flg == 1) {// Fill data for existed Query
						if(isDecl) {
							queryRespBtn_del.setVisible(false);
	                        enableBtnAdd(false);
	                        enableBtnUpd(true);
	                        enableBtnClr(true);
	                        enableBtnDel(false);	
	                        resetEnableQueryRespFacets(false, false, false, true, false, false);
						}else {
							queryRespBtn_del.setVisible(true);
							enableBtnAdd(false);
							enableBtnUpd(true);
	                        enableBtnClr(true);
	                        enableBtnDel(true);	
	                        resetEnableQueryRespFacets(true, false, false, false, false, false);
						}
						
						// Both branches finish with the same two calls, so the selected entry is
						// checked and copied into QTMP whatever the flag is.
						R_Itm_New.checkQueryRespItm(entries, doc.ds("QTMP"));
						D_InspAct.fillQueryRespFacets(entry, doc.ds("QTMP"), isDecl);					
						
					}else{
						// With any other flag Delete is hidden. Declarants get Edit and Clear with
						// the response editable; officers get Add and Clear with the query
						// editable.
						queryRespBtn_del.setVisible(false);
						if(isDecl) {
	                        enableBtnAdd(false);
	                        enableBtnUpd(true);
	                        enableBtnClr(true);
	                        enableBtnDel(false);
	                        resetEnableQueryRespFacets(false, false, false, true, false, false);							
						}else {
							enableBtnAdd(true);
							enableBtnUpd(false);
	                        enableBtnClr(true);
	                        enableBtnDel(false);
	                        resetEnableQueryRespFacets(true, false, false, false, false, false);							
						}
						
						R_Itm_New.checkQueryRespItm(entries, doc.ds("QTMP"));
						D_InspAct.fillQueryRespFacets(entry, doc.ds("QTMP"), isDecl);	
					}					
					
				}
				
			}
		});
		
        // The menu holds a single View item, which shows the selected QINF row in a dialog.
        queryRespPopupMenu = new JPopupMenu();
        
		queryRespItemView = new JMenuItem(lng("View"),IconResourcer.getIcon("img/Btn_View_Normal.gif"));
		queryRespItemView.addActionListener(new ActionListener() {
			Object[] param = new Object[2];
			public void actionPerformed(ActionEvent e) {
				param[0] = new Integer(queryRespTable.getSelectedRow());
				param[1] = new Integer(0);
				viewInPopupWindow(queryRespTable,"QINF");
			}
		});
		queryRespPopupMenu.add(queryRespItemView);
		
    }
	
    /**
     * Left clicks only select: a click that lands outside any row (rowAtPoint gives -1) leaves the
     * selection as it was, and a left click on the scroll pane does nothing. Any other button
     * prepares the menu and shows it later on the event thread, at the click point within the
     * clicked component.
     */
    private class queryRespPopupMenuActivator extends MouseAdapter {
        public void mouseClicked(final MouseEvent e) {
        	final MouseEvent event = e;
            int j = -1;
            if (e.getButton() == MouseEvent.BUTTON1) {
                if (!(e.getSource() instanceof JTable)) {
                    return;
                }
                j = ((JTable)e.getSource()).rowAtPoint(e.getPoint());
                if (j != -1) {
            	    queryRespTable.setRowSelectionInterval(j, j);
                }
                return;
            }
            else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        prepareQueryRespPopupMenu(event);
                        if (queryRespPopupMenu != null) {
                        	queryRespPopupMenu.show(event.getComponent(), event.getX(), event.getY());
                        }
                    }
                });
            }
        }
    }
    
    /**
     * View is enabled only when the click came from the table. A right click on the empty scroll
     * pane area still shows the menu, but with View disabled.
     */
    protected void prepareQueryRespPopupMenu(final MouseEvent event) {
        if (!(event.getSource() instanceof JTable)) {
        	queryRespItemView.setEnabled(false);
            return;
        }
        queryRespItemView.setEnabled(true);
       
        D_InspAct doc = (D_InspAct)getDocument();
		
        KNumberedSubDataSet entries = (KNumberedSubDataSet)doc.ds("QINF");
        
        int j = ((JTable)event.getSource()).rowAtPoint(event.getPoint());
        if (j != -1) {
        	KNumberedSubDocument entry = entries.at(j + 1);
        }
    }
	
	/**
	 * Shows the selected row of the given numbered sub-dataset. Only "QINF" fills in the titles
	 * and texts; any other dom leaves them empty. Nothing happens when no row is selected.
	 */
	protected void viewInPopupWindow(JTable table, String dom) {

		D_InspAct doc = (D_InspAct) getDocument();

		KNumberedSubDataSet entries = (KNumberedSubDataSet) doc.ds(dom);
		
		int j = table.getSelectedRow();
		
		if(j != -1) {
			KNumberedSubDocument entry = entries.at(j + 1);
			String title = "";
			String subjectItem1 = "";
			String subjectItem2 = "";
			String subjectItem3 = "";
			String subTitle1 = "";
			String subTitle2 = "";
			String subTitle3 = "";
			if(dom.equals("QINF")) {
				String str_date = entry.ds("normal").ds("QRY").de("DAT").getString("");
				String currentValue = entry.ds("normal").ds("QRY").de("INF").getString("");
				String responseValue = entry.ds("normal").ds("RSE").de("INF").getString("");
				String officer  = entry.ds("normal").ds("QRY").de("OFF").getString("");
				title = "" + str_date;
				subTitle1 = "Query info: ";
				subjectItem1 = currentValue;
				subTitle2 = "Response info: ";
				subjectItem2 = responseValue;
				subTitle3 = "Officer ";
				subjectItem3 = officer;				
			}
			final String qryUser = entry.ds("normal").ds("QRY").de("OFF").getString("");
			final String qryDate = entry.ds("normal").ds("QRY").de("DAT").getString("");
			// The header joins the office code, declaration reference year, registration serial,
			// registration number and declarant code, in that order, separated by spaces.
			String sadRef = doc.ds("IDE").ds("CUO").de("COD").getString("") + "  " + doc.ds("SAD").ds("DEC").ds("REF").de("YEA").getString("") + " "
			                + doc.ds("SAD").ds("REG").de("SER").getString("") + "  " + doc.ds("SAD").ds("REG").de("NBR").getString("") + "  "
					        + doc.ds("SAD").ds("DEC").de("COD").getString("");
			final String qryHeader = "SAD reference: " + sadRef + "\n" + "Query / Response: " + title;
			
			final int typeBox = 1;
			// Dialog type 1 is passed as it stands; the panel holds the date label and the HTML
			// body.
			KEndOfTransactionDialog dlg = new KEndOfTransactionDialog(DesktopMain.sharedInstance(), qryHeader, typeBox);
			KOuterPage codePanel = new KOuterPage(getVisualDocument());
			codePanel.setLayout(new BoxLayout(codePanel, BoxLayout.Y_AXIS));
			
			 JLabel qryInfoLabel = new JLabel(title);
			
			 JLabel qryDialog = new JLabel();
			 
			 // Every document value is escaped before it enters the HTML markup, so a query text
			 // containing "<b>" is shown literally; the fixed subtitles need no escaping.
			 qryDialog.setText("<html>" + "<font color='green'>" + escapeHtml(qryUser) + "</font>" 
					                    + "<small>" + "(" + escapeHtml(qryDate) + ")" + "</small>"
					                    + "<p>" + "<strong>" + subTitle3 + "</strong>" + escapeHtml(subjectItem3)  + "</p>"
					                    + "<p>" + "<strong>" + subTitle1 + "</strong>" + escapeHtml(subjectItem1)  + "</p>"
					                    + "<p>" + "<strong>" + subTitle2 + "</strong>" + escapeHtml(subjectItem2) + "</p>"
					                    + "</br></html>");
			 qryDialog.setFont(new Font("Arial", Font.PLAIN,  14));
			 
			 codePanel.add(qryInfoLabel);
			 codePanel.add(qryDialog);
			 
			 dlg.addSelectionComponent(codePanel);
			 dlg.setSize(500, 300);
			 dlg.show();			
		}
			
		}
	
	/**
	 * Makes the display-only fields read-only. The query and response text, the customs office
	 * code and the registration fields are left to their facets and to resetEnableQueryRespFacets.
	 */
	public void initRules(){
		this.Fld_CuoNam.setEnabled(false);
		this.Fld_DecCod.setEnabled(false);
        this.Fld_DecNam.setEnabled(false);
	    this.Fld_DecRefYea.setEnabled(false);
	    this.Fld_DecRefNbr.setEnabled(false);
	    this.Fld_AstSer.setEnabled(false);
	    this.Fld_AstNbr.setEnabled(false);
	    this.Fdt_AstDat.setEnabled(false);
	    
	    this.Fld_Mod.setEnabled(false);
	    this.Fld_Itm.setEnabled(false);
	    
	    this.Fld_QryOff.setEnabled(false);
	    this.Fdt_QryDat.setEnabled(false);
	    
	    this.Fld_RseRep.setEnabled(false);
	    this.Fdt_RseDat.setEnabled(false);
	    
		initFacetButtons();
	}
	
	/**
	 * With no started operation, or the OPE_VIEW operation from C_InspAct, all four buttons are
	 * hidden and disabled; for any other operation they keep their current state.
	 */
	public void initFacetButtons(){
		D_InspAct doc = (D_InspAct)getDocument();
		
		if(doc.getStartedOperation() == null || OPE_VIEW.equals(doc.getStartedOperation().getName())) {
		    this.queryRespBtn_add.setVisible(false);
		    this.queryRespBtn_del.setVisible(false);
		    this.queryRespBtn_upd.setVisible(false);
		    this.queryRespBtn_clr.setVisible(false);    

            this.queryRespBtn_add.setEnabled(false);
            this.queryRespBtn_del.setEnabled(false);
            this.queryRespBtn_upd.setEnabled(false);
            this.queryRespBtn_clr.setEnabled(false);
		}
	}
	
	/**
	 * Looks the text up in the "un.asybrk" message bundle through IntlObj, using the given string
	 * as the key.
	 */
	private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}
	
	/**
	 * A null gives "". For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return "";
		}
		// The builder starts at the input length and grows as entities such as "&amp;" make the
		// result longer.
		StringBuilder sb = new StringBuilder(text.length());
		for (int k = 0; k < text.length(); k++) {
			char c = text.charAt(k);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
