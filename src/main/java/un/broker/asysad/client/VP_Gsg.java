/*
 * Builds the declaration's first page: the header fields listed in HEADER above the controls of
 * the first item, which come from VP_Itm. HEADER drives both the layout and the binding; fields
 * come from the document's "normal" dataset, and read-only entries are disabled. The header is
 * bound before super.initFacets binds the item part. refresh drops every facet and binds again, so
 * values set by an operation appear.
 */
package un.broker.asysad.client;

import so.kernel.client.elf.ElfField;
import so.kernel.core.DataField;
import so.kernel.core.Document;

/**
 * General segment page of the declaration: the header fields the rules read, the references the
 * server gives (read-only), then the first item.
 */
public class VP_Gsg extends VP_Itm {

	private static final long serialVersionUID = 1L;

	/** Header fields: data path, label, format, "R" when read-only. */
	static final String[][] HEADER = { { "IDE.CUO.COD", "Customs Office", "UX5", "" },
			{ "IDE.TYP.SAD", "Model of Declaration", "UX3", "" }, { "IDE.TYP.PRC", "General Regime", "N1", "" },
			{ "DEC.COD", "Declarant Code", "DecCod", "" }, { "DEC.NAM", "Declarant name", "X35", "" },
			{ "DEC.REF.YER", "Declarant reference Year", "N4", "" }, { "DEC.REF.NBR", "Declarant reference number", "UX11", "" },
			{ "CMP.EXP.COD", "Exporter code", "CmpCod", "" }, { "CMP.EXP.NAM", "Exporter name", "X35", "" },
			{ "CMP.CON.COD", "Consignee code", "CmpCod", "" }, { "CMP.CON.NAM", "Consignee name", "X35", "" },
			{ "GEN.CTY.EPT.COD", "Country of export", "UX2", "" }, { "GEN.CTY.DES.COD", "Country of destination", "UX2", "" },
			{ "TPT.TOD.COD", "Delivery terms", "UX3", "" }, { "TPT.TOD.PLC", "Delivery place", "X35", "" },
			{ "IDE.MAN", "Manifest", "X35", "" }, { "WHS.COD", "Warehouse code", "UX17", "" },
			{ "PTY.NBR.ITM", "Total items", "N5", "R" },
			{ "PTY.NBR.PCK", "Total packages", "N7", "R" }, { "PTY.FRM.TOT", "Forms", "N5", "R" },
			{ "IDE.REG.SER", "Registration serial", "U1", "R" }, { "IDE.REG.NBR", "Registration number", "N11", "R" },
			{ "IDE.REG.DAT", "Registration Date", "X10", "R" }, { "IDE.AST.SER", "Assessment Serial", "U1", "R" },
			{ "IDE.AST.NBR", "Assessment Number", "N11", "R" }, { "IDE.AST.DAT", "Assessment Date", "X10", "R" },
			{ "PTY.COL.DSC", "Lane", "X35", "R" } };

	private final transient ElfField[] header = new ElfField[HEADER.length];

	public VP_Gsg() {
		// The second value is the bottom of the header grid plus 20. With 27 entries, (27 + 2) / 3
		// gives 9 rows, so it is 40 + 9 * 28 + 20 = 312.
		super(1, 40 + ((HEADER.length + 2) / 3) * 28 + 20);
		for (int j = 0; j < HEADER.length; j++)
			header[j] = elfFieldPool.getElfField();
		initVisualControlsI18n();
	}

	public void initVisualControls() {
		addTitleStripe(0, 0, 890, 25, lng("SAD") + " - " + lng("General segment"));
		for (int j = 0; j < HEADER.length; j++) {
			int x = 20 + (j % 3) * 290, y = 40 + (j / 3) * 28;
			add(x, y, 120, 20, lng(HEADER[j][1]));
			add(x + 125, y, 150, 20, header[j], lng(HEADER[j][1]));
		}
		// The item's controls are added after the header grid.
		initItemControls();
	}

	public void initFacets() {
		Document sad = getDocument();
		for (int j = 0; j < HEADER.length; j++) {
			DataField d = (DataField) sad.ds("normal").findData(HEADER[j][0]);
			// IDE.REG.DAT and IDE.AST.DAT get a date facet; their X10 format in HEADER is not
			// used.
			if (HEADER[j][0].endsWith(".DAT"))
				addFacetDate(header[j], d, "Date");
			else
				addFacetText(header[j], d, HEADER[j][2]);
			// Every other field stays editable.
			header[j].setEnabled(!"R".equals(HEADER[j][3]));
		}
		super.initFacets();
	}

	/** Binds the page again, so that it shows what an operation gave the declaration. */
	public void refresh() {
		// Facets are removed first, so reinit does not bind the same fields twice.
		removeAllFacets();
		reinit();
	}
}
