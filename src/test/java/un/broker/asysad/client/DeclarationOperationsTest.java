/*
 * Drives the D_asysad declaration through its operations the way a user would. Each test opens a
 * document through DesktopMain and starts an operation on a background thread with run. It then
 * answers the modal dialogs from the test thread with Dialogs.answer and checks the operation's
 * result, the field values and the captured console output. setUp copies System.out into a buffer,
 * so tests can count the browser and mail lines the program prints. tearDown restores the console,
 * clears the system properties some tests set, and disposes the leftover dialogs and internal
 * frames on the event thread.
 */
package un.broker.asysad.client;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import so.kernel.client.DesktopMain;
import so.kernel.client.ForeignDocumentWindow;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.events.PrepareDocumentToSendEvent;
import so.kernel.core.events.ServerEvent;
import so.swing.KComboBox;
import standin.Server;
import un.broker.Dialogs;
import un.broker.asysad.D_asysad;
import un.broker.asysad.client.rules.R_AssessRegisterDirect;

/** The declaration's operations as the program runs them: before send, end of transaction, release and payment orders. */
class DeclarationOperationsTest {
	private static final String SAD = "un.broker.asysad.D_asysad";
	/**
	 * Collects every byte written to System.out during one test; the assertions search it and
	 * count matches in it.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream console;
	private D_asysad doc;

	@BeforeEach
	void setUp() {
		Server.reset();
		// The real console must be saved before the replacement is installed, or the tee below
		// would write into itself.
		console = System.out;
		// Each byte goes to both the buffer and the saved console, so output stays visible while
		// it is captured; the true argument makes the stream flush automatically.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				out.write(b);
				console.write(b);
			}
		}, true));
	}

	@AfterEach
	void tearDown() throws Exception {
		System.setOut(console);
		// Both properties are set by releaseOrderNeedsThePaymentAndTheWarehouseInventory and would
		// otherwise change the release-order checks of later tests.
		System.clearProperty("Client.Rel");
		System.clearProperty("Client.un.asywim.module.enabled");
		// Disposal runs on the event thread and finishes before the next test's setUp, so no
		// window or dialog stays open into the next test.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog)
					w.dispose();
			for (JInternalFrame f : DesktopMain.getAllInternalFrame())
				f.dispose();
		});
	}

	/**
	 * A null instance opens without keys, as for "New"; otherwise a "keys" set carries instanceId.
	 * The opened document is kept in doc, which run and f read, so open must come before them.
	 */
	private D_asysad open(String operation, String instance) {
		DataSet keys = null;
		if (instance != null) {
			keys = new DataSet("keys", null);
			keys.add("instanceId").tryToSetContent(instance);
		}
		return doc = (D_asysad) DesktopMain.sharedInstance().openDocument(SAD, operation, keys).getDocument();
	}

	private CompletableFuture<ServerEvent> run(int op) {
		// The operation runs on a common-pool thread because it blocks on modal dialogs that the
		// test answers from its own thread. The tests expect a null event where the operation was
		// refused or cancelled.
		return CompletableFuture.supplyAsync(() -> doc.runOperation(op));
	}

	/**
	 * The cast fails with ClassCastException if the path names a data set instead of a field.
	 */
	private DataField f(String path) {
		return (DataField) doc.findData(path);
	}

	private void newImport(String consignee, String declarant) {
		open("New", null);
		// Path and value pairs, applied in order as strings to a fresh "New" declaration with one
		// item.
		String[][] v = { { "IDE.CUO.COD", "CUO01" }, { "IDE.TYP.SAD", "IM" }, { "IDE.TYP.PRC", "4" }, { "DEC.COD", declarant },
				{ "CMP.CON.COD", consignee }, { "ITM.1.TAR.HSC.NB1", "10063000" }, { "ITM.1.VIT.INV.AMT.NMU", "1000" } };
		for (String[] p : v)
			f(p[0]).setString(p[1]);
		f("PTY.WDE").tryToSetContent(new Date());
	}

	private static void has(String text, String words) {
		assertTrue(text.contains(words), text);
	}

	/** The showing dialog whose texts hold the words. */
	private static JDialog dialog(String words) throws Exception {
		// Polls every 50 ms for up to 10 seconds, matching the words as a substring of all the
		// dialog's texts; the first showing match wins, and a timeout fails the test.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && texts(w).contains(words))
					return (JDialog) w;
		throw new AssertionError("No dialog with " + words);
	}

