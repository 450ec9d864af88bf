/*
 * Drives the declaration window VD_asysad through the desktop, checking the D_asysad document's
 * data, pages and dialogs. Each test opens a document by operation name, then sets data directly
 * on fields or types into the bound Swing components, and fires kernel events. The helpers share
 * vd and doc, which open overwrites whenever the new window is a VD_asysad, so later helpers act
 * on the most recently opened declaration. Swing work runs on the event thread through
 * invokeAndWait. Calls that block on a dialog run on another thread while the test thread answers
 * them with Dialogs.answer.
 */
package un.broker.asysad.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import so.kernel.client.DesktopMain;
import so.kernel.client.KVisualPage;
import so.kernel.client.VisualDocument;
import so.kernel.client.VisualForm;
import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.VisualFacet;
import so.swing.KButton;
import standin.Server;
import un.broker.Dialogs;
import un.broker.admitmsel.C_AdmItmSel;
import un.broker.asysad.D_asysad;

class VD_asysadTest {

	/**
	 * Every window a test opens, disposed on the event thread in tearDown; View windows found by
	 * scanning the desktop are added by hand because open did not create them.
	 */
	private final List<JInternalFrame> opened = new ArrayList<>();
	/**
	 * Replaced by each open of a VD_asysad; opening the item selection document leaves vd and doc
	 * on the last declaration.
	 */
	private VD_asysad vd;
	private D_asysad doc;

	@BeforeEach
	void setUp() {
		Server.reset();
	}

	@AfterEach
	void tearDown() throws Exception {
		// The item limit is cleared here as well, so a test that fails before clearing it cannot
		// limit the next test.
		System.clearProperty("Client.AW.DecStd.NbrItm");
		edt(() -> opened.forEach(JInternalFrame::dispose));
	}

	/**
	 * The flush before returning lets the window finish the work it queued on the event thread
	 * before the test asserts on pages or data.
	 */
	private VisualDocument open(String target, String operation, DataSet keys) throws Exception {
		VisualDocument v = DesktopMain.sharedInstance().openDocument(target, operation, keys);
		opened.add(v);
		if (v instanceof VD_asysad) {
			vd = (VD_asysad) v;
			doc = (D_asysad) vd.getDocument();
		}
		flush();
		return v;
	}

	private VisualDocument open(String operation, DataSet keys) throws Exception {
		return open("un.broker.asysad.D_asysad", operation, keys);
	}

	/**
	 * invokeAndWait both runs the task on the event thread and blocks the test thread until it is
	 * done.
	 */
	private static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Two empty round trips: the first waits for everything already queued, and the second waits
	 * for events that those tasks posted in turn, which a single round would leave pending.
	 */
	private static void flush() throws Exception {
		edt(() -> { });
		edt(() -> { });
	}

	/**
	 * The event's source is doc, so the rules registered on that document handle it.
	 */
	private void fire(int id) throws Exception {
		edt(() -> doc.fire(new KernelEvent(doc, id)));
		flush();
	}

	/**
	 * The path must name a field; a path that names a data set fails the cast.
	 */
	private static DataField f(DataSet ds, String path) {
		return (DataField) ds.findData(path);
	}

	/**
	 * Keys for Retrieve and View hold only the instanceId that Store gave the declaration.
	 */
	private static DataSet keys(Object id) {
		DataSet k = new DataSet("keys", null);
		k.add("instanceId").tryToSetContent(id);
		return k;
	}

	/** The texts of the text fields of a page. */
	private static List<String> texts(Container c, List<String> l) {
		// Depth first, so text fields inside nested panels are collected too, in component order.
		for (Component k : c.getComponents()) {
			if (k instanceof JTextComponent)
				l.add(((JTextComponent) k).getText());
			if (k instanceof Container)
				texts((Container) k, l);
		}
		return l;
	}

