/*
 * Tests the inspection act document D_InspAct and its window through the desktop and by direct
 * calls. Helpers open an act for declaration CUO01, series C, number 1 or 125. They run actions
 * that show modal dialogs on a pool thread while the test thread presses a button with
 * Dialogs.answer and collects the dialog's text. Store is run the same way but polled, because it
 * may finish without any dialog. Server.reset before each test, and clearing the user and
 * upgrade-date properties after it, keep tests from seeing each other's state, since these
 * properties change what opening and storing do.
 */
package un.broker.inspact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import so.kernel.client.DesktopMain;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import standin.Server;
import un.broker.Dialogs;
import un.broker.inspact.client.VD_InspAct;
import un.broker.inspact.client.VP_InspAct;
import un.broker.inspact.client.VP_QueryResp;
import un.broker.inspact.client.rules.R_ApplyAfterUpgradeInspAct;
import un.broker.sharedUtils.Utils;

class InspActTest {

	@BeforeEach
	void setUp() {
		Server.reset();
	}

	@AfterEach
	void tearDown() {
		System.clearProperty("Client.user.id");
		System.clearProperty("Client.user.name");
		System.clearProperty("Client.AW.InspAct.Upgrade1Date");
	}

	/**
	 * Declaration 125 and the others default to a registration date of 2024-03-05.
	 */
	private static DataSet actKeys(String nbr) throws Exception {
		return actKeys(nbr, "2024-03-05");
	}

	/**
	 * Builds the keys IDE.CUO.COD and SAD.REG.SER, NBR and DAT, with the date parsed from
	 * yyyy-MM-dd.
	 */
	private static DataSet actKeys(String nbr, String date) throws Exception {
		DataSet k = new DataSet("keys", null);
		k.seg("IDE").seg("CUO").add("COD").tryToSetContent("CUO01");
		DataSet r = k.seg("SAD").seg("REG");
		r.add("SER").tryToSetContent("C");
		r.add("NBR").tryToSetContent(nbr);
		r.add("DAT").tryToSetContent(new SimpleDateFormat("yyyy-MM-dd").parse(date));
		return k;
	}

	// ---- the act's window, opened as the desktop's menu does ----

	/** An act for the declaration CUO01 C 1 (no act stored yet) or C 125 (act and two versions stored). */
	private static VD_InspAct open(String operation, String sadNbr) throws Exception {
		DesktopMain d = DesktopMain.sharedInstance();
		// The desktop is shown before the document is opened; the empty round afterwards lets the
		// window's queued setup finish.
		edt(() -> d.setVisible(true));
		VD_InspAct vd = (VD_InspAct) d.openDocument("un.broker.inspact.D_InspAct", operation,
				"1".equals(sadNbr) ? actKeys("1", "2026-03-02") : actKeys(sadNbr));
		edt(() -> { });
		return vd;
	}

	private static D_InspAct doc(VD_InspAct vd) {
		return (D_InspAct) vd.getDocument();
	}

	private static VP_InspAct page(VD_InspAct vd) {
		return (VP_InspAct) vd.getForm("Inspection Act").getSelectedPage();
	}

	/**
	 * The form is switched on the event thread first, so its selected page is the query page when
	 * read.
	 */
	private static VP_QueryResp queryPage(VD_InspAct vd) throws Exception {
		edt(() -> vd.setSelectedForm(vd.getForm("Query - Response")));
		return (VP_QueryResp) vd.getForm("Query - Response").getSelectedPage();
	}

	private static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Does the action off the test thread and presses OK on the dialog it shows; the dialog's text. */
	private static String dialog(Runnable action, String button) throws Exception {
		// The action runs on the common pool so that the test thread can answer its dialog; f.get
		// then waits for the action to end and rethrows its failure, and the last round drains
		// what it queued.
		CompletableFuture<Void> f = CompletableFuture.runAsync(action);
		String text = Dialogs.answer(button);
		f.get();
		edt(() -> { });
		return text;
	}

	private static void click(javax.swing.AbstractButton b) throws Exception {
		edt(b::doClick);
	}

