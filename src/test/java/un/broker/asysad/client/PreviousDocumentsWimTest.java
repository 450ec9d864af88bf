/*
 * Exercises the declaration window's previous-documents page, the WIM Excel import and the WIM
 * checks. open keeps both the window vd and its document doc, which every helper reads, and then
 * drains the event queue. page switches to the "Previous document" form; writeOff keys an item of
 * C 11, searches it and clicks New. Clicks are queued on the event thread so the test thread stays
 * free to answer the modal dialogs they raise. workbook builds an .xls or .xlsx file with Apache
 * POI in a temporary directory for the import tests.
 */
package un.broker.asysad.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import so.kernel.client.DesktopMain;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KernelEvent;
import so.swing.KButton;
import standin.Server;
import un.broker.Dialogs;
import un.broker.asysad.D_asysad;

/** Previous documents (search, new, refresh, delete), the WIM Excel import and the WIM checks, from the declaration's window. */
class PreviousDocumentsWimTest {

	/**
	 * Set by open and used by page and the form switching; they stay stale until open is called
	 * again.
	 */
	private VD_asysad vd;
	private D_asysad doc;

	@BeforeEach
	void setUp() {
		Server.reset();
	}

	@AfterEach
	void tearDown() throws Exception {
		// Both properties are set by single tests and change paging and the licence check for any
		// later test.
		for (String p : new String[] { "Client.AW.DecStd.3ItemsPerPage", "Client.un.asywim.billing.operator.licence.delay.days" })
			System.clearProperty(p);
		edt(() -> {
			for (JInternalFrame f : DesktopMain.getAllInternalFrame())
				f.dispose();
		});
	}

	private void open(String operation, Object id) throws Exception {
		DataSet keys = null;
		// The id may be a String or a number; null opens without keys, as for "New".
		if (id != null) {
			keys = new DataSet("keys", null);
			keys.add("instanceId").tryToSetContent(id);
		}
		vd = (VD_asysad) DesktopMain.sharedInstance().openDocument("un.broker.asysad.D_asysad", operation, keys);
		doc = (D_asysad) vd.getDocument();
		flush();
	}

	private static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Two rounds: the first runs the events already queued, and the second runs events those
	 * queued in turn, such as an invokeLater from a handler.
	 */
	private static void flush() throws Exception {
		edt(() -> { });
		edt(() -> { });
	}

	private DataField f(String path) {
		return (DataField) doc.findData(path);
	}

	/** Shows the previous documents page. */
	private VP_PreviousDocument page() throws Exception {
		// The lambda cannot assign a local variable, so the form goes through the holder;
		// invokeAndWait makes the write visible once it returns.
		VisualFormHolder h = new VisualFormHolder();
		edt(() -> {
			h.form = vd.getForm("Previous document");
			vd.setSelectedForm(h.form);
		});
		flush();
		return (VP_PreviousDocument) h.form.getVisualPageAt(0);
	}

	private static final class VisualFormHolder {
		so.kernel.client.VisualForm form;
	}

	/** Clicks the page's button of that name, off the test thread; the dialogs it opens are answered by the test. */
	private static void click(Container page, String name) {
		// Only the page's direct children are searched, and every KButton with that name is
		// clicked; when nothing matches, nothing happens.
		for (Component c : page.getComponents())
			if (c instanceof KButton && name.equals(c.getName()))
				SwingUtilities.invokeLater(((KButton) c)::doClick);
	}

	/** Selects the table row and clicks the popup item (Update or Delete). */
	private static void popup(VP_PreviousDocument p, int row, String item) throws Exception {
		// Reads the private menu-item field by name through reflection, so a wrong name throws
		// NoSuchFieldException. The row is selected synchronously before the click is queued, so
		// the action sees it.
		java.lang.reflect.Field fld = VP_PreviousDocument.class.getDeclaredField(item);
		fld.setAccessible(true);
		edt(() -> p.getTable().setRowSelectionInterval(row, row));
		JMenuItem m = (JMenuItem) fld.get(p);
		SwingUtilities.invokeLater(m::doClick);
	}

