/*
 * Shows and edits the attached documents of one item. The six entry fields and both buttons work
 * on the document's TEM.ATD buffer, so an Add or Update event carries that buffer as its source.
 * The table is bound to the ATD.DOC rows of the page's attached dataset, and a row event carries
 * that row's dataset. Table row indexes start at 0, while SubDataSet ranks start at 1, so
 * fireOnRow adds one.
 */
package un.broker.asysad.client;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import so.i18n.IntlObj;
import so.kernel.client.FormatDictionary;
import so.kernel.client.elf.ElfField;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.SubDataSet;
import so.kernel.core.VisualFacet;
import so.kernel.core.client.facets.VisualFacetJTextField;
import so.swing.KButton;

import un.adtcommons.client.swing.KTable;
import un.adtcommons.client.swing.VisualFacetJTableSDSImpl;
import un.adtcommons.client.visual.AWVisualTemplate;

/**
 * Attached documents of one item: the entry fields of the TEM.ATD buffer with Add (3124) and
 * Update (3127), and the item's ATD.DOC rows in a table whose popup edits (3126) or deletes (3125)
 * a row. Column 2 of the table holds the document code; a code typed fills the document's name.
 */
public class VP_AttDoc extends AWVisualTemplate {

	private static final long serialVersionUID = 1L;

	/**
	 * Taken from the pool when the page is built and bound in initFacets to the TEM.ATD fields, in
	 * the same order as the labels in initVisualControls.
	 */
	private transient ElfField fld_Itm = elfFieldPool.getElfField();
	private transient ElfField fld_Cod = elfFieldPool.getElfField();
	private transient ElfField fld_Nam = elfFieldPool.getElfField();
	private transient ElfField fld_Ref = elfFieldPool.getElfField();
	private transient ElfField fld_Dat = elfFieldPool.getElfField();
	private transient ElfField fld_Aut = elfFieldPool.getElfField();
	/**
	 * The tooltip text is set in initVisualControls; the button label passed here is not shown
	 * through lng.
	 */
	private transient KButton btn_Add = button("New", 3124);
	private transient KButton btn_Upd = button("Refresh", 3127);
	/**
	 * Assigned only in initVisualControls; until then getAttDocTable returns null.
	 */
	private transient JTable attDocTable;

	public VP_AttDoc() {
		super("asybrk.SAD", 900, 520);
		initVisualControlsI18n();
	}

	public void initVisualControls() {
		addTitleStripe(0, 0, 890, 25, lng("SAD") + " - " + lng("Attached documents"));
		String[] labels = { "Item number", "Document code", "Document name", "Reference", "Date", "Authority" };
		ElfField[] flds = { fld_Itm, fld_Cod, fld_Nam, fld_Ref, fld_Dat, fld_Aut };
		for (int j = 0; j < flds.length; j++) {
			// Three columns 290 pixels apart, one row every 28 pixels. For example j = 4 (Date)
			// gives column 1 and row 1, so the label is at x 310, y 68 and the field at x 435.
			add(20 + (j % 3) * 290, 40 + (j / 3) * 28, 120, 20, lng(labels[j]));
			add(145 + (j % 3) * 290, 40 + (j / 3) * 28, 150, 20, flds[j], lng(labels[j]));
		}
		add(20, 100, 30, 30, btn_Add, lng("Add attached document"));
		add(55, 100, 30, 30, btn_Upd, lng("Update attached document"));
		// Starts with an empty model; the table facet added in initFacets fills the columns and
		// rows.
		attDocTable = new KTable(getDefaultJLabelFont(), 20, true, new DefaultTableModel());
		JScrollPane sp = new JScrollPane(attDocTable);
		add(10, 140, 880, 370, sp);
		attDocTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// rowAtPoint gives -1 for a click below the last row; such clicks do nothing.
				int row = attDocTable.rowAtPoint(e.getPoint());
				if (row < 0)
					return;
				// The clicked row is selected first, so the user sees which row the popup or the
				// double click acts on.
				attDocTable.setRowSelectionInterval(row, row);
				// Any button other than the left one opens the popup. A left click needs a double
				// click to edit, so a single left click only selects.
				if (e.getButton() != MouseEvent.BUTTON1)
					popup(row).show(attDocTable, e.getX(), e.getY());
				else if (e.getClickCount() == 2)
					fireOnRow(row, 3126);
			}
		});
	}

	public void initFacets() {
		// The entry fields are bound even when no dataset is attached, so Add can work on an empty
		// page.
		DataSet tmp = getDocument().ds("TEM").ds("ATD");
		addFacetNumericPositive(fld_Itm, tmp.de("ITM"), "INT");
		addFacetText(fld_Cod, tmp.de("COD"), "UX4");
		addFacetText(fld_Nam, tmp.de("NAM"), "X70");
		addFacetText(fld_Ref, tmp.de("REF"), "X35");
		addFacetDate(fld_Dat, tmp.de("DAT"), "Date");
		addFacetText(fld_Aut, tmp.de("AUT"), "X17");
		// With no attached item there is no ATD.DOC to show, and the table stays unbound.
		DataSet itm = getAttachedDataSet();
		if (itm == null)
			return;
		SubDataSet docs = (SubDataSet) itm.ds("ATD").ds("DOC");
		String[] names = { lng("Nbr"), lng("Item"), lng("Code"), lng("Name"), lng("Reference"), lng("Date") };
		// Data paths in the same order as the column names. A null entry in columns keeps the
		// default display; only the date column gets a text field with the Date format.
		Object[] data = { "RNK", "ITM", "COD", "NAM", "REF", "DAT" };
		VisualFacet<?>[] columns = { null, null, null, null, null,
				new VisualFacetJTextField(docs, new JTextField(), FormatDictionary.getInstance().getDateFormat("Date")) };
		addVisualFacet(new VisualFacetJTableSDSImpl(new DataField("DOC", docs), attDocTable, names, data, columns, true,
				false, null, null, null, null));
	}

	/** The table of the item's attached documents. */
	public JTable getAttDocTable() {
		return attDocTable;
	}

	/** Shows or hides the Add and the Update buttons. */
	public void updVisibleButton(boolean add, boolean update) {
		btn_Add.setVisible(add);
		btn_Upd.setVisible(update);
	}

	private JPopupMenu popup(final int row) {
		JPopupMenu menu = new JPopupMenu();
		JMenuItem edit = new JMenuItem(lng("Edit"));
		edit.addActionListener(e -> fireOnRow(row, 3126));
		JMenuItem delete = new JMenuItem(lng("Delete"));
		delete.addActionListener(e -> fireOnRow(row, 3125));
		menu.add(edit);
		menu.add(delete);
		return menu;
	}

	/** Fires the event with the attached document of that table row as its source. */
	void fireOnRow(int row, int event) {
		// Table row 0 is rank 1 of ATD.DOC. When at returns null for that rank, nothing is fired.
		DataSet att = ((SubDataSet) getAttachedDataSet().ds("ATD").ds("DOC")).at(row + 1);
		if (att != null)
			getDocument().fire(new KernelEvent(att, event));
	}

	private KButton button(String name, final int event) {
		return new KButton(name) {
			public void actionPerformed(ActionEvent e) {
				// The source is the TEM.ATD buffer, not a table row, so the handler reads what was
				// typed in the entry fields.
				getDocument().fire(new KernelEvent(getDocument().ds("TEM").ds("ATD"), event));
			}
		};
	}

	/**
	 * Uses the same message bundle as VF_asysad.lng.
	 */
	private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}
}