	private static String clickAndAnswer(javax.swing.AbstractButton b, String button) throws Exception {
		return dialog(() -> {
			try {
				// The pool thread waits on the event thread; the checked exception is wrapped
				// because a Runnable cannot throw it.
				edt(b::doClick);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, button);
	}

	/** Runs Store: null when stored, else the errors the desktop shows (answered with OK). */
	private static String store(D_InspAct doc) throws Exception {
		CompletableFuture<Object> f = CompletableFuture.supplyAsync(() -> doc.runOperation(doc.getOperation("Store").getID()));
		// Polls every 20 ms: if a dialog shows, its text is returned after OK and Store must have
		// answered null; if Store ends with no dialog, its result must be non-null.
		while (!f.isDone()) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					String text = Dialogs.answer("OK");
					assertNull(f.get());
					return text;
				}
			Thread.sleep(20);
		}
		assertTrue(f.get() != null);
		return null;
	}

	private static void select(JTable t, int row) throws Exception {
		// The empty round lets pending table updates land first, so the row exists before it is
		// selected.
		edt(() -> { });
		edt(() -> t.setRowSelectionInterval(row, row));
	}

	private static int rows(D_InspAct doc, String sds) {
		return ((KNumberedSubDataSet) doc.ds(sds)).countDocuments();
	}

	@Test
	void addsFraudInfoAndQueryRowsAndRefusesIncompleteOnes() throws Exception {
		VD_InspAct vd = open("New", "1");
		D_InspAct doc = doc(vd);
		VP_InspAct vp = page(vd);
		DataSet ftmp = doc.ds("FTMP");
		// The first mandatory field is SEG; once the item segment is chosen, ITM is required as
		// well.
		assertTrue(clickAndAnswer(vp.fraudBtn_add, "OK").contains("The field SEG is mandatory"));
		ftmp.de("SEG").tryToSetContent("Item segment");
		ftmp.de("FLD").tryToSetContent("Commodity code");
		assertTrue(clickAndAnswer(vp.fraudBtn_add, "OK").contains("The field ITM is mandatory"));
		ftmp.de("ITM").tryToSetContent("1");
		ftmp.de("NEW").tryToSetContent("84714100");
		click(vp.fraudBtn_add);
		KNumberedSubDocument frd = ((KNumberedSubDataSet) doc.ds("JFRD")).at(1);
		// On add, the row gets the declared value 84713000 next to the found one, the officer's
		// name and a dd/MM/yyyy timestamp, and FTMP is cleared.
		assertEquals("84713000", frd.de("CUR").getContent());
		assertEquals("84714100", frd.de("NEW").getContent());
		assertEquals("Officer One", frd.de("USR").getContent());
		assertTrue(frd.de("TDAT").getString("").matches("\\d\\d/\\d\\d/\\d{4} .*"));
		assertNull(ftmp.de("SEG").getContent());
		assertEquals(1, vp.getFraudTable().getRowCount());

		assertTrue(clickAndAnswer(vp.infoBtn_add, "OK").contains("The field INF is mandatory"));
		doc.ds("ITMP").de("INF").tryToSetContent("Seals intact");
		click(vp.infoBtn_add);
		assertEquals("Seals intact", ((KNumberedSubDataSet) doc.ds("JINF")).at(1).de("INF").getContent());
		assertNull(doc.ds("ITMP").de("INF").getContent());

		VP_QueryResp vq = queryPage(vd);
		DataField qry = doc.ds("QTMP").ds("QRY").de("INF");
		qry.tryToSetContent("Send the invoice");
		click(vq.queryRespBtn_add);
		assertEquals(1, rows(doc, "QINF"));
		assertEquals("Officer One", doc.ds("QINF").findData("1.QRY.OFF").getContent());
		qry.tryToSetContent("Send the invoice");
		// An identical query text is refused and the row count stays 1.
		assertTrue(clickAndAnswer(vq.queryRespBtn_add, "OK").contains("Query information already in the list"));
		assertEquals(1, rows(doc, "QINF"));

		select(vq.queryRespTable, 0);
		// Selecting a row enables update, which then replaces the selected query's text.
		assertTrue(vq.queryRespBtn_upd.isEnabled());
		qry.tryToSetContent("Send the signed invoice");
		click(vq.queryRespBtn_upd);
		assertEquals("Send the signed invoice", doc.ds("QINF").findData("1.QRY.INF").getContent());
		edt(() -> vq.queryRespTable.clearSelection());
		select(vq.queryRespTable, 0);
		qry.tryToSetContent(null);
		// An empty text is refused and the row keeps its previous value.
		assertTrue(clickAndAnswer(vq.queryRespBtn_upd, "OK").contains("The field INF is mandatory"));
		assertEquals("Send the signed invoice", doc.ds("QINF").findData("1.QRY.INF").getContent());
		edt(() -> vq.queryRespTable.clearSelection());
		// Event 1056 fired with no row selected reports that nothing is selected.
		assertTrue(dialog(() -> doc.fire(new KernelEvent(doc, 1056)), "OK").contains("Nothing selected to update"));
	}