	/** A new declaration of the warehouse, its item 1 with a procedure, the previous declaration C 11 keyed in. */
	private void newDeclaration(String prc) throws Exception {
		open("New", null);
		f("IDE.CUO.COD").setString("CUO01");
		f("IDE.TYP.PRC").setString(prc);
		f("WHS.COD").setString("WHS01");
		f("PTY.WDE").tryToSetContent(new Date());
		// The item's extended procedure is the procedure followed by "071", for example "4" gives
		// "4071".
		f("ITM.1.TAR.PRC.EXT").setString(prc + "071");
		key(1);
	}

	private void key(int art) {
		f("TEM.COD").setString("CUO01");
		// TEM identifies the previous declaration: office CUO01, year 2026, series C, number 11,
		// item art.
		f("TEM.DAT").tryToSetContent(2026);
		f("TEM.SER").setString("C");
		f("TEM.RNB").tryToSetContent(11);
		f("TEM.ART").tryToSetContent(art);
	}

	/** Search (2063) then New (2048) on the page, for item art of C 11. */
	private void writeOff(VP_PreviousDocument p, int art, double net) throws Exception {
		key(art);
		// The search runs on the event thread and finishes before the net weight is entered, so
		// the search does not overwrite it.
		edt(() -> doc.fire(new KernelEvent(doc.ds("TEM"), 2063)));
		f("TEM.NET").tryToSetContent(net);
		click(p, "New");
		flush();
	}

	@Test
	void searchFillsTheEntryAndSubmitsTheOldStockOnce() throws Exception {
		newDeclaration("7");
		// Fired off the event thread because the search shows a modal confirmation; the second
		// search of the same entry is refused as already submitted.
		CompletableFuture<Void> search = CompletableFuture.runAsync(() -> doc.fire(new KernelEvent(doc.ds("TEM"), 2063)));
		assertTrue(Dialogs.answer("OK").contains("successfully submitted"));
		search.get(5, TimeUnit.SECONDS);
		assertEquals(1000d, f("TEM.QTYI").getDouble(0));
		assertEquals(600d, f("TEM.QTYR").getDouble(0)); // 400 written off by the stored C 12
		assertEquals(600d, f("TEM.NETR").getDouble(0));
		assertEquals(5, f("TEM.NBRR").getInt(0));
		assertEquals(1d, f("TEM.VLU").getDouble(0));
		assertEquals(600d, f("TEM.VLC").getDouble(0));
		assertEquals("SUG-01", f("TEM.NB5").getContent());
		search = CompletableFuture.runAsync(() -> doc.fire(new KernelEvent(doc.ds("TEM"), 2063)));
		assertTrue(Dialogs.answer("OK").contains("already been submitted"));
		search.get(5, TimeUnit.SECONDS);
	}

	@Test
	void newWritesTheEntryOffToALineAndItsItem() throws Exception {
		newDeclaration("4");
		VP_PreviousDocument p = page();
		// Writes off 300 of item 1 and 400 of item 2, giving two INT lines, two table rows, and
		// items whose net weight can no longer be edited.
		writeOff(p, 1, 300);
		writeOff(p, 2, 400);
		KNumberedSubDataSet lines = (KNumberedSubDataSet) doc.ds("INT");
		assertEquals(2, lines.countDocuments());
		assertEquals(2, p.getTable().getRowCount());
		assertEquals(2, f("INT.2.ARC").getInt(0));
		assertEquals(300d, f("INT.1.VIT.WGT.NET").getDouble(0));
		assertEquals(600d, f("INT.1.SPP.QTY").getDouble(0));
		assertEquals(300d, f("ITM.1.VIT.WGT.NET").getDouble(0));
		assertFalse(f("ITM.1.VIT.WGT.NET").isEnabled());
		assertEquals(600d, f("ITM.1.TAR.SUP.1.QTY").getDouble(0));
		assertEquals("WIN-01", f("ITM.2.TAR.HSC.NB5").getContent());
		assertEquals(400d, f("ITM.2.TAR.SUP.2.QTY").getDouble(0)); // the bottles of the whole remainder
		assertEquals(3000d, f("VGS.INV.AMT.FCX").getDouble(0)); // 600 + 2400
		assertEquals(25, f("PTY.NBR.PCK").getInt(0));
		// Only the item number is cleared after New, while the office stays keyed, so the next
		// write-off needs just a new art.
		assertNull(f("TEM.ART").getContent());
		assertEquals("CUO01", f("TEM.COD").getContent());
	}

