package un.broker.asysad.client;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import so.i18n.IntlObj;
import so.kernel.client.elf.ElfField;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.interfaces.DocumentInterface;

import un.adtcommons.client.visual.AWVisualTemplate;
import un.broker.asysad.DS_Itm;
import un.broker.asysad.D_asysad;

/**
 * Item page of the declaration: DS_Itm.getNbrOfItemsInPage() item slots, each showing the item
 * fields the rules read, in the order of ItemComparator. With several items a page, the page
 * repeats the exporter and consignee of the declaration.
 */
public class VP_Itm extends AWVisualTemplate {

	private static final long serialVersionUID = 1L;

	/** Item fields of a slot: data path, label, format, "N" when numeric. */
	static final String[][] FIELDS = { { "RNK", "Item number", "Itm_Nbr", "N" },
			{ "GDS.DSC", "Commercial description", "X70", "T" }, { "PCK.MRK.MK1", "Marks and numbers", "X35", "T" },
			{ "PCK.NBR", "Number of packages", "Pack_Nbr", "N" }, { "PCK.TYP.COD", "Kind of packages", "UX3", "T" },
			{ "TAR.HSC.NB1", "Commodity code", "ComCod", "T" }, { "GDS.ORG.CTY", "Country of origin", "UX2", "T" },
			{ "TAR.PRC.EXT", "Extended procedure", "N4", "T" }, { "TAR.PRC.NAT", "National procedure", "UX3", "T" },
			{ "LNK.TPT", "Transport document", "X35", "T" }, { "LNK.PRV.WHS", "Warehouse", "UX17", "T" },
			{ "VIT.WGT.GRS", "Gross mass", "WGT", "N" }, { "VIT.WGT.NET", "Net mass", "NETMASS", "N" },
			{ "VIT.INV.AMT.FCX", "Item price", "OthCurVal", "N" }, { "TAR.SUP.1.QTY", "Supplementary units", "SUP", "N" },
			{ "TAR.SUP.1.COD", "Supplementary unit code", "UX3", "T" }, { "TXT.RSV", "Reserved text", "X70", "T" },
			{ "TAR.HSC.NB5", "Product specification code", "UX17", "T" }, { "LIC.AMT.QTY", "Deductible quantity", "SUP", "N" } };
	static final int SLOT_HEIGHT = 218;

	protected final int slots;
	protected final int top;
	private final transient ElfField[][] fields;
	private final transient JLabel companies = new JLabel();

	public VP_Itm() {
		this(DS_Itm.getNbrOfItemsInPage(), 40);
		initVisualControlsI18n();
	}

	/** Slots start at y = top; the subclass lays its controls out, then builds. */
	protected VP_Itm(int slots, int top) {
		super("asybrk.SAD", 900, top + slots * SLOT_HEIGHT);
		this.slots = slots;
		this.top = top;
		fields = new ElfField[slots][FIELDS.length];
		for (int i = 0; i < slots; i++)
			for (int j = 0; j < FIELDS.length; j++)
				fields[i][j] = elfFieldPool.getElfField();
	}

	public void initVisualControls() {
		if (slots > 1)
			add(20, 10, 860, 20, companies);
		initItemControls();
	}

	protected void initItemControls() {
		for (int i = 0; i < slots; i++) {
			int y = top + i * SLOT_HEIGHT;
			addTitledBorder(10, y, 880, SLOT_HEIGHT - 10, lng("Item"));
			for (int j = 0; j < FIELDS.length; j++) {
				int x = 20 + (j % 3) * 290, yy = y + 20 + (j / 3) * 28;
				add(x, yy, 120, 20, lng(FIELDS[j][1]));
				add(x + 125, yy, 150, 20, fields[i][j], lng(FIELDS[j][1]));
			}
		}
	}

	/** The items of this page in slot order. */
	public List<KNumberedSubDocument> getItems() {
		List<KNumberedSubDocument> items = new ArrayList<KNumberedSubDocument>();
		for (DocumentInterface d : getConnectedDocuments())
			items.add((KNumberedSubDocument) d);
		items.sort(new ItemComparator());
		return items;
	}

	public void initFacets() {
		List<KNumberedSubDocument> items = getItems();
		for (int i = 0; i < slots && i < items.size(); i++) {
			DataSet itm = items.get(i);
			for (int j = 0; j < FIELDS.length; j++) {
				DataField d = (DataField) itm.findData(FIELDS[j][0]);
				if ("N".equals(FIELDS[j][3]))
					addFacetNumeric(fields[i][j], d, FIELDS[j][2]);
				else
					addFacetText(fields[i][j], d, FIELDS[j][2]);
			}
			fields[i][0].setEnabled(false);
		}
		crosscheckCompanyInfo();
	}

	/** Shows on the page the exporter and consignee that the declaration now holds. */
	public void crosscheckCompanyInfo() {
		D_asysad sad = (D_asysad) getDocument();
		if (sad == null)
			return;
		DataSet cmp = sad.ds("CMP");
		companies.setText(lng("Exporter") + ": " + cmp.ds("EXP").de("COD").getString("") + " "
				+ cmp.ds("EXP").de("NAM").getString("") + "    " + lng("Consignee") + ": "
				+ cmp.ds("CON").de("COD").getString("") + " " + cmp.ds("CON").de("NAM").getString(""));
	}

	static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}
}
