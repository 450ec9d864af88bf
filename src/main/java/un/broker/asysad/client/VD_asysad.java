package un.broker.asysad.client;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.client.KVisualDocument;
import so.kernel.client.KVisualFormWithNumberedPages;
import so.kernel.client.KVisualPage;
import so.kernel.client.PleaseWait;
import so.kernel.client.VisualForm;
import so.kernel.client.VisualPage;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.interfaces.DocumentInterface;
import so.swing.KOptionPane;

import un.broker.asysad.DS_Itm;
import un.broker.asysad.D_asysad;
import un.broker.asysad.client.rules.R_AddCtn;
import un.broker.asysad.client.rules.R_AddFile;
import un.broker.asysad.client.rules.R_CheckImpLic;
import un.broker.asysad.client.rules.R_CheckMC4;
import un.broker.asysad.client.rules.R_ChkBLWriteOff;
import un.broker.asysad.client.rules.R_ChkCmp;
import un.broker.asysad.client.rules.R_ChkVehicleOnSadGsg;
import un.broker.asysad.client.rules.R_Chkformc75;
import un.broker.asysad.client.rules.R_DeleteRel;
import un.broker.asysad.client.rules.R_ManageAttDoc;
import un.broker.asysad.client.rules.R_ManageItmVisualEvents;
import un.broker.asysad.client.rules.PaymentOrderPanel;
import un.broker.asysad.client.rules.R_ChkCmpDelayedPayment;
import un.broker.asysad.client.rules.R_ChkDecDelayedPayment;
import un.broker.asysad.client.rules.R_ChkExited;
import un.broker.asysad.client.rules.R_EndOfTransaction;
import un.broker.asysad.client.rules.R_ExaminerAssignment;
import un.broker.asysad.client.rules.R_ExportToPCA;
import un.broker.asysad.client.rules.R_Final_Action;
import un.broker.asysad.client.rules.R_PrintReleaseOrder;
import un.broker.asysad.client.rules.R_Prompt_GetPaymentOrder;
import un.broker.asysad.client.rules.R_Prompt_PaymentOrder;
import un.broker.asysad.client.rules.R_ManageViewVehicleForm;
import un.broker.asysad.client.rules.R_NewGetBol;
import un.broker.asysad.client.rules.R_ViewBol;
import un.broker.asysad.client.rules.R_ViewInspAct;
import un.broker.asysad.client.rules.R_ViewPDF;
import un.broker.asysad.client.rules.R_Viewformc75;
import un.broker.asysad.client.rules.R_Viewformvdf;
import un.broker.asysad.client.rules.R_AddPreviousDocument;
import un.broker.asysad.client.rules.R_UpdatePreviousDocument;
import un.broker.asysad.client.rules.R_DelPrvDocWO;
import un.broker.asysad.client.rules.R_Import_WIM_Excel;
import un.broker.asysad.client.rules.R_WIM_VerifyWhsProcedure;
import un.broker.asysad.client.rules.R_WIM_Notifier;
import un.broker.asysad.client.rules.R_WIM_ChkClearance;
import un.broker.asysad.client.rules.R_WIM_PrevDocChanges;

/**
 * The declaration's window: its forms and the declaration's rules. Each group of rules is
 * registered by its own method, called from the constructor.
 */
public class VD_asysad extends KVisualDocument {

	private static final long serialVersionUID = 1L;

	/** How the items being deleted leave their page. */
	public enum DeleteMode {
		DELETE_ITEM, DELETE_PAGE
	}

	/** The language of the lookups' descriptions; null for the window's own. */
	public String locale;
	protected final D_asysad doc = new D_asysad();
	private DeleteMode deleteMode = DeleteMode.DELETE_ITEM;
	private final JButton addItemButton = eventButton("Add item", 1025), deleteItemButton = eventButton("Delete item", 1027);
	/** The window's tool bar, above the forms. */
	private final JToolBar bar = new JToolBar();

	public VD_asysad() {
		setDocument(doc);
		addForms();
		addPreviousDocumentRules();
		registerItemRules();
		addAttachmentRules();
		addManifestRules();
		addOperationRules();
	}