	@Test
	void deletesTheSelectedRowAfterConfirmation() throws Exception {
		VD_InspAct vd = open("Retrieve", "125");
		D_InspAct doc = doc(vd);
		VP_InspAct vp = page(vd);
		assertEquals(1, rows(doc, "JINF"));
		// Delete without a selection is refused, Cancel on the confirmation keeps the row, and OK
		// removes it.
		assertTrue(clickAndAnswer(vp.infoBtn_del, "OK").contains("No row selected"));
		select(vp.getInfoTable(), 0);
		assertTrue(clickAndAnswer(vp.infoBtn_del, "Cancel").contains("Please confirm the delete!"));
		assertEquals(1, rows(doc, "JINF"));
		clickAndAnswer(vp.infoBtn_del, "OK");
		assertEquals(0, rows(doc, "JINF"));

		doc.ds("FTMP").de("SEG").tryToSetContent("General segment");
		doc.ds("FTMP").de("FLD").tryToSetContent("Declarant code");
		// A general-segment finding needs no item, so this add shows no dialog.
		click(vp.fraudBtn_add);
		assertTrue(clickAndAnswer(vp.fraudBtn_del, "OK").contains("No row selected"));
		select(vp.getFraudTable(), 0);
		clickAndAnswer(vp.fraudBtn_del, "OK");
		assertEquals(0, rows(doc, "JFRD"));

		VP_QueryResp vq = queryPage(vd);
		select(vq.queryRespTable, 0);
		assertTrue(vq.queryRespBtn_del.isEnabled());
		clickAndAnswer(vq.queryRespBtn_del, "OK");
		assertEquals(0, rows(doc, "QINF"));
	}

