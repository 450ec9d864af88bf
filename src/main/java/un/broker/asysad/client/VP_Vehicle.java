/*
 * Lays out the vehicle entry fields bound to TEM.VEH and a table over the VEH rows. The button
 * changes no data itself: it fires on the document an update event while a row is being edited,
 * else an add event, for a rule to act on. A double click loads that row into the entry fields
 * through edit and records its rank in updatedRow. getUpdatedRow lets the handling rule find that
 * row, and setUpdateMode(false) puts the page back to adding.
 */
package un.broker.asysad.client;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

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
 * Vehicles of the declaration: the TEM.VEH entry fields and the VEH table. The button adds (12029)
 * or, after a double click on a row, updates that row (12030); both are the declaration's events.
 */
public class VP_Vehicle extends AWVisualTemplate {

	private static final long serialVersionUID = 1L;
	public static final int EVT_ADD = 12029;
	public static final int EVT_UPDATE = 12030;

	static final String[][] FIELDS = { { "ITM", "Item number" }, { "CHA", "Chassis number" }, { "LIC", "Licence plate" },
			{ "ENG.NBR", "Engine number" }, { "ENG.CAP", "Engine capacity" } };
	private final transient ElfField[] fields = new ElfField[FIELDS.length];
	private transient KButton btn_Add;
	private transient JTable vehTable;
	/**
	 * Rank of the VEH row being edited, counted from 1; 0 means the button adds a row.
	 */
	private int updatedRow;

	public VP_Vehicle() {
		super("asybrk.SAD", 900, 520);
		for (int j = 0; j < FIELDS.length; j++)
			fields[j] = elfFieldPool.getElfField();
		initVisualControlsI18n();
	}

	public void initVisualControls() {
		addTitleStripe(0, 0, 890, 25, lng("SAD") + " - " + lng("Vehicles"));
		for (int j = 0; j < FIELDS.length; j++) {
			add(20 + (j % 3) * 290, 40 + (j / 3) * 28, 120, 20, lng(FIELDS[j][1]));
			add(145 + (j % 3) * 290, 40 + (j / 3) * 28, 150, 20, fields[j], lng(FIELDS[j][1]));
		}
		add(600, 68, 30, 24, btn_Add = new KButton("New") {
			public void actionPerformed(ActionEvent e) {
				// The event is chosen at click time from updatedRow, so the button updates a
				// double-clicked row until setUpdateMode(false) resets it.
				getDocument().fire(new KernelEvent(getDocument(), updatedRow > 0 ? EVT_UPDATE : EVT_ADD));
			}
		}, lng("Add vehicle"));
		vehTable = new KTable(getDefaultJLabelFont(), 20, true, new DefaultTableModel());
		add(10, 110, 880, 400, new JScrollPane(vehTable));
		vehTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int row = vehTable.rowAtPoint(e.getPoint());
				// Single clicks and clicks outside a row (rowAtPoint gives -1) are ignored. The
				// view row counts from 0 and the rank from 1, so row 0 becomes rank 1.
				if (row >= 0 && e.getClickCount() == 2)
					edit(row + 1);
			}
		});
	}

	public void initFacets() {
		DataSet tmp = getDocument().ds("TEM").ds("VEH");
		for (int j = 0; j < FIELDS.length; j++) {
			DataField d = (DataField) tmp.findData(FIELDS[j][0]);
			// Item number and engine capacity take positive integers; chassis, licence plate and
			// engine number take UX17 text.
			if (j == 0 || j == 4)
				addFacetNumericPositive(fields[j], d, "INT");
			else
				addFacetText(fields[j], d, "UX17");
		}
		// The table's columns use the same paths as the entry fields, so edit can copy each FIELDS
		// path from a VEH row into TEM.VEH.
		SubDataSet veh = (SubDataSet) getDocument().ds("VEH");
		String[] names = new String[FIELDS.length];
		Object[] data = new Object[FIELDS.length];
		for (int j = 0; j < FIELDS.length; j++) {
			names[j] = lng(FIELDS[j][1]);
			data[j] = FIELDS[j][0];
		}
		addVisualFacet(new VisualFacetJTableSDSImpl(new DataField("VEH", veh), vehTable, names, data, null, true, false,
				null, null, null, null));
	}

	/** Loads a row into the entry fields and switches the button to update it. */
	void edit(int rank) {
		DataSet row = ((SubDataSet) getDocument().ds("VEH")).at(rank);
		DataSet tmp = getDocument().ds("TEM").ds("VEH");
		for (String[] f : FIELDS)
			((DataField) tmp.findData(f[0])).tryToSetContent(row.findData(f[0]).getContent());
		updatedRow = rank;
		setUpdateMode(true);
	}

	/** The row being updated, 0 when adding. */
	public int getUpdatedRow() {
		return updatedRow;
	}

	public void setUpdateMode(boolean update) {
		// Only turning update off resets the row; turning it on keeps the rank that edit set. The
		// tooltip follows the mode.
		if (!update)
			updatedRow = 0;
		btn_Add.setToolTipText(lng(update ? "Update vehicle" : "Add vehicle"));
	}

	private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}
}
