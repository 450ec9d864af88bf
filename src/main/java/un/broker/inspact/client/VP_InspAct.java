/*
 * Lays out the inspection act page and binds its controls to the act's data. The header fields
 * show the declaration's office, registration and declarant, the finding fields edit FTMP and the
 * information memo edits ITMP, while two read-only tables list the JFRD and JINF rows.
 * initVisualControls must run before initFacets, because the tables that initFacets binds are
 * created only there. The four buttons fire kernel events on the act, and the window's rules react
 * to them: 1044 and 1045 add a row, 1047 and 1048 delete one. The rules turn buttons and fields on
 * or off through the public reset methods.
 */
package un.broker.inspact.client;

import java.awt.event.ActionEvent;
import java.util.LinkedHashSet;

import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import so.i18n.IntlObj;
import so.kernel.client.elf.ElfField;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.SubDataSet;
import so.kernel.core.VisualFacet;
import so.kernel.core.client.facets.VisualFacetJTableSDS;
import so.kernel.core.client.facets.VisualFacetJTextField;
import so.swing.KButton;

import un.adtcommons.client.swing.KTable;
import un.adtcommons.client.visual.AWVisualTemplate;
import un.broker.inspact.C_InspAct;
import un.broker.inspact.D_InspAct;

/**
 * The examination report of the act: the declaration it is written for, the finding being entered
 * (FTMP) with the findings table (JFRD), the information being entered (ITMP) with its table (JINF).
 */
public class VP_InspAct extends AWVisualTemplate implements C_InspAct {
	private static final long serialVersionUID = 1L;

	/**
	 * Header fields, taken from the pool when the page is built and bound in initFacets to
	 * IDE.CUO.COD and to the REG and DEC fields of SAD; transient, so they are not serialized with
	 * the page.
	 */
	private transient ElfField Fld_CuoCod = elfFieldPool.getElfField();
	private transient ElfField Fld_RegSer = elfFieldPool.getElfField();
	private transient ElfField Fld_RegNbr = elfFieldPool.getElfField();
	private transient ElfField Fdt_RegDat = elfFieldPool.getElfField();
	private transient ElfField Fld_DecCod = elfFieldPool.getElfField();
	private transient ElfField Fld_DecNam = elfFieldPool.getElfField();

	/**
	 * Entry fields of the current finding (bound to FTMP) and, in Ftx_Inf, of the information text
	 * (ITMP.INF).
	 */
	private transient ElfField Fld_Cod = elfFieldPool.getElfField();
	private transient ElfField Fcx_Seg = elfFieldPool.getElfField();
	private transient ElfField Fcx_Fld = elfFieldPool.getElfField();
	private transient ElfField Fld_Itm = elfFieldPool.getElfField();
	private transient ElfField Fld_Cur = elfFieldPool.getElfField();
	private transient ElfField Fld_New = elfFieldPool.getElfField();
	private transient ElfField Ftx_Inf = elfFieldPool.getElfField();
	/**
	 * Bound to FTMP.AGR by the facet made in initFacets, not by a pool field.
	 */
	private final JCheckBox agr = new JCheckBox(lng("Compare with the previous version"));

	/**
	 * Public so the act's rules can reach them; null until initVisualControls has run.
	 */
	public KButton fraudBtn_add;
	public KButton fraudBtn_del;
	public KButton infoBtn_add;
	public KButton infoBtn_del;
	/**
	 * Created in initVisualControls; getFraudTable and getInfoTable hand them to the rules.
	 */
	private JTable fraudTable;
	private JTable infoTable;

	public VP_InspAct() {
		super("asybrk", 900, 760);
		initVisualControlsI18n();
	}

