/*
 * Handles the containers of the declaration. The entry fields follow FIELDS and are bound to the
 * TEM.CTN buffer. The table is bound to the document's CTN rows. updatedRow decides what the
 * single button fires: 0 means add from the buffer, and a rank means update that row. A double
 * click calls edit, which copies the row into the buffer and sets the rank; setUpdateMode(false)
 * returns the button to adding. Each time the page gets focus, the combo box is refilled from the
 * CTN rows.
 */
package un.broker.asysad.client;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import so.i18n.IntlObj;
import so.kernel.client.elf.ElfField;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.SubDataSet;
import so.swing.KButton;

import un.adtcommons.client.swing.KTable;
import un.adtcommons.client.swing.VisualFacetJTableSDSImpl;
import un.adtcommons.client.visual.AWVisualTemplate;

/**
 * Containers of the declaration: the TEM.CTN entry fields, a list of the containers already given
 * (to declare one again on another item), the CTN table. The button adds (6579) or, after a double
 * click on a row, updates that row (6580, the row number as the event's source).
 */
public class VP_Ctn extends AWVisualTemplate {

	private static final long serialVersionUID = 1L;
	/**
	 * Public so that code outside the page can tell the two events from this page apart.
	 */
	public static final int EVT_ADD = 6579;
	public static final int EVT_UPDATE = 6580;

	/**
	 * Pairs of data path under TEM.CTN and label. The index matters: initFacets formats entry 0
	 * and entry 7 as positive integers and entry 8 as a weight, so reordering the pairs changes
	 * the formats.
	 */
	private static final String[][] FIELDS = { { "ITN", "Item number" }, { "IDT1", "Container identification" },
			{ "TYP", "Container type" }, { "FUL", "Empty / full" }, { "WTC", "Seal" }, { "GDS", "Goods description" },
			{ "PKG.TYP", "Kind of packages" }, { "PKG.NBR", "Number of packages" }, { "PKG.WGT", "Gross mass" } };
	/**
	 * Filled from the pool in the constructor, one field per FIELDS entry.
	 */
	private final transient ElfField[] fields = new ElfField[FIELDS.length];
	private final transient JComboBox<Object> fld_CtnIdt2 = new JComboBox<Object>();
	private transient KButton btn_Add;
	private transient JTable ctnTable;
	/**
	 * Rank (from 1) of the CTN row being edited, or 0 when the button adds a new row.
	 */
	private int updatedRow;

	public VP_Ctn() {
		super("asybrk.SAD", 900, 520);
		for (int j = 0; j < FIELDS.length; j++)
			fields[j] = elfFieldPool.getElfField();
		initVisualControlsI18n();
	}