	private void addForms() {
		addForm(new VF_asysad());
		addForm(new VF_ValItm());
		addForm(new VF_Atchdoc());
		addForm(new VF_AttDoc());
		VisualForm ctn = new VisualForm(lng("Containers"));
		ctn.addPage(new VP_Ctn(), lng("Containers"));
		addForm(ctn);
		VisualForm prv = new VisualForm(lng("Previous document"));
		prv.addPage(new VP_PreviousDocument(), lng("Previous document"));
		addForm(prv);
		bar.setFloatable(false);
		bar.add(addItemButton);
		bar.add(deleteItemButton);
		getContentPane().add(bar, BorderLayout.NORTH);
		doc.addContentListener(() -> SwingUtilities.invokeLater(() -> {
			addItemButton.setEnabled(doc.isEnabledOperationEvent(1025));
			deleteItemButton.setEnabled(doc.isEnabledOperationEvent(1027));
		}));
	}

	/** Item pages, focus, the declaration type's warning and the release rows. */
	private void registerItemRules() {
		R_ManageItmVisualEvents visualEvents = new R_ManageItmVisualEvents(doc, this);
		doc.addRule(visualEvents, KernelEventConstants.GUI_FORM_GAIN_FOCUS);
		doc.addRule(visualEvents, KernelEventConstants.GUI_PAGE_GAIN_FOCUS);
		doc.addRule(visualEvents, 1025);
		// The deletion comes first, so the totals that R_ManageItmVisualEvents has redone (data verify) leave the item out.
		doc.addRule(this::deleteItemPage, 1027);
		doc.addRule(visualEvents, 1027);
		doc.addRule(e -> doc.fire(new KernelEvent(doc, 1026)), 1025);
		doc.addRule(e -> addItemPage(), 1026);
		doc.addRule(e -> deleteItem((KNumberedSubDocument) e.getSource()), 1028);
		doc.ds("IDE").ds("TYP").de("SAD").addRule(new R_CheckMC4(this), KernelEventConstants.DATA_CHANGED);
		doc.addRule(new R_DeleteRel(doc), KernelEventConstants.DOCUMENT_OPENED);
		// The header's totals follow the items however they are made; a deletion sets them itself.
		KNumberedSubDataSet items = (KNumberedSubDataSet) doc.ds("ITM");
		items.addContentListener(() -> {
			if (items.countDocuments() > doc.ds("PTY").ds("NBR").de("ITM").getInt(0))
				updateTotals();
		});
		updateTotals();
	}