	public void initVisualControls() {
		addTitleStripe(0, 0, 890, 25, lng("Inspection Act"));
		add(20, 40, 110, 20, lng("Customs Office"));
		add(20, 60, 70, 20, Fld_CuoCod, lng("Customs Office Code"));
		add(140, 40, 190, 20, lng("Customs reference"));
		add(140, 60, 20, 20, Fld_RegSer, lng("Customs Reference Serial Letter"));
		add(165, 60, 80, 20, Fld_RegNbr, lng("Customs Reference Number"));
		add(250, 60, 90, 20, Fdt_RegDat, lng("Customs Reference Date"));
		add(360, 40, 150, 20, lng("Declarant"));
		add(360, 60, 120, 20, Fld_DecCod, lng("Declarant Code"));
		add(490, 60, 300, 20, Fld_DecNam, lng("Declarant Name"));

		addTitledBorder(10, 95, 880, 360, lng("Examination findings"));
		add(20, 115, 100, 20, lng("Code"));
		add(20, 135, 100, 20, Fld_Cod, lng("Examination code"));
		add(130, 115, 160, 20, lng("Segment"));
		add(130, 135, 160, 20, Fcx_Seg, lng("Segment"));
		add(300, 115, 200, 20, lng("Field"));
		add(300, 135, 200, 20, Fcx_Fld, lng("Field"));
		add(510, 115, 60, 20, lng("Item"));
		add(510, 135, 60, 20, Fld_Itm, lng("Item"));
		add(580, 135, 290, 20, agr, lng("Compare with the previous version"));
		add(20, 160, 100, 20, lng("Declared value"));
		add(130, 160, 300, 20, Fld_Cur, lng("Declared value"));
		add(20, 185, 100, 20, lng("Found value"));
		add(130, 185, 300, 20, Fld_New, lng("Found value"));
		// The button is added without a size, so only its location is set afterwards; its number
		// is the event that R_Itm_New or R_Itm_Del handles.
		add(fraudBtn_add = new EventButton("Add", lng("Add a Item"), 1044));
		fraudBtn_add.setLocation(800, 182);
		add(fraudBtn_del = new EventButton("Delete", lng("Remove item"), 1047));
		fraudBtn_del.setLocation(830, 182);
		// The table is kept in the field as it is added, so initFacets can bind it later.
		add(20, 215, 860, 230, new JScrollPane(fraudTable = table()));

		addTitledBorder(10, 465, 880, 285, lng("Examination information"));
		add(20, 485, 700, 60, Ftx_Inf, lng("Information"));
		add(infoBtn_add = new EventButton("Add", lng("Add a Item"), 1045));
		infoBtn_add.setLocation(800, 485);
		add(infoBtn_del = new EventButton("Delete", lng("Remove item"), 1048));
		infoBtn_del.setLocation(830, 485);
		add(20, 555, 860, 185, new JScrollPane(infoTable = table()));
	}

	public void initFacets() {
		addFacetText(Fld_CuoCod, ds("IDE").ds("CUO").de("COD"), "X5");
		addFacetText(Fld_RegSer, ds("SAD").ds("REG").de("SER"), "UN1");
		addFacetText(Fld_RegNbr, ds("SAD").ds("REG").de("NBR"), "X11");
		addFacetDate(Fdt_RegDat, ds("SAD").ds("REG").de("DAT"), "Date");
		addFacetText(Fld_DecCod, ds("SAD").ds("DEC").de("COD"), "X17");
		addFacetText(Fld_DecNam, ds("SAD").ds("DEC").de("NAM"), "AX35");

		DataSet ftmp = ds("FTMP");
		addFacetText(Fld_Cod, ftmp.de("COD"), "X11");
		// The segment and field choices are filled once, here, from columns 0 and 1 of the
		// INSP_SEG_FLD model.
		addFacetChoice(Fcx_Seg, ftmp.de("SEG"), column(0));
		addFacetChoice(Fcx_Fld, ftmp.de("FLD"), column(1));
		addFacetText(Fld_Itm, ftmp.de("ITM"), "N3");
		// CUR is only displayed as a label; the user cannot type into it.
		addFacetLabel(Fld_Cur, ftmp.de("CUR"));
		addFacetText(Fld_New, ftmp.de("NEW"), null);
		// Clicks write the box's state into AGR as a Boolean, except while the facet is showing
		// data; show reads AGR with false as the default, so an empty AGR shows an unticked box.
		addVisualFacet(new VisualFacet<JCheckBox>(ftmp.de("AGR"), agr) {
			protected void install() {
				component.addActionListener(e -> { if (!showing) data.tryToSetContent(component.isSelected()); });
			}

			protected void show() {
				component.setSelected(((DataField) data).getBoolean(false));
			}
		});
		addFacetMemo(Ftx_Inf, ds("ITMP").de("INF"));

		// Titles and field names pair up by position (eight each); FLG, DOM, AGR and SDS_RNK are
		// kept in the rows but get no column.
		tableFacet(fraudTable, "JFRD", "FTMP", new String[] {lng("Code"), lng("Segment"), lng("Field"), lng("Item"),
				lng("Declared value"), lng("Found value"), lng("Officer"), lng("Time")}, "COD SEG FLD ITM CUR NEW USR TDAT");
		tableFacet(infoTable, "JINF", "ITMP", new String[] {lng("Information"), lng("Officer"), lng("Time")}, "INF USR TDAT");
	}