	@Test
	void refreshWritesTheUpdatedLineAndItsItem() throws Exception {
		open("Retrieve", "12");
		VP_PreviousDocument p = page();
		// Update loads row 0 into TEM (net 400) and locks the number until Refresh writes the line
		// back, after which TEM.NETR is cleared and the number is unlocked.
		popup(p, 0, "menuItemUpdate");
		flush();
		assertEquals(400d, f("TEM.NET").getDouble(0));
		assertFalse(f("TEM.RNB").isEnabled());
		f("TEM.NET").tryToSetContent(450d);
		click(p, "Refresh"); // without a Search first: the remaining figures for this line come with it
		flush();
		assertEquals(450d, f("INT.1.VIT.WGT.NET").getDouble(0));
		assertEquals(1000d, f("INT.1.VIP.WGT.NET").getDouble(0));
		assertEquals(1000d, f("INT.1.SPP.QTY").getDouble(0));
		assertEquals(400d, f("INT.1.VAL.CUR").getDouble(0));
		assertEquals(1d, f("INT.1.VAL.PRC").getDouble(0));
		assertEquals(450d, f("ITM.1.VIT.WGT.GRS").getDouble(0));
		assertEquals(400d, f("ITM.1.VIT.INV.AMT.FCX").getDouble(0));
		assertNull(f("TEM.NETR").getContent());
		assertTrue(f("TEM.RNB").isEnabled());

		popup(p, 0, "menuItemUpdate");
		flush();
		click(p, "Search");
		flush();
		// Once the package number is cleared, Refresh refuses with the packages input message.
		f("TEM.NBR").tryToSetContent(null);
		click(p, "Refresh");
		assertTrue(Dialogs.answer("OK").contains("Current declaration Packages, Input required"));
	}

	@Test
	void popupDeleteRemovesTheLineAndItsItem() throws Exception {
		newDeclaration("4");
		VP_PreviousDocument p = page();
		writeOff(p, 1, 300);
		writeOff(p, 2, 400);
		// The first deletion is confirmed with OK, then No to removing item #2, so the item count
		// stays 2.
		popup(p, 1, "menuItemDelete"); // its item kept: the item total stays
		Dialogs.answer("OK");
		assertTrue(Dialogs.answer("No").contains("#2"));
		flush();
		assertEquals(2, f("PTY.NBR.ITM").getInt(0));
		writeOff(p, 2, 400);
		// The same deletion answered Yes removes the line and its item, leaving one line, one item
		// and the 600 total.
		popup(p, 1, "menuItemDelete");
		assertTrue(Dialogs.answer("OK").contains("item number 2"));
		assertTrue(Dialogs.answer("Yes").contains("#2"));
		flush();
		assertEquals(1, ((KNumberedSubDataSet) doc.ds("INT")).countDocuments());
		assertEquals(1, ((KNumberedSubDataSet) doc.ds("ITM")).countDocuments());
		assertEquals(600d, f("VGS.INV.AMT.FCX").getDouble(0));
		popup(p, 0, "menuItemDelete"); // the last line: nothing left to total
		Dialogs.answer("OK");
		Dialogs.answer("Yes");
		flush();
		assertEquals(0, ((KNumberedSubDataSet) doc.ds("INT")).countDocuments());
	}

	@Test
	void deleteItemOfAWrittenOffItemDeletesItsLineAndRenumbersFromIt() throws Exception {
		newDeclaration("4");
		VP_PreviousDocument p = page();
		writeOff(p, 1, 300);
		writeOff(p, 2, 400);
		edt(() -> {
			vd.setSelectedForm(vd.getForm("S.A.D."));
			vd.getForm("S.A.D.").setSelectedIndexAtTabbedPane(0);
		});
		flush();
		// Event 1027 fired on the document while the first item tab is shown deletes item 1. Its
		// line goes, and the remaining line keeps article 2 of C 11 but is renumbered to item 1,
		// which now holds the WIN-01 product.
		SwingUtilities.invokeLater(() -> doc.fire(new KernelEvent(doc, 1027)));
		assertTrue(Dialogs.answer("Yes").contains("#1"));
		flush();
		assertEquals(1, ((KNumberedSubDataSet) doc.ds("INT")).countDocuments());
		assertEquals(2, f("INT.1.TAR.HSC.ART").getInt(0));
		assertEquals(1, f("INT.1.ARC").getInt(0));
		assertEquals("WIN-01", f("ITM.1.TAR.HSC.NB5").getContent());
		assertEquals(2400d, f("VGS.INV.AMT.FCX").getDouble(0));
	}