	/**
	 * The operations' rules: the checks before sending (R_Final_Action last, it shows the
	 * progress bar), the end of transaction, the release order (1123, and on opening for it) and the payment order
	 * (1003039: a new one, or the one whose year and number are given). Registered after the
	 * other groups, so their refusals come before the confirmation.
	 */
	private void addOperationRules() {
		KernelEvent send = KernelEventConstants.PREPARE_DOCUMENT_TO_SEND;
		doc.addRule(new R_ChkExited(), send);
		doc.addRule(new R_ChkCmpDelayedPayment(doc), send);
		doc.addRule(new R_ChkDecDelayedPayment(doc), send);
		doc.addRule(new R_ExportToPCA(doc), send);
		doc.addRule(new R_PrintReleaseOrder(), send);
		doc.addRule(new R_Final_Action(getProgressBar()), send);
		doc.addRule(new R_ExaminerAssignment(doc), send);
		doc.addRule(new R_EndOfTransaction(this), KernelEventConstants.OPERATION_DONE);
		doc.addRule(new PR_ReleaseOrder(doc), 1123);
		doc.addRule(e -> {
			if ("Release Order (selectivity)".equals(doc.getOperationClassName()))
				doc.fire(new KernelEvent(doc, 1123));
		}, KernelEventConstants.DOCUMENT_OPENED);
		R_Prompt_PaymentOrder newOrder = new R_Prompt_PaymentOrder(doc);
		R_Prompt_GetPaymentOrder order = new R_Prompt_GetPaymentOrder(doc);
		doc.addRule(e -> {
			PaymentOrderPanel p = new PaymentOrderPanel();
			p.getYearTextField().setText(doc.ds("POR").de("YER").getString(""));
			p.getReferenceNumberTextField().setText(doc.ds("POR").de("NBR").getString(""));
			if (KOptionPane.showConfirmDialog(DesktopMain.sharedInstance(), p, lng("Payment order"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
				return;
			if (p.getCheckBox().isSelected()) {
				newOrder.applyRule(e);
				return;
			}
			for (DataSet d : new DataSet[] { doc, (DataSet) e.getSource() }) {
				d.ds("POR").de("YER").tryToSetContent(p.getYearTextField().getText().trim());
				d.ds("POR").de("NBR").tryToSetContent(p.getReferenceNumberTextField().getText().trim());
			}
			order.applyRule(e);
		}, 1003039);
	}

	/**
	 * Supplier invoices (load 9028 / view 9029 the PDF, C75 lookup, view the value declaration
	 * 1924), attached documents (verify, 3124-3127, the name of a code typed), the licence check, and the inspection act
	 * (3048, from the tool bar).
	 */
	private void addAttachmentRules() {
		doc.addRule(new R_AddFile(doc, this), 9028);
		doc.addRule(new R_ViewPDF(this), 9029);
		doc.addRule(new R_Viewformc75(doc, this), 1924);
		doc.addRule(new R_Viewformvdf(doc, this), 1924);
		R_ManageAttDoc attDoc = new R_ManageAttDoc(this);
		for (int id : new int[] { KernelEventConstants.DOCUMENT_VERIFY.getID(), 3124, 3125, 3126, 3127 })
			doc.addRule(attDoc, id);
		doc.addRule(new R_CheckImpLic(doc), KernelEventConstants.DOCUMENT_VERIFY);
		DataSet atd = doc.ds("TEM").ds("ATD");
		atd.de("COD").addRule(e -> {
			String[] type = doc.htI18n("UN_ATD_TAB", 0).find(atd.de("COD").getString("").trim());
			if (type != null)
				atd.de("NAM").tryToSetContent(type[1]);
		}, KernelEventConstants.DATA_CHANGED);
		doc.addRule(new R_ViewInspAct(doc, this), 3048);
		bar.add(eventButton("View inspection act", 3048));
		R_Chkformc75 c75 = new R_Chkformc75(doc, this);
		KNumberedSubDataSet spl = (KNumberedSubDataSet) doc.ds("SPL");
		Runnable bindC75 = () -> {
			for (int i = 1; i <= spl.countDocuments(); i++)
				for (String f : new String[] { "NBR", "DAT" }) {
					DataField fld = spl.at(i).ds("C75").ds("REF").de(f);
					if (!fld.getRules(KernelEventConstants.DATA_CHANGED.getID()).contains(c75))
						fld.addRule(c75, KernelEventConstants.DATA_CHANGED);
				}
		};
		spl.addContentListener(bindC75);
		bindC75.run();
	}

	/**
	 * Previous documents (the page's Search 2063, New 2048, Refresh 2062; Delete item 1027 on an
	 * item that one is written off to goes to R_DelPrvDocWO, before the plain deletion), the
	 * inward inventory of old stock (8025), the WIM Excel import (2067, a toolbar button) and the
	 * WIM checks of verify and send.
	 */
	private void addPreviousDocumentRules() {
		R_AddPreviousDocument add = new R_AddPreviousDocument(doc);
		doc.addRule(add, 2063);
		doc.addRule(add, 2048);
		doc.addRule(add, 2062);
		doc.addRule(new R_UpdatePreviousDocument(doc, this), 2062);
		doc.addRule(new G_InwardInventory(doc), 8025);
		doc.ds("INT").addRule(new R_DelPrvDocWO(doc, this), 1027);
		doc.addRule(e -> {
			VisualPage vp = getSelectedForm() == null ? null : getSelectedForm().getSelectedPage();
			if (e.getSource() instanceof DS_Itm || !(vp instanceof KVisualPage))
				return;
			KNumberedSubDataSet lines = (KNumberedSubDataSet) doc.ds("INT");
			for (DocumentInterface itm : ((KVisualPage) vp).getConnectedDocuments())
				for (int i = 1; itm instanceof DS_Itm && i <= lines.countDocuments(); i++) {
					DataSet l = lines.at(i);
					if (l.de("ARC").getInt(0) != ((DS_Itm) itm).getRankOfDocument())
						continue;
					Object[] row = { l.ds("IDE").ds("CUO").de("COD").getString(""), l.ds("IDE").ds("REG").de("DAT").getContentInteger(),
							l.ds("IDE").ds("REG").de("SER").getString(""), l.ds("IDE").ds("REG").de("NBR").getContentInteger(),
							l.ds("TAR").ds("HSC").de("ART").getContentInteger(), l.ds("TAR").ds("HSC").de("NB1").getString(""),
							l.ds("TAR").ds("HSC").de("NB2").getString(""), l.ds("GDS").ds("ORG").de("CTY").getString("") };
					e.consume();
					// The row is the event's source; the declaration stays its data.
					lines.fire(new KernelEvent(row, e.getID()) {
						public so.kernel.core.Data getData() {
							return doc;
						}
					});
					return;
				}
		}, 1027);
		doc.addRule(new R_Import_WIM_Excel(doc, this), 2067);
		bar.add(eventButton("Import WIM Excel", 2067));
		doc.addRule(new R_WIM_VerifyWhsProcedure(doc), KernelEventConstants.DOCUMENT_VERIFY);
		doc.addRule(new R_WIM_Notifier(), KernelEventConstants.PREPARE_DOCUMENT_TO_SEND);
		doc.addRule(new R_WIM_ChkClearance(doc), KernelEventConstants.PREPARE_DOCUMENT_TO_SEND);
		doc.addRule(new R_WIM_PrevDocChanges(doc), KernelEventConstants.PREPARE_DOCUMENT_TO_SEND);
	}

	/**
	 * Manifest and B/L (toolbar: 2052 builds a simplified declaration from B/Ls, 1034 opens the B/L),
	 * the write-off check before sending, containers, loading list, vehicles and company codes.
	 */
	private void addManifestRules() {
		JButton getBol = eventButton("Get B/L", 2052);
		bar.add(getBol);
		doc.addContentListener(() -> SwingUtilities.invokeLater(() -> getBol.setEnabled(doc.isEnabledOperationEvent(2052))));
		bar.add(eventButton("View B/L", 1034));
		doc.addRule(new R_NewGetBol(doc, this), 2052);
		R_ViewBol viewBol = new R_ViewBol(doc, this);
		doc.addRule(viewBol, 1034);
		doc.ds("IDE").de("MAN").addRule(viewBol, KernelEventConstants.DATA_VERIFY);
		doc.addRule(viewBol, KernelEventConstants.DOCUMENT_VERIFY);
		doc.addRule(new R_ChkBLWriteOff(doc), KernelEventConstants.PREPARE_DOCUMENT_TO_SEND);
		R_AddCtn addCtn = new R_AddCtn(doc, this);
		doc.addRule(addCtn, VP_Ctn.EVT_ADD);
		doc.addRule(addCtn, VP_Ctn.EVT_UPDATE);
		VP_LoadingList lin = new VP_LoadingList();
		VisualForm linForm = new VisualForm(lng("Loading list"));
		linForm.addPage(lin, lng("Loading list"));
		addForm(linForm);
		doc.addRule(e -> VP_LoadingList.verify(doc), KernelEventConstants.DOCUMENT_VERIFY);
		VP_Vehicle veh = new VP_Vehicle();
		VisualForm vehForm = new VisualForm(lng("Vehicles"));
		vehForm.addPage(veh, lng("Vehicles"));
		addForm(vehForm);
		R_ChkVehicleOnSadGsg chkVehicle = new R_ChkVehicleOnSadGsg();
		R_ManageViewVehicleForm vehicleForm = new R_ManageViewVehicleForm(doc, veh);
		for (int id : new int[] { VP_Vehicle.EVT_ADD, VP_Vehicle.EVT_UPDATE }) {
			doc.addRule(chkVehicle, id);
			doc.addRule(vehicleForm, id);
		}
		doc.addRule(chkVehicle, KernelEventConstants.DOCUMENT_VERIFY);
		R_ChkCmp chkCmp = new R_ChkCmp(doc);
		for (String cmp : new String[] { "EXP", "CON", "FIS" })
			doc.ds("CMP").ds(cmp).de("COD").addRule(chkCmp, KernelEventConstants.DATA_VERIFY);
	}

	public void start(String operation, DataSet keys) {
		super.start(operation, keys);
		KNumberedSubDataSet items = (KNumberedSubDataSet) doc.ds("ITM");
		for (int i = 1; i <= items.countDocuments(); i++)
			DC_asysad.define_ReferenceDataRulesItem(doc, this, items.at(i), false);
	}

	/** The selected page of the form gains focus too, unless restoring the form's page did it. */
	protected void formSelected() {
		VisualForm f = getSelectedForm();
		int page = f == null ? -1 : f.getSelectedIndexAtTabbedPane();
		super.formSelected();
		if (f != null && f.getSelectedIndexAtTabbedPane() == page && document.getStartedOperation() != null)
			f.selectedPageGainsFocus();
	}

	public DeleteMode getDeleteMode() {
		return deleteMode;
	}

	public void setDeleteMode(DeleteMode mode) {
		deleteMode = mode;
	}

	/** 1026: adds the items of one more page and shows that page. */
	private void addItemPage() {
		KNumberedSubDataSet items = (KNumberedSubDataSet) doc.ds("ITM");
		for (int i = 0; i < DS_Itm.getNbrOfItemsInPage(); i++)
			DC_asysad.define_ReferenceDataRulesItem(doc, this, items.addDocument(), false);
		onSwing(() -> {
			VisualForm f = getSelectedForm() instanceof VF_ValItm ? getSelectedForm() : getForm(lng("S.A.D."));
			relink();
			f.setSelectedIndexAtTabbedPane(f.countPagesAtTabbedPane() - 1);
		});
	}

	/**
	 * 1027: deletes, once confirmed, the item given as the event's source, else the items of the
	 * page shown (1028 on each, last first).
	 */
	private void deleteItemPage(KernelEvent e) {
		List<KNumberedSubDocument> items = new ArrayList<KNumberedSubDocument>();
		VisualForm f = getSelectedForm();
		VisualPage vp = f == null ? null : f.getSelectedPage();
		if (e.getSource() instanceof DS_Itm)
			items.add((DS_Itm) e.getSource());
		else if (vp instanceof KVisualPage)
			for (DocumentInterface d : ((KVisualPage) vp).getConnectedDocuments())
				if (d instanceof DS_Itm)
					items.add((DS_Itm) d);
		if (items.isEmpty())
			return;
		items.sort(new ItemComparator());
		StringBuilder ranks = new StringBuilder();
		for (KNumberedSubDocument itm : items)
			ranks.append(ranks.length() == 0 ? "" : ", ").append(itm.getRankOfDocument());
		int answer = KOptionPane.showConfirmDialog(DesktopMain.sharedInstance(),
				MessageFormat.format(lng("Do you want to delete S.A.D item #{0}?"), ranks), PleaseWait.lng("Confirmation"),
				JOptionPane.YES_NO_OPTION);
		if (answer != JOptionPane.YES_OPTION)
			return;
		for (int i = items.size() - 1; i >= 0; i--) {
			KNumberedSubDocument itm = items.get(i);
			itm.fire(new KernelEvent(itm, 1028));
			doc.fire(new KernelEvent(itm, 1028));
		}
		updateTotals();
	}

	/** 1028: removes the item from the declaration (one empty item stays) and drops emptied pages. */
	private void deleteItem(KNumberedSubDocument itm) {
		KNumberedSubDataSet items = (KNumberedSubDataSet) doc.ds("ITM");
		if (itm.getParent() != items || itm.getRankOfDocument() == 0)
			return;
		items.deleteDocument(itm);
		if (items.countDocuments() == 0)
			DC_asysad.define_ReferenceDataRulesItem(doc, this, items.addDocument(), false);
		onSwing(this::relink);
	}

	/** Links the rows of every numbered form to its pages and removes the pages left without rows. */
	private void relink() {
		for (int i = 0; i < getVisualFormCount(); i++) {
			if (!(getVisualFormAt(i) instanceof KVisualFormWithNumberedPages))
				continue;
			KVisualFormWithNumberedPages f = (KVisualFormWithNumberedPages) getVisualFormAt(i);
			f.linkRows();
			int pages = f.getPageOfRow(Math.max(1, f.getSubDataSet().countDocuments())) + 1;
			while (f.countPagesAtTabbedPane() > pages) {
				KVisualPage p = (KVisualPage) f.getVisualPageAt(f.countPagesAtTabbedPane() - 1);
				f.removePage(p);
				p.destroy();
			}
		}
	}

	/** The item and form totals of the header. */
	private void updateTotals() {
		int count = ((KNumberedSubDataSet) doc.ds("ITM")).countDocuments();
		doc.ds("PTY").ds("NBR").de("ITM").setInteger(count);
		doc.ds("PTY").ds("FRM").de("TOT").setInteger(((VF_asysad) getForm(lng("S.A.D."))).getPageOfRow(count) + 1);
	}

	private JButton eventButton(String text, final int event) {
		JButton b = new JButton(lng(text));
		b.addActionListener((ActionEvent e) -> doc.fire(new KernelEvent(doc, event)));
		return b;
	}

	private static void onSwing(Runnable r) {
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
	}

	static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}
}
