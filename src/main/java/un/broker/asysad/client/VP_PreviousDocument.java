/*
 * Shows a declaration's previous-document write-off entries (the INT sub-dataset) in a read-only
 * table, and edits one entry at a time through the TEM dataset, whose fields for the previous
 * declaration, the initial and remaining quantities and the current item are laid out by
 * initVisualControls. initFacets binds those fields to TEM elements and then calls
 * initMainTableFacets to bind the table to INT, so the table must already exist when it runs;
 * initRules then disables the display-only fields and picks which button shows. The New, Refresh
 * and Search buttons only fire kernel events on TEM with their numeric codes. The table's popup
 * menu either copies the selected entry into TEM for editing, locking the criteria fields and the
 * table until updateLine releases them, or deletes the entry, renumbers the ARC of the entries
 * after it and deletes the linked S.A.D. item before recomputing item, form and declaration
 * totals.
 */
package un.broker.asysad.client;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.client.KVisualFormWithNumberedPages;
import so.kernel.client.PleaseWait;
import so.kernel.client.VisualForm;
import so.kernel.client.VisualPage;
import so.kernel.client.elf.ElfField;
import so.kernel.core.AbstractOperation;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.SubDataSet;
import so.kernel.core.VisualFacet;
import so.kernel.core.client.facets.VisualFacetJDouble;
import so.kernel.core.client.facets.VisualFacetJInteger;
import so.kernel.core.client.facets.VisualFacetJTextField;
import so.kernel.core.interfaces.DocumentInterface;
import so.swing.IconResourcer;
import so.swing.KButton;
import so.swing.KOptionPane;

import un.adtcommons.client.swing.KTable;
import un.adtcommons.client.swing.VisualFacetJTableSDSImpl;
import un.adtcommons.client.visual.AWVisualTemplate;
import un.broker.asysad.DS_Itm;
import un.broker.asysad.D_asysad;
import un.globalConfig.util.GlobalConfigUtilities;

/**
 * Page of the S.A.D. visual document; its only own state besides the widgets is updateAction,
 * which decides whether Btn_add or Btn_Upd is visible.
 */
public class VP_PreviousDocument extends AWVisualTemplate {

	private static final long serialVersionUID = 1L;

	private MouseAdapter popupMenuListener;

	// buttons
	private boolean updateAction = false;
	/**
	 * Both buttons are built in field initializers, so they exist before the constructor body
	 * runs; a click fires a KernelEvent on TEM with code 2048 (New) or 2062 (Refresh).
	 */
	private transient KButton Btn_add = createButton("New", 2048);
	private transient KButton Btn_Upd = createButton("Refresh", 2062);

	// table
	private transient JTable prvDocTable;
	private javax.swing.JPopupMenu popupMenu;
	private transient javax.swing.JMenuItem menuItemDelete;
	private transient javax.swing.JMenuItem menuItemUpdate;
	private javax.swing.JScrollPane sp;

	// Fields
	private transient ElfField fld_PckNbr = elfFieldPool.getKTextField();
	private transient ElfField fld_CtyOrigin = elfFieldPool.getKTextField();
	private transient ElfField prvItemTariff = elfFieldPool.getKTextField();
	private transient ElfField sadItemTariff = elfFieldPool.getKTextField();
	private transient ElfField fld_CommCodeNb1 = elfFieldPool.getKPopupBox();
	private transient ElfField fld_CommCodeNb2 = elfFieldPool.getKTextField();
	private transient ElfField fld_NetWeight = elfFieldPool.getKTextField();
	private transient ElfField fld_CuoCode = elfFieldPool.getKTextField();
	private transient ElfField fld_RegSer = elfFieldPool.getKTextField();
	private transient ElfField fld_RegNbr = elfFieldPool.getKTextField();
	private transient ElfField fld_RegDate = elfFieldPool.getKTextField();
	private transient ElfField fld_SupQty = elfFieldPool.getKTextField();
	private transient ElfField fld_NumArtPrec = elfFieldPool.getKTextField();
	private transient ElfField fld_NumArtCourant = elfFieldPool.getKTextField();
	private transient ElfField fld_CtyOriginCourant = elfFieldPool.getKTextField();
	private transient ElfField fld_CommCodeNb1Courant = elfFieldPool.getKPopupBox();
	private transient ElfField fld_CommCodeNb2Courant = elfFieldPool.getKTextField();
	private transient ElfField fld_PckNbr_Ini = elfFieldPool.getKTextField();
	private transient ElfField fld_NetWeight_Ini = elfFieldPool.getKTextField();
	private transient ElfField fld_SupQty_Ini = elfFieldPool.getKTextField();
	private transient ElfField fld_ValUnit = elfFieldPool.getKTextField();
	private transient ElfField fld_ValCur = elfFieldPool.getKTextField();
	private transient ElfField fld_PckNbr_Res = elfFieldPool.getKTextField();
	private transient ElfField fld_NetWeight_Res = elfFieldPool.getKTextField();
	private transient ElfField fld_SupQty_Res = elfFieldPool.getKTextField();
	private transient ElfField fld_Gds_Ds3 = elfFieldPool.getKTextField();
	private transient ElfField fld_Tar_Nb5 = elfFieldPool.getKTextField();
	private transient ElfField fld_Sup_Val1 = elfFieldPool.getKTextField();
	private transient ElfField fld_Sup_Val2 = elfFieldPool.getKTextField();
	// labels

	JLabel codeSH, org, valCaf, colis, poids, us, declCourante, artC;
	/**
	 * Fires event 2063 on TEM; initRules hides it unless the declaration colour description is
	 * "Query" and the started operation is not "View".
	 */
	private transient KButton btn_getPrvDocs = createButton("Search", 2063);

	public VP_PreviousDocument() {
		super("asybrk.SAD", 1200, 900);

		// Runs after the field initializers above, so every ElfField and button already exists
		// when the controls are placed.
		initVisualControlsI18n();
	}