	/**
	 * Returns the first match in depth-first order; a matching subtree is searched twice, once to
	 * test and once to return its result.
	 */
	private static <T> T find(Container c, Class<T> type) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				return type.cast(k);
			if (k instanceof Container && find((Container) k, type) != null)
				return find((Container) k, type);
		}
		return null;
	}

	/** The component a page binds to the data. */
	private static Component bound(KVisualPage p, Data d) {
		// Compares by identity, so d must be the very Data object the page is bound to; null when
		// the page binds no component to it.
		for (VisualFacet<?> v : p.getFacets())
			if (v.getData() == d)
				return v.getComponent();
		return null;
	}

	/** Types the text into the page's field of that data and presses Enter, as a user does. */
	private void type(VisualForm f, int page, String path, String text) throws Exception {
		// The component is looked up on the test thread and only the edit runs on the event
		// thread.
		JTextField t = (JTextField) bound((KVisualPage) f.getVisualPageAt(page), f(doc, path));
		edt(() -> {
			t.setText(text);
			// postActionEvent acts like Enter, so the field's action listeners commit the text to
			// the data as they would for a user.
			t.postActionEvent();
		});
	}

	/**
	 * The form is selected before its tab so that the tab change happens on the visible form;
	 * flush lets the page-change handling finish.
	 */
	private void select(VisualForm f, int page) throws Exception {
		edt(() -> {
			vd.setSelectedForm(f);
			f.setSelectedIndexAtTabbedPane(page);
		});
		flush();
	}

	@Test
	void newDeclarationWithThreeItemsIsStoredRetrievedAndViewedFromItemSelection() throws Exception {
		open("New", null);
		for (String[] v : new String[][] { { "IDE.CUO.COD", "CUO01" }, { "IDE.TYP.SAD", "IM" }, { "IDE.TYP.PRC", "4" },
				{ "DEC.COD", "DEC01" }, { "DEC.REF.YER", "2026" }, { "DEC.REF.NBR", "R-0042" }, { "CMP.CON.COD", "CMP01" } })
			f(doc, v[0]).setString(v[1]);
		// Each fire adds one item page: starting from one page, two fires give the three pages
		// asserted below, with the last one, index 2, selected.
		fire(1025);
		fire(1025);
		VF_asysad vf = (VF_asysad) vd.getForm("S.A.D.");
		assertEquals(3, vf.countPagesAtTabbedPane());
		assertEquals(2, vf.getSelectedIndexAtTabbedPane());
		for (int i = 0; i < 3; i++) {
			DataSet itm = ((VP_Itm) vf.getVisualPageAt(i)).getItems().get(0);
			f(itm, "GDS.DSC").setString("Goods " + (i + 1));
			f(itm, "TAR.HSC.NB1").setString("10063000");
			// Packages are 5, 6 and 7 for items 1 to 3, so item 3 reads back as "7" after
			// Retrieve.
			f(itm, "PCK.NBR").setString(String.valueOf(i + 5));
		}
		assertEquals(3, f(doc, "PTY.NBR.ITM").getInt(0));
		// Store runs off the test thread because it shows a "Store is done" dialog that blocks
		// until the test thread answers it.
		CompletableFuture<Object> stored = CompletableFuture.supplyAsync(() -> doc.runOperation(275));
		assertTrue(Dialogs.answer("Back to document").contains("Store is done"));
		assertNotNull(stored.get(10, TimeUnit.SECONDS));
		// Store put the new instanceId into the document's keys; Retrieve uses it to read the
		// declaration back.
		Object id = doc.getKeys().de("instanceId").getContent();

		// Reopening replaces vd and doc with the retrieved declaration.
		open("Retrieve", keys(id));
		assertEquals(3, ((KNumberedSubDataSet) doc.ds("ITM")).countDocuments());
		assertEquals("Goods 2", f(doc, "ITM.2.GDS.DSC").getContent());
		assertEquals("7", f(doc, "ITM.3.PCK.NBR").getContent());
		assertEquals("R-0042", f(doc, "DEC.REF.NBR").getContent());
		VP_Itm page2 = (VP_Itm) vd.getForm("S.A.D.").getVisualPageAt(1);
		assertTrue(texts(page2, new ArrayList<>()).contains("Goods 2"));

		// A different target, so vd and doc stay on the retrieved declaration.
		VisualDocument sel = open("un.broker.admitmsel.D_AdmItmSel", "New", null);
		DataSet sad = sel.getDocument().ds("SAD");
		// These four values match the stored declaration's header, so the selection's events find
		// it.
		sad.de("CUO").setString("CUO01");
		sad.de("DEC").setString("DEC01");
		sad.de("NBR").setString("R-0042");
		sad.de("YEA").setString("2026");
		edt(() -> sel.getDocument().fire(new KernelEvent(sel.getDocument(), C_AdmItmSel.EVT_VIEW_SAD)));
		flush();
		VD_asysad view = null;
		// The View window is not returned by any call here, so it is found among the desktop's
		// frames by class and operation name.
		for (JInternalFrame fr : DesktopMain.getAllInternalFrame())
			if (fr instanceof VD_asysad && "View".equals(((VD_asysad) fr).getDocument().getOperationClassName()))
				view = (VD_asysad) fr;
		assertNotNull(view);
		opened.add(view);
		assertEquals("Goods 3", view.getDocument().findData("ITM.3.GDS.DSC").getContent());
		edt(() -> sel.getDocument().fire(new KernelEvent(sel.getDocument(), C_AdmItmSel.EVT_RETRIEVE_SAD)));
		flush();
		int views = 0;
		// fr != view skips the window from the first event, so views counts only the window that
		// the retrieve event opened.
		for (JInternalFrame fr : DesktopMain.getAllInternalFrame())
			if (fr instanceof VD_asysad && fr != view && "View".equals(((VD_asysad) fr).getDocument().getOperationClassName())) {
				opened.add(fr);
				assertEquals("Goods 1", ((VD_asysad) fr).getDocument().findData("ITM.1.GDS.DSC").getContent());
				views++;
			}
		assertEquals(1, views);
	}

	@Test
	void unknownPackageTypeStopsTheStore() throws Exception {
		open("New", null);
		DataField typ = f(doc, "ITM.1.PCK.TYP.COD");
		// The unknown code is flagged as soon as it is set, before any store.
		typ.setString("ZZ");
		assertEquals(Data.ERROR, typ.getErrorStatus());
		CompletableFuture<Object> run = CompletableFuture.supplyAsync(() -> doc.runOperation(275));
		assertTrue(Dialogs.answer("OK").contains("ZZ"));
		// Store answers null when the error stops it; the dialog it showed named the code "ZZ".
		assertNull(run.get(5, TimeUnit.SECONDS));
		// A known code clears the error status again.
		typ.setString("CT");
		assertEquals(Data.OK, typ.getErrorStatus());
	}

	@Test
	void valuationNoteComputesTypedAmountsAndGivesItemsTheDeliveryTerms() throws Exception {
		open("New", null);
		fire(1025);
		fire(1025);
		f(doc, "TPT.TOD.COD").setString("CIF");
		f(doc, "TPT.TOD.PLC").setString("Apia");
		VF_ValItm vf = (VF_ValItm) vd.getForm("Valuation Note");
		select(vf, 0);
		assertTrue(vf.getVisualPageAt(0) instanceof VP_ValItm);
		// Worked numbers: header invoice 2500 × 2.5 = 6250, external freight 100 × 2.5 = 250, item
		// 1 invoice 1500 × 2.5 = 3750, all shown on page 0.
		for (String[] v : new String[][] { { "VGS.INV.AMT.FCX", "2500" }, { "VGS.INV.CUR.RAT", "2.5" }, { "VGS.EFR.AMT.FCX", "100" },
				{ "VGS.EFR.CUR.RAT", "2.5" }, { "ITM.1.VIT.INV.AMT.FCX", "1500" }, { "ITM.1.VIT.INV.CUR.RAT", "2.5" } })
			type(vf, 0, v[0], v[1]);
		select(vf, 1);
		type(vf, 1, "ITM.2.VIT.INV.AMT.FCX", "1000");
		type(vf, 1, "ITM.2.VIT.INV.CUR.RAT", "2.5");
		select(vf, 0);
		List<String> shown = texts(vf.getVisualPageAt(0), new ArrayList<>());
		assertTrue(shown.contains("3,750.00") && shown.contains("6,250.00") && shown.contains("250.00"), shown.toString());
		// Item 2 gets freight 100 × 1000 / 2500 = 40, its share of the invoice.
		assertEquals(40d, f(doc, "ITM.2.VIT.EFR.AMT.FCX").getDouble(0));
		// Item 1 CIF is 3750 plus its freight 60 × 2.5 = 150, giving 3900.
		assertEquals(3900d, f(doc, "ITM.1.VIT.CIF").getDouble(0));
		type(vf, 0, "VGS.EFR.CUR.RAT", "3");
		// A new rate of 3 gives 100 × 3 = 300 in national currency.
		assertEquals(300d, f(doc, "VGS.EFR.AMT.NMU").getDouble(0));
		assertEquals("CIF", f(doc, "ITM.1.TPT.TOD.COD").getContent());
		// At this point the delivery code has reached item 1 but not item 2.
		assertNull(f(doc, "ITM.2.TPT.TOD.COD").getContent());
		select(vf, 1);
		assertEquals("Apia", f(doc, "ITM.2.TPT.TOD.PLC").getContent());
		// Page 1 shows item 2's invoice in national currency, 1000 × 2.5 = 2500.
		assertTrue(texts(vf.getVisualPageAt(1), new ArrayList<>()).contains("2,500.00"));
		select(vf, 2);
		// Item 3 has no invoice amount and stays without a delivery code even when its page is
		// shown.
		assertNull(f(doc, "ITM.3.TPT.TOD.COD").getContent());
	}

	@Test
	void workingModeChosenOnThePageApportionsByWeightOrTakesTheItemsSums() throws Exception {
		open("New", null);
		// A single fire, so the declaration has two items.
		fire(1025);
		VF_ValItm val = (VF_ValItm) vd.getForm("Valuation Note");
		VisualForm sad = vd.getForm("S.A.D.");
		select(val, 0);
		JComboBox<?> mode = (JComboBox<?>) bound((KVisualPage) val.getVisualPageAt(0), f(doc, "VGS.WRK"));
		// The second working mode apportions the freight by gross weight.
		edt(() -> mode.setSelectedItem(doc.vgs_wrk[1]));
		for (String[] v : new String[][] { { "VGS.EFR.AMT.FCX", "100" }, { "VGS.EFR.CUR.RAT", "2.5" }, { "VGS.WGT.GRS", "100" } })
			type(val, 0, v[0], v[1]);
		for (int i = 0; i < 2; i++) {
			select(sad, i);
			// The weights are typed on the S.A.D. pages, one page per item.
			type(sad, i, "ITM." + (i + 1) + ".VIT.WGT.GRS", i == 0 ? "30" : "70");
		}
		select(val, 0);
		type(val, 0, "VGS.INV.AMT.FCX", "2500");
		type(val, 0, "ITM.1.VIT.INV.AMT.FCX", "1500");
		select(val, 1);
		type(val, 1, "ITM.2.VIT.INV.AMT.FCX", "1000");
		assertEquals(30d, f(doc, "ITM.1.VIT.EFR.AMT.FCX").getDouble(0));
		// By weight the freight splits 30 and 70 of gross weight 100, not the 60 and 40 that the
		// invoice shares would give.
		assertEquals(70d, f(doc, "ITM.2.VIT.EFR.AMT.FCX").getDouble(0));

		select(val, 0);
		// The third mode takes the header amounts as sums of the items'.
		edt(() -> mode.setSelectedItem(doc.vgs_wrk[2]));
		type(val, 0, "ITM.1.VIT.INV.CUR.RAT", "2.5");
		// 4750 is item 1's 1500 × 2.5 = 3750 plus item 2's 1000 in national currency.
		assertEquals(4750d, f(doc, "VGS.INV.AMT.NMU").getDouble(0));
	}

	@Test
	void supplierPagesPerRowWithReadOnlyHeaderRestrictedTypesAndButtons() throws Exception {
		open("New", null);
		f(doc, "IDE.CUO.COD").setString("CUO01");
		((KNumberedSubDataSet) doc.ds("SPL")).addDocument();
		// The new supplier row gets its own page, so the form has two.
		flush();
		VF_Atchdoc vf = (VF_Atchdoc) vd.getForm("Suppliers");
		assertEquals(2, vf.countPagesAtTabbedPane());
		select(vf, 1);
		VP_Atchdoc p = (VP_Atchdoc) vf.getVisualPageAt(1);
		assertEquals(doc.ds("SPL").findData("2"), p.getAttachedDataSet());
		Component office = bound(p, f(doc, "IDE.CUO.COD"));
		assertEquals("CUO01", ((JTextComponent) office).getText());
		// The office on a supplier page mirrors the header and is read-only.
		assertFalse(office.isEnabled());
		JComboBox<?> types = (JComboBox<?>) bound(p, p.getAttachedDataSet().findData("TYP.COD"));
		// For New the type list holds 11 codes, from BL01 to IV10; View offers 13.
		assertEquals(11, types.getItemCount());
		assertEquals("BL01", types.getItemAt(0));
		assertEquals("IV10", types.getItemAt(10));

		List<Integer> fired = new ArrayList<>();
		for (int id : new int[] { 1924, 9028, 9029 })
			doc.addRule(e -> fired.add(e.getID()), id);
		// The clicks are queued with invokeLater rather than run with invokeAndWait, leaving the
		// test thread free to answer the dialogs they open.
		SwingUtilities.invokeLater(() -> {
			for (Component c : p.getComponents())
				if (c instanceof KButton && "View".equals(c.getName()))
					((KButton) c).doClick();
			for (Component c : p.SetMenuPopup().getComponents())
				((JMenuItem) c).doClick();
		});
		// Answers come in the order the dialogs appear, so this order must follow the order of the
		// clicks.
		Dialogs.answer("Cancel"); // the PDF chooser of 9028
		Dialogs.answer("OK"); // 9029: no file loaded yet
		flush();
		assertEquals(List.of(1924, 9028, 9029), fired);
	}

	@Test
	void viewedDeclarationOffersEveryDocumentType() throws Exception {
		open("View", keys("1"));
		VP_Atchdoc p = (VP_Atchdoc) vd.getForm("Suppliers").getVisualPageAt(0);
		assertEquals(13, ((JComboBox<?>) bound(p, p.getAttachedDataSet().findData("TYP.COD"))).getItemCount());
	}

	@Test
	void previousDocumentPageShowsTheIntTable() throws Exception {
		open("New", null);
		DataSet row = ((KNumberedSubDataSet) doc.ds("INT")).addDocument();
		f(row, "IDE.CUO.COD").setString("CUO01");
		f(row, "TAR.HSC.NB1").setString("10063000");
		f(row, "IDE.REG.DAT").tryToSetContent(2026);
		VisualForm vf = vd.getForm("Previous document");
		select(vf, 0);
		JTable table = find((Container) vf.getVisualPageAt(0), JTable.class);
		assertEquals(1, table.getRowCount());
		assertEquals("CUO01", table.getValueAt(0, 0));
		assertEquals("10063000", table.getValueAt(0, 5));
		// Column 1 is checked through its renderer because the cell holds the number 2026 and the
		// displayed text is "2026".
		assertEquals("2026", ((JLabel) table.prepareRenderer(table.getCellRenderer(0, 1), 0, 1)).getText());
	}

	@Test
	void addItemFollowsTheItemLimitAndThePageIsRestored() throws Exception {
		System.setProperty("Client.AW.DecStd.NbrItm", "2");
		open("New", null);
		assertTrue(doc.isEnabledOperationEvent(1025));
		// With a limit of 2, the second fire adds nothing, so there are two items.
		fire(1025);
		fire(1025);
		assertEquals(2, ((KNumberedSubDataSet) doc.ds("ITM")).countDocuments());
		VF_ValItm val = (VF_ValItm) vd.getForm("Valuation Note");
		select(val, 1);
		// On the Valuation Note form, with two items at the limit, adding another item is
		// disabled.
		assertFalse(doc.isEnabledOperationEvent(1025));
		System.clearProperty("Client.AW.DecStd.NbrItm");
		select(vd.getForm("S.A.D."), 0);
		// After the property is cleared, changing pages enables adding items again; deleting with
		// 1027 stays disabled on page 0.
		assertTrue(doc.isEnabledOperationEvent(1025));
		assertFalse(doc.isEnabledOperationEvent(1027));
		edt(() -> vd.setSelectedForm(val));
		flush();
		// Coming back to the Valuation Note form leaves its tab at index 0, not at the 1 selected
		// earlier.
		assertEquals(0, val.getSelectedIndexAtTabbedPane());
	}

	@Test
	void deletingTheItemOfAPageRemovesItAndItsPage() throws Exception {
		open("New", null);
		fire(1025);
		fire(1025);
		VF_asysad vf = (VF_asysad) vd.getForm("S.A.D.");
		f(doc, "ITM.3.GDS.DSC").setString("Third");
		for (String[] v : new String[][] { { "1.VIT.INV.AMT.FCX", "1500" }, { "1.VIT.INV.CUR.RAT", "2.5" }, { "2.VIT.INV.AMT.FCX", "200" }, { "2.VIT.INV.CUR.RAT", "1.8" } })
			f(doc, "ITM." + v[0]).setString(v[1]);
		// 1500 × 2.5 + 200 × 1.8 = 3750 + 360 = 4110.
		assertEquals(4110d, f(doc, "VGS.CIF").getDouble(0));
		select(vf, 1);
		select(vf, 0);
		select(vf, 1);
		// Showing page 1 twice registers the R_NatAgreeNew check on item 1 only once.
		assertEquals(1, f(doc, "ITM.1.TAR.PRC.NAT").getRules(KernelEventConstants.DATA_VERIFY.getID()).stream()
				.filter(r -> r instanceof un.broker.asysad.client.rules.R_NatAgreeNew).count());
		assertTrue(doc.isEnabledOperationEvent(1027));
		// Queued with invokeLater because deleting asks for confirmation; the prompt names item
		// #2, the item of the selected page.
		SwingUtilities.invokeLater(() -> doc.fire(new KernelEvent(doc, 1027)));
		assertTrue(Dialogs.answer("Yes").contains("#2"));
		flush();
		assertEquals(2, ((KNumberedSubDataSet) doc.ds("ITM")).countDocuments());
		assertEquals("Third", f(doc, "ITM.2.GDS.DSC").getContent());
		assertEquals(2, vf.countPagesAtTabbedPane());
		assertEquals(2, vd.getForm("Valuation Note").countPagesAtTabbedPane());
		assertEquals(2, f(doc, "PTY.NBR.ITM").getInt(0));
		// The third item is renumbered to 2, both forms lose a page, and only item 1's 3750
		// remains in the CIF.
		assertEquals(3750d, f(doc, "VGS.CIF").getDouble(0));
	}

	@Test
	void nonCommercialTypeWithProcedure4Warns() throws Exception {
		open("New", null);
		f(doc, "IDE.TYP.PRC").setString("4");
		JTextField typ = (JTextField) bound((KVisualPage) vd.getForm("S.A.D.").getVisualPageAt(0), f(doc, "IDE.TYP.SAD"));
		SwingUtilities.invokeLater(() -> {
			typ.setText("IMS");
			typ.postActionEvent();
		});
		// Type IMS with procedure 4 brings up a warning naming "IMS4", but the typed value is
		// kept.
		assertTrue(Dialogs.answer("OK").contains("IMS4"));
		assertEquals("IMS", f(doc, "IDE.TYP.SAD").getContent());
		// Run off the test thread with a timeout, so a dialog that blocked the call would fail the
		// test rather than hang it.
		CompletableFuture.runAsync(() -> f(doc, "IDE.TYP.SAD").setString("IM")).get(5, TimeUnit.SECONDS);
	}

	@Test
	void openingRemovesReleaseRowsExceptUnderControlResults() throws Exception {
		// A stored declaration with two release rows, read back under instanceId 90.
		Server.getInstance().getStore().put("un.asybrk B_asysad", "Assessed", new java.util.LinkedHashMap<String, Object>(
				Map.of("instanceId", "90", "IDE.CUO.COD", "CUO01", "REL.1.RNK", "1", "REL.2.RNK", "2")), null);
		open("Retrieve", keys("90"));
		assertEquals(0, ((KNumberedSubDataSet) doc.ds("REL")).countDocuments());
		open("Control Results", keys("90"));
		// Retrieve drops the release rows, while Control Results keeps both.
		assertEquals(2, ((KNumberedSubDataSet) doc.ds("REL")).countDocuments());
	}
}