	private static String texts(Container c) {
		StringBuilder sb = new StringBuilder();
		// Writes one line per component, depth first; components that are not buttons, text
		// components or labels add an empty line.
		for (Component k : all(c, Component.class))
			sb.append(k instanceof AbstractButton ? ((AbstractButton) k).getText() : k instanceof JTextComponent ? ((JTextComponent) k).getText()
					: k instanceof JLabel ? ((JLabel) k).getText() : "").append('\n');
		return sb.toString();
	}

	/**
	 * Pre-order recursive search: a matching component is added and then its own children are
	 * searched too.
	 */
	private static <T> List<T> all(Container c, Class<T> type) {
		List<T> l = new ArrayList<>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				l.add(type.cast(k));
			if (k instanceof Container)
				l.addAll(all((Container) k, type));
		}
		return l;
	}

	private static void tick(JDialog d, String label) throws Exception {
		// Clicks every check box whose text equals the label exactly, so an empty label targets
		// the untitled boxes. Each click toggles the box, and a label with no match does nothing.
		for (JCheckBox b : all(d, JCheckBox.class))
			if (label.equals(b.getText()))
				SwingUtilities.invokeAndWait(b::doClick);
	}

	/** The plain window of another application's document opened under the operation. */
	private static ForeignDocumentWindow window(String target, String operation) throws Exception {
		// The empty event-thread task lets queued window openings finish before the frames are
		// searched by their "target - operation" title; null means no match.
		SwingUtilities.invokeAndWait(() -> { });
		for (JInternalFrame f : DesktopMain.getAllInternalFrame())
			if (f instanceof ForeignDocumentWindow && f.getTitle().equals(target + " - " + operation))
				return (ForeignDocumentWindow) f;
		return null;
	}

	@Test
	void cancelIsConfirmedAndNoKeepsTheDeclaration() throws Exception {
		open("Retrieve", "1");
		// The confirmation is answered Cancel, so the operation returns null and the status stays
		// "Assessed".
		CompletableFuture<ServerEvent> run = run(261);
		has(Dialogs.answer("Cancel"), "Do you really want to cancel this declaration C 1 ?");
		assertNull(run.get(10, SECONDS));
		assertEquals("Assessed", doc.getDocumentStatus());
	}

	@Test
	void rerouteNamesTheLaneAndNeedsASelectedDeclaration() throws Exception {
		open("Retrieve", "2");
		// On instance 2, the "not selected" message ends the operation with null. Instance 22 goes
		// through, and its lane description becomes "Green".
		CompletableFuture<ServerEvent> run = run(288);
		Dialogs.answer("OK");
		has(Dialogs.answer("Yes"), "Declaration has not been selected");
		assertNull(run.get(10, SECONDS));

		open("Retrieve", "22");
		run = run(288);
		has(Dialogs.answer("OK"), "(C 9) to Green Lane ?");
		has(Dialogs.answer("Back to document"), "Re-route to green lane is done.");
		assertNotNull(run.get(10, SECONDS));
		assertEquals("Green", f("PTY.COL.DSC").getContent());
	}

	@Test
	void redLaneAsksForTheExaminerAndRefusesTheReleaseOrder() throws Exception {
		open("Retrieve", "1");
		DataSet[] sent = new DataSet[1];
		// This rule captures the data set prepared for sending, so the test can check that
		// NO_ANSWER was added after the examiner question was cancelled.
		doc.addRule(e -> sent[0] = ((PrepareDocumentToSendEvent) e).getResult(), KernelEventConstants.PREPARE_DOCUMENT_TO_SEND);
		CompletableFuture<ServerEvent> run = run(286);
		has(Dialogs.answer("OK"), "to Red Lane ?");
		has(Dialogs.answer("Cancel"), "automatic assignment of an examiner");
		Dialogs.answer("Back to document");
		assertNotNull(run.get(10, SECONDS));
		assertNotNull(sent[0].de("NO_ANSWER"));

		// Opening the release order raises a modal refusal, so it runs off the test thread and is
		// not awaited; tearDown disposes the dialog.
		CompletableFuture.runAsync(() -> open("Release Order (selectivity)", "1"));
		has(Dialogs.answer("OK"), "selected Green or Blue lane");
	}

	@Test
	void assessmentPaidInCashAtTheDeskPrintsItsCashDeclarationAndReleaseOrder() throws Exception {
		newImport("CMP01", "DEC01");
		CompletableFuture<ServerEvent> run = run(275);
		Dialogs.answer("Back to document");
		run.get(10, SECONDS);
		// The store operation computes the duty: 100 for the 1000 invoice amount keyed in by
		// newImport.
		assertEquals(100.0, f("FIN.AMT.DTY").getDouble(), 0.001);

		run = run(259);
		Dialogs.answer("OK");
		JDialog pay = dialog("Automatic Payment S.A.D?");
		tick(pay, "Automatic Payment S.A.D?");
		SwingUtilities.invokeAndWait(() -> all(pay, KComboBox.class).get(0).setSelectedItem("In cash"));
		// The field is found once and reused: emptying it makes OK bring up "PLEASE VERIFY
		// INPUT!", and after 100 is typed the payment goes through.
		JFormattedTextField tendered = all(pay, JFormattedTextField.class).get(0);
		SwingUtilities.invokeAndWait(() -> tendered.setText(""));
		Dialogs.answer("OK");
		dialog("PLEASE VERIFY INPUT!");
		SwingUtilities.invokeAndWait(() -> tendered.setText("100"));
		Dialogs.answer("OK");
		has(Dialogs.answer("Back to document"), "Assess is done.");
		assertNotNull(run.get(10, SECONDS));
		// The payment settles the fields: the flag is set, the tendered amount is 100 and receipt
		// number 1 is written.
		assertEquals(Boolean.TRUE, f("SSAD.PTF").getContent());
		assertEquals("100", f("SSAD.PAY.TND").getContent());
		assertEquals("1", f("IDE.RCP.NBR").getString(""));
		// The cash declaration is opened for printing with instance 1, and its report is shown
		// through a browser line on the console.
		assertTrue(window("un.accounts.cashDeclIn.D_cashDeclIn", "Print").getFieldList().contains("INSTANCE_ID = 1"));
		assertTrue(out.toString().contains("OSBrowser: file:"));
	}

	@Test
	void endOfTransactionPrintsBothPagesTheInformationPageAndMails() throws Exception {
		open("Retrieve", "22");
		CompletableFuture<ServerEvent> run = run(275);
		JDialog end = dialog("Store is done.");
		tick(end, "Print S.A.D document");
		tick(end, "Print S.A.D information page");
		tick(end, "e-Mail to:");
		Dialogs.answer("Back to document");
		assertNotNull(run.get(10, SECONDS));
		String printed = out.toString();
		// The (?s) flag lets "." span lines; the pattern needs a printed file path containing
		// "PDF" directly followed by a digit.
		assertTrue(printed.matches("(?s).*OSBrowser: file:\\S*PDF\\d.*"));
		assertTrue(printed.contains("OSBrowser: file:") && printed.contains("/PDF_2"));
		// Splitting on the marker gives one more part than there are matches; for example, three
		// marker lines followed by paths give four parts, so this is 3. split drops only trailing
		// empty parts, and each marker here is followed by its path.
		assertEquals(3, printed.split("OSBrowser: file:").length - 1);
		assertTrue(printed.contains("MAIL to []"));
	}

	@Test
	void endOfTransactionPrintTheServerFailsToMakeEndsInTheErrorDialog() throws Exception {
		// The handler registered under 8682 throws, so the print fails. The error dialog comes
		// after the end-of-transaction dialog is closed, and the operation still returns an event.
		Server.getInstance().register(8682, (d, in) -> {
			throw new java.rmi.RemoteException("print server down");
		});
		open("Retrieve", "22");
		CompletableFuture<ServerEvent> run = run(275);
		tick(dialog("Store is done."), "Print S.A.D document");
		Dialogs.answer("Back to document");
		has(Dialogs.answer("OK"), "Exception thrown during the print creation");
		assertNotNull(run.get(10, SECONDS));
	}

	@Test
	void registrationMailsTheUserAndOpensANewDeclaration() throws Exception {
		open("Retrieve", "2");
		CompletableFuture<ServerEvent> run = run(276);
		has(Dialogs.answer("OK"), "Do you really want to validate this declaration?");
		Dialogs.answer("New document");
		assertNotNull(run.get(10, SECONDS));
		assertTrue(out.toString().contains("Subject: Declaration registration: C "));
		// Lets the frame of the new declaration, opened by the "New document" answer, appear
		// before the frames are searched.
		SwingUtilities.invokeAndWait(() -> { });
		boolean fresh = false;
		for (JInternalFrame fr : DesktopMain.getAllInternalFrame())
			fresh |= fr instanceof VD_asysad && "New".equals(((VD_asysad) fr).getDocument().getOperationClassName());
		assertTrue(fresh);
	}

	@Test
	void otherAdministrationsSelectionIsMailedAndRefusesTheReleaseOrder() throws Exception {
		newImport("CMP01", "DEC01");
		// With this tariff code the assessment selects the Health administration, mails its
		// inspector and records a red lane in PTY.OAS, which later refuses the release order.
		f("ITM.1.TAR.HSC.NB1").setString("22042100");
		CompletableFuture<ServerEvent> run = run(259);
		Dialogs.answer("OK");
		Dialogs.answer("Back to document");
		assertNotNull(run.get(10, SECONDS));
		assertTrue(out.toString().contains("Item Administraion Selected:Health"));
		assertTrue(out.toString().contains("MAIL to [Health Inspector]"));
		assertEquals("Health: red lane", f("PTY.OAS").getContent());

		run = run(354);
		has(Dialogs.answer("OK"), "Some administrations selectivity lanes are not green");
		assertNull(run.get(10, SECONDS));
	}

	@Test
	void registerForInspectionOpensTheActWithTheDeclarationsValues() throws Exception {
		open("Retrieve", "2");
		CompletableFuture<ServerEvent> run = run(271);
		Dialogs.answer("Back to document");
		assertNotNull(run.get(10, SECONDS));
		SwingUtilities.invokeAndWait(() -> { });
		// Keeps the last inspection-act frame found; the act must carry the declaration's
		// registration number, declarant and reference.
		un.broker.inspact.D_InspAct act = null;
		for (JInternalFrame f : DesktopMain.getAllInternalFrame())
			if (f instanceof un.broker.inspact.client.VD_InspAct)
				act = (un.broker.inspact.D_InspAct) ((un.broker.inspact.client.VD_InspAct) f).getDocument();
		assertEquals("System Retrieve", act.getOperationClassName());
		assertEquals(f("IDE.REG.NBR").getContent(), act.findData("SAD.REG.NBR").getContent());
		assertEquals("DEC01", act.findData("SAD.DEC.COD").getContent());
		assertEquals("R-0002", act.findData("SAD.DEC.REF.NBR").getContent());
	}

	@Test
	void releaseOrderNeedsThePaymentAndTheWarehouseInventory() throws Exception {
		newImport("CMP01", "DEC01");
		// Procedure 7 with a warehouse. The first refusal is for payment; the warehouse-inventory
		// refusal appears after the two properties are set between the runs.
		f("IDE.TYP.PRC").setString("7");
		f("WHS.COD").setString("WHS01");
		CompletableFuture<ServerEvent> run = run(276);
		Dialogs.answer("OK");
		Dialogs.answer("Back to document");
		assertNotNull(run.get(10, SECONDS));

		run = run(354);
		has(Dialogs.answer("OK"), "The declaration has to be paid.");
		assertNull(run.get(10, SECONDS));
		System.setProperty("Client.Rel", "false");
		System.setProperty("Client.un.asywim.module.enabled", "Y");
		run = run(354);
		has(Dialogs.answer("OK"), "The warehouse WHS01 has not recorded the inward inventory");
		assertNull(run.get(10, SECONDS));
	}

	@Test
	void resultCommentFollowsTheLane() {
		JLabel l = new JLabel("  YELLOW LANE  ");
		// The comment is put after " - " inside the label's padding: "  YELLOW LANE  " becomes "
		// YELLOW LANE - Health: red lane  ". A blank comment leaves the text unchanged.
		R_AssessRegisterDirect.updateComment("Health: red lane", l);
		assertEquals("  YELLOW LANE - Health: red lane  ", l.getText());
		R_AssessRegisterDirect.updateComment(" ", l);
		assertEquals("  YELLOW LANE - Health: red lane  ", l.getText());
	}

	@Test
	void releaseOrderTheServerFailsToPrintEndsInTheErrorDialog() throws Exception {
		// The handler under 4029 throws an IOException, so the release-order print of instance 22
		// ends in the error dialog.
		Server.getInstance().register(4029, (d, in) -> {
			throw new java.io.IOException("print server down");
		});
		CompletableFuture.runAsync(() -> open("Release Order (selectivity)", "22"));
		has(Dialogs.answer("OK"), "Exception thrown during the print creation");
	}

	@Test
	void releaseOrderOfADeclarationWithoutAmountToPayAsksTheServer() throws Exception {
		open("Retrieve", "2");
		CompletableFuture<ServerEvent> run = run(354);
		Dialogs.answer("OK");
		has(Dialogs.answer("OK"), "Release-Order query returned no data");
		Dialogs.answer("Back to document");
		// The result is not asserted; only the server's "no data" message is checked.
		run.get(10, SECONDS);
	}

	@Test
	void releaseOrderRefusedForAPendingPostEntry() throws Exception {
		open("Retrieve", "21");
		CompletableFuture<ServerEvent> run = run(354);
		// Instance 21 has a post entry that is still unpaid, so the release order is refused and
		// the operation returns null.
		has(Dialogs.answer("OK"), "1 post entry pending payment as listed below, totaling $80");
		assertNull(run.get(10, SECONDS));
	}

	@Test
	void releaseOrderShowsItsSummaryWithTheAssessmentYearAndPrints() throws Exception {
		open("Retrieve", "22");
		CompletableFuture<ServerEvent> run = run(354);
		String summary = Dialogs.answer("OK");
		// The summary must list both the C 9 line of 2025 and the L 9 line of 2026.
		assertTrue(summary.contains("2025  C  9") && summary.contains("2026  L  9"));
		Dialogs.answer("Back to document");
		assertNotNull(run.get(10, SECONDS));
		// The first release sets RLS.FLG to 1; running it again prints once more, for two browser
		// lines in all.
		assertEquals(1, f("RLS.FLG").getInt(0));
		assertTrue(out.toString().contains("OSBrowser: file:"));

		run = run(354);
		Dialogs.answer("OK");
		Dialogs.answer("Back to document");
		assertNotNull(run.get(10, SECONDS));
		assertEquals(2, out.toString().split("OSBrowser: file:").length - 1);
	}

	@Test
	void assessmentBlockedByUnpaidDeclarationsOfConsigneeThenDeclarant() throws Exception {
		newImport("CMP02", "DEC02");
		CompletableFuture<ServerEvent> run = run(259);
		// Consignee CMP02 is blocked first with the Section 84(5) notice, then with the list of
		// its pending declaration.
		has(Dialogs.answer("OK"), "Section 84(5)");
		has(Dialogs.answer("OK"), "Declaration pending payment: CUO01  -  2025  L7  -  80");
		assertNull(run.get(10, SECONDS));

		// With consignee CMP01 the block moves to the declarant, and DEC.COD is marked with an
		// error.
		f("CMP.CON.COD").setString("CMP01");
		run = run(259);
		has(Dialogs.answer("OK"), "over 0 unpaid entries");
		Dialogs.answer("OK");
		assertNull(run.get(10, SECONDS));
		assertEquals(DataField.ERROR, f("DEC.COD").getErrorStatus());
	}

	@Test
	void exitedDeclarationCannotBeExitedAgain() throws Exception {
		open("Retrieve", "1");
		// The first operation exits the declaration; the second is then refused with "already
		// exited", returning null.
		CompletableFuture<ServerEvent> run = run(352);
		Dialogs.answer("Back to document");
		assertNotNull(run.get(10, SECONDS));
		run = run(355);
		has(Dialogs.answer("OK"), "Declaration already exited!");
		assertNull(run.get(10, SECONDS));
	}

	@Test
	void exportToPcaCopiesTheItemIntoTheWorkingPaper() throws Exception {
		open("Post audit", "1");
		// Builds a working paper by hand: fields declared through D_asysad.decl, a LIN sub-set
		// under NEW.TAX, and three SUP sub-documents under NEW.TAR, each with normal COD and QTY
		// fields.
		DataSet pca = new DataSet("PCA", null);
		D_asysad.decl(pca, "SAD.ITM.NBR NEW: TAX.AMT PCK.NBR PCK.TYP.COD PCK.TYP.NAM TAR.HSC.NB1 TAR.HSC.NB2 TAR.HSC.NB3 TAR.HSC.NB4"
				+ " TAR.HSC.NB5 TAR.PRF TAR.PRC.EXT TAR.PRC.NAT GDS.ORG.CTY GDS.DSC GDS.DS3 VIT.WGT.GRS VIT.WGT.NET LNK.TPT LNK.SLN");
		new KNumberedSubDataSet("LIN", pca.ds("NEW").ds("TAX"), KNumberedSubDocument::new);
		KNumberedSubDataSet sup = new KNumberedSubDataSet("SUP", pca.ds("NEW").ds("TAR"), () -> {
			KNumberedSubDocument r = new KNumberedSubDocument();
			D_asysad.decl(r.ds("normal"), "COD QTY");
			return r;
		});
		for (int i = 0; i < 3; i++)
			sup.addDocument();
		pca.findData("SAD.ITM.NBR").tryToSetContent(1);
		DataField hidden = new DataField("hiddenPCAData", null);
		// The working paper is placed, in a mutable list, under hiddenPCAData in the parent
		// shortcut, where operation 5822 writes the item into it.
		hidden.tryToSetContent(new ArrayList<>(List.of(pca)));
		doc.getParentShortcut().putData("hiddenPCAData", hidden);

		CompletableFuture<ServerEvent> run = run(5822);
		// Answering No leaves the working paper untouched, so NEW.TAX.AMT stays null; Yes copies
		// the tax amount, tariff code, description and supplementary quantity.
		has(Dialogs.answer("No"), "export the item taxation result");
		assertNull(run.get(10, SECONDS));
		assertNull(pca.findData("NEW.TAX.AMT").getContent());

		run = run(5822);
		Dialogs.answer("Yes");
		Dialogs.answer("OK");
		assertNotNull(run.get(10, SECONDS));
		assertEquals("150", pca.findData("NEW.TAX.AMT").getContent());
		assertEquals("84713000", pca.findData("NEW.TAR.HSC.NB1").getContent());
		assertEquals("Portable computers", pca.findData("NEW.GDS.DSC").getContent());
		assertEquals("10", sup.at(1).de("QTY").getContent());
	}

	/** Stores the declaration and asks in its end of transaction for the payment order. */
	private CompletableFuture<ServerEvent> askPaymentOrder() throws Exception {
		CompletableFuture<ServerEvent> run = run(275);
		tick(dialog("Store is done."), "Auto generate payment to pay online");
		Dialogs.answer("Back to document");
		return run;
	}

	@Test
	void paymentOrderOfTheDeclarationIsOpenedFilled() throws Exception {
		open("Retrieve", "1");
		CompletableFuture<ServerEvent> run = askPaymentOrder();
		// The empty label ticks the untitled check box; with it, a New payment order opens filled
		// with assessment number 1.
		tick(dialog("I want to generate a New Payment Order:"), "");
		Dialogs.answer("OK");
		assertNotNull(run.get(10, SECONDS));
		assertTrue(window("un.accounts.paymentorder.D_PaymentOrder", "New").getFieldList().contains("TMP.SAD.ASS.NBR = 1"));

		run = askPaymentOrder();
		// Year 2026 and number 1001 in the first two text fields make the order open in Modify as
		// instance 501, carrying amount 150 and declarant DEC01.
		List<JTextField> t = all(dialog("I want to generate a New Payment Order:"), JTextField.class);
		SwingUtilities.invokeAndWait(() -> {
			t.get(0).setText("2026");
			t.get(1).setText("1001");
		});
		Dialogs.answer("OK");
		assertNotNull(run.get(10, SECONDS));
		String fields = window("un.accounts.paymentorder.D_PaymentOrder", "Modify").getFieldList();
		assertTrue(fields.contains("INSTANCE_ID = 501"), fields);
		assertTrue(fields.contains("TMP.SAD.AMT = 150"), fields);
		assertTrue(fields.contains("TRA.DEC.COD = DEC01"), fields);
	}
}