	/**
	 * Places every control with absolute x, y, width, height. The upper border holds the
	 * previous-declaration row and the initial and remaining quantity boxes, the lower one the
	 * current-declaration row, the table and the New and Refresh buttons. currentObj and curY are
	 * vertical offsets reassigned between blocks, so the same base y gives different positions:
	 * the labels at 80 + 5 sit at y 85, while the criteria fields at 103 + 15 sit at y 118.
	 */
	public void initVisualControls() {

		addTitleStripeAndFlag(0, 0, 1200, 25, lng("SAD") + " - " + lng("Previous documents"));
		addTitledBorder(10, 45, 1180, 270, "");

		add(20, 60, 1000, 18, lng("Previous declaration"));

		int currentObj = 5;
		add(20, 80 + currentObj, 250, 18, lng("Office"));
		add(100, 80 + currentObj, 250, 18, lng("Year"));
		add(170, 80 + currentObj, 250, 18, lng("Reg. Nb."));
		add(305, 80 + currentObj, 50, 18, lng("Itm. Nb."));
		add(360, 80 + currentObj, 150, 18, lng("HS Code"));
		add(510, 80 + currentObj, 104, 18, lng("Origin"));
		// Search button at the top right of the upper border, outside the offset scheme used by
		// the other controls.
		add(1125, 60, 20, 20, btn_getPrvDocs, lng("Check Previous Documents"));

		int currentX = 55;
		add(575, 80 + currentObj, 135, 18, lng("Product ID"));
		add(745, 80 + currentObj, 150, 18, lng("Commercial description"));
		add(575, 113 + currentObj, 135, 18, fld_Tar_Nb5, lng("Product identification"));
		add(745, 113 + currentObj, 420, 18, fld_Gds_Ds3, lng("Commercial description"));

		// From here the offset is 15, so the "Initial quantity" border starts at y 140 and its
		// fields at y 190; the "Remaining quantity" border follows at y 220 with fields at y 270.
		currentObj = 15;
		addTitledBorder(360, 125 + currentObj, 815, 80, "Initial quantity");
		add(380, 145 + currentObj, 58, 18, lng("Sup. Unit"));
		add(530, 145 + currentObj, 58, 18, lng("Packages"));
		add(680, 145 + currentObj, 129, 18, lng("Net mass"));
		add(830, 145 + currentObj, 150, 18, lng("Reference CIF value"));

		add(380, 175 + currentObj, 100, 18, fld_SupQty_Ini, lng("Sup. Unit"));
		add(530, 175 + currentObj, 48, 18, fld_PckNbr_Ini, lng("Number of packages"));
		add(680, 175 + currentObj, 100, 18, fld_NetWeight_Ini, lng("Initial Net mass"));
		add(830, 175 + currentObj, 150, 18, fld_ValUnit, lng("Reference CIF value"));

		addTitledBorder(360, 205 + currentObj, 815, 80, "Remaining quantity");
		add(380, 225 + currentObj, 58, 18, lng("Sup. Unit"));
		add(530, 225 + currentObj, 58, 18, lng("Packages"));
		add(680, 225 + currentObj, 58, 18, lng("Net mass"));
		add(830, 225 + currentObj, 70, 18, lng("Sup. value 1"));
		add(980, 225 + currentObj, 70, 18, lng("Sup. value 2"));
		add(380, 255 + currentObj, 100, 18, fld_SupQty_Res, lng("Sup. Unit"));
		add(530, 255 + currentObj, 48, 18, fld_PckNbr_Res, lng("Number of packages"));
		add(680, 255 + currentObj, 100, 18, fld_NetWeight_Res, lng("Remainging Net mass"));
		add(830, 255 + currentObj, 70, 18, fld_Sup_Val1, lng("Sup. Value 1"));
		add(980, 255 + currentObj, 70, 18, fld_Sup_Val2, lng("Sup. Value 2"));

		add(20, 103 + currentObj, 70, 18, fld_CuoCode, lng("Customs clearance office - code"));
		add(100, 103 + currentObj, 65, 18, fld_RegDate, lng("Registration Year"));
		add(170, 103 + currentObj, 15, 18, fld_RegSer, lng("Registration serial"));
		add(190, 103 + currentObj, 90, 18, fld_RegNbr, lng("Registration number"));
		add(305, 103 + currentObj, 30, 18, fld_NumArtPrec, lng("Item number"));
		add(360, 103 + currentObj, 135, 18, prvItemTariff, lng("Tariff code"));
		add(510, 103 + currentObj, 30, 18, fld_CtyOrigin, lng("Cty. orig. Code"));

		// Lower block: the border starts at 210 + 120 = 330, the "Current declaration" label at
		// 196 + 35 + 120 = 351 and the input row at 261 + 35 + 120 = 416.
		int curY = 120;
		currentObj = 35;
		addTitledBorder(10, 210 + curY, 1180, 450, "");

		declCourante = new JLabel(lng("Current declaration"));
		colis = new JLabel(lng("Packages"));
		poids = new JLabel(lng("Net mass"));
		us = new JLabel(lng("Sup. Unit"));
		valCaf = new JLabel(lng("Reference CIF value"));
		codeSH = new JLabel(lng("HS Code"));
		org = new JLabel(lng("Origin"));
		artC = new JLabel(lng("Itm. Nb."));

		setLabelProp(colis);
		setLabelProp(poids);
		setLabelProp(us);
		setLabelProp(valCaf);
		setLabelProp(declCourante);
		setLabelProp(artC);

		add(20, 196 + currentObj + curY, 300, 18, declCourante);
		add(305, 223 + currentObj + curY, 50, 18, artC);
		add(360, 223 + currentObj + curY, 150, 18, codeSH);
		add(510, 223 + currentObj + curY, 104, 18, org);

		// currentX shifts the quantity columns 55 pixels right of their base x, so the packages
		// column sits at 695 and the value column at 1005.
		add(640 + currentX, 223 + currentObj + curY, 58, 18, colis);
		add(710 + currentX, 223 + currentObj + curY, 129, 18, poids);
		add(830 + currentX, 223 + currentObj + curY, 150, 18, us);
		add(950 + currentX, 223 + currentObj + curY, 150, 18, valCaf);

		add(305, 261 + currentObj + curY, 30, 18, fld_NumArtCourant, lng("Item Number"));
		add(360, 261 + currentObj + curY, 135, 18, sadItemTariff, lng("Tariff code"));
		add(510, 261 + currentObj + curY, 30, 18, fld_CtyOriginCourant, lng("Cty. orig. Code"));
		add(640 + currentX, 261 + currentObj + curY, 48, 18, fld_PckNbr, lng("Number of packages"));
		add(710 + currentX, 261 + currentObj + curY, 100, 18, fld_NetWeight, lng("Net mass"));
		add(830 + currentX, 261 + currentObj + curY, 100, 18, fld_SupQty, lng("Sup. Unit"));
		add(950 + currentX, 261 + currentObj + curY, 150, 18, fld_ValCur, lng("Value"));

		// Builds the table and adds its scroll pane at (20, 520), inside the lower border, before
		// the buttons are added.
		getTable();

		// The two buttons sit side by side, but toggleNewButtonVisibility shows only one of them
		// at a time.
		add(20, 261 + currentObj + curY, 30, 30, Btn_add, lng("Add Item"));
		add(50, 261 + currentObj + curY, 30, 30, Btn_Upd, lng("Update Item"));
	}

