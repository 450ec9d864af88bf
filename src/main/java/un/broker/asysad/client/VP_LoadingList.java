/*
 * Builds the loading list page: six entry fields bound to the LIN entry line, a New button and a
 * table over the LIN rows. initVisualControls lays the controls out and initFacets then binds
 * them, so the fields and the table must exist before binding. addLine leaves the checks to
 * LoadingListManager and shows the text that message gives for a failure. verify is static, works
 * on the document alone and puts its error on the GDS.WGT field.
 */
package un.broker.asysad.client;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.client.elf.ElfField;
import so.kernel.core.DataField;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KernelEventConstants;
import so.swing.KButton;
import so.swing.KOptionPane;

import un.adtcommons.client.swing.KTable;
import un.adtcommons.client.swing.VisualFacetJTableSDSImpl;
import un.adtcommons.client.visual.AWVisualTemplate;
import un.broker.asysad.D_asysad;
import un.broker.asysad.client.rules.LoadingListManager;
import un.broker.asysad.client.rules.LoadingListManager.BusinessCheckResult;

/**
 * The declaration's loading list (LIN): the entry line that the LoadingListManager checks and
 * copies, and the lines added. On verify the lines must carry the items' packages and weight.
 */
public class VP_LoadingList extends AWVisualTemplate {

	private static final long serialVersionUID = 1L;

	static final String[][] FIELDS = { { "ITM.NBR", "Item number" }, { "TPT.NBR", "Vehicle" }, { "CTN.NBR", "Container" },
			{ "PCK.NBR", "Number of packages" }, { "GDS.WGT", "Gross mass" }, { "GDS.DSC", "Goods description" } };
	/**
	 * One pooled field per FIELDS entry at the same index; initFacets binds fields[j] to the path
	 * FIELDS[j][0].
	 */
	private final transient ElfField[] fields = new ElfField[FIELDS.length];
	private transient JTable linTable;

	public VP_LoadingList() {
		super("asybrk.SAD", 900, 520);
		for (int j = 0; j < FIELDS.length; j++)
			fields[j] = elfFieldPool.getElfField();
		initVisualControlsI18n();
	}

	public void initVisualControls() {
		addTitleStripe(0, 0, 890, 25, lng("SAD") + " - " + lng("Loading list"));
		for (int j = 0; j < FIELDS.length; j++) {
			// Three fields a row, columns 290 px apart and rows 28 px apart: for j = 4 the label
			// goes to x = 310, y = 68 and the field to x = 435.
			add(20 + (j % 3) * 290, 40 + (j / 3) * 28, 120, 20, lng(FIELDS[j][1]));
			add(145 + (j % 3) * 290, 40 + (j / 3) * 28, 150, 20, fields[j], lng(FIELDS[j][1]));
		}
		// The button's handler ignores the result of addLine, since addLine shows its own dialog
		// on failure.
		add(20, 100, 30, 24, new KButton("New") {
			public void actionPerformed(ActionEvent e) {
				addLine();
			}
		}, lng("Add line"));
		// The table starts with an empty model; initFacets later hands it to the table facet over
		// LIN, so it must be created here first.
		linTable = new KTable(getDefaultJLabelFont(), 20, true, new DefaultTableModel());
		add(10, 135, 880, 375, new JScrollPane(linTable));
	}

	public void initFacets() {
		KNumberedSubDataSet lin = (KNumberedSubDataSet) getDocument().ds("LIN");
		String[] names = new String[FIELDS.length];
		Object[] data = new Object[FIELDS.length];
		for (int j = 0; j < FIELDS.length; j++) {
			DataField d = (DataField) lin.getData(FIELDS[j][0]);
			// Item number and packages take positive integers and gross mass the WGT format. The
			// description takes X35 and vehicle and container take UX17.
			if (j == 0 || j == 3)
				addFacetNumericPositive(fields[j], d, "INT");
			else if (j == 4)
				addFacetNumeric(fields[j], d, "WGT");
			else
				addFacetText(fields[j], d, j == 5 ? "X35" : "UX17");
			// names are the column headings and data the LIN paths, both in FIELDS order, so the
			// table's columns follow the entry fields.
			names[j] = lng(FIELDS[j][1]);
			data[j] = FIELDS[j][0];
		}
		addVisualFacet(new VisualFacetJTableSDSImpl(new DataField("LIN", lin), linTable, names, data, null, true, false, null,
				null, null, null));
	}

	/** Adds the entry line once the manager's checks pass; otherwise tells what is wrong. */
	public BusinessCheckResult addLine() {
		KNumberedSubDataSet lin = (KNumberedSubDataSet) getDocument().ds("LIN");
		BusinessCheckResult r = new LoadingListManager().addLoadingListLine(lin, lin);
		// Only a result other than SUCCESS opens the error dialog; the result is returned in every
		// case.
		if (r != BusinessCheckResult.SUCCESS)
			KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), message(r), lng("Loading list"), JOptionPane.ERROR_MESSAGE);
		return r;
	}

	/** On verify: the lines of the loading list must hold the items' packages and gross mass. */
	static void verify(D_asysad doc) {
		KNumberedSubDataSet lin = (KNumberedSubDataSet) doc.ds("LIN");
		// An empty loading list is not checked. Once lines exist they must match the items, else
		// the error goes on GDS.WGT at document verify.
		if (lin.countDocuments() > 0 && new LoadingListManager().crossCheckLoadingListInfo(lin, doc) != BusinessCheckResult.SUCCESS)
			((DataField) lin.getData("GDS.WGT")).setError(message(BusinessCheckResult.NO_PACKAGE_OR_WEIGHT_MATCH),
					KernelEventConstants.DOCUMENT_VERIFY);
	}

	static String message(BusinessCheckResult r) {
		switch (r) {
		case EMPTY_FIELD:
			return lng("Item number, vehicle, packages, gross mass and description must be filled");
		case NO_ITEM:
			return lng("Item does not exist");
		case KEY_COMBINATION_USED:
			return lng("This item, container and vehicle are already in the loading list");
		case CONTAINER_SYNTAX_INCORRECT:
			return lng("Container number incorrect");
		case BIC_CHECK_ERROR:
			return lng("Container number check digit incorrect");
		// The default branch covers NO_PACKAGE_OR_WEIGHT_MATCH and any result not listed above.
		default:
			return lng("Packages and gross mass of the loading list differ from the items");
		}
	}

	private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}
}