	@Test
	void wholePageDeletionAnsweredNoKeepsItsItems() throws Exception {
		// With three items per page, the second tab's deletion names items 4, 3 and 2; answering
		// No keeps the items and the item count.
		System.setProperty("Client.AW.DecStd.3ItemsPerPage", "Y");
		newDeclaration("4");
		VP_PreviousDocument p = page();
		writeOff(p, 1, 300);
		writeOff(p, 2, 400);
		int items = ((KNumberedSubDataSet) doc.ds("ITM")).countDocuments(), total = f("PTY.NBR.ITM").getInt(0);
		edt(() -> {
			vd.setSelectedForm(vd.getForm("S.A.D."));
			vd.getForm("S.A.D.").setSelectedIndexAtTabbedPane(1);
		});
		flush();
		SwingUtilities.invokeLater(() -> doc.fire(new KernelEvent(doc, 1027)));
		assertTrue(Dialogs.answer("No").contains("(4,3 and 2)"));
		flush();
		assertEquals(items, ((KNumberedSubDataSet) doc.ds("ITM")).countDocuments());
		assertEquals("WIN-01", f("ITM.2.TAR.HSC.NB5").getContent());
		assertEquals(total, f("PTY.NBR.ITM").getInt(0));
	}

	/** A workbook (.xls, or .xlsx) of four product rows (two of them one item, a product under two codes) and its general segment. */
	private static File workbook(File dir, boolean xlsx) throws Exception {
		// The products sheet has a header row then four rows; two identical SUG-01 rows under
		// 17019900 are one item, and 17019910 repeats the product under a second code.
		Workbook wb = xlsx ? new XSSFWorkbook() : new HSSFWorkbook();
		Sheet ps = wb.createSheet("Products");
		Object[][] products = { { "HS" }, { "84713010", "CN", "Laptop", "LAP-1", 10d, 5000d, 25d, 0d, "M1", "Laptops", "BL-9", "4000", "000", 2d, "CT" },
				{ "17019900", "BR", "Sugar", "SUG-01", 100d, 150d, 100d, 0d, "M2", "Raw sugar", "BL-9", "4000", "000", 4d, "BG" },
				{ "17019900", "BR", "Sugar", "SUG-01", 50d, 75d, 50d, 0d, "M2", "Raw sugar", "BL-9", "4000", "000", 1d, "BG" },
				{ "17019910", "BR", "Sugar", "SUG-01", 5d, 5d, 5d, 0d, "M2", "Raw sugar", "BL-9", "4000", "000", 1d, "BG" } };
		// Rows left null are created with no cells; rows 2 to 12 that hold no data get placeholder
		// texts. The others carry office, type and procedure, declarant and reference, amount and
		// currency, warehouse and a number.
		Object[][] general = new Object[24][];
		general[1] = new Object[] { "", "CUO01" };
		general[4] = new Object[] { "", "IM", "4" };
		general[7] = new Object[] { "", "DEC01", "R-77" };
		general[13] = new Object[] { "", 5230d, "USD" };
		general[22] = new Object[] { "", "WHS01", 30d };
		for (int i = 2; i < 13; i++)
			if (general[i] == null)
				general[i] = new Object[] { "", "X", "Y" };
		Sheet gs = wb.createSheet("General Segment");
		for (Object[][] t : new Object[][][] { products, general })
			for (int i = 0; i < t.length; i++) {
				// Picks the sheet by array identity. Doubles become numeric cells and everything
				// else is cast to String, so a value of another type throws ClassCastException.
				Row r = (t == products ? ps : gs).createRow(i);
				for (int j = 0; t[i] != null && j < t[i].length; j++)
					if (t[i][j] instanceof Double)
						r.createCell(j).setCellValue((Double) t[i][j]);
					else
						r.createCell(j).setCellValue((String) t[i][j]);
			}
		File xls = new File(dir, xlsx ? "wim.xlsx" : "wim.xls");
		try (FileOutputStream o = new FileOutputStream(xls)) {
			wb.write(o);
		}
		return xls;
	}

