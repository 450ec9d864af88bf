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

	private VD_asysad vd;
	private D_asysad doc;

	@BeforeEach
	void open() {
		Server.reset();
		vd = (VD_asysad) DesktopMain.sharedInstance().openDocument("un.broker.asysad.D_asysad", "New", null);
		doc = (D_asysad) vd.getDocument();
	}

	@AfterEach
	void close() {
		vd.dispose();
		for (String k : new String[] { "Client.user.id", "Client.AW.ItmPckMrkMk1" })
			System.clearProperty(k);
	}

	private KNumberedSubDocument item(int i) {
		return ((KNumberedSubDataSet) doc.ds("ITM")).at(i);
	}

	/** Waits for the showing dialog whose title holds the text. */
	static JDialog dialog(String title) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().contains(title))
					return (JDialog) w;
			Thread.sleep(50);
		}
		throw new AssertionError("No dialog " + title);
	}

	/** Types the texts into the dialog's text fields in order (null leaves one) and presses OK. */
	static void fill(String title, String... texts) throws Exception {
		JDialog d = dialog(title);
		List<JTextField> fields = fields(d, new ArrayList<>());
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < texts.length; i++)
				if (texts[i] != null)
					fields.get(i).setText(texts[i]);
		});
		Dialogs.answer("OK");
		while (d.isShowing())
			Thread.sleep(20);
	}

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
		CompletableFuture<Void> run = CompletableFuture.runAsync(() -> doc.fire(new KernelEvent(doc, 2052)));
		fill("General info for SSAD", "2026 15", "1");
		fill("BL# 1", "BL-1004", "1");
		fill("B/L already written-off", "BL-1001", null);
		JDialog itm = dialog("SAD Item #: 1");
		List<JTextField> f = fields(itm, new ArrayList<>());
		assertEquals("20", f.get(4).getText());
		SwingUtilities.invokeAndWait(() -> {
			f.get(0).setText("RICE");
			for (java.awt.event.FocusListener l : f.get(0).getFocusListeners())
				l.focusLost(new FocusEvent(f.get(0), FocusEvent.FOCUS_LOST));
		});
		assertEquals("10063000", f.get(1).getText());
		fill("SAD Item #: 1", null, null, "500", "1000");
		run.get(10, TimeUnit.SECONDS);

		assertEquals("2026 15", doc.ds("IDE").de("MAN").getString(""));
		assertEquals("CMP01", doc.ds("CMP").ds("CON").de("COD").getString(""));
		assertEquals("OCEAN STAR", doc.ds("TPT").ds("MOT").ds("BRD").de("NAM").getString(""));
		assertEquals("WH01", doc.ds("TPT").de("LOC").getString(""));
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
		assertEquals(20, doc.ds("PTY").ds("NBR").de("PCK").getInt(0));
	}

	@Test
	void userWithoutSimplifiedRightsIsRefused() throws Exception {
		System.setProperty("Client.user.id", "DEC02");
		CompletableFuture<Void> run = CompletableFuture.runAsync(() -> doc.fire(new KernelEvent(doc, 2052)));
		assertTrue(Dialogs.answer("OK").contains("Simplified S.A.D not permitted"));
		run.get(10, TimeUnit.SECONDS);
		assertEquals("", doc.ds("IDE").de("MAN").getString(""));
	}

	@Test
	void importMarksFollowTheirOwnSettings() {
		doc.ds("IDE").ds("TYP").de("SAD").tryToSetContent("IMS");
		System.setProperty("Client.AW.ItmPckMrkMk1", "P");
		new un.broker.asysad.client.rules.R_NewGetBol(doc, vd).setFieldDefaults(doc, 1, "ISLAND TRADERS");
		DataSet mrk = item(1).ds("PCK").ds("MRK");
		assertEquals("", mrk.de("MK1").getString(""));
		assertFalse(mrk.de("MK1").isEnabled());
		assertTrue(mrk.de("MK2").isEnabled());
	}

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
		assertEquals("OCEAN STAR", doc.ds("TPT").ds("MOT").ds("DPA").de("NAM").getString(""));
		assertEquals("PA", doc.ds("TPT").ds("MOT").ds("BRD").de("CTY").getString(""));
		SwingUtilities.invokeAndWait(() -> button("View B/L").doClick());
		so.kernel.client.VisualDocument bl = null;
		for (javax.swing.JInternalFrame f : DesktopMain.getAllInternalFrame())
			if (f instanceof so.kernel.client.ForeignDocumentWindow)
				bl = (so.kernel.client.VisualDocument) f;
		assertEquals("un.asyman B_Bol", bl.getDocument().getBinderName());
		assertEquals("BL-1002", bl.getDocument().getKeys().findData("IDE.REF").getContent());
		bl.dispose();

		item(1).ds("LNK").de("TPT").tryToSetContent("BL-1006");
		assertFalse(doc.verify());
		assertEquals("Invalid BL Status", item(1).ds("LNK").de("TPT").getMessages(KernelEventConstants.DOCUMENT_VERIFY).get(0));
	}

	private javax.swing.AbstractButton button(String text) {
		for (Component c : ((Container) ((java.awt.BorderLayout) vd.getContentPane().getLayout()).getLayoutComponent(java.awt.BorderLayout.NORTH)).getComponents())
			if (c instanceof javax.swing.AbstractButton && text.equals(((javax.swing.AbstractButton) c).getText()))
				return (javax.swing.AbstractButton) c;
		throw new AssertionError(text);
	}

	/** Runs the operation; it must stop with the message of an error dialog holding the text. */
	private void refused(int op, String text) throws Exception {
		CompletableFuture<so.kernel.core.events.ServerEvent> run = CompletableFuture.supplyAsync(() -> doc.runOperation(op));
		String shown = Dialogs.answer("OK");
		assertTrue(shown.contains(text), shown);
		assertEquals(null, run.get(10, TimeUnit.SECONDS));
	}

	@Test
	void registrationAndAssessmentCheckTheBLWriteOff() throws Exception {
		declaration("2026 15", "BL-1004", 30);
		refused(276, "B/L already written off, BL-1004");
		assertEquals(1, item(1).ds("LNK").de("TPT").getMessages(KernelEventConstants.DOCUMENT_ALWAYS_VERIFY).size());

		// registration checks only the B/L itself; assessment checks the balance too
		item(1).ds("LNK").de("TPT").tryToSetContent("BL-1001");
		doc.runOperation(276);
		assertEquals("Registered", doc.getDocumentStatus());
		refused(259, "Number of packages greater than the B/L balance, BL-1001");
		item(1).ds("PCK").de("NBR").tryToSetContent(20);
		doc.runOperation(259);
		assertEquals("Assessed", doc.getDocumentStatus());
	}

	@Test
	void directAssessmentWithUnknownManifestShowsItsDialog() throws Exception {
		declaration("2026 99", "BL-1001", 20);
		refused(281, "Impossible to assess this declaration!");
		assertEquals("", doc.ds("IDE").ds("AST").de("NBR").getString(""));
	}
}
