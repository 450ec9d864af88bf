/*
 * Exercises the attachment features of the declaration window: supplier invoice PDFs, attached
 * documents with their scan and LPCO references, value declaration forms, inspection acts, licence
 * checks, and version history rows. Each test opens its own window through open(), which records
 * it so that tearDown disposes it together with any other applications' windows the test caused to
 * open. Events that may show a dialog are fired on a background CompletableFuture while the test
 * thread answers the dialog. flush() drains the Swing queue before windows or fields are
 * inspected.
 */
package un.broker.asysad.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import so.kernel.client.DesktopMain;
import so.kernel.client.ForeignDocumentWindow;
import so.kernel.client.VisualDocument;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.search.DetailInfo;
import standin.Server;
import standin.Store;
import un.asytax.services.spi.ScanVerifier;
import un.broker.Dialogs;
import un.broker.asysad.D_asysad;
import un.broker.inspact.client.VD_InspAct;

/** Supplier invoices, attached documents, value declarations, licences, inspection act, history. */
class AttachmentsTest {

	/**
	 * Every window opened by open(); the inspection act test opens two, and all are disposed on
	 * tear down.
	 */
	private final List<JInternalFrame> opened = new ArrayList<>();
	private VD_asysad vd;
	private D_asysad doc;

	@BeforeEach
	void setUp() {
		Server.reset();
	}

	@AfterEach
	void tearDown() throws Exception {
		for (String p : new String[] { "Client.user.id", "Client.AW.InspAct.Upgrade1Date" })
			System.clearProperty(p);
		// Disposal runs on the Swing thread. Scan, value declaration and inspection act windows
		// are closed too, because events open them without going through open().
		SwingUtilities.invokeAndWait(() -> {
			opened.forEach(JInternalFrame::dispose);
			for (JInternalFrame f : DesktopMain.getAllInternalFrame())
				if (f instanceof ForeignDocumentWindow || f instanceof VD_InspAct)
					f.dispose();
		});
	}

	private void open(String operation, DataSet keys) throws Exception {
		vd = (VD_asysad) DesktopMain.sharedInstance().openDocument("un.broker.asysad.D_asysad", operation, keys);
		opened.add(vd);
		doc = (D_asysad) vd.getDocument();
		flush();
	}

	private static void flush() throws Exception {
		// Two empty tasks in a row: work queued by a task that was already waiting has also run by
		// the time the second returns.
		SwingUtilities.invokeAndWait(() -> { });
		SwingUtilities.invokeAndWait(() -> { });
	}

	private static DataSet keys(String path, Object value) {
		// Builds a key tree from a dotted path. keys("IDE.REG.NBR", "125") makes segments IDE and
		// REG under a set named keys, with a field NBR holding "125".
		DataSet k = new DataSet("keys", null);
		DataSet d = k;
		String[] p = path.split("\\.");
		for (int i = 0; i < p.length - 1; i++)
			d = d.seg(p[i]);
		d.add(p[p.length - 1]).tryToSetContent(value);
		return k;
	}

	private DataField f(String path) {
		return (DataField) doc.findData(path);
	}

	private static Object date(String s) throws Exception {
		// Parses to midnight of that day in the default time zone.
		return new SimpleDateFormat("yyyy-MM-dd").parse(s);
	}

	/** Fires the event on the declaration off the Swing thread (its rule may show a dialog). */
	private CompletableFuture<Void> fireAsync(DataSet source, int id) {
		return CompletableFuture.runAsync(() -> doc.fire(new KernelEvent(source, id)));
	}

	private void suppliers() throws Exception {
		SwingUtilities.invokeAndWait(() -> vd.setSelectedForm(vd.getForm("Suppliers")));
		flush();
	}

	/** The open window of another application's document with that binder. */
	private static ForeignDocumentWindow foreign(String binder) {
		// Gives the first matching window, or null if none is open.
		for (JInternalFrame f : DesktopMain.getAllInternalFrame())
			if (f instanceof ForeignDocumentWindow && ((ForeignDocumentWindow) f).getDocument().getBinderName().equals(binder))
				return (ForeignDocumentWindow) f;
		return null;
	}