	public void initVisualControls() {
		addTitleStripe(0, 0, 890, 25, lng("SAD") + " - " + lng("Containers"));
		for (int j = 0; j < FIELDS.length; j++) {
			// Same three-column grid as the other pages; the nine entries take rows at y 40, 68
			// and 96, which leaves y 130 free for the combo box and the button.
			add(20 + (j % 3) * 290, 40 + (j / 3) * 28, 120, 20, lng(FIELDS[j][1]));
			add(145 + (j % 3) * 290, 40 + (j / 3) * 28, 150, 20, fields[j], lng(FIELDS[j][1]));
		}
		add(20, 130, 120, 20, lng("Container listed"));
		add(145, 130, 150, 20, fld_CtnIdt2, lng("Container already listed"));
		add(310, 128, 30, 24, btn_Add = new KButton("New") {
			public void actionPerformed(ActionEvent e) {
				DataSet tmp = getDocument().ds("TEM").ds("CTN");
				// In update mode the event's source is the Integer rank, not a dataset, so the
				// handler must tell the two events apart by their code.
				getDocument().fire(updatedRow > 0 ? new KernelEvent(Integer.valueOf(updatedRow), EVT_UPDATE)
						: new KernelEvent(tmp, EVT_ADD));
			}
		}, lng("Add container"));
		ctnTable = new KTable(getDefaultJLabelFont(), 20, true, new DefaultTableModel());
		add(10, 165, 880, 345, new JScrollPane(ctnTable));
		ctnTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int row = ctnTable.rowAtPoint(e.getPoint());
				// Single clicks are ignored; row + 1 turns the 0-based table row into the CTN rank
				// that edit expects.
				if (row >= 0 && e.getClickCount() == 2)
					edit(row + 1);
			}
		});
	}

	public void initFacets() {
		DataSet tmp = getDocument().ds("TEM").ds("CTN");
		for (int j = 0; j < FIELDS.length; j++) {
			// findData resolves dotted paths such as PKG.TYP inside TEM.CTN.
			DataField d = (DataField) tmp.findData(FIELDS[j][0]);
			if (j == 0 || j == 7)
				addFacetNumericPositive(fields[j], d, "INT");
			else if (j == 8)
				addFacetNumeric(fields[j], d, "WGT");
			else
				addFacetText(fields[j], d, "X35");
		}
		SubDataSet ctn = (SubDataSet) getDocument().ds("CTN");
		String[] names = { lng("Container"), lng("Item"), lng("Type"), lng("Empty / full"), lng("Packages"), lng("Gross mass") };
		// ITM.NBR reads NBR from each row's ITM sub-dataset.
		Object[] data = { "IDT", "ITM.NBR", "TYP", "FUL", "PKG.NBR", "PKG.WGT" };
		addVisualFacet(new VisualFacetJTableSDSImpl(new DataField("CTN", ctn), ctnTable, names, data, null, true, false,
				null, null, null, null));
	}

	/** Lists the containers already given, none chosen. */
	protected void pageFocused() {
		// Refilled on each focus, so rows added since the last visit show up.
		fld_CtnIdt2.removeAllItems();
		SubDataSet ctn = (SubDataSet) getDocument().ds("CTN");
		// The LinkedHashSet drops repeated identifications and keeps first-seen order, and empty
		// ones are skipped. For rows with IDT A, empty, B, A the list shows A, B.
		java.util.Set<String> ids = new java.util.LinkedHashSet<String>();
		for (int i = 1; i <= ctn.countDocuments(); i++)
			if (!ctn.at(i).de("IDT").getString("").isEmpty())
				ids.add(ctn.at(i).de("IDT").getString(""));
		for (String id : ids)
			fld_CtnIdt2.addItem(id);
		// No item is chosen, so nothing is taken from the list until the user picks one.
		fld_CtnIdt2.setSelectedItem(null);
		super.pageFocused();
	}

	/** Loads a row into the entry fields and switches the button to update it. */
	void edit(int rank) {
		DataSet row = ((SubDataSet) getDocument().ds("CTN")).at(rank);
		DataSet tmp = getDocument().ds("TEM").ds("CTN");
		// Buffer and row use different names here: the row's IDT goes to IDT1 and its ITM.NBR goes
		// to ITN. The remaining fields share their paths.
		tmp.de("IDT1").tryToSetContent(row.de("IDT").getContent());
		tmp.de("ITN").tryToSetContent(row.ds("ITM").de("NBR").getContent());
		for (String f : new String[] { "TYP", "FUL", "WTC", "GDS", "PKG.TYP", "PKG.NBR", "PKG.WGT" })
			((DataField) tmp.findData(f)).tryToSetContent(row.findData(f).getContent());
		// Set after the copy, so the button switches to update only once the buffer holds the
		// row's values.
		updatedRow = rank;
		setUpdateMode(true);
	}

	public JComboBox<Object> getFld_CtnIdt2() {
		return fld_CtnIdt2;
	}

	/** In update mode the button updates the row being edited; otherwise it adds a row. */
	public void setUpdateMode(boolean update) {
		// Only false clears the rank; true keeps the rank that edit has just set.
		if (!update)
			updatedRow = 0;
		btn_Add.setToolTipText(lng(update ? "Update container" : "Add container"));
	}

	private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}
}