	@Test
	void importWritesHeaderAndGroupedItemsAndLetsTheUserCancel(@TempDir File dir) throws Exception {
		File xls = workbook(dir, false);
		open("New", null);
		// Answering No to the warning of one product under several codes cancels the import, and
		// no header field is written.
		importFile(xls, "No");
		assertTrue(Dialogs.answer("OK").contains("cancelled"));
		assertNull(f("IDE.CUO.COD").getContent());
		importFile(xls, "Yes");
		assertTrue(Dialogs.answer("OK").contains("successful"));
		flush();
		assertEquals("R-77", f("DEC.REF.NBR").getContent());
		assertEquals("WHS01", f("WHS.COD").getContent());
		KNumberedSubDataSet items = (KNumberedSubDataSet) doc.ds("ITM");
		// The four product rows give three items: the two 17019900 rows merge, with quantity 100 +
		// 50 = 150 and amount 150 + 75 = 225, and the packages add up to 2 + 4 + 1 + 1 = 8.
		assertEquals(3, items.countDocuments());
		DataSet laptop = null, sugar = null;
		for (int i = 1; i <= 3; i++) {
			String nb1 = items.at(i).ds("TAR").ds("HSC").de("NB1").getString("");
			if (nb1.equals("84713010"))
				laptop = items.at(i);
			if (nb1.equals("17019900"))
				sugar = items.at(i);
		}
		assertEquals("00", laptop.ds("TAR").ds("HSC").de("NB2").getContent());
		assertEquals("NMB", ((DataField) laptop.findData("TAR.SUP.1.COD")).getContent());
		assertEquals(150d, ((DataField) sugar.findData("TAR.SUP.1.QTY")).getDouble(0));
		assertEquals(225d, ((DataField) sugar.findData("VIT.INV.AMT.FCX")).getDouble(0));
		assertEquals("KGM", ((DataField) sugar.findData("TAR.SUP.1.COD")).getContent());
		assertEquals(8, f("PTY.NBR.PCK").getInt(0));
	}

	@Test
	void importOnThreeItemPagesGivesTheEmptyItemItsValuationRulesAgain(@TempDir File dir) throws Exception {
		System.setProperty("Client.AW.DecStd.3ItemsPerPage", "Y");
		open("New", null);
		importFile(workbook(dir, true), "Yes");
		Dialogs.answer("OK");
		flush();
		// On three-item pages the import leaves four items on two forms; the fourth, empty one
		// still values itself, so a price of 80 gives 80 in both invoice amounts.
		assertEquals(4, ((KNumberedSubDataSet) doc.ds("ITM")).countDocuments());
		assertEquals(2, f("PTY.FRM.TOT").getInt(0));
		f("ITM.4.TAR.PRI").setDouble(80);
		assertEquals(80d, f("ITM.4.VIT.INV.AMT.FCX").getDouble(0));
		assertEquals(80d, f("ITM.4.VIT.INV.AMT.NMU").getDouble(0));
	}

	/** Import WIM Excel (2067, the toolbar button): picks the file, answers the warning of one product under several codes. */
	private void importFile(File xls, String answer) throws Exception {
		// The import is queued on the event thread; Dialogs.chooser hands over the file chooser,
		// whose selection is approved on the event thread before the warning is answered.
		SwingUtilities.invokeLater(() -> doc.fire(new KernelEvent(doc, 2067)));
		JFileChooser c = Dialogs.chooser();
		SwingUtilities.invokeLater(() -> {
			c.setSelectedFile(xls);
			c.approveSelection();
		});
		assertTrue(Dialogs.answer(answer).contains("SUG-01"));
	}

	@Test
	void retrievedDeclarationDifferingFromItsClearanceDocumentIsNotSent() throws Exception {
		open("Retrieve", "13");
		// Instance 13 differs from its clearance document in net weight, so the operation refuses
		// and returns null.
		CompletableFuture<Object> run = CompletableFuture.supplyAsync(() -> doc.runOperation(382));
		assertTrue(Dialogs.answer("OK").contains("Net weight has changed"));
		assertNull(run.get(5, TimeUnit.SECONDS));
	}