	@Test
	void invoicePdfsAreZippedIntoTheSupplierAndViewed(@TempDir Path dir) throws Exception {
		byte[] pdf = standin.Pdf.make("Invoice INV-001", List.of("Portable computers"));
		// Two copies of one generated PDF and a text file are written to the temporary directory.
		File a = Files.write(dir.resolve("inv-i8-a.pdf"), pdf).toFile();
		File b = Files.write(dir.resolve("inv-i8-b.pdf"), pdf).toFile();
		File txt = Files.write(dir.resolve("notes.txt"), "not a pdf".getBytes()).toFile();
		open("New", null);
		suppliers();
		CompletableFuture<Void> load = fireAsync(doc, 9028);
		// Event 9028 opens a file chooser. The test takes it through Dialogs.chooser and approves
		// three files, one of which is not a PDF.
		JFileChooser ch = Dialogs.chooser();
		SwingUtilities.invokeAndWait(() -> {
			ch.setSelectedFiles(new File[] { a, txt, b });
			ch.approveSelection();
		});
		// The text file is reported and skipped. Both PDFs are zipped into the first supplier's
		// FLE.FIL, with their names joined by "; " in FLE.NAM.
		assertTrue(Dialogs.answer("OK").contains("notes.txt: The file is not a PDF file"));
		load.get(5, TimeUnit.SECONDS);
		DataSet spl = (DataSet) doc.findData("SPL.1");
		assertEquals("inv-i8-a.pdf; inv-i8-b.pdf", spl.ds("FLE").de("NAM").getContent());
		List<String> entries = new ArrayList<>();
		try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream((byte[]) spl.ds("FLE").de("FIL").getContent()))) {
			// Reads the entry names in archive order to check the files kept the order in which
			// they were chosen.
			for (java.util.zip.ZipEntry en; (en = z.getNextEntry()) != null;)
				entries.add(en.getName());
		}
		assertEquals(List.of("inv-i8-a.pdf", "inv-i8-b.pdf"), entries);

		File shown = new File(System.getProperty("java.io.tmpdir"), "inv-i8-b.pdf");
		// Event 9029 should write the viewed file into the system temp directory. The old file is
		// deleted first so the byte comparison cannot pass on one left from an earlier run.
		shown.delete();
		fireAsync(doc, 9029).get(5, TimeUnit.SECONDS);
		assertArrayEquals(pdf, Files.readAllBytes(shown.toPath()));

		// An empty byte array counts as no file loaded.
		spl.ds("FLE").de("FIL").tryToSetContent(new byte[0]);
		CompletableFuture<Void> view = fireAsync(doc, 9029);
		assertTrue(Dialogs.answer("OK").contains("There is no file, file must be loaded before viewing"));
		view.get(5, TimeUnit.SECONDS);
	}

	@Test
	void attachedDocumentsGetTheirScanLpcoAndAreFoundByTheScanVerifier() throws Exception {
		open("New", null);
		f("DEC.COD").setString("DEC01");
		doc.fire(new KernelEvent(doc, 1025));
		flush();
		// TEM.ATD is the entry line from which attached documents are added.
		DataSet tmp = doc.ds("TEM").ds("ATD");
		// item 2 already holds the same invoice, without a scan
		DataSet same = ((KNumberedSubDataSet) doc.findData("ITM.2.ATD.DOC")).addDocument();
		same.de("COD").setString("IV01");
		same.de("REF").setString("INV-001");
		same.de("DAT").tryToSetContent(date("2026-03-01"));
		tmp.de("ITM").tryToSetContent(1);
		tmp.de("COD").setString("IV01");
		tmp.de("REF").setString("INV-001");
		tmp.de("DAT").tryToSetContent(date("2026-03-01"));
		// Event 3124 on the entry line adds the document to item 1. The scan reference found is
		// also written to item 2's document with the same code, reference and date, and the entry
		// line is cleared.
		fireAsync(tmp, 3124).get(5, TimeUnit.SECONDS);
		assertEquals("SCN-1001", f("ITM.1.ATD.DOC.1.SCAN_EDOC").getContent());
		assertEquals("SCN-1001", same.de("SCAN_EDOC").getContent());
		assertNull(tmp.de("COD").getContent());

		tmp.de("ITM").tryToSetContent(1);
		tmp.de("COD").setString("LC01");
		tmp.de("AUT").setString("LPCO");
		tmp.de("REF").setString("LIC-100");
		tmp.de("DAT").tryToSetContent(date("2026-01-05"));
		fireAsync(tmp, 3124).get(5, TimeUnit.SECONDS);
		assertEquals("LPCO-5001", f("ITM.1.ATD.DOC.2.LPCO_EDOC").getContent());
		flush();
		ScanVerifier verifier = ScanVerifier.get();
		// exists answers per document code, optionally for one item. CO01 has not been added yet,
		// so it gives FALSE.
		assertEquals(Boolean.TRUE, verifier.exists(doc, "LC01"));
		assertEquals(Boolean.TRUE, verifier.exists(doc, "IV01", 2));
		assertEquals(Boolean.FALSE, verifier.exists(doc, "CO01"));

		// no scan uploaded: the scan application's New window gets the same keys, nothing is added
		tmp.de("ITM").tryToSetContent(1);
		tmp.de("COD").setString("CO01");
		tmp.de("REF").setString("ORG-99");
		tmp.de("DAT").tryToSetContent(date("2026-02-20"));
		CompletableFuture<Void> add = fireAsync(tmp, 3124);
		// Answering Yes opens the scan application's window with the reference copied and locked.
		// Item 1 still holds only its two documents.
		assertTrue(Dialogs.answer("Yes").contains("Scan document not found"));
		add.get(5, TimeUnit.SECONDS);
		flush();
		ForeignDocumentWindow scan = foreign("un.asyscan.scan.D_Scan");
		assertNotNull(scan);
		assertEquals("ORG-99", scan.getDocument().ds("DOC").de("REF").getContent());
		assertFalse(scan.getDocument().ds("DOC").de("REF").isEnabled());
		assertEquals(2, ((KNumberedSubDataSet) doc.findData("ITM.1.ATD.DOC")).countDocuments());
	}

	@Test
	void editUpdateDeleteAndVerifyOfAttachedDocuments() throws Exception {
		open("New", null);
		f("DEC.COD").setString("DEC01");
		DataSet att = ((KNumberedSubDataSet) doc.findData("ITM.1.ATD.DOC")).addDocument();
		att.de("COD").setString("IV01");
		att.de("DAT").tryToSetContent(date("2026-03-01"));
		// A document without a reference makes verify fail. The message is placed on the entry
		// line's REF field, not on the row.
		assertFalse(doc.verify());
		DataSet tmp = doc.ds("TEM").ds("ATD");
		assertEquals("Attached Document Reference is Mandatory", tmp.de("REF").getMessages(KernelEventConstants.DATA_VERIFY.getID()).get(0));
		SwingUtilities.invokeAndWait(() -> vd.setSelectedForm(vd.getForm("Att. Doc.")));
		// The row is fired with 3126 and the entry line with 3127. The assertions check that the
		// code came across, and that the edited reference went back with a scan reference.
		fireAsync(att, 3126).get(5, TimeUnit.SECONDS);
		assertEquals("IV01", tmp.de("COD").getContent());
		tmp.de("REF").setString("INV-001");
		fireAsync(tmp, 3127).get(5, TimeUnit.SECONDS);
		assertEquals("INV-001", att.de("REF").getContent());
		assertEquals("SCN-1001", att.de("SCAN_EDOC").getContent());
		// Column 5 of the table shows the date as dd/MM/yyyy.
		assertEquals("01/03/2026", ((VP_AttDoc) vd.getForm("Att. Doc.").getVisualPageAt(0)).getAttDocTable().getValueAt(0, 5));
		tmp.de("COD").setString("LC01");
		// Changing the code on the entry line refills its name.
		assertEquals("Import licence", tmp.de("NAM").getContent());
		assertTrue(doc.verify());
		fireAsync(att, 3125).get(5, TimeUnit.SECONDS);
		assertEquals(0, ((KNumberedSubDataSet) doc.findData("ITM.1.ATD.DOC")).countDocuments());
	}

	@Test
	void c75ReferenceFillsAndLocksTheSupplierOrIsCleared() throws Exception {
		open("New", null);
		suppliers();
		DataSet spl = (DataSet) doc.findData("SPL.1");
		DataField nbr = (DataField) spl.findData("C75.REF.NBR"), dat = (DataField) spl.findData("C75.REF.DAT");
		// A known C75 number and date fill the supplier's name, zip and country and lock the name,
		// while the phone stays editable.
		nbr.setString("C75-001");
		dat.tryToSetContent(date("2026-02-15"));
		assertEquals("Shenzhen Electronics Co", spl.de("SPL_NAM").getContent());
		assertEquals("518000", spl.de("SPL_ZIP").getContent());
		assertEquals("CN", spl.de("SPL_CTY").getContent());
		assertFalse(spl.de("SPL_NAM").isEnabled());
		assertTrue(spl.de("SPL_TEL").isEnabled());

		// Event 1924 opens the value declaration window, keyed by instance id 71.
		fireAsync(doc, 1924).get(5, TimeUnit.SECONDS);
		flush();
		ForeignDocumentWindow val = foreign("un.asydev Val_declaration");
		assertNotNull(val);
		assertEquals("71", val.getDocument().getKeys().de("instanceId").getContent());

		// The field change shows a modal dialog, so it runs off the test thread. After the dialog,
		// both the number and the date are cleared.
		CompletableFuture<Void> wrong = CompletableFuture.runAsync(() -> nbr.setString("C75-999"));
		assertTrue(Dialogs.answer("OK").contains("Value Declaration form does not exist"));
		wrong.get(5, TimeUnit.SECONDS);
		assertNull(nbr.getContent());
		assertNull(dat.getContent());
	}

	@Test
	void valueDeclarationFormOfAStoredSupplierIsViewedOrNotCreated() throws Exception {
		// A stored declaration is retrieved by instance id 3. Its supplier's form opens in View
		// with instance id 81.
		open("Retrieve", keys("instanceId", "3"));
		suppliers();
		fireAsync(doc, 1924).get(5, TimeUnit.SECONDS);
		flush();
		ForeignDocumentWindow val = foreign("un.asydev Val_declaration");
		assertEquals("81", val.getDocument().getKeys().de("instanceId").getContent());
		assertTrue(val.getTitle().endsWith("View"));
		f("SPL.1.VDF.REF.NBR").setString("VDF-999");
		CompletableFuture<Void> view = fireAsync(doc, 1924);
		assertTrue(Dialogs.answer("OK").contains("Value Declaration form not created"));
		view.get(5, TimeUnit.SECONDS);
	}

	@Test
	void inspectionActOpensInViewExceptAnOldOneForADeclarant() throws Exception {
		open("New", null);
		f("IDE.CUO.COD").setString("CUO01");
		CompletableFuture<Void> none = fireAsync(doc, 3048);
		assertTrue(Dialogs.answer("OK").contains("Inspection Act not created"));
		none.get(5, TimeUnit.SECONDS);

		DataSet k = keys("IDE.REG.NBR", "125");
		open("View", k);
		// Frames open before the event are noted, so the act found afterwards is the one the event
		// opened.
		List<JInternalFrame> before = List.of(DesktopMain.getAllInternalFrame());
		fireAsync(doc, 3048).get(5, TimeUnit.SECONDS);
		flush();
		VD_InspAct act = null;
		for (JInternalFrame f : DesktopMain.getAllInternalFrame())
			if (f instanceof VD_InspAct && !before.contains(f))
				act = (VD_InspAct) f;
		assertNotNull(act);
		assertEquals("View", act.getDocument().getOperationClassName());
		assertEquals("125", act.getDocument().getKeys().findData("SAD.REG.NBR").getContent());

		// For user DEC01, with the upgrade date property set, the same event is refused as an old
		// act.
		System.setProperty("Client.user.id", "DEC01");
		System.setProperty("Client.AW.InspAct.Upgrade1Date", "01/01/2025");
		CompletableFuture<Void> view = fireAsync(doc, 3048);
		assertTrue(Dialogs.answer("OK").contains("You are not allowed to view old Inspection Act"));
		view.get(5, TimeUnit.SECONDS);
	}

	@Test
	void licencesAreCheckedWhenANewDeclarationIsStored() throws Exception {
		open("New", null);
		for (String[] v : new String[][] { { "IDE.CUO.COD", "CUO01" }, { "IDE.TYP.SAD", "IM" }, { "DEC.COD", "DEC01" },
				{ "CMP.CON.COD", "CMP01" }, { "ITM.1.TAR.HSC.NB1", "10063000" }, { "ITM.1.GDS.ORG.CTY", "CN" } })
			f(v[0]).setString(v[1]);
		f("PTY.WDE").tryToSetContent(date("2026-03-10"));
		// Net weight 70 and licence quantity 70 are more than LIC-100 has available, so storing
		// (operation 275) stops with the insufficiency dialog and gives back null.
		f("ITM.1.VIT.WGT.NET").setString("70");
		f("ITM.1.LIC.AMT.QTY").setString("70");
		DataSet att = ((KNumberedSubDataSet) doc.findData("ITM.1.ATD.DOC")).addDocument();
		for (String[] v : new String[][] { { "COD", "LC01" }, { "AUT", "LPCO" }, { "REF", "LIC-100" }, { "SCAN_EDOC", "SCN-1" } })
			att.de(v[0]).setString(v[1]);
		att.de("DAT").tryToSetContent(date("2026-01-05"));
		CompletableFuture<Object> store = CompletableFuture.supplyAsync(() -> doc.runOperation(275));
		assertTrue(Dialogs.answer("OK").contains("Amount available for LPCO licence/permit on item 1 is insufficient!!"));
		assertNull(store.get(5, TimeUnit.SECONDS));

		// At net weight 60, verify fails until the licence quantity also reads 60. "60.00" still
		// matches, so the comparison is on values, not on text.
		f("ITM.1.VIT.WGT.NET").setString("60");
		assertFalse(doc.verify());
		assertTrue(doc.getMessageContainer().asText().contains("Net weight and Deductible quantity does not match"));
		f("ITM.1.LIC.AMT.QTY").setString("60");
		assertTrue(doc.verify());
		f("ITM.1.VIT.WGT.NET").setString("60.00");
		assertTrue(doc.verify(), doc.getMessageContainer().asText());
		// An unknown reference turns the licence check into a not-found message.
		att.de("REF").setString("LIC-999");
		assertFalse(doc.verify());
		assertTrue(doc.getMessageContainer().asText().contains("(LC01) not found on database"));
	}

	@Test
	void licenceOnTwoItemsComparesEachItemsOwnQuantities() throws Exception {
		open("New", null);
		for (String[] v : new String[][] { { "IDE.CUO.COD", "CUO01" }, { "IDE.TYP.SAD", "IM" }, { "DEC.COD", "DEC01" }, { "CMP.CON.COD", "CMP01" } })
			f(v[0]).setString(v[1]);
		f("PTY.WDE").tryToSetContent(date("2026-03-10"));
		// Item i gets supplementary and licence quantities of 10·i, so 10 and 20, both on LIC-200.
		// Verify passes because each item's pair of quantities is equal.
		for (int i = 1; i <= 2; i++) {
			DataSet itm = ((KNumberedSubDataSet) doc.ds("ITM")).at(i);
			for (String[] v : new String[][] { { "TAR.HSC.NB1", "22042100" }, { "TAR.SUP.1.COD", "LTR" }, { "TAR.SUP.1.QTY", 10 * i + "" }, { "LIC.AMT.QTY", 10 * i + "" } })
				((DataField) itm.findData(v[0])).setString(v[1]);
			DataSet att = ((KNumberedSubDataSet) itm.findData("ATD.DOC")).addDocument();
			for (String[] v : new String[][] { { "COD", "LC01" }, { "AUT", "LPCO" }, { "REF", "LIC-200" }, { "SCAN_EDOC", "SCN-1" } })
				att.de(v[0]).setString(v[1]);
			att.de("DAT").tryToSetContent(date("2026-01-05"));
		}
		assertTrue(doc.verify(), doc.getMessageContainer().asText());
	}

	@Test
	void expiredLicenceIsAnError() throws Exception {
		open("New", null);
		for (String[] v : new String[][] { { "IDE.TYP.SAD", "IM" }, { "CMP.CON.COD", "CMP01" }, { "ITM.1.TAR.HSC.NB1", "40111000" },
				{ "ITM.1.TAR.SUP.1.COD", "NMB" }, { "ITM.1.TAR.SUP.1.QTY", "1" }, { "ITM.1.LIC.AMT.QTY", "1" } })
			f(v[0]).setString(v[1]);
		f("PTY.WDE").tryToSetContent(date("2026-03-10"));
		DataSet att = ((KNumberedSubDataSet) doc.findData("ITM.1.ATD.DOC")).addDocument();
		for (String[] v : new String[][] { { "COD", "LC01" }, { "AUT", "PERMIT" }, { "REF", "LIC-300" }, { "SCAN_EDOC", "SCN-2" } })
			att.de(v[0]).setString(v[1]);
		att.de("REF").setString("LIC-300");
		doc.verify();
		// The whole message text equals this single line, so no other check complained.
		assertEquals("- You have entered an expired licence!", doc.getMessageContainer().asText().trim());
	}

	@Test
	void versionHistoryRowsOfAStoredDeclaration() throws Exception {
		// Finds stored declaration 125 directly in the server store, without opening a window, and
		// reads history rows 1 and 2. Dates come as dd/MM/yyyy and the signed flag as Yes or No.
		Store.Stored sad = Server.getInstance().getStore().find("un.asybrk B_asysad", keys("IDE.REG.NBR", "125"));
		DetailInfo info = Store.details(sad);
		DetailItem first = new DetailItem(info, "1"), second = new DetailItem(info, "2");
		assertEquals(List.of("1", "05/03/2024", "Registered", "Register", "D0001", "Declarant One", "Yes"), List.of(first.getVersion(),
				first.getDate(), first.getStatus(), first.getTransaction(), first.getOwner(), first.getWho(), first.getSigned()));
		assertEquals(List.of("Assessed", "Modify assessed (post entry)", "No"),
				List.of(second.getStatus(), second.getTransaction(), second.getSigned()));
	}
}