	/** Read-only under View: nothing can be added or deleted. */
	public void initRules() {
		Document doc = getDocument();
		// No started operation is treated like View; otherwise the buttons are left as they are.
		if (doc.getStartedOperation() == null || OPE_VIEW.equals(doc.getStartedOperation().getName()))
			resetEnableFraudButtons(false, false, false, false);
	}

	public JTable getFraudTable() {
		return fraudTable;
	}

	public JTable getInfoTable() {
		return infoTable;
	}

	/** Empties the finding being entered. */
	public void clearFraudFacets() {
		// A null source makes copy set every finding field of FTMP to null.
		D_InspAct.fillFrdItm(null, ds("FTMP"));
	}

	public void resetEnableFraudButtons(boolean addFraud, boolean delFraud, boolean addInfo, boolean delInfo) {
		fraudBtn_add.setEnabled(addFraud);
		fraudBtn_del.setEnabled(delFraud);
		infoBtn_add.setEnabled(addInfo);
		infoBtn_del.setEnabled(delInfo);
	}

	/** The arguments, in order, enable COD, SEG, CUR, FLD, DOM and ITM of FTMP. */
	public void resetEnableFraudFacets(boolean cod, boolean seg, boolean cur, boolean fld, boolean dom, boolean itm) {
		// CUR comes before FLD here, unlike the order FTMP declares them, so callers must follow
		// the parameter order.
		DataSet ftmp = ds("FTMP");
		ftmp.de("COD").setEnabled(cod);
		ftmp.de("SEG").setEnabled(seg);
		ftmp.de("CUR").setEnabled(cur);
		ftmp.de("FLD").setEnabled(fld);
		ftmp.de("DOM").setEnabled(dom);
		ftmp.de("ITM").setEnabled(itm);
	}

	private static JTable table() {
		JTable t = new KTable(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12), 20, true, new DefaultTableModel()) {
			// Rows are never edited in the table itself, only through FTMP, ITMP and the buttons.
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		// Only one row can be selected at a time.
		t.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		return t;
	}

	/** Shows the rows of the numbered sub data set in the table, one column per row field. */
	private void tableFacet(JTable table, String rows, String tmp, String[] titles, String fields) {
		// The cast throws ClassCastException if the named data set is not a sub data set.
		SubDataSet sds = (SubDataSet) ds(rows);
		String[] names = fields.split(" ");
		VisualFacet<?>[] columns = new VisualFacet<?>[names.length];
		// Each column gets its own text-field facet on the rows.
		for (int i = 0; i < names.length; i++)
			columns[i] = new VisualFacetJTextField(sds, new JTextField());
		addVisualFacet(new VisualFacetJTableSDS(new DataField(tmp, sds), table, titles, names, columns, true, false));
	}

	/** The distinct values of a column of the declaration's segments and fields. */
	private Object[] column(int c) {
		// LinkedHashSet drops repeated values and keeps the order they first appear in, e.g. A, A,
		// B gives A, B.
		return new LinkedHashSet<>(getDocument().htModel("INSP_SEG_FLD", c).getValues()).toArray();
	}

	/** A button that fires its event on the act. */
	private class EventButton extends KButton {
		/**
		 * The kernel event number that this button fires.
		 */
		private final int event;

		EventButton(String name, String tooltip, int event) {
			super(name, tooltip);
			this.event = event;
		}

		public void actionPerformed(ActionEvent e) {
			// The event's source is the act, so the rules registered on the act for this number
			// handle it.
			Document doc = getDocument();
			doc.fire(new KernelEvent(doc, event));
		}
	}

	/**
	 * Looks up the text for this property in the un.asybrk messages.
	 */
	private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}
}