	@Test
	void amendedPreviousDeclarationValuesAreAppliedOnYes() throws Exception {
		open("Retrieve", "12");
		CompletableFuture<Object> run = CompletableFuture.supplyAsync(() -> doc.runOperation(382));
		// Yes applies the amended values of the previous declaration before the validation
		// question, which updates the invoice amount, line value and remaining quantity.
		assertTrue(Dialogs.answer("Yes").contains("Changes have been detected"));
		assertTrue(Dialogs.answer("OK").contains("Do you really want to validate"));
		Dialogs.answer("Back to document");
		assertNotNull(run.get(5, TimeUnit.SECONDS));
		assertEquals(400d, f("ITM.1.VIT.INV.AMT.FCX").getDouble(0)); // 1000 / 1000 x 400, was 320
		assertEquals(400d, f("INT.1.VAL.CUR").getDouble(0));
		assertEquals(600d, f("INT.1.SPP.QTY").getDouble(0));
		assertEquals(400d, f("VGS.INV.AMT.FCX").getDouble(0));
	}

	@Test
	void overdueLicenceBlocksTheAssessmentAndAWarningLetsItThrough() throws Exception {
		open("New", null);
		f("IDE.CUO.COD").setString("CUO01");
		f("IDE.TYP.PRC").setString("7");
		f("WHS.COD").setString("WHS02");
		f("PTY.WDE").tryToSetContent(new Date());
		// Warehouse WHS02 has an overdue licence, so the assessment is blocked. A delay of 100000
		// days turns the block into an "unpaid" warning, and the assessment goes on.
		CompletableFuture<Object> run = CompletableFuture.supplyAsync(() -> doc.runOperation(259));
		assertTrue(Dialogs.answer("OK").contains("overdue"));
		assertNull(run.get(5, TimeUnit.SECONDS));
		System.setProperty("Client.un.asywim.billing.operator.licence.delay.days", "100000");
		run = CompletableFuture.supplyAsync(() -> doc.runOperation(259));
		assertTrue(Dialogs.answer("OK").contains("unpaid"));
		assertTrue(Dialogs.answer("OK").contains("assess this declaration"));
		Dialogs.answer("Back to document");
		assertNotNull(run.get(5, TimeUnit.SECONDS));
	}

	@Test
	void verifyRefusesWimProceduresAndAsksTheProductCode() throws Exception {
		newDeclaration("4");
		// Procedure 4 with extended procedure 4071 is refused as needing an inventory movement
		// document; 7100 instead asks for the product code, and SUG-01 clears both messages.
		assertFalse(doc.verify());
		assertTrue(doc.getMessageContainer().asText().contains("inventory movement document"));
		f("ITM.1.TAR.PRC.EXT").setString("7100");
		assertFalse(doc.verify());
		assertTrue(doc.getMessageContainer().asText().contains("Product specification code is required"));
		f("ITM.1.TAR.HSC.NB5").setString("SUG-01");
		doc.verify();
		assertFalse(doc.getMessageContainer().asText().contains("WIM") || doc.getMessageContainer().asText().contains("Product specification"));

		// general suspense: each item is checked against its own previous warehouse
		f("IDE.TYP.PRC").setString("7");
		f("ITM.1.TAR.PRC.EXT").setString("7071");
		DataSet second = ((KNumberedSubDataSet) doc.ds("ITM")).at(2);
		((DataField) second.findData("TAR.PRC.EXT")).setString("7071");
		((DataField) second.findData("LNK.PRV.WHS")).setString("WHS01");
		((DataField) ((KNumberedSubDataSet) doc.ds("ITM")).at(3).findData("TAR.PRC.EXT")).setString("4"); // a procedure of one character
		assertFalse(doc.verify());
		// Item 2 names WHS01 as its previous warehouse, so its procedure 7071 is reported as
		// handled by WIM for that warehouse.
		assertTrue(doc.getMessageContainer().asText().contains("Procedure code 7071 is managed by the WIM module for warehouse WHS01"));
	}
}
