/*
 * Drives the declaration client end to end through its Swing desktop. Each test opens a fresh
 * declaration window, then fires a kernel event or runs an operation on a background
 * CompletableFuture while the test thread answers the dialogs that work shows, and finally asserts
 * on fields of the document's data tree. Dialogs are found by polling the open windows for a
 * showing JDialog by title. Text fields and combo boxes are found by walking the component tree in
 * layout order, so indexes such as the fifth field depend on that order. Setup resets the server
 * and teardown disposes the window and clears the properties the tests set, so no test depends on
 * another having run.
 */
package un.broker.asysad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import so.kernel.client.DesktopMain;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import standin.Server;
import un.broker.Dialogs;
import un.broker.asysad.client.VD_asysad;

class ManifestTest {

	/**
	 * The window under test and its document; both are replaced before each test, and again inside
	 * the test that reopens the window.
	 */
	private VD_asysad vd;
	private D_asysad doc;

	@BeforeEach
	void open() {
		// Resetting the server before each open means B/L, manifest and company lookups start from
		// the same server state whatever ran before.
		Server.reset();
		// Opens a new declaration through the desktop; the cast holds because this document is
		// shown in a VD_asysad window.
		vd = (VD_asysad) DesktopMain.sharedInstance().openDocument("un.broker.asysad.D_asysad", "New", null);
		doc = (D_asysad) vd.getDocument();
	}

	@AfterEach
	void close() {
		vd.dispose();
		// These system properties switch client behaviour in single tests; clearing them keeps one
		// test's setting from reaching the next.
		for (String k : new String[] { "Client.user.id", "Client.AW.ItmPckMrkMk1", "Client.AW.DecStd.3ItemsPerPage" })
			System.clearProperty(k);
	}

	private KNumberedSubDocument item(int i) {
		// Items are numbered from 1, so item(1) is the first line of the ITM numbered sub-data
		// set.
		return ((KNumberedSubDataSet) doc.ds("ITM")).at(i);
	}