	@Test
	void storeIsRefusedUntilAFraudOrQueryRowExists() throws Exception {
		VD_InspAct vd = open("New", "1");
		D_InspAct doc = doc(vd);
		// A new act with no fraud, info or query row is refused.
		assertTrue(store(doc).contains("Please, complete the inspection act report or query information page"));
		// the finding that the refusal asks for, without a code
		doc.ds("FTMP").de("SEG").tryToSetContent("General segment");
		doc.ds("FTMP").de("FLD").tryToSetContent("Trading country");
		doc.ds("FTMP").de("NEW").tryToSetContent("AE");
		VP_InspAct vp = page(vd);
		// Run with a five-second limit: a dialog would block the click and fail the test by
		// timeout instead of hanging it.
		CompletableFuture.runAsync(() -> vp.fraudBtn_add.doClick()).get(5, TimeUnit.SECONDS); // no dialog refuses it
		assertEquals(1, rows(doc, "JFRD"));
		assertNull(store(doc));

		// registered before the upgrade date: no control
		System.setProperty("Client.AW.InspAct.Upgrade1Date", "01/01/2099");
		// Declaration 1 was registered on 2026-03-02, before the 2099 upgrade date, so an empty
		// act stores.
		assertNull(store(doc(open("New", "1"))));
		DataField before = new DataField(), after = new DataField();
		before.tryToSetContent(new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05"));
		after.tryToSetContent(new SimpleDateFormat("yyyy-MM-dd").parse("2100-01-01"));
		R_ApplyAfterUpgradeInspAct old = new R_ApplyAfterUpgradeInspAct(before);
		// The control applies to a declaration registered after the upgrade date (2100) and not to
		// one registered before it (2024).
		assertTrue(new R_ApplyAfterUpgradeInspAct(after).isApplyControl());
		assertFalse(old.isApplyControl());
	}

	@Test
	void systemRetrieveNeedsAFraudInfoOrQueryRow() throws Exception {
		System.setProperty("Client.AW.InspAct.Upgrade1Date", "01/01/2099");
		VD_InspAct vd = open("System Retrieve", "1");
		D_InspAct doc = doc(vd);
		// System Retrieve refuses with its own message until a single info row is added.
		assertTrue(store(doc).contains("Your Examinaton or Query information must be entered"));
		doc.ds("ITMP").de("INF").tryToSetContent("Nothing found");
		click(page(vd).infoBtn_add);
		assertNull(store(doc));
	}

	@Test
	void changingTheSegmentClearsFieldItemAndFoundValue() throws Exception {
		D_InspAct doc = doc(open("New", "1"));
		DataSet ftmp = doc.ds("FTMP");
		ftmp.de("SEG").tryToSetContent("Item segment");
		ftmp.de("FLD").tryToSetContent("Commodity code");
		ftmp.de("ITM").tryToSetContent("1");
		ftmp.de("NEW").tryToSetContent("84714100");
		ftmp.de("ITM").setError("Item 9 does not exist", KernelEventConstants.DATA_VERIFY);
		// Changing the segment clears the field, item and found value, and also drops the item's
		// earlier error message.
		ftmp.de("SEG").tryToSetContent("General segment");
		assertNull(ftmp.de("FLD").getContent());
		assertNull(ftmp.de("ITM").getContent());
		assertNull(ftmp.de("NEW").getContent());
		assertTrue(ftmp.de("ITM").getAllMessages().isEmpty());
	}

	@Test
	void startingTheActStampsTheQueryOrTheResponse() throws Exception {
		DataSet q = doc(open("New", "1")).ds("QTMP");
		// With no user properties set, New stamps the query side with the officer's name and a
		// date, and leaves the response empty.
		assertEquals("Officer One", q.findData("QRY.OFF").getContent());
		assertTrue(q.findData("QRY.DAT").getString("").matches("\\d\\d/\\d\\d/\\d{4} .*"));
		assertNull(q.findData("RSE.REP").getContent());

		System.setProperty("Client.user.id", "DEC01");
		System.setProperty("Client.user.name", "Declarant One");
		// Opened as declarant DEC01, Retrieve stamps the response and leaves the query officer
		// empty; View stamps neither.
		q = doc(open("Retrieve", "125")).ds("QTMP");
		assertEquals("Declarant One", q.findData("RSE.REP").getContent());
		assertTrue(q.findData("RSE.DAT").getContent() != null);
		assertNull(q.findData("QRY.OFF").getContent());
		assertNull(doc(open("View", "125")).ds("QTMP").findData("RSE.REP").getContent());
	}

	@Test
	void choosingSegmentFieldAndItemShowsTheDeclaredValues() throws Exception {
		D_InspAct doc = doc(open("Retrieve", "125"));
		DataSet ftmp = doc.ds("FTMP");
		ftmp.de("SEG").tryToSetContent("General segment");
		ftmp.de("FLD").tryToSetContent("Country of export");
		// Without AGR, CUR is the current declaration's value and DOM is the data path it came
		// from.
		assertEquals("CN", ftmp.de("CUR").getContent());
		assertEquals("GEN.CTY.EPT.COD", ftmp.de("DOM").getContent());

		// with AGR: the version before the last change in CUR, the current one in NEW, whatever the segment
		ftmp.de("AGR").tryToSetContent(Boolean.TRUE);
		// Passing through another segment and back looks the value up again with AGR set.
		ftmp.de("SEG").tryToSetContent("Valuation note-GS");
		ftmp.de("SEG").tryToSetContent("General segment");
		ftmp.de("FLD").tryToSetContent("Country of export");
		// With AGR, CUR is the earlier version's HK and NEW the current CN; item 1 likewise reads
		// 85171100/85171200 for the tariff code and 8/10 for the supplementary quantity.
		assertEquals("HK", ftmp.de("CUR").getContent());
		assertEquals("CN", ftmp.de("NEW").getContent());
		ftmp.de("SEG").tryToSetContent("Item segment");
		ftmp.de("FLD").tryToSetContent("Commodity code");
		ftmp.de("ITM").tryToSetContent("1");
		assertEquals("85171100", ftmp.de("CUR").getContent());
		assertEquals("85171200", ftmp.de("NEW").getContent());
		ftmp.de("FLD").tryToSetContent("Supplementary quantity");
		assertEquals("8", ftmp.de("CUR").getContent());
		assertEquals("10", ftmp.de("NEW").getContent());
		// Item 9 does not exist, so the lookup shows a dialog.
		assertTrue(dialog(() -> ftmp.de("ITM").tryToSetContent("9"), "OK").contains("Field Supplementary quantity is empty on declaration!"));
		String[] codes = {"N935", "N940"};
		// Adds one attachment code to item 1 in each version: N935 to the previous one and N940 to
		// the current one.
		for (int v = 0; v < 2; v++)
			((KNumberedSubDataSet) (v == 0 ? R_OCRetrieve.getPreviousSAD(doc).ds("normal") : R_OCRetrieve.getCurrentSAD(doc)).findData("ITM.1.ATD.DOC")).addDocument().de("COD").tryToSetContent(codes[v]);
		ftmp.de("SEG").tryToSetContent("Attachment segment");
		ftmp.de("FLD").tryToSetContent("Document code");
		ftmp.de("ITM").tryToSetContent("1");
		assertEquals("N935", ftmp.de("CUR").getContent());
		assertEquals("N940", ftmp.de("NEW").getContent());
		assertTrue(dialog(() -> ftmp.de("ITM").tryToSetContent("9"), "OK").contains("SAD has no attachments"));

		ftmp.de("AGR").tryToSetContent(Boolean.FALSE);
		ftmp.de("SEG").tryToSetContent("Vehicle segment");
		ftmp.de("FLD").tryToSetContent("Chassis number");
		ftmp.de("ITM").tryToSetContent("1");
		// Without AGR only CUR is filled, from the current vehicle table.
		assertEquals("JTDBR32E720012345", ftmp.de("CUR").getContent());
		assertTrue(dialog(() -> ftmp.de("ITM").tryToSetContent("3"), "OK").contains("Field Chassis number is empty on vehicle table on declaration!"));
		assertTrue(ftmp.de("FLD").getAllMessages().contains("Field Chassis number is empty on vehicle table on declaration!"));
		// The empty chassis on item 3 shows a dialog, keeps the message on FLD and clears CUR.
		assertNull(ftmp.de("CUR").getContent());
	}

	@Test
	void twoOpenActsEachKeepToTheirOwnDeclarationAndFindings() throws Exception {
		VD_InspAct vd = open("Retrieve", "125");
		open("New", "1");
		// vd is the act for 125; the act for 1 opened after it must not change what vd's lookups
		// find.
		DataSet ftmp = doc(vd).ds("FTMP");
		ftmp.de("SEG").tryToSetContent("General segment");
		ftmp.de("FLD").tryToSetContent("Country of export");
		assertEquals("CN", ftmp.de("CUR").getContent());
		ftmp.de("SEG").tryToSetContent("Vehicle segment");
		ftmp.de("FLD").tryToSetContent("Chassis number");
		dialog(() -> ftmp.de("ITM").tryToSetContent("3"), "OK");
		// While FLD carries the error, adding the finding is refused and no row is added.
		assertTrue(clickAndAnswer(page(vd).fraudBtn_add, "OK").contains("Field Chassis number is empty on vehicle table on declaration!"));
		assertEquals(0, rows(doc(vd), "JFRD"));
		ftmp.de("ITM").tryToSetContent("1"); // corrected: no dialog refuses it
		// A valid item removes the message, and the add then goes through without a dialog.
		assertTrue(ftmp.de("FLD").getAllMessages().isEmpty());
		CompletableFuture.runAsync(() -> page(vd).fraudBtn_add.doClick()).get(5, TimeUnit.SECONDS);
		assertEquals(1, rows(doc(vd), "JFRD"));
	}

	@Test
	void officerCanAddAQueryOnlyWhileItsTextIsNotBlank() throws Exception {
		VD_InspAct vd = open("New", "1");
		// A second act is open so that the buttons can be seen to follow vd's own query text.
		open("New", "1"); // another act open beside it
		VP_QueryResp vq = queryPage(vd);
		DataField qry = doc(vd).ds("QTMP").ds("QRY").de("INF");
		qry.tryToSetContent("Why so light?");
		assertTrue(vq.queryRespBtn_add.isEnabled());
		qry.tryToSetContent("   ");
		// Text of blanks counts as empty and disables add; delete stays disabled with no row
		// selected.
		assertFalse(vq.queryRespBtn_add.isEnabled());
		assertFalse(vq.queryRespBtn_del.isEnabled());
	}

	@Test
	void queryPageShowsTheQueriesAndViewsTheSelectedOne() throws Exception {
		VD_InspAct vd = open("Retrieve", "125");
		D_InspAct doc = doc(vd);
		VP_QueryResp vq = queryPage(vd);
		JTable t = vq.queryRespTable;
		edt(() -> { });
		assertEquals(1, t.getRowCount());
		assertEquals("Please send the commercial invoice", t.getValueAt(0, 0));
		select(t, 0);
		// Selecting a row copies its query into QTMP.
		assertEquals("Please send the commercial invoice", doc.ds("QTMP").findData("QRY.INF").getContent());

		// The table's parent is its viewport and the viewport's parent the scroll pane, so this
		// click lands outside any row.
		Component sp = t.getParent().getParent();
		rightClick(sp);
		JMenuItem view = (JMenuItem) vq.queryRespPopupMenu.getComponent(0);
		// Clicking outside the rows disables View; clicking on the table enables it.
		assertFalse(view.isEnabled());
		rightClick(t);
		assertTrue(view.isEnabled());
		// doClick is queued with invokeLater so the pool thread returns at once and the test
		// thread can answer the dialog View shows.
		String text = dialog(() -> SwingUtilities.invokeLater(view::doClick), "OK");
		assertTrue(text.contains("Please send the commercial invoice"));
		assertTrue(text.contains("SAD reference: CUO01"));
	}

	private static void rightClick(Component c) throws Exception {
		// A right-button MOUSE_CLICKED with the popup-trigger flag set at (5, 5), which on the
		// table falls in row 0; the two empty rounds let the popup handling and the events it
		// posts finish.
		edt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
				InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
		edt(() -> { });
		edt(() -> { });
	}

	@Test
	void opensStoredActWithItsDeclarationVersions() throws Exception {
		// Opened without a window: startOperation loads the stored act 125 and both versions of
		// its declaration.
		D_InspAct doc = new D_InspAct();
		doc.startOperation("View", actKeys("125"));
		assertEquals(1, ((KNumberedSubDataSet) doc.ds("QINF")).countDocuments());
		assertEquals("Please send the commercial invoice", doc.ds("QINF").findData("1.QRY.INF").getContent());
		assertEquals("L", doc.ds("SAD").ds("AST").de("SER").getContent());
		assertEquals("IM 4", doc.ds("SAD").de("MOD").getContent());
		// The current and previous versions differ, for example in the country of export: the
		// previous one reads HK.
		Document cur = R_OCRetrieve.getCurrentSAD(doc);
		KNumberedSubDocument itm = ((KNumberedSubDataSet) cur.ds("ITM")).at(1);
		assertEquals("85171200", itm.ds("normal").de("TAR.HSC.NB1").getContent());
		assertEquals("HK", R_OCRetrieve.getPreviousSAD(doc).ds("normal").de("GEN.CTY.EPT.COD").getContent());
		assertEquals("8", ((KNumberedSubDataSet) R_OCRetrieve.getPreviousSAD(doc).ds("normal").findData("ITM.1.TAR.SUP")).at(1).ds("normal").de("QTY").getContent());

		// the declaration's open queries and its act
		DataSet q = cur.applyMiddleEvent(3100, new DataSet()).getResult();
		// Event 3100 on the current version counts one query without a response and returns the
		// keys of declaration 125.
		assertEquals(1, q.de("FOUND_QUERY_NO_RESPONSE").getInt(0));
		assertEquals("125", q.ds("keys").findData("SAD.REG.NBR").getContent());
	}

	@Test
	void newActForDeclarationIsFilledAndStored() throws Exception {
		// A declaration 130 with a single stored version.
		Server.getInstance().getStore().put(C_InspAct.BINDER_SAD, "Assessed", new java.util.LinkedHashMap<>(java.util.Map.of(
				"IDE.CUO.COD", "CUO01", "IDE.REG.SER", "C", "IDE.REG.NBR", "130", "IDE.REG.DAT",
				new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05"), "DEC.COD", "D0002")), null);
		D_InspAct doc = new D_InspAct();
		doc.startOperation("System Retrieve", actKeys("130"));
		assertEquals("D0002", doc.ds("SAD").ds("DEC").de("COD").getContent());
		// With only one version, the current and the previous declaration are the same object.
		assertTrue(R_OCRetrieve.getCurrentSAD(doc) == R_OCRetrieve.getPreviousSAD(doc));

		doc.ds("FTMP").de("SEG").tryToSetContent("General segment");
		doc.ds("FTMP").de("FLD").tryToSetContent("Declarant code");
		// Event 8704 maps a segment and field pair to its data path, and answers null for a field
		// it does not know.
		DataSet dom = doc.applyMiddleEvent(8704, seg("General segment", "Declarant code")).getResult();
		assertEquals("DEC.COD", dom.de("DOM").getContent());
		assertNull(doc.applyMiddleEvent(8704, seg("General segment", "Nothing")).getResult());
		KNumberedSubDataSet jfrd = (KNumberedSubDataSet) doc.ds("JFRD");
		KNumberedSubDocument row = jfrd.createDocument();
		D_InspAct.fillFrdItm(doc.ds("FTMP"), row);
		jfrd.addDocument(row);
		assertEquals("Declarant code", jfrd.at(1).de("FLD").getContent());
		// With a null row the call clears the FTMP it is given, as the next assertion shows.
		D_InspAct.fillFrdItm(null, doc.ds("FTMP"));
		assertNull(doc.ds("FTMP").de("SEG").getContent());

		doc.ds("QTMP").ds("QRY").de("INF").tryToSetContent("Why?");
		doc.ds("QTMP").ds("QRY").de("OFF").tryToSetContent("Officer");
		doc.ds("QTMP").ds("RSE").de("REP").tryToSetContent("Someone");
		KNumberedSubDocument q = ((KNumberedSubDataSet) doc.ds("QINF")).addDocument();
		// With false, only the query part is copied, so the response's REP stays empty in the row.
		D_InspAct.fillQueryRespItm(doc.ds("QTMP"), q, false);
		assertEquals("Why?", q.ds("normal").ds("QRY").de("INF").getContent());
		assertNull(q.ds("normal").ds("RSE").de("REP").getContent());

		assertTrue(doc.runOperation(doc.getOperation("Store").getID()) != null);
		D_InspAct again = new D_InspAct();
		again.startOperation("Retrieve", actKeys("130"));
		// After Store, Retrieve brings back the fraud row, and FTMP opens empty.
		assertEquals("Declarant code", ((KNumberedSubDataSet) again.ds("JFRD")).at(1).de("FLD").getContent());
		assertNull(again.ds("FTMP").de("SEG").getContent());
	}

	@Test
	void userRoleAndOffices() {
		D_InspAct doc = new D_InspAct();
		System.setProperty("Client.user.id", "DEC01");
		// Being a declarant depends only on Client.user.id: DEC01 is one, OFF01 is not.
		assertTrue(Utils.isDeclarant(doc));
		System.setProperty("Client.user.id", "OFF01");
		assertFalse(Utils.isDeclarant(doc));
		// Event 2578 lists the offices the user is allowed for, and 8678 returns a dd/MM/yyyy
		// timestamp.
		assertEquals("CUO01,CUO02", doc.applyMiddleEvent(2578, new DataSet()).getResult().de("USR_AUTHORIZED_CUOS").getContent());
		assertTrue(doc.applyMiddleEvent(8678, doc).getResult().de("DAT").getString("").matches("\\d\\d/\\d\\d/\\d{4} .*"));
	}

	/**
	 * Builds the SEG and FLD request that event 8704 maps to a data path.
	 */
	private static DataSet seg(String seg, String fld) {
		DataSet s = new DataSet();
		s.add("SEG").tryToSetContent(seg);
		s.add("FLD").tryToSetContent(fld);
		return s;
	}
}