	/**
	 * Builds the table and its scroll pane only when prvDocTable is still null, but
	 * popupMenuCreation runs on every call, so each call replaces popupMenu and both menu items
	 * and adds another selection listener to the table.
	 */
	public JTable getTable() {
		if (prvDocTable == null) {

			// Cells are never editable; changes to an entry go through the TEM fields after the
			// Update menu item copies it there.
			prvDocTable = new KTable(getDefaultJLabelFont(), 20, true, new javax.swing.table.DefaultTableModel()) {
				private static final long serialVersionUID = 1L;

				public boolean isCellEditable(int row, int column) {
					return false;
				}
			};
			// This selection mode holds only until initMainTableFacets switches the table to
			// MULTIPLE_INTERVAL_SELECTION.
			prvDocTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_INTERVAL_SELECTION);
			// Transparent until customizeTable later sets a white background and the Arial font.
			prvDocTable.setBackground(new Color(255, 255, 255, 0));
			prvDocTable.setOpaque(false);
			// set scroll pane
			javax.swing.JScrollPane sp = new javax.swing.JScrollPane(prvDocTable);
			// Absolute position and size inside the lower border, since the page lays out its
			// children by coordinates.
			sp.setLocation(20, 520);
			sp.setSize(1160, 305);
			sp.getViewport().setBackground(getBackgroundFilter());

			// Popup listener
			popupMenuActivator qp = new popupMenuActivator();
			// The same listener is on the viewport's scroll pane and on the table: a click on the
			// empty area below the rows comes from the scroll pane, and preparePopupMenu then
			// disables both menu items because the source is not a JTable.
			sp.addMouseListener(qp);
			prvDocTable.addMouseListener(qp);
			sp.setFocusable(true);

			add(sp);

		}
		popupMenuCreation();
		return prvDocTable;
	}

	/**
	 * Builds the right-click menu with Delete and Update; both act on the selected table row and
	 * do nothing when no row is selected.
	 */
	public void popupMenuCreation() {
		boolean is3ItemPage = "Y".equalsIgnoreCase(GlobalConfigUtilities.getProperty(".AW.DecStd.3ItemsPerPage"));
		D_asysad sad = (D_asysad) getDocument();
		prvDocTable.getSelectionModel().addListSelectionListener(new javax.swing.event.ListSelectionListener() {
			@Override
			public void valueChanged(javax.swing.event.ListSelectionEvent event) {
			}
		});

		popupMenu = new javax.swing.JPopupMenu();

		menuItemDelete = new javax.swing.JMenuItem(lng("Delete"), IconResourcer.getIcon("img/Btn_Delete_Normal.gif"));
		menuItemDelete.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// getSelectedRow gives the first selected index, 0-based, or -1 when nothing is
				// selected.
				int row = prvDocTable.getSelectedRow();
				if (row != -1) {
					// The dialog shows the 1-based row, so row 0 is asked as "item number 1".
					MessageFormat formater = new MessageFormat(lng("Would you like to delete item number {0}?"));
					int choix = KOptionPane.showConfirmDialog(DesktopMain.sharedInstance(),
							formater.format(new Object[] { new Integer(row + 1) }), lng("Warning!"),
							JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (choix == JOptionPane.OK_OPTION) {

						D_asysad doc = (D_asysad) getDocument();
						// The count is read before the deletion so renumberSDS knows the old size;
						// the same INT dataset is also used through its SubDataSet view for
						// 0-based access.
						KNumberedSubDataSet prvDocWO_sds = (KNumberedSubDataSet) doc.ds("INT");
						Integer tot_sds = prvDocWO_sds.countDocuments();
						SubDataSet intrans = (SubDataSet) doc.ds("INT");
						// ARC is read before the entry is deleted because it holds the number of
						// the S.A.D. item linked to this entry, with 0 as fallback.
						DataSet intrant_ds = (DataSet) intrans.getAllAt(row);
						int intItm = intrant_ds.de("ARC").getInt(0);
						intrans.deleteDocument((DocumentInterface) intrans.getAllAt(row));
						// Passes the old total and the deleted entry's 1-based rank, e.g. old
						// total 5 and row 1 give rank 2.
						renumberSDS(tot_sds, row + 1, prvDocWO_sds);

						SubDataSet itm = (SubDataSet) doc.ds("ITM");
						// Deletes the linked S.A.D. item and updates the totals, after the INT
						// entry is already gone.
						getSADFocusAndDeleteItem(doc, itm, intItm);


					}
				}
			}
		});
		popupMenu.add(menuItemDelete);
		// Update copies the selected INT entry into the TEM fields through findLineToUpdate.
		menuItemUpdate = new javax.swing.JMenuItem(lng("Update"), IconResourcer.getIcon("img/Btn_Open_Normal.gif"));
		menuItemUpdate.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				int row = prvDocTable.getSelectedRow();
				if (row != -1) {
					findLineToUpdate();

				}
			}
		});

		popupMenu.add(menuItemUpdate);

	}

	/**
	 * Counts the non-empty items of the SAD.
	 */
	private int getTotalItems(D_asysad sad) {
		KNumberedSubDataSet itmVector = (KNumberedSubDataSet) sad.ds("ITM");
		int countItms = 0;
		for (int j = 1; j <= itmVector.countDocuments(); j++) {
			DS_Itm itm = (DS_Itm) itmVector.getDocument(j);
			if (!itm.isEmpty())
				countItms++;
		}
		return countItms;
	}

	/**
	 * Returns 1, 2 or 3 depending on the fractional part of (itmRnk - 1) / itmPerPage.
	 */
	private static int getItmOnPage(int itmRnk, int itmPerPage) {
		double lssOneItm = itmRnk - 1;
		double nbOfTime = Math.ceil(lssOneItm / itmPerPage);
		double nbOfForms = nbOfTime + 1;
		double itmRnkInd = lssOneItm / itmPerPage;
		int intPart = (int) itmRnkInd;
		double decPart = itmRnkInd - intPart;
		int itmOnPage;
		if (decPart > 0 && decPart < .5)
			itmOnPage = 1;
		else if (decPart > .5)
			itmOnPage = 2;
		else
			itmOnPage = 3;
		return itmOnPage;
	}

	/**
	 * Recomputes the declaration totals (packages, invoice amount) from the items.
	 */
	public void sumDeclaration(D_asysad doc) {

		String natCurCod = Document.getClientProperty(".config.NonCommercial.CUR");

		KNumberedSubDataSet Article1 = (KNumberedSubDataSet) doc.ds("ITM");
		KNumberedSubDataSet intrant = (KNumberedSubDataSet) doc.ds("INT");
		BigDecimal sumAmtFcx = BigDecimal.ZERO;
		int sumPckNbr = 0;
		int nbrItm = intrant.countDocuments();
		// The EXT price checked is that of item n, the last one summed; with no INT entry left it
		// is "" and the method returns without changing any total.
		String extPrc = nbrItm == 0 ? "" : Article1.at(nbrItm).ds("normal").ds("TAR").ds("PRC").de("EXT").getString("");
		// nothing is summed when the EXT price of that item is empty (or no INT entry is left)
		if ("".equals(extPrc))
			return;
		for (int i = 0; i < nbrItm; i++) {
			// Each FCX amount is read with the NMU format and BigDecimal.ZERO passed as fallback;
			// package numbers are read with getInt() without a default.
			sumAmtFcx = sumAmtFcx
					.add(GlobalConfigUtilities.getBigDecimal(Article1.at(i + 1).ds("VIT").ds("INV").ds("AMT").de("FCX"),
							"NMU", BigDecimal.ZERO));
			sumPckNbr += Article1.at(i + 1).ds("PCK").de("NBR").getInt();

		}
		doc.ds("PTY").ds("NBR").de("PCK").tryToSetContent(sumPckNbr);
		doc.ds("TPT").ds("TOD").de("COD").tryToSetContent("CIF");
		doc.ds("VGS").ds("INV").ds("AMT").de("FCX").tryToSetContent(sumAmtFcx);
		doc.ds("VGS").ds("INV").ds("CUR").de("COD").tryToSetContent(natCurCod);
	}

	/**
	 * Moves the focus to the SAD item linked to the deleted row, deletes it and
	 * updates the item and form totals.
	 */
	private void getSADFocusAndDeleteItem(D_asysad sad, SubDataSet itm, int intItm) {

		// calculate items on page
		boolean is3ItemPage = "Y".equalsIgnoreCase(GlobalConfigUtilities.getProperty(".AW.DecStd.3ItemsPerPage"));
		KNumberedSubDataSet itmVector = (KNumberedSubDataSet) sad.ds("ITM");

		// getFocus on the SAD
		VD_asysad vd = (VD_asysad) getVisualDocument();
		// The S.A.D. form is looked up by its localized title.
		VisualForm vf = vd.getForm(lng("S.A.D."));
		vf.grabFocus();
		// intItm is 1-based like the item numbers while getAllAt takes a 0-based index, so item 4
		// is read at index 3.
		DataSet sds = (DataSet) itm.getAllAt(intItm - 1);
		sds.ds("PCK").ds("MRK").de("MK1").setEnabled(true);
		// The jump to the item's first marks field happens before the selected page is read, so vp
		// is the page reached after the jump.
		sds.ds("PCK").ds("MRK").de("MK1").jumpHere();
		VisualPage vp = vf.getSelectedPage();
		// oldTot is the declared item count, which may differ from the count of non-empty items
		// taken just below.
		int oldTot = sad.ds("PTY").ds("NBR").de("ITM").getInt(0);
		int nbr = calculateNbrFromTot(oldTot);
		int totItems = getTotalItems(sad);
		// The item's rank, 0 when empty; rank 1 goes to the else branch because it is not handled
		// by the page logic.
		int itmRnk = sds.de("RNK").getInt(0);
		if (itmRnk > 1) {
			if (is3ItemPage) {
				int itmPerPage = 3;
				int pageNumber = vf.getSelectedIndexAtTabbedPane();
				// First item of the selected page: with 3 items per page, page index 2 gives 2 * 3
				// + 1 = 7, which matches pages holding item 1, items 2 to 4 and items 5 to 7.
				int lastItemOnPage = pageNumber * (DS_Itm.getNbrOfItemsInPage()) + 1;
				if (lastItemOnPage == 0)
					lastItemOnPage = 1;
				double nbOfTime = new Double(Math.ceil((itmRnk - 1) / itmPerPage)).intValue() - 1;
				int itemOnPage = getItmOnPage(itmRnk, itmPerPage);
				// An item that is second or third on its page is deleted alone; one that is first
				// on its page is deleted with its whole page only when it is also the last
				// non-empty item, e.g. rank 5 out of 5 items.
				if (itemOnPage > 1)
					deleteSingleItem(itmRnk, itmVector, vp, true);
				else {
					if (itmRnk == totItems)
						deleteWholePage(lastItemOnPage, itmVector, vp, itmRnk);
					else
						deleteSingleItem(itmRnk, itmVector, vp, true);
				}

			} else {
				// Without three items per page the deletion is left to the document through kernel
				// event 1027 on the item's dataset.
				sad.fire(new KernelEvent(sds, 1027));
			}

		} else {
			System.out.println("+++++++++++++++++++++++++++++++++++++++++++++++++VP_PreviousDocument deleteItemAndPage 4");
			// at() takes the 1-based item number here, unlike getAllAt above.
			DS_Itm itm1 = (DS_Itm) itmVector.at(intItm);
			deleteItemAndPage(itm1, itmVector, sad);
		}
		// Nothing was deleted (the user answered No, or there was no page): the totals stay.
		if (getTotalItems(sad) == totItems)
			return;
		// When the declared count matched the non-empty items it is decremented, e.g. 5 becomes 4;
		// otherwise it is replaced by a fresh count of non-empty items.
		if (totItems == oldTot) {
			// subtract itm tot -1
			sad.ds("PTY").ds("NBR").de("ITM").setInteger(oldTot - 1);
		} else
			sad.ds("PTY").ds("NBR").de("ITM").setInteger(getTotalItems(sad));

		sad.ds("PTY").ds("NBR").de("ITM").changeOriginalContent();
		int itmTot = sad.ds("PTY").ds("NBR").de("ITM").getInt(0);
		// The form total follows the new item count, e.g. 4 items give 2 forms.
		int newFormTotal = calculateNbrFromTot(itmTot);
		sad.ds("PTY").ds("FRM").de("TOT").setInteger(newFormTotal);
		sad.ds("PTY").ds("FRM").de("TOT").changeOriginalContent();
		// Declaration sums are recomputed last, after the item set and totals have changed.
		sumDeclaration(sad);
	}

	/**
	 * Number of forms needed for the given number of items: one form, plus one per
	 * started group of three further items.
	 */
	private int calculateNbrFromTot(int itmTot) {
		return new Double(Math.ceil(new Double(itmTot - 1D) / 3)).intValue() + 1;
	}

	/**
	 * Deletes one S.A.D. item by firing kernel event 1028 on its document. With displayDialog true
	 * it asks for confirmation, sets DELETE_ITEM mode and rearranges the pages afterwards;
	 * deleteWholePage calls it with false, so then there is no dialog and no page handling. A null
	 * page shows a message and deletes nothing.
	 */
	private void deleteSingleItem(int itemInFocus, KNumberedSubDataSet items, VisualPage vp, boolean displayDialog) {
		boolean userOk = true;
		if (vp == null) {
			KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("vp returned null"));
			displayDialog = false;
			userOk = false;
		}
		if (displayDialog) {
			// -1 means no item in focus: accepted only when there is exactly one item, which is
			// then taken as item 1 and still confirmed below.
			if (itemInFocus == -1) {
				int totalItems = items.countDocuments();
				if (totalItems != 1) {
					KOptionPane.showMessageDialog(DesktopMain.sharedInstance(),
							lng("No item selected, please position the cursor on the relevant item"));
					userOk = false;
					return;
				}
				itemInFocus = 1;
				userOk = false;

			}
			int userChoice = KOptionPane.showConfirmDialog(DesktopMain.sharedInstance(),
					MessageFormat.format(lng("Do you want to delete S.A.D item #{0}"), itemInFocus),
					PleaseWait.lng("Confirmation").intern(), KOptionPane.YES_NO_OPTION);
			userOk = userChoice == KOptionPane.YES_OPTION;
		}

		if (userOk) {
			// getDocument uses the 1-based item number.
			DS_Itm itm = (DS_Itm) items.getDocument(itemInFocus);
			final KVisualFormWithNumberedPages vfSad = (KVisualFormWithNumberedPages) vp
					.getVisualForm();
			final VD_asysad vdSad = (VD_asysad) vfSad.getVisualDocument();
			if (displayDialog) {
				// Only the interactive path sets DELETE_ITEM; deleteWholePage has already set
				// DELETE_PAGE before calling here.
				vdSad.setDeleteMode(VD_asysad.DeleteMode.DELETE_ITEM);
			}
			itm.getDocument().fire(new KernelEvent(itm, 1028));

			// 0-based page index derived from the item number
			int pageNumber = (itemInFocus + 1) / (DS_Itm.getNbrOfItemsInPage());
			if (displayDialog) {
				System.out.println("VP_PreviousDocument deleteSingleItem final int pageNumber: " + pageNumber
						+ " itemInFocus: " + itemInFocus);
				// On the last tab the removed item is relinked and a blank item, the first one on
				// page 0 or one past the current count elsewhere, is linked to the same page with
				// its configuration fields unchecked; page additions are suspended during this and
				// re-enabled before the page and its sister pages are reinitialized.
				if (pageNumber == vfSad.countPagesAtTabbedPane() - 1) {
					vdSad.setAddPageNecessary(false);
					vdSad.doLinkSubDocToPage(itm, vp, pageNumber, vfSad, false);
					KNumberedSubDocument newItem;
					if (pageNumber == 0) {
						newItem = items.at(1);
					} else
						newItem = items.at(items.countDocuments() + 1);
					((DS_Itm) newItem).setAreConfigFieldsChecked(false);
					vdSad.doLinkSubDocToPage(newItem, vp, pageNumber, vfSad, true);
					vdSad.setAddPageNecessary(true);
					vdSad.reinitPageAndSisterPagesInOtherForms(vp, pageNumber);
				} else {
					System.out.println(items.countDocuments());
					if (vdSad.getDeleteMode() == VD_asysad.DeleteMode.DELETE_ITEM) {
						// In DELETE_ITEM mode the item one past the current count is requested
						// before the later pages are refreshed.
						items.at(items.countDocuments() + 1);
					}
					System.out.println(items.countDocuments());
					// The refresh of the pages after this one runs on a new thread, not on the
					// Swing event thread, so this method returns before it ends.
					Runnable runnable = new Runnable() {
						public void run() {
							vdSad.refreshSubsequentPages(pageNumber + 1, vfSad);
						}
					};
					Thread invoker = new Thread(runnable);
					invoker.start();
				}
			}
		}

	}

	/**
	 * Deletes all items of a page after a confirmation from the user.
	 */
	private void deleteWholePage(int lastItemOnPage, KNumberedSubDataSet items, VisualPage vp, int itmRnk) {
		int maxNbrItemsOnPage = DS_Itm.getNbrOfItemsInPage();
		StringBuilder builder = new StringBuilder("");
		List<Integer> parameters = new ArrayList<>();
		parameters.add(maxNbrItemsOnPage);
		int idx;
		for (idx = 0; idx < maxNbrItemsOnPage - 1; idx++) {
			parameters.add(lastItemOnPage - idx);
			if (idx != 0)
				builder.append(",");
			builder.append("{").append(idx + 1).append("}");
		}
		parameters.add(lastItemOnPage - idx);
		builder.insert(0, "(").append(" ").append(lng("and").intern()).append(" {").append(++idx).append("})");
		String msg = lng("Do you want to delete all {0} S.A.D items on this page").intern();
		builder.insert(0, msg).append("?");
		MessageFormat formater = new MessageFormat(lng("Do you want to delete S.A.D item #{0}?"));
		int i;
		int choice = KOptionPane.showConfirmDialog(DesktopMain.sharedInstance(),
				formater.format(new Object[] { new Integer(itmRnk) }), PleaseWait.lng("Confirmation"),
				KOptionPane.YES_NO_OPTION);
		VisualForm vfSad = vp.getVisualForm();
		if (choice == KOptionPane.YES_OPTION) {
			((VD_asysad) vfSad.getVisualDocument()).setDeleteMode(VD_asysad.DeleteMode.DELETE_PAGE);
			// i is reassigned on each pass, so the initial value in the for clause has no effect.
			for (i = lastItemOnPage, idx = 0; idx < maxNbrItemsOnPage; idx++) {
				i = lastItemOnPage - idx;
				deleteSingleItem(i, items, vp, false);
			}
			// notify the origin country field of the first item
			DS_Itm itm1 = (DS_Itm) items.at(1);
			// The DATA_VERIFY event is fired on the item's GDS.ORG.CTY with the element from its
			// "normal" subtree as the event's data.
			itm1.ds("GDS").ds("ORG").de("CTY")
					.fire(new KernelEvent(itm1.ds("normal").ds("GDS").ds("ORG").de("CTY"), KernelEventConstants.DATA_VERIFY));
		}

	}

	/**
	 * Deletes the given item after a confirmation from the user.
	 */
	private void deleteItemAndPage(DS_Itm itm, KNumberedSubDataSet itmVector, Document sad) {
		int itmNbr = itm.getRankOfDocument();
		MessageFormat formater = new MessageFormat(lng("Do you want to delete S.A.D item #{0}?"));
		int answer = KOptionPane.showConfirmDialog(DesktopMain.sharedInstance(),
				formater.format(new Object[] { new Integer(itmNbr) }), PleaseWait.lng("Confirmation"),
				javax.swing.JOptionPane.YES_NO_OPTION, javax.swing.JOptionPane.QUESTION_MESSAGE, null);
		if (answer == javax.swing.JOptionPane.YES_OPTION) {
			// fire the item deletion on the item and on the document
			itm.fire(new KernelEvent(itm, 1028));
			sad.fire(new KernelEvent(itm, 1028));
			// notify the origin country field of the first item
			DS_Itm itm1 = (DS_Itm) itmVector.at(1);
			itm1.ds("GDS").ds("ORG").de("CTY")
					.fire(new KernelEvent(itm1.ds("normal").ds("GDS").ds("ORG").de("CTY"), KernelEventConstants.DATA_VERIFY));
		}
	}

	/**
	 * Left clicks on the table select the clicked row and never open a menu; clicks with any other
	 * button, on the table or the scroll pane, open the popup at the click point.
	 */
	private class popupMenuActivator extends java.awt.event.MouseAdapter {
		public void mouseClicked(java.awt.event.MouseEvent e) {
			MouseEvent event = e;
			int row = -1;
			// Only a left click returns before the menu code; a left click on the scroll pane
			// returns with nothing selected.
			if (e.getButton() == MouseEvent.BUTTON1) {
				if (!(e.getSource() instanceof JTable))
					return;
				row = ((JTable) e.getSource()).rowAtPoint(e.getPoint());
				// a left click just selects the row, like a regular JTable
				if (row != -1) {
					prvDocTable.setRowSelectionInterval(row, row);
				}
				return;
			}

			// in order to have the row selected when right clicking on it
			// we invokeLater the popup menu
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// The captured event stays valid after mouseClicked returns because it is held
					// in the effectively final local event.
					preparePopupMenu(event);
					if (popupMenu != null) {
						popupMenu.show(event.getComponent(), event.getX(), event.getY());
					}
				}
			});
		}
	}

	/**
	 * Before the menu shows, both items are disabled when the click came from the scroll pane, and
	 * otherwise enabled unless the started operation is named "View".
	 */
	protected void preparePopupMenu(MouseEvent event) {

		if (!(event.getSource() instanceof JTable)) {
			menuItemDelete.setEnabled(false);
			menuItemUpdate.setEnabled(false);

			return;
		}
		D_asysad doc = (D_asysad) getDocument();
		KNumberedSubDataSet int_sds = (KNumberedSubDataSet) doc.ds("INT");
		int row = ((JTable) event.getSource()).rowAtPoint(event.getPoint());
		if (row != -1) {
			// Accesses the INT entry at the clicked row's 1-based rank; rows are 0-based, so row 0
			// maps to rank 1.
			int_sds.at(row + 1);
		}

		String operationName = doc.getStartedOperation().getName();
		boolean editable = !"View".equals(operationName);
		menuItemDelete.setEnabled(editable);
		menuItemUpdate.setEnabled(editable);
	}

	/**
	 * Ends an update: the table becomes selectable again, the criteria fields editable, and
	 * Btn_add replaces Btn_Upd.
	 */
	public void updateLine() {
		updateAction = false;
		prvDocTable.setEnabled(true);
		setCriteriaFields(true);

		toggleNewButtonVisibility();

	}

	/**
	 * Copies the selected previous-document line into the TEM fields for update.
	 */
	public void findLineToUpdate() {

		// Criteria are locked first, so the identifying TEM fields cannot be edited while this
		// entry is being updated.
		setCriteriaFields(false);

		int selectedRow = prvDocTable.getSelectedRow() + 1;
		D_asysad doc = (D_asysad) getDocument();
		KNumberedSubDataSet prvDocWO_sds = (KNumberedSubDataSet) doc.ds("INT");
		KNumberedSubDocument sub_int = prvDocWO_sds.at(selectedRow);
		DataSet sub_doc = sub_int.ds("normal");

		doc.ds("TEM").de("COD")
				.tryToSetContent(sub_doc.ds("IDE").ds("CUO").de("COD").getContentString());
		doc.ds("TEM").de("DAT")
				.tryToSetContent(sub_doc.ds("IDE").ds("REG").de("DAT").getContentInteger());
		doc.ds("TEM").de("SER")
				.tryToSetContent(sub_doc.ds("IDE").ds("REG").de("SER").getContentString());
		doc.ds("TEM").de("RNB")
				.tryToSetContent(sub_doc.ds("IDE").ds("REG").de("NBR").getContentInteger());
		doc.ds("TEM").de("ART").tryToSetContent(sub_doc.ds("TAR").ds("HSC").de("ART").getContent());

		doc.ds("TEM").de("NB1").tryToSetContent(sub_doc.ds("TAR").ds("HSC").de("NB1").getContentString());
		doc.ds("TEM").de("NB2").tryToSetContent(sub_doc.ds("TAR").ds("HSC").de("NB2").getContentString());
		doc.ds("TEM").de("NB5").tryToSetContent(sub_doc.ds("TAR").ds("HSC").de("NB5").getContentString());
		doc.ds("TEM").de("CTY").tryToSetContent(sub_doc.ds("GDS").ds("ORG").de("CTY").getContentString());
		doc.ds("TEM").de("ARC").tryToSetContent(sub_doc.de("ARC").getContentInteger());
		doc.ds("TEM").de("NETR").tryToSetContent(sub_doc.ds("VIP").ds("WGT").de("NET").getContentDouble());
		doc.ds("TEM").de("QTYR").tryToSetContent(sub_doc.ds("SPP").de("QTY").getContentDouble());
		doc.ds("TEM").de("NBRR").tryToSetContent(sub_doc.ds("PCP").de("NBR").getContentInteger());
		doc.ds("TEM").de("VLU").tryToSetContent(sub_doc.ds("VAL").de("PRC").getDouble(0D));
		doc.ds("TEM").de("VLC").tryToSetContent(sub_doc.ds("VAL").de("CUR").getDouble(0D));
		doc.ds("TEM").de("QTY").tryToSetContent(sub_doc.ds("SUP").de("QTY").getContentDouble());
		doc.ds("TEM").de("NET").tryToSetContent(sub_doc.ds("VIT").ds("WGT").de("NET").getContentDouble());
		doc.ds("TEM").de("NBR").tryToSetContent(sub_doc.ds("PCK").de("NBR").getContentInteger());

		updateAction = true;

		toggleNewButtonVisibility();

		// The table is disabled last, so the selected row cannot change until updateLine enables
		// it again.
		prvDocTable.setEnabled(false);

	}

	/**
	 * Enables or disables the TEM elements that identify the previous declaration item: office,
	 * year, serial, registration number and item number.
	 */
	public void setCriteriaFields(boolean set) {
		D_asysad doc = (D_asysad) getDocument();

		doc.ds("TEM").de("COD").setEnabled(set);
		doc.ds("TEM").de("DAT").setEnabled(set);
		doc.ds("TEM").de("SER").setEnabled(set);
		doc.ds("TEM").de("RNB").setEnabled(set);
		doc.ds("TEM").de("ART").setEnabled(set);

	}

	/**
	 * Checks in order that current packages (NBR), net mass (NET) and supplementary quantity (QTY)
	 * are set and greater than zero; the first one that fails shows its own error dialog and
	 * returns false, e.g. 0 packages stops at the first check.
	 */
	private boolean isTemComplete() {
		D_asysad doc = (D_asysad) getDocument();
		String reg = doc.ds("TEM").de("NBR").getString("");
		String net = doc.ds("TEM").de("NET").getString("");
		String qty = doc.ds("TEM").de("QTY").getString("");
		if (doc.ds("TEM").de("NBR").getContent() == null || doc.ds("TEM").de("NBR").getInt(0) <= 0) {
			KOptionPane.showConfirmDialog(DesktopMain.sharedInstance(),
					lng("Current declaration Packages, Input required"), lng("Update field error!"),
					JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
					IconResourcer.getIcon("img/Icon_Stop.gif"));

			return false;
		}

		if (doc.ds("TEM").de("NET").getContent() == null || doc.ds("TEM").de("NET").getDouble(0.00) <= 0) {
			KOptionPane.showConfirmDialog(DesktopMain.sharedInstance(),
					lng("Current declaration Net Weight, Input required"), lng("Update field error!"),
					JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
					IconResourcer.getIcon("img/Icon_Stop.gif"));

			return false;
		}

		if (doc.ds("TEM").de("QTY").getContent() == null || doc.ds("TEM").de("QTY").getDouble(0.00) <= 0) {
			KOptionPane.showConfirmDialog(DesktopMain.sharedInstance(),
					lng("Current declaration Supp Unit, Input required"), lng("Update field error!"),
					JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
					IconResourcer.getIcon("img/Icon_Stop.gif"));

			return false;
		}

		return true;
	}

	/**
	 * Exactly one of the two buttons is visible at any time, chosen by updateAction.
	 */
	public void toggleNewButtonVisibility() {
		Btn_add.setVisible(!updateAction);
		Btn_Upd.setVisible(updateAction);

	}

	/**
	 * Binds each ElfField to its TEM element with the format name given as the last argument;
	 * office and countries use history facets with lookup models. It ends with the table binding,
	 * which needs prvDocTable from initVisualControls and would fail on a null table.
	 */
	public void initFacets() {

		D_asysad sad = (D_asysad) getDocument();
		/* Start adding Visualfacet(s) */

		addFacetHistorize(fld_CuoCode, ds("TEM").de("COD"), sad.htModel("UN_CUO_TAB", 0), "CUO_CODNAM");

		addFacetText(fld_RegDate, ds("TEM").de("DAT"), "N4");

		addFacetText(fld_RegSer, ds("TEM").de("SER"), "UN1");

		addFacetText(fld_RegNbr, ds("TEM").de("RNB"), "N11");

		addFacetNumericPositive(fld_NumArtPrec, ds("TEM").de("ART"), "INT");

		addFacetNumericPositive(fld_NumArtCourant, ds("TEM").de("ARC"), "INT");

		addFacetText(prvItemTariff, ds("TEM").de("PRV"), "X26");

		addFacetText(fld_CommCodeNb1, ds("TEM").de("NB1"), "ComCod");

		addFacetText(fld_CommCodeNb2, ds("TEM").de("NB2"), "N3");

		addFacetText(fld_Tar_Nb5, ds("TEM").de("NB5"), "UX17");

		addFacetMemo(fld_Gds_Ds3, ds("TEM").de("DS3"), "X150*2*72");

		addFacetNumeric(fld_Sup_Val1, ds("TEM").de("SP1"), "SUP");

		addFacetNumeric(fld_Sup_Val2, ds("TEM").de("SP2"), "SUP");

		addFacetHistorize(fld_CtyOrigin, ds("TEM").de("CTY"), sad.htModel("UN_CTY_TAB", 0), "CTY_CODNAM");

		addFacetNumeric(fld_SupQty, ds("TEM").de("QTY"), "SUP");

		addFacetNumeric(fld_NetWeight, ds("TEM").de("NET"), "NETMASS");

		addFacetNumeric(fld_PckNbr, ds("TEM").de("NBR"), "Pack_Nbr");

		addFacetText(sadItemTariff, ds("TEM").de("HSC"), "X26");

		addFacetText(fld_CommCodeNb1Courant, ds("TEM").de("N1C"), "ComCod");

		addFacetText(fld_CommCodeNb2Courant, ds("TEM").de("N2C"), "N3");

		addFacetHistorize(fld_CtyOriginCourant, ds("TEM").de("CTC"), sad.htModel("UN_CTY_TAB", 0), "CTY_CODNAM");

		addFacetNumericPositive(fld_PckNbr_Res, ds("TEM").de("NBRR"), "Pack_Nbr");

		addFacetNumericPositive(fld_NetWeight_Res, ds("TEM").de("NETR"), "NETMASS");

		addFacetNumericPositive(fld_SupQty_Res, ds("TEM").de("QTYR"), "SUP");

		addFacetNumericPositive(fld_PckNbr_Ini, ds("TEM").de("NBRI"), "Pack_Nbr");

		addFacetNumericPositive(fld_NetWeight_Ini, ds("TEM").de("NETI"), "NETMASS");

		addFacetNumericPositive(fld_SupQty_Ini, ds("TEM").de("QTYI"), "SUP");

		addFacetNumericPositive(fld_ValUnit, ds("TEM").de("VLU"), "NMU");

		addFacetNumericPositive(fld_ValCur, ds("TEM").de("VLC"), "NMU");

		initMainTableFacets();

	}

	/**
	 * Binds the INT sub-dataset to the table. columnNames, dataNames and visualFacet are parallel
	 * arrays of 12 entries: column i shows path dataNames[i] through facet i, so adding or
	 * reordering a column means changing all three and the two arrays in customizeTable together.
	 */
	public void initMainTableFacets() {
		D_asysad doc = (D_asysad) getDocument();
		SubDataSet int_ = (SubDataSet) doc.ds("INT");

		// The table facet is given a DataField named INT over this page's INT dataset.
		DataField d = new DataField("INT", ds("INT"));
		prvDocTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		String[] columnNames = { lng("Office"), lng("Year"), lng("Ser."), lng("Reg. Nb."), lng("Prv Itm"),
				lng("SH Code"), lng("Prec"), lng("Prod ID"), lng("Orig."), lng("Itm"), lng("Weight written-off"),
				lng("S.U. written-off") };

		Object[] dataNames = { "IDE.CUO.COD", "IDE.REG.DAT", "IDE.REG.SER", "IDE.REG.NBR",
				"TAR.HSC.ART", "TAR.HSC.NB1", "TAR.HSC.NB2", "TAR.HSC.NB5", "GDS.ORG.CTY", "ARC",
				"VIT.WGT.NET", "SUP.QTY" };

		VisualFacet<?>[] visualFacet = { new VisualFacetJTextField(int_, new JTextField()), // "IDE.CUO.COD"
				new VisualFacetJInteger(int_, new JTextField()), // "IDE.REG.DAT"
				new VisualFacetJTextField(int_, new JTextField()), // "IDE.REG.SER"
				new VisualFacetJInteger(int_, new JTextField()), // "IDE.REG.NBR"
				new VisualFacetJInteger(int_, new JTextField()), // "TAR.HSC.ART"
				new VisualFacetJTextField(int_, new JTextField()), // "TAR.HSC.NB1"
				new VisualFacetJTextField(int_, new JTextField()), // "TAR.HSC.NB2"
				new VisualFacetJTextField(int_, new JTextField()), // "TAR.HSC.NB5"
				new VisualFacetJTextField(int_, new JTextField()), // "GDS.ORG.CTY"
				new VisualFacetJInteger(int_, new JTextField()), // "ARC"
				new VisualFacetJDouble(int_, new JTextField()), // "VIT.WGT.NET"
				new VisualFacetJDouble(int_, new JTextField()) }; // "SUP.QTY"

		// Keys 10 and 11 are the indices of the written-off weight and supplementary-unit columns.
		HashMap<Integer, String> columnFormats = new HashMap<Integer, String>();
		columnFormats.put(11, "SUP");
		columnFormats.put(10, "NETMASS");
		addVisualFacet(
				new VisualFacetJTableSDSImpl(d, prvDocTable, columnNames, dataNames, visualFacet, true,
						false, null, null, null, null));
		prvDocTable.addMouseListener(popupMenuListener);
		customizeTable();
	}

	/**
	 * Sets fixed maximum widths and alignments for the 12 columns, in the same order as in
	 * initMainTableFacets; an alignment code of 0 takes the String renderer and centers it, any
	 * other code takes the Double renderer unchanged.
	 */
	public void customizeTable() {
		int table_columns[] = { 100, 60, 50, 150, 60, 150, 50, 190, 60, 50, 150, 150 };
		int table_align[] = { 0, 4, 0, 4, 4, 0, 0, 0, 0, 0, 4, 4 };
		TableColumnModel tab = prvDocTable.getColumnModel();
		// set column's size
		prvDocTable.setGridColor(java.awt.Color.LIGHT_GRAY);
		prvDocTable.getTableHeader().setReorderingAllowed(false);

		TableColumnModel cm = prvDocTable.getColumnModel();
		cm.setColumnMargin(1);
		prvDocTable.setColumnModel(cm);

		// getColumn(i) needs at least 12 columns, so this must run after the table facet has
		// created them.
		for (int i = 0; i < table_columns.length; i++) {

			// Not Resizable
			tab.getColumn(i).setResizable(false);
			// column maximum width
			tab.getColumn(i).setMaxWidth(table_columns[i]);
			// Cell Renderer
			DefaultTableCellRenderer tcr = (DefaultTableCellRenderer) prvDocTable
					.getDefaultRenderer((table_align[i] == 0) ? String.class : Double.class);
			if (table_align[i] == 0) {
				tcr.setHorizontalAlignment(SwingConstants.CENTER);
				tcr.setHorizontalTextPosition(SwingConstants.CENTER);
			}
			tab.getColumn(i).setCellRenderer(tcr);
		}
		// other setting
		prvDocTable.setBackground(Color.WHITE);
		prvDocTable.setFont(new Font("Arial", Font.PLAIN, 12));
	}

	/**
	 * Disables the display-only fields, the TEM quantity element included, and sets the starting
	 * button. The search button stays visible only when PTY.COL.DSC is "Query" and the started
	 * operation is missing or not "View"; any other colour, or "View", hides it.
	 */
	public void initRules() {
		fld_ValUnit.setEnabled(false);
		getDocument().ds("TEM").de("QTY").setEnabled(false);
		fld_CtyOriginCourant.setEnabled(false);
		fld_CommCodeNb1Courant.setEnabled(false);
		fld_CommCodeNb2Courant.setEnabled(false);
		fld_ValCur.setEnabled(false);
		sadItemTariff.setEnabled(false);
		prvItemTariff.setEnabled(false);
		fld_Tar_Nb5.setEnabled(false);
		fld_Gds_Ds3.setEnabled(false);
		fld_Sup_Val1.setEnabled(false);
		fld_Sup_Val2.setEnabled(false);
		toggleNewButtonVisibility();
		D_asysad sad = (D_asysad) super.getDocument();
		AbstractOperation startedOperation = getDocument().getStartedOperation();
		String currentColor = sad.ds("PTY").ds("COL").de("DSC").getString("");
		if (!"Query".equals(currentColor)
				|| (startedOperation != null && "View".equals(startedOperation.getName()))) {

			btn_getPrvDocs.setVisible(false);
		}
	}

	/**
	 * Applies the bold 11-point Arial in dark green used for the current-declaration labels; the
	 * black background shows nowhere because the label is not opaque.
	 */
	public void setLabelProp(JLabel label) {
		label.setFont(new Font("Arial", Font.BOLD, 11));
		label.setForeground(new Color(0, 91, 57));
		label.setBackground(java.awt.Color.black);
		label.setOpaque(false);
	}

	/**
	 * The document is resolved at click time, so each button fires its event code on TEM of the
	 * document the page holds when it is clicked.
	 */
	private KButton createButton(String icon, final int event) {
		return new KButton(icon) {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				VP_PreviousDocument.this.getDocument()
						.fire(new KernelEvent(VP_PreviousDocument.this.getDocument().ds("TEM"), event));
			}

		};
	}


	/**
	 * Renumbers the ARC field of the entries that followed the deleted one.
	 */
	public void renumberSDS(Integer tot_sds, Integer deletedRnk, KNumberedSubDataSet prvDocWO_sds) {
		int rem = tot_sds - deletedRnk;
		if (rem <= 0) {
			return;
		}
		for (int i = deletedRnk; i < tot_sds; i++) {
			prvDocWO_sds.at(i).de("ARC").tryToSetContent(i);
		}
	}


	/**
	 * Looks up the text under the "un.asybrk" message key set; it is static so the anonymous
	 * classes and helpers above can call it too.
	 */
	public static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}

}