	/** Waits for the showing dialog whose title holds the text. */
	static JDialog dialog(String title) throws Exception {
		// Polls every 50 ms for up to ten seconds, because the dialog is shown by code running on
		// another thread and may not exist yet. Matching is by substring, so "SAD Item #: 1" would
		// also match a title holding "SAD Item #: 10".
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().contains(title))
					return (JDialog) w;
			Thread.sleep(50);
		}
		// An AssertionError makes JUnit report the missing dialog as a test failure rather than an
		// error.
		throw new AssertionError("No dialog " + title);
	}

	/** Types the texts into the dialog's text fields in order (null leaves one) and presses OK. */
	static void fill(String title, String... texts) throws Exception {
		JDialog d = dialog(title);
		// Fields are collected once in tree order. A null text skips its index but still advances,
		// so fill(t, null, null, "500") writes only the third field.
		List<JTextField> fields = fields(d, new ArrayList<>());
		// The texts are set on the Swing thread, and invokeAndWait ensures they are in place
		// before OK is pressed.
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < texts.length; i++)
				if (texts[i] != null)
					fields.get(i).setText(texts[i]);
		});
		Dialogs.answer("OK");
		// Waits for the dialog to close so that a following dialog() call with a similar title
		// cannot find this same dialog while it is still showing.
		while (d.isShowing())
			Thread.sleep(20);
	}

	/**
	 * Depth-first walk that collects showing JTextFields in component order. Hidden text fields
	 * are not collected, so an index counts only visible fields.
	 */
	static List<JTextField> fields(Container c, List<JTextField> out) {
		for (Component k : c.getComponents()) {
			if (k instanceof JTextField && k.isShowing())
				out.add((JTextField) k);
			else if (k instanceof Container)
				fields((Container) k, out);
		}
		return out;
	}

	@Test
	void simplifiedDeclarationIsBuiltFromManifestBLs() throws Exception {
		// The event runs off the Swing thread because the flow it starts shows one modal dialog
		// after another and returns only once they are answered here.
		CompletableFuture<Void> run = CompletableFuture.runAsync(() -> doc.fire(new KernelEvent(doc, 2052)));
		// The first text of the general dialog, "2026 15", is the manifest reference that is
		// asserted on IDE.MAN at the end.
		fill("General info for SSAD", "2026 15", "1");
		fill("BL# 1", "BL-1004", "1");
		// The B/L given first is reported as already written off. The replacement BL-1001 typed
		// into that dialog is the B/L that ends up on item 1.
		fill("B/L already written-off", "BL-1001", null);
		JDialog itm = dialog("SAD Item #: 1");
		List<JTextField> f = fields(itm, new ArrayList<>());
		// The fifth field of the item dialog arrives prefilled with 20, the same count later
		// asserted as the item's packages.
		assertEquals("20", f.get(4).getText());
		SwingUtilities.invokeAndWait(() -> {
			f.get(0).setText("RICE");
			// setText fires no focus change, so the listeners are called by hand. Losing focus on
			// the description is what fills the commodity code in the second field.
			for (java.awt.event.FocusListener l : f.get(0).getFocusListeners())
				l.focusLost(new FocusEvent(f.get(0), FocusEvent.FOCUS_LOST));
		});
		assertEquals("10063000", f.get(1).getText());
		// The third field is left empty, so the dialog answers with "All fields must be filled".
		// There 500 is entered, and it ends up as the invoice amount, while 1000 becomes the gross
		// weight.
		fill("SAD Item #: 1", null, null, "", "1000");
		fill("All fields must be filled", null, null, "500", "1000");
		// Waits for the whole flow to finish; a timeout after ten seconds fails the test.
		run.get(10, TimeUnit.SECONDS);

		assertEquals("2026 15", doc.ds("IDE").de("MAN").getString(""));
		assertEquals("CMP01", doc.ds("CMP").ds("CON").de("COD").getString(""));
		assertEquals("OCEAN STAR", doc.ds("TPT").ds("MOT").ds("BRD").de("NAM").getString(""));
		assertEquals("WH01", doc.ds("TPT").de("LOC").getString(""));
		// The reference is 16 characters long and begins with the manifest reference without its
		// space: "2026 15" gives the prefix "202615".
		String ref = doc.ds("DEC").ds("REF").de("NBR").getString("");
		assertEquals(16, ref.length());
		assertTrue(ref.startsWith("202615"));
		KNumberedSubDocument i1 = item(1);
		assertEquals("BL-1001", i1.ds("LNK").de("TPT").getString(""));
		assertEquals("10063000", i1.ds("TAR").ds("HSC").de("NB1").getString(""));
		assertEquals(20, i1.ds("PCK").de("NBR").getInt(0));
		assertEquals("BG", i1.ds("PCK").ds("TYP").de("COD").getString(""));
		assertEquals(1000.0, i1.ds("VIT").ds("WGT").de("GRS").getDouble(0));
		assertEquals("CN", i1.ds("GDS").ds("ORG").de("CTY").getString(""));
		assertEquals("ISLAND TRADERS", i1.ds("PCK").ds("MRK").de("MK1").getString(""));
		assertEquals(500.0, doc.ds("VGS").ds("INV").ds("AMT").de("FCX").getDouble(0));
		// Total packages and item count are summed up from the single item: 20 packages and 1
		// item.
		assertEquals(20, doc.ds("PTY").ds("NBR").de("PCK").getInt(0));
		assertEquals(1, doc.ds("PTY").ds("NBR").de("ITM").getInt(0));
	}

	/** The dialog's combo boxes, in order. */
	static List<so.swing.KComboBox> combos(Container c, List<so.swing.KComboBox> out) {
		for (Component k : c.getComponents()) {
			if (k instanceof so.swing.KComboBox)
				out.add((so.swing.KComboBox) k);
			else if (k instanceof Container)
				combos((Container) k, out);
		}
		return out;
	}

	@Test
	void simplifiedDeclarantTypeItemPagesOriginAndCancel() throws Exception {
		// The property is set before the window is disposed and reopened, so the new document is
		// opened with it in effect.
		System.setProperty("Client.AW.DecStd.3ItemsPerPage", "Y");
		vd.dispose();
		open();
		CompletableFuture<Void> run = CompletableFuture.runAsync(() -> doc.fire(new KernelEvent(doc, 2052)));
		List<so.swing.KComboBox> general = combos(dialog("General info for SSAD"), new ArrayList<>());
		// The declarant type is chosen in the second combo before the general dialog is filled and
		// confirmed.
		SwingUtilities.invokeAndWait(() -> general.get(1).setSelectedItem("IMD"));
		fill("General info for SSAD", "2026 15", "1");
		fill("BL# 1", "BL-1001", "3");
		List<so.swing.KComboBox> item = combos(dialog("SAD Item #: 1"), new ArrayList<>());
		// The origin chosen here, JP, replaces the CN that the first test got by default.
		SwingUtilities.invokeAndWait(() -> item.get(1).setSelectedItem("JP"));
		fill("SAD Item #: 1", "RICE", "10063000", "300", "300");
		dialog("SAD Item #: 2");
		// Cancelling at the second item ends the flow early. The assertions show what was kept:
		// item 1's data and the items already created.
		Dialogs.answer("Cancel");
		run.get(10, TimeUnit.SECONDS); // no dialog for item 3

		assertEquals("JP", item(1).ds("GDS").ds("ORG").de("CTY").getString(""));
		assertEquals(4, ((KNumberedSubDataSet) doc.ds("ITM")).countDocuments()); // item 2 got its page of three
		assertEquals("CN", doc.ds("GEN").ds("CTY").de("FLT").getString(""));
		assertEquals("SHP01", doc.ds("CMP").ds("CON").de("COD").getString(""));
	}

	@Test
	void userWithoutSimplifiedRightsIsRefused() throws Exception {
		// With this user id the flow refuses at once, and the manifest reference stays empty.
		System.setProperty("Client.user.id", "DEC02");
		CompletableFuture<Void> run = CompletableFuture.runAsync(() -> doc.fire(new KernelEvent(doc, 2052)));
		// Dialogs.answer gives back the text of the dialog it answered, which is checked here for
		// the refusal.
		assertTrue(Dialogs.answer("OK").contains("Simplified S.A.D not permitted"));
		run.get(10, TimeUnit.SECONDS);
		assertEquals("", doc.ds("IDE").de("MAN").getString(""));
	}

	@Test
	void importMarksFollowTheirOwnSettings() {
		doc.ds("IDE").ds("TYP").de("SAD").tryToSetContent("IMS");
		System.setProperty("Client.AW.ItmPckMrkMk1", "P");
		// Calls the rule directly for item 1 with marks text. Under type IMS and marks setting P,
		// MK1 stays empty and locked while MK2 stays editable.
		new un.broker.asysad.client.rules.R_NewGetBol(doc, vd).setFieldDefaults(doc, 1, "ISLAND TRADERS");
		DataSet mrk = item(1).ds("PCK").ds("MRK");
		assertEquals("", mrk.de("MK1").getString(""));
		assertFalse(mrk.de("MK1").isEnabled());
		assertTrue(mrk.de("MK2").isEnabled());
	}

	/**
	 * Fills the fewest fields a declaration needs for the operations below: office, type,
	 * procedure, and item 1's tariff, packages, gross weight and B/L. The manifest reference is
	 * set last.
	 */
	private void declaration(String man, String bl, int packages) {
		doc.ds("IDE").ds("CUO").de("COD").tryToSetContent("CUO01");
		doc.ds("IDE").ds("TYP").de("SAD").tryToSetContent("IM");
		doc.ds("IDE").ds("TYP").de("PRC").tryToSetContent("4");
		KNumberedSubDocument i1 = item(1);
		i1.ds("TAR").ds("HSC").de("NB1").tryToSetContent("10063000");
		i1.ds("PCK").ds("TYP").de("COD").tryToSetContent("BG");
		i1.ds("PCK").de("NBR").tryToSetContent(packages);
		i1.ds("VIT").ds("WGT").de("GRS").tryToSetContent(800.0);
		i1.ds("LNK").de("TPT").tryToSetContent(bl);
		doc.ds("IDE").de("MAN").tryToSetContent(man);
	}

	@Test
	void manifestReferenceCopiesTheVesselAndOpensTheBL() throws Exception {
		declaration("2026 15", "BL-1002", 2);
		// Setting the manifest reference has copied the vessel name and its country from the
		// manifest into the transport fields.
		assertEquals("OCEAN STAR", doc.ds("TPT").ds("MOT").ds("DPA").de("NAM").getString(""));
		assertEquals("PA", doc.ds("TPT").ds("MOT").ds("BRD").de("CTY").getString(""));
		SwingUtilities.invokeAndWait(() -> button("View B/L").doClick());
		so.kernel.client.VisualDocument bl = null;
		// Keeps the last ForeignDocumentWindow among the open frames. If none opened, bl stays
		// null and the next line throws NullPointerException.
		for (javax.swing.JInternalFrame f : DesktopMain.getAllInternalFrame())
			if (f instanceof so.kernel.client.ForeignDocumentWindow)
				bl = (so.kernel.client.VisualDocument) f;
		assertEquals("un.asyman B_Bol", bl.getDocument().getBinderName());
		assertEquals("BL-1002", bl.getDocument().getKeys().findData("IDE.REF").getContent());
		bl.dispose();

		// Status of BL-1006 makes verify fail, with the message placed on the item's B/L field.
		item(1).ds("LNK").de("TPT").tryToSetContent("BL-1006");
		assertFalse(doc.verify());
		assertEquals("Invalid BL Status", item(1).ds("LNK").de("TPT").getMessages(KernelEventConstants.DOCUMENT_VERIFY).get(0));
	}

	private javax.swing.AbstractButton button(String text) {
		// Searches only the direct children of the component in the NORTH slot of the content
		// pane's BorderLayout. A nested button is not found, and the call fails with an
		// AssertionError naming the text.
		for (Component c : ((Container) ((java.awt.BorderLayout) vd.getContentPane().getLayout()).getLayoutComponent(java.awt.BorderLayout.NORTH)).getComponents())
			if (c instanceof javax.swing.AbstractButton && text.equals(((javax.swing.AbstractButton) c).getText()))
				return (javax.swing.AbstractButton) c;
		throw new AssertionError(text);
	}

	/** Runs the operation; it must stop with the message of an error dialog holding the text. */
	private void refused(int op, String text) throws Exception {
		// Runs off the Swing thread because the operation stops on a modal error dialog. A refused
		// operation must give back null.
		CompletableFuture<so.kernel.core.events.ServerEvent> run = CompletableFuture.supplyAsync(() -> doc.runOperation(op));
		// The shown text is passed as the assertion message, so a failure prints the dialog that
		// actually appeared.
		String shown = Dialogs.answer("OK");
		assertTrue(shown.contains(text), shown);
		assertEquals(null, run.get(10, TimeUnit.SECONDS));
	}

	/** Runs the operation, confirmed, back to the document at its end. */
	private void done(int op) throws Exception {
		// Answers two dialogs in turn, OK and then Back to document. Only completion within ten
		// seconds is checked, not the returned event.
		CompletableFuture<so.kernel.core.events.ServerEvent> run = CompletableFuture.supplyAsync(() -> doc.runOperation(op));
		Dialogs.answer("OK");
		Dialogs.answer("Back to document");
		run.get(10, TimeUnit.SECONDS);
	}

	@Test
	void registrationAndAssessmentCheckTheBLWriteOff() throws Exception {
		declaration("2026 15", "BL-1004", 30);
		// Registration (276) refuses BL-1004 and leaves exactly one always-verify message on the
		// item's B/L field.
		refused(276, "B/L already written off, BL-1004");
		assertEquals(1, item(1).ds("LNK").de("TPT").getMessages(KernelEventConstants.DOCUMENT_ALWAYS_VERIFY).size());

		// registration checks only the B/L itself; assessment checks the balance too
		item(1).ds("LNK").de("TPT").tryToSetContent("BL-1001");
		done(276);
		assertEquals("Registered", doc.getDocumentStatus());
		// With 30 packages, assessment (259) is refused against BL-1001's balance; lowering to 20
		// lets it pass.
		refused(259, "Number of packages greater than the B/L balance, BL-1001");
		item(1).ds("PCK").de("NBR").tryToSetContent(20);
		done(259);
		assertEquals("Assessed", doc.getDocumentStatus());
	}

	@Test
	void directAssessmentWithUnknownManifestShowsItsDialog() throws Exception {
		declaration("2026 99", "BL-1001", 20);
		// Manifest "2026 99" has no record, so operation 281 stops with an error and writes no
		// assessment number.
		refused(281, "Impossible to assess this declaration!");
		assertEquals("", doc.ds("IDE").ds("AST").de("NBR").getString(""));
	}

	/** Shows the form and presses the page's button that has that tooltip (later, on the Swing thread). */
	private void press(String form, String tooltip) throws Exception {
		// Selects the form and waits for that, then finds the button on its first page by tooltip.
		// The click is queued with invokeLater so this method returns before any modal dialog from
		// the click blocks the Swing thread.
		so.kernel.client.VisualForm f = vd.getForm(form);
		SwingUtilities.invokeAndWait(() -> vd.setSelectedForm(f));
		javax.swing.AbstractButton b = find(f.getVisualPageAt(0), tooltip);
		SwingUtilities.invokeLater(b::doClick);
	}

	private static javax.swing.AbstractButton find(Container c, String tooltip) {
		for (Component k : c.getComponents()) {
			if (k instanceof javax.swing.AbstractButton && tooltip.equals(((javax.swing.AbstractButton) k).getToolTipText()))
				return (javax.swing.AbstractButton) k;
			// Recurses into every container. On a hit it searches that subtree a second time to
			// return the button. Null means no match, and then press fails with
			// NullPointerException when b::doClick is evaluated.
			if (k instanceof Container && find((Container) k, tooltip) != null)
				return find((Container) k, tooltip);
		}
		return null;
	}

	private static void sync() throws Exception {
		// An empty task waited for with invokeAndWait returns only after every earlier Swing task,
		// including a click queued by press, has run.
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	private static void set(DataSet ds, Object... pathValues) {
		// Takes alternating dotted paths and values. A list of odd length throws
		// ArrayIndexOutOfBoundsException, and a path that is not a DataField fails the cast.
		for (int i = 0; i < pathValues.length; i += 2)
			((so.kernel.core.DataField) ds.findData((String) pathValues[i])).tryToSetContent(pathValues[i + 1]);
	}

	@Test
	void containersAreCheckedAddedAndCompleted() throws Exception {
		// TEM.CTN acts as an entry line. Adding copies it into the CTN list and clears it, as the
		// null IDT1 after the first add shows.
		DataSet tmp = doc.ds("TEM").ds("CTN");
		KNumberedSubDataSet ctn = (KNumberedSubDataSet) doc.ds("CTN");
		set(tmp, "ITN", 1, "IDT1", "CSQU3054383", "TYP", "22G1", "FUL", "F", "WTC", "S123", "PKG.NBR", 10);
		press("Containers", "Add container");
		// The first attempt has no package weight and is refused before anything is added.
		assertTrue(Dialogs.answer("OK").contains("The field WGT is mandatory"));
		tmp.ds("PKG").de("WGT").tryToSetContent(500.0);
		press("Containers", "Add container");
		sync();
		assertEquals(1, ctn.countDocuments());
		assertEquals("CSQU3054383", ctn.at(1).de("IDT").getContent());
		assertEquals(1, ctn.at(1).ds("ITM").de("NBR").getInt(0));
		assertEquals(null, tmp.de("IDT1").getContent());

		set(tmp, "ITN", 1, "IDT1", "CSQU3054383", "TYP", "22G1", "PKG.NBR", 10, "PKG.WGT", 500.0);
		press("Containers", "Add container");
		assertTrue(Dialogs.answer("OK").contains("This container already exists in the list"));
		tmp.de("ITN").tryToSetContent(2);
		press("Containers", "Add container");
		assertTrue(Dialogs.answer("OK").contains("Item does not exist"));

		// on a second item the same container takes its state and seal from the first line
		((KNumberedSubDataSet) doc.ds("ITM")).addDocument();
		press("Containers", "Add container");
		sync();
		assertEquals(2, ctn.countDocuments());
		assertEquals("F", ctn.at(2).de("FUL").getContent());
		assertEquals("S123", ctn.at(2).de("WTC").getContent());
	}

	@Test
	void loadingListLinesAreCheckedAndMustCarryTheItems() throws Exception {
		set(item(1), "PCK.NBR", 10, "PCK.TYP.COD", "CT", "VIT.WGT.GRS", 0.3);
		DataSet lin = doc.ds("LIN");
		set(lin, "ITM.NBR", 1, "TPT.NBR", "ABC123", "CTN.NBR", "CSQU3054384", "PCK.NBR", 6, "GDS.WGT", 0.1, "GDS.DSC", "CARTONS");
		press("Loading list", "Add line");
		// CSQU3054384 fails the container check digit; CSQU3054383, tried next, passes.
		assertTrue(Dialogs.answer("OK").contains("Container number check digit incorrect"));
		lin.findData("CTN.NBR").tryToSetContent("CSQU3054383");
		press("Loading list", "Add line");
		sync();
		KNumberedSubDataSet rows = (KNumberedSubDataSet) lin;
		assertEquals(1, rows.countDocuments());
		// The package type was not entered on the line and is taken from item 1. The transport
		// number is cleared after the add.
		assertEquals("CT", rows.at(1).ds("PCK").de("TYP").getContent());
		assertEquals(null, lin.findData("TPT.NBR").getContent());

		doc.verify();
		so.kernel.core.DataField wgt = (so.kernel.core.DataField) lin.getData("GDS.WGT");
		// With only 0.1 of the item's 0.3 on the line, verify leaves one message on the line
		// weight field. A second line of 0.2 clears it.
		assertEquals(1, wgt.getMessages(KernelEventConstants.DOCUMENT_VERIFY).size());
		set(lin, "ITM.NBR", 1, "TPT.NBR", "ABC124", "PCK.NBR", 4, "GDS.WGT", 0.2, "GDS.DSC", "CARTONS"); // 0.1 + 0.2 in doubles is not 0.3
		press("Loading list", "Add line");
		sync();
		doc.verify();
		assertEquals(0, wgt.getMessages(KernelEventConstants.DOCUMENT_VERIFY).size());
	}

	@Test
	void vehiclesMustBeOnTheBLAndMatchTheQuantity() throws Exception {
		declaration("2026 15", "BL-1002", 2);
		set(item(1), "TAR.HSC.NB1", "87032390", "TAR.SUP.1.QTY", 2);
		DataSet tmp = doc.ds("TEM").ds("VEH");
		KNumberedSubDataSet veh = (KNumberedSubDataSet) doc.ds("VEH");
		set(tmp, "ITM", 1, "CHA", "JTDBR32E720012345", "LIC", "AB-123", "ENG.NBR", "E1", "ENG.CAP", 1600);
		press("Vehicles", "Add vehicle");
		sync();
		assertEquals(1, veh.countDocuments());
		assertEquals("JTDBR32E720012345", veh.at(1).de("CHA").getContent());

		doc.verify();
		assertEquals("Please verify number of vehicles entered on vehicle table for line item 1",
				item(1).ds("TAR").ds("HSC").de("NB1").getMessages(KernelEventConstants.DOCUMENT_VERIFY).get(0));
		set(tmp, "ITM", 1, "CHA", "XYZ000", "LIC", "AB-124", "ENG.NBR", "E2", "ENG.CAP", 1600);
		press("Vehicles", "Add vehicle");
		// The chassis must appear on BL-1002. XYZ000 is refused and nothing is added; the next
		// chassis is accepted.
		assertTrue(Dialogs.answer("OK").contains("Chassis No. (XYZ000) is not found on BL(BL-1002)"));
		tmp.de("CHA").tryToSetContent("WVWZZZ1JZXW000001");
		press("Vehicles", "Add vehicle");
		sync();
		assertEquals(2, veh.countDocuments());
		doc.verify();
		assertEquals(0, item(1).ds("TAR").ds("HSC").de("NB1").getMessages(KernelEventConstants.DOCUMENT_VERIFY).size());
	}

	@Test
	void companyCodeFillsAndLocksTheName() {
		DataSet con = doc.ds("CMP").ds("CON");
		// A known code fills the name and locks it. CMP99 gives "Company code incorrect", and
		// CMP03 adds a suspension message among the data-verify messages.
		con.de("COD").tryToSetContent("CMP02");
		assertEquals("COASTAL IMPORTS LTD", con.de("NAM").getContent());
		assertFalse(con.de("NAM").isEnabled());
		con.de("COD").tryToSetContent("CMP99");
		assertEquals("Company code incorrect", con.de("COD").getMessages(KernelEventConstants.DATA_VERIFY).get(0));
		con.de("COD").tryToSetContent("CMP03");
		assertTrue(con.de("COD").getMessages(KernelEventConstants.DATA_VERIFY).contains("Company is suspended"));
	}
}
