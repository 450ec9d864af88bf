/*
 * Builds one valuation-note page of a declaration form. It binds input fields to the declaration's
 * general valuation segment "VGS" and to the "VIT" valuation segment of each item shown on the
 * page, then places them on screen. The constructor's init() allocates one set of per-item fields
 * for each item slot and builds the labels. initFacets binds fields to data, initRules locks the
 * read-only ones, and initVisualControls lays out the page; on page 1 each also handles the
 * general segment. Items arrive through connectNewDocument, which keeps subDocuments sorted, and
 * that list drives which item each slot shows. saveDesktop and loadDesktop persist the page's
 * shape and must write and read in the same order.
 */
package un.broker.asysad.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.JLabel;

import so.i18n.IntlObj;
import so.kernel.client.elf.ElfField;
import so.kernel.core.Data;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.SubDocument;
import so.kernel.core.interfaces.DocumentInterface;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopOutputStream;

import un.adtcommons.client.visual.AWVisualTemplate;
import un.adtcommons.client.visual.DHMMapManager;
import un.broker.asysad.DS_Itm;
import un.broker.asysad.DS_Sup;
import un.broker.asysad.D_asysad;
import un.broker.asysad.sadUtil;
import un.globalConfig.util.GlobalConfigUtilities;

/**
 * Page 1 holds the general segment and then the item blocks below it; later pages hold item blocks
 * only. Each item block is 525 pixels tall.
 */
public class VP_ValItm extends AWVisualTemplate {

    private static final long serialVersionUID = 1L;

    /**
     * Looks up the translated text for key s in the "un.asybrk" message group. All labels and
     * tooltips on this page go through it.
     */
    private static String lng(String s) {return IntlObj.createMessage("un.asybrk",s);}
    
	/**
	 * General-segment fields, one of each, taken from the shared field pool when the page is
	 * built. They are bound only when initFacetsG runs (page 1), and pageFocused disables them on
	 * one-item pages shown after visible page 1.
	 */
	private transient ElfField Fcx_Vgs_Wrk = elfFieldPool.getElfField();
	private transient ElfField Fld_Vgs_Inv_Amt_Fcx = elfFieldPool.getElfField();
	private transient ElfField Fld_Vgs_Efr_Amt_Fcx = elfFieldPool.getElfField();
	private transient ElfField Fld_Vgs_Ifr_Amt_Fcx = elfFieldPool.getElfField();
	private transient ElfField Fld_Vgs_Ins_Amt_Fcx = elfFieldPool.getElfField();
	private transient ElfField Fld_Vgs_Otc_Amt_Fcx = elfFieldPool.getElfField();
	private transient ElfField Fld_Vgs_Ded_Amt_Fcx = elfFieldPool.getElfField();
	private transient ElfField Fcx_Vgs_Inv_Cur_Cod = elfFieldPool.getElfField();
	private transient ElfField Fcx_Vgs_Efr_Cur_Cod = elfFieldPool.getElfField();
	private transient ElfField Fcx_Vgs_Ifr_Cur_Cod = elfFieldPool.getElfField();
	private transient ElfField Fcx_Vgs_Ins_Cur_Cod = elfFieldPool.getElfField();
	private transient ElfField Fcx_Vgs_Otc_Cur_Cod = elfFieldPool.getElfField();
	private transient ElfField Fcx_Vgs_Ded_Cur_Cod = elfFieldPool.getElfField();
	private transient ElfField Fld_Vgs_Inv_Cur_Rat = elfFieldPool.getElfField();
	private transient ElfField Fld_Vgs_Efr_Cur_Rat = elfFieldPool.getElfField();
	private transient ElfField Fld_Vgs_Ifr_Cur_Rat = elfFieldPool.getElfField();
	private transient ElfField Fld_Vgs_Ins_Cur_Rat = elfFieldPool.getElfField();
	private transient ElfField Fld_Vgs_Otc_Cur_Rat = elfFieldPool.getElfField();
	private transient ElfField Fld_Vgs_Ded_Cur_Rat = elfFieldPool.getElfField();
	private transient ElfField Fld_Vgs_Inv_Amt_Nmu = elfFieldPool.getElfField();
	private transient ElfField Fld_Vgs_Efr_Amt_Nmu = elfFieldPool.getElfField();
	private transient ElfField Fld_Vgs_Ifr_Amt_Nmu = elfFieldPool.getElfField();
	private transient ElfField Fld_Vgs_Ins_Amt_Nmu = elfFieldPool.getElfField();
	private transient ElfField Fld_Vgs_Otc_Amt_Nmu = elfFieldPool.getElfField();
	private transient ElfField Fld_Vgs_Ded_Amt_Nmu = elfFieldPool.getElfField();
	private transient ElfField Fld_Vgs_Cst = elfFieldPool.getElfField();
	private transient ElfField Fld_Vgs_Cif = elfFieldPool.getElfField();
	private transient ElfField Fld_Vgs_Wgt_Grs = elfFieldPool.getElfField();
	private transient ElfField Fld_Vgs_Tod_Cod = elfFieldPool.getElfField();
	private transient ElfField Fld_Vgs_Tod_Plc = elfFieldPool.getElfField();
	/**
	 * Read-only display of the declaration's national currency code. It is bound to VGS/DCU as a
	 * label and shown beside the "Amount in" heading.
	 */
	private transient ElfField Fld_Nat_Cur_CodG = elfFieldPool.getElfField();

	/**
	 * Per-item field arrays. Each has one slot per item on the page: 1 on a one-item page,
	 * otherwise DS_Itm.getNbrOfItemsInPage(). init() allocates the arrays and initFields fills
	 * them, so slot i of every array belongs to the same item block.
	 */
	private transient ElfField[] Fld_Vit_Itm_nbr;

	private transient ElfField[] Fld_Vit_Inv_Amt_Fcx;
	private transient ElfField[] Fcx_Vit_Inv_Cur_Cod;
	private transient ElfField[] Fld_Vit_Inv_Cur_Rat;
	private transient ElfField[] Fld_Vit_Inv_Amt_Nmu;
	private transient ElfField[] Fld_Vit_Efr_Amt_Fcx;
	private transient ElfField[] Fcx_Vit_Efr_Cur_Cod;
	private transient ElfField[] Fld_Vit_Efr_Cur_Rat;
	private transient ElfField[] Fld_Vit_Efr_Amt_Nmu;
	private transient ElfField[] Fld_Vit_Ifr_Amt_Fcx;
	private transient ElfField[] Fcx_Vit_Ifr_Cur_Cod;
	private transient ElfField[] Fld_Vit_Ifr_Cur_Rat;
	private transient ElfField[] Fld_Vit_Ifr_Amt_Nmu;
	private transient ElfField[] Fld_Vit_Ins_Amt_Fcx;
	private transient ElfField[] Fcx_Vit_Ins_Cur_Cod;
	private transient ElfField[] Fld_Vit_Ins_Cur_Rat;
	private transient ElfField[] Fld_Vit_Ins_Amt_Nmu;
	private transient ElfField[] Fld_Vit_Otc_Amt_Fcx;
	private transient ElfField[] Fcx_Vit_Otc_Cur_Cod;
	private transient ElfField[] Fld_Vit_Otc_Cur_Rat;
	private transient ElfField[] Fld_Vit_Otc_Amt_Nmu;
	private transient ElfField[] Fld_Vit_Ded_Amt_Fcx;
	private transient ElfField[] Fcx_Vit_Ded_Cur_Cod;
	private transient ElfField[] Fld_Vit_Ded_Cur_Rat;
	private transient ElfField[] Fld_Vit_Ded_Amt_Nmu;
	private transient ElfField[] Fld_Vit_Cst;
	private transient ElfField[] Fld_Vit_Tod_Cod;
	private transient ElfField[] Fld_Vit_Tod_Plc;
	private transient ElfField[] Fld_Vit_Cif;
	private transient ElfField[] Fld_Vit_Stv;
	/**
	 * Supplementary-unit fields. "Su1" is bound to entry 2 of the item's TAR/SUP list and "Su2" to
	 * entry 3, as set up in initFacets.
	 */
	private transient ElfField[] Fcx_Vit_Su1_Cod;
	private transient ElfField[] Fcx_Vit_Su1_Nam;
	private transient ElfField[] Fld_Vit_Su1_Qty;
	private transient ElfField[] Fcx_Vit_Su2_Cod;
	private transient ElfField[] Fcx_Vit_Su2_Nam;
	private transient ElfField[] Fld_Vit_Su2_Qty;
	private transient ElfField[] Fld_Vit_Mkt_Rat;
	private transient ElfField[] Fld_Vit_Mkt_Cur_Cod;
	private transient ElfField[] Fld_Vit_Mkt_Bas_Dsc;
	private transient ElfField[] Fld_Vit_Mkt_Bas_Amt;
	private transient ElfField[] Fld_Vit_Mkt_Amt_Nmu;
	/**
	 * Item VIN amount field and its label. setVisibleBlackBook shows or hides both together, and
	 * initRules hides them by default.
	 */
	private transient ElfField[] Fld_Srp_Vin;
	private transient JLabel[] Lab_vin;
	/**
	 * Computed once per instance. Only the exact value "Y" turns it on, so "y" leaves the
	 * invoice-unit row unbound and not laid out.
	 */
	boolean calculateSupQty = "Y".equals(GlobalConfigUtilities.getProperty("Client.AW.asysad.SupplementaryValueCalculation.enabled"));	
	/**
	 * Invoice-unit fields under the item's TAR/IVU segment. They are bound and placed only when
	 * calculateSupQty is true.
	 */
	private transient ElfField[] Fld_Ivu_Unt_Qty;
	private transient ElfField[] Fcx_Ivu_Unt_Cod;
	private transient ElfField[] Fld_Ivu_Unt_Nbr;
	private transient ElfField[] Fcx_Ivu_Uvl_Cod;
	private transient ElfField[] Fld_Ivu_Uvl_Vlq;
	private transient ElfField[] Fld_Ivu_Sup_Nbr;
	private transient ElfField[] Fld_Nat_Cur_Cod;
	private String[] value;
	
	/**
	 * True when the page shows a single item. This makes every per-item array length 1 and selects
	 * the 550-pixel height for pages after the first.
	 */
	private boolean isOneItemPage = false;
	/**
	 * One-based page index. Only page 1 binds and lays out the general segment and shifts the item
	 * blocks down by 525 pixels.
	 */
	private int pageNumber;
	/**
	 * Item sub-documents attached to this page, kept sorted by itemComparator. initFacets maps
	 * list position i to item slot i. It is written and read by saveDesktop and loadDesktop.
	 */
	private transient List<KNumberedSubDocument> subDocuments = null;
	private transient ItemComparator itemComparator = null;
	/**
	 * Read from configuration in init(). When true, slot 0 shows the first attached sub-document
	 * instead of the page's attached data set.
	 */
	private boolean is3ItemsPage = false;

	/**
	 * Builds a 900x600 page without calling init(). The item arrays, comparator and item list stay
	 * null until loadDesktop runs init().
	 */
	public VP_ValItm() {
		super("asybrk.SAD",900,600);
	}

	/**
	 * Builds a page for the given layout. The height is 550 only for a one-item page beyond page
	 * 1; otherwise it is 1000. For example, (true, 1) gives 1000 and (true, 2) gives 550. The
	 * constructor creates an empty item list and then runs init().
	 */
	public VP_ValItm(boolean isOneItemPage, int pageNumber) {
		super("asybrk.SAD",890,(isOneItemPage?(pageNumber>1?550:1000):1000));
		this.isOneItemPage = isOneItemPage;
		this.pageNumber = pageNumber;
		subDocuments = new ArrayList<KNumberedSubDocument>();
		init();
	}

	/**
	 * Records each newly connected item and re-sorts the whole list before the base class connects
	 * it. This way slot order already matches the comparator when facets are bound.
	 */
	@Override
	public void connectNewDocument(DocumentInterface newDocument) {
		subDocuments.add((KNumberedSubDocument) newDocument);
		Collections.sort(subDocuments, itemComparator);
		super.connectNewDocument(newDocument);
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	/**
	 * Removes the item from subDocuments after the base class has disconnected it, so later passes
	 * in initFacets and pageFocused no longer map a slot to it.
	 */
	@Override
	public synchronized void disconnectSubDocument(
			DocumentInterface attachedSubDocument) {
		super.disconnectSubDocument(attachedSubDocument);
		subDocuments.remove(attachedSubDocument);
	}

	/**
	 * Binds the general-segment fields to the declaration's VGS data. The language comes from the
	 * visual document's locale and falls back to the component locale. That language chooses which
	 * description column the currency lookups show.
	 */
	public void initFacetsG() {

		D_asysad sad=(D_asysad) getDocument();
		VD_asysad vd=(VD_asysad)getVisualDocument();
		String lng = vd.locale==null?getLocale().getLanguage():vd.locale;
		// Element 1 of the result is the column suffix used below. For example, a suffix of "2"
		// gives "CUR_COD [UN3] * 35; CUR_DSC2 [X35] 220".
		Object[] altri = sadUtil.getLngIndexes(sad, lng); 
		int idx = ((Integer)altri[0]).intValue();
		String index_ = (String)altri[1];

		DataSet segment = ds("VGS");
		addFacetLabel(Fld_Nat_Cur_CodG, segment.de("DCU"));
		Fld_Nat_Cur_CodG.setEnabled(false);
		
		//		Invoice
		DataSet sub = segment.ds("INV");
		DataSet subsub = sub.ds("AMT");
		DataSet subsubsub = sub.ds("CUR");
		// Invoice Amount in FCX
		addFacetBigDecimal(Fld_Vgs_Inv_Amt_Fcx, subsub.de("FCX"),"OthCurVal");
		// Invoice Currency Code
		String restricted = "CUR_COD [UN3] * 35; CUR_DSC" + index_ + " [X35] 220";
		// Suffixes "4" and "5" replace the single description column with two or three columns:
		// CUR_DSC, CUR_DSC2 and, for "5", CUR_DSC3.
		if ("4".equals(index_)) restricted = "CUR_COD [UN3] * 35; CUR_DSC [X35] 220; CUR_DSC2 [X35] 220";
		if ("5".equals(index_)) restricted = "CUR_COD [UN3] * 35; CUR_DSC [X35] 220; CUR_DSC2 [X35] 220; CUR_DSC3 [X35] 220";
		// The same currency-table model (column 0) and column spec serve all six currency-code
		// fields of the general segment. Only the bound data element changes per cost line.
		addFacetHistorize(Fcx_Vgs_Inv_Cur_Cod, subsubsub.de("COD"),DHMMapManager.getModel(sad,"UN_CUR_TAB",0),restricted);
		// Invoice Exchange Rate
		addFacetNumeric(Fld_Vgs_Inv_Cur_Rat, subsubsub.de("RAT"), "RAT");
		// Invoice Amount in NMU
		addFacetBigDecimal(Fld_Vgs_Inv_Amt_Nmu, subsub.de("NMU"), "NMU");
		
		//	External Freight
		sub = segment.ds("EFR");
		// External freight follows the same AMT/FCX, CUR/COD, CUR/RAT and AMT/NMU layout as the
		// invoice. Its foreign amount is bound with addFacetNumeric, while the invoice amount
		// above uses addFacetBigDecimal.
		subsub = sub.ds("AMT");
		subsubsub = sub.ds("CUR");
		// External Freight Amount in FCX
		addFacetNumeric(Fld_Vgs_Efr_Amt_Fcx, subsub.de("FCX"),"OthCurVal");
		// External Freight Currency Code
		addFacetHistorize(Fcx_Vgs_Efr_Cur_Cod, subsubsub.de("COD"),DHMMapManager.getModel(sad,"UN_CUR_TAB",0),restricted);
		// External Freight Exchange Rate
		addFacetNumeric(Fld_Vgs_Efr_Cur_Rat, subsubsub.de("RAT"), "RAT");
		// External Freight Amount in NMU
		addFacetNumeric(Fld_Vgs_Efr_Amt_Nmu, subsub.de("NMU"), "NMU");
		
		//	Internal Freight
		sub = segment.ds("IFR");
		subsub = sub.ds("AMT");
		subsubsub = sub.ds("CUR");
		// Internal Freight Amount in FCX
		addFacetNumeric(Fld_Vgs_Ifr_Amt_Fcx, subsub.de("FCX"),"OthCurVal");
		// Internal Freight Currency Code
		addFacetHistorize(Fcx_Vgs_Ifr_Cur_Cod, subsubsub.de("COD"),DHMMapManager.getModel(sad,"UN_CUR_TAB",0),restricted);
		// Internal Freight Exchange Rate
		addFacetNumeric(Fld_Vgs_Ifr_Cur_Rat, subsubsub.de("RAT"), "RAT");
		// Internal Freight Amount in NMU
		addFacetNumeric(Fld_Vgs_Ifr_Amt_Nmu, subsub.de("NMU"), "NMU");
		
		//	Insurance
		sub = segment.ds("INS");
		subsub = sub.ds("AMT");
		subsubsub = sub.ds("CUR");
		// Insurance Amount in FCX
		addFacetNumeric(Fld_Vgs_Ins_Amt_Fcx, subsub.de("FCX"),"OthCurVal");
		// Insurance Currency Code
		addFacetHistorize(Fcx_Vgs_Ins_Cur_Cod, subsubsub.de("COD"),DHMMapManager.getModel(sad,"UN_CUR_TAB",0),restricted);
		// Insurance Exchange Rate
		addFacetNumeric(Fld_Vgs_Ins_Cur_Rat, subsubsub.de("RAT"), "RAT");
		// Insurance Amount in NMU
		addFacetNumeric(Fld_Vgs_Ins_Amt_Nmu, subsub.de("NMU"), "NMU");
		
		//	Other Costs
		sub = segment.ds("OTC");
		subsub = sub.ds("AMT");
		subsubsub = sub.ds("CUR");
		// Other Costs Amount in FCX
		addFacetNumeric(Fld_Vgs_Otc_Amt_Fcx, subsub.de("FCX"),"OthCurVal");
		// Other Costs Currency Code
		addFacetHistorize(Fcx_Vgs_Otc_Cur_Cod, subsubsub.de("COD"),DHMMapManager.getModel(sad,"UN_CUR_TAB",0),restricted);
		// Other Costs Exchange Rate
		addFacetNumeric(Fld_Vgs_Otc_Cur_Rat, subsubsub.de("RAT"), "RAT");
		// Other Costs Amount in NMU
		addFacetNumeric(Fld_Vgs_Otc_Amt_Nmu, subsub.de("NMU"), "NMU");
		
		//	Deductions
		sub = segment.ds("DED");
		subsub = sub.ds("AMT");
		subsubsub = sub.ds("CUR");
		// Deductions Amount in FCX
		addFacetNumeric(Fld_Vgs_Ded_Amt_Fcx, subsub.de("FCX"),"OthCurVal");
		// Deductions Currency Code
		addFacetHistorize(Fcx_Vgs_Ded_Cur_Cod, subsubsub.de("COD"),DHMMapManager.getModel(sad,"UN_CUR_TAB",0),restricted);
		// Deductions Exchange Rate
		addFacetNumeric(Fld_Vgs_Ded_Cur_Rat, subsubsub.de("RAT"), "RAT");
		// Deductions Amount in NMU
		addFacetNumeric(Fld_Vgs_Ded_Amt_Nmu, subsub.de("NMU"), "NMU");
		
		// Gross Mass
		sub = segment.ds("WGT");
		// Gross mass sits at VGS/WGT/GRS with the "WGT" format, not a monetary one.
		addFacetNumeric(Fld_Vgs_Wgt_Grs, sub.de("GRS"), "WGT");
		
		// Costs
		addFacetNumeric(Fld_Vgs_Cst, segment.de("CST"), "NMU");

		// Delivery Terms
		DataSet deliveryTerms = sad.ds("TPT");
		// Delivery terms are read from the declaration's TPT/TOD segment, not from VGS. The code
		// uses the delivery-terms table model, and its display spec also carries the language
		// suffix.
		deliveryTerms = deliveryTerms.ds("TOD");
		addFacetHistorize(Fld_Vgs_Tod_Cod, deliveryTerms.de("COD"),DHMMapManager.getModel(sad,"UN_TOD_TAB",0),"TOD_CODNAM"+ index_);
		addFacetText(Fld_Vgs_Tod_Plc, deliveryTerms.de("PLC"), "X35");
		
		// CIF Value
		addFacetNumeric(Fld_Vgs_Cif, segment.de("CIF"), "NMU");
		
		// Working Mode
		addFacetChoice(Fcx_Vgs_Wrk, segment.de("WRK"), sad.vgs_wrk);

	}

	/**
	 * Binds the fields of each item slot to that item's data. On page 1 it first binds the general
	 * segment. The slot count is capped by the number of attached items, so unused slots stay
	 * unbound.
	 */
	public void initFacets() {

		if (pageNumber == 1)
			initFacetsG();

		D_asysad sad=(D_asysad) getDocument();
		VD_asysad vd=(VD_asysad)getVisualDocument();
		String lng = vd.locale==null?getLocale().getLanguage():vd.locale;
		// The language-index lookup is repeated here because each item's currency and unit lookups
		// need the same column suffix as the general segment.
		Object[] altri = sadUtil.getLngIndexes(sad, lng); 
		int idx = ((Integer)altri[0]).intValue();
		String index_ = (String)altri[1];

		sad.ds("ITM");
		Data it;

		// For example, with 3 slots per page but only 2 attached items, the cap below reduces the
		// loop to 2, so subDocuments.get(i) never runs past the list.
		int nbrOfItems = isOneItemPage ? 1 : DS_Itm.getNbrOfItemsInPage();
		
		if (nbrOfItems > subDocuments.size())
			nbrOfItems = subDocuments.size();

		for (int i = 0; i < nbrOfItems; i++) {
			DataSet currItm = null;
			// Slot 0 normally shows the data set attached to the page itself. In 3-items-per-page
			// mode it takes the first sorted sub-document like the other slots.
			if (i == 0)
				if (is3ItemsPage)
					currItm = subDocuments.get(i);
				else
					currItm = getAttachedDataSet();
			else
				currItm = subDocuments.get(i);
				
			// Item Number
			it = currItm;
			// RNK is the item's rank, shown as its item number. initRules disables this field.
			addFacetNumeric(Fld_Vit_Itm_nbr[i], it.de("RNK"), "Itm_Nbr");

			// Every item facet below is bound under the item's VIT segment unless another path is
			// given.
			DataSet segment = currItm.ds("VIT");
			addFacetLabel(Fld_Nat_Cur_Cod[i], segment.de("DCU"));
			Fld_Nat_Cur_Cod[i].setEnabled(false);

			// Invoice
			DataSet sub = segment.ds("INV");
			DataSet subsub = sub.ds("AMT");
			DataSet subsubsub = sub.ds("CUR");
			// Invoice Amount in FCX
			addFacetNumeric(Fld_Vit_Inv_Amt_Fcx[i], subsub.de("FCX"),"OthCurVal");
			// Invoice Currency Code
			String restricted = "CUR_COD [UN3] * 35; CUR_DSC" + index_ + " [X35] 220";
			// Two unit-of-measure specs for the supplementary-unit lookups. restricted2 puts the
			// asterisk on the code column and is used for the code field; restricted3 puts it on
			// the description column and is used for the name field.
			String restricted2 = "UOM_COD [UN3] * 35; UOM_DSC" + index_ + " [X35] " + 200;
			String restricted3 = "UOM_COD [UN3] 35; UOM_DSC" + index_ + " [X35] * 200";
			// Suffixes "4" and "5" widen all three specs to two or three description columns. This
			// matches the rule used in initFacetsG.
			if ("4".equals(index_)) {
				restricted = "CUR_COD [UN3] * 35; CUR_DSC [X35] 220; CUR_DSC2 [X35] 220";
				restricted2 = "UOM_COD [UN3] * 35; UOM_DSC [X35] " + 200 + "; UOM_DSC2 [X35] " + 200;
				restricted3 = "UOM_COD [UN3] 35; UOM_DSC [X35] * 200; UOM_DSC2 [X35] "	+ 200;
			}
			if ("5".equals(index_)) {
				restricted = "CUR_COD [UN3] * 35; CUR_DSC [X35] 220; CUR_DSC2 [X35] 220; CUR_DSC3 [X35] 220";
				restricted2 = "UOM_COD [UN3] * 35; UOM_DSC [X35] " + 200 + "; UOM_DSC2 [X35] " + 200 + "; UOM_DSC3 [X35] "	+ 200;
				restricted3 = "UOM_COD [UN3] 35; UOM_DSC [X35] * 200; UOM_DSC2 [X35] "	+ 200 + "; UOM_DSC3 [X35] " + 200;
			}
			// The six currency-code fields of an item share one spec, computed above from the
			// language suffix.
			addFacetHistorize(Fcx_Vit_Inv_Cur_Cod[i], subsubsub.de("COD"),DHMMapManager.getModel(sad,"UN_CUR_TAB",0),restricted);
			// Invoice Exchange Rate
			addFacetNumeric(Fld_Vit_Inv_Cur_Rat[i], subsubsub.de("RAT"), "RAT");
			// Invoice Amount in NMU
			addFacetNumeric(Fld_Vit_Inv_Amt_Nmu[i], subsub.de("NMU"), "NMU");

			// External Freight
			sub = segment.ds("EFR");
			subsub = sub.ds("AMT");
			subsubsub = sub.ds("CUR");
			// External Freight Amount in FCX
			addFacetNumeric(Fld_Vit_Efr_Amt_Fcx[i], subsub.de("FCX"),"OthCurVal");
			// External Freight Currency Code
			addFacetHistorize(Fcx_Vit_Efr_Cur_Cod[i], subsubsub.de("COD"),DHMMapManager.getModel(sad,"UN_CUR_TAB",0),restricted);
			// External Freight Exchange Rate
			addFacetNumeric(Fld_Vit_Efr_Cur_Rat[i], subsubsub.de("RAT"), "RAT");
			// External Freight Amount in NMU
			addFacetNumeric(Fld_Vit_Efr_Amt_Nmu[i], subsub.de("NMU"), "NMU");

			// Internal Freight
			sub = segment.ds("IFR");
			subsub = sub.ds("AMT");
			subsubsub = sub.ds("CUR");
			// Internal Freight Amount in FCX
			addFacetNumeric(Fld_Vit_Ifr_Amt_Fcx[i], subsub.de("FCX"),"OthCurVal");
			// Internal Freight Currency Code
			addFacetHistorize(Fcx_Vit_Ifr_Cur_Cod[i], subsubsub.de("COD"),DHMMapManager.getModel(sad,"UN_CUR_TAB",0),restricted);
			// Internal Freight Exchange Rate
			addFacetNumeric(Fld_Vit_Ifr_Cur_Rat[i], subsubsub.de("RAT"), "RAT");
			// Internal Freight Amount in NMU
			addFacetNumeric(Fld_Vit_Ifr_Amt_Nmu[i], subsub.de("NMU"), "NMU");

			// Insurance
			sub = segment.ds("INS");
			subsub = sub.ds("AMT");
			subsubsub = sub.ds("CUR");
			// Insurance Amount in FCX
			addFacetNumeric(Fld_Vit_Ins_Amt_Fcx[i], subsub.de("FCX"),"OthCurVal");
			// Insurance Currency Code
			addFacetHistorize(Fcx_Vit_Ins_Cur_Cod[i], subsubsub.de("COD"),DHMMapManager.getModel(sad,"UN_CUR_TAB",0),restricted);
			// Insurance Exchange Rate
			addFacetNumeric(Fld_Vit_Ins_Cur_Rat[i], subsubsub.de("RAT"), "RAT");
			// Insurance Amount in NMU
			addFacetNumeric(Fld_Vit_Ins_Amt_Nmu[i], subsub.de("NMU"), "NMU");

			// Other Costs
			sub = segment.ds("OTC");
			subsub = sub.ds("AMT");
			subsubsub = sub.ds("CUR");
			// Other Costs Amount in FCX
			addFacetNumeric(Fld_Vit_Otc_Amt_Fcx[i], subsub.de("FCX"),"OthCurVal");
			// Other Costs Currency Code
			addFacetHistorize(Fcx_Vit_Otc_Cur_Cod[i], subsubsub.de("COD"),DHMMapManager.getModel(sad,"UN_CUR_TAB",0),restricted);
			// Other Costs Exchange Rate
			addFacetNumeric(Fld_Vit_Otc_Cur_Rat[i], subsubsub.de("RAT"), "RAT");
			// Other Costs Amount in NMU
			addFacetNumeric(Fld_Vit_Otc_Amt_Nmu[i], subsub.de("NMU"), "NMU");

			// Deductions
			sub = segment.ds("DED");
			subsub = sub.ds("AMT");
			subsubsub = sub.ds("CUR");
			// Deductions Amount in FCX
			addFacetNumeric(Fld_Vit_Ded_Amt_Fcx[i], subsub.de("FCX"),"OthCurVal");
			// Deductions Currency Code
			addFacetHistorize(Fcx_Vit_Ded_Cur_Cod[i], subsubsub.de("COD"),DHMMapManager.getModel(sad,"UN_CUR_TAB",0),restricted);
			// Deductions Exchange Rate
			addFacetNumeric(Fld_Vit_Ded_Cur_Rat[i], subsubsub.de("RAT"), "RAT");
			// Deductions Amount in NMU
			addFacetNumeric(Fld_Vit_Ded_Amt_Nmu[i], subsub.de("NMU"), "NMU");

			// Costs
			addFacetNumeric(Fld_Vit_Cst[i], segment.de("CST"), "NMU");
			
			// The VIN amount comes from the item's BLK segment, not VIT. It is bound even while
			// setVisibleBlackBook keeps it hidden.
			addFacetNumeric(Fld_Srp_Vin[i], currItm.ds("BLK").de("SRP"), "NMU");

			// Delivery Terms
			DataSet deliveryTerms = sad.ds("TPT");
			// An item's delivery-term fields are bound to the declaration's TPT/TOD elements as
			// plain text (code as X3), not to the item's own TPT/TOD. pageFocused copies the
			// declaration values into each item separately.
			deliveryTerms = deliveryTerms.ds("TOD");
			addFacetText(Fld_Vit_Tod_Cod[i], deliveryTerms.de("COD"), "X3");
			addFacetText(Fld_Vit_Tod_Plc[i], deliveryTerms.de("PLC"), "X35");

			// CIF Value
			addFacetNumeric(Fld_Vit_Cif[i], segment.de("CIF"), "NMU");
			
			// Itm-stv
			addFacetNumeric(Fld_Vit_Stv[i], segment.de("STV"), "NMU");

			// Supplementary Values
			ElfField[] currFld1 = { null, null, null };
			ElfField[] currFld2 = { null, null, null };
			int[] idxs = { 2, 3 };
			DataSet tar = currItm.ds("TAR");
			// The cast to KNumberedSubDataSet is needed to address SUP entries by number through
			// at().
			KNumberedSubDataSet sds = (KNumberedSubDataSet) tar.ds("SUP");
			DS_Sup sup = null;
			for (int j = 0; j < idxs.length; j++) {
				// Each numbered entry is cast to DS_Sup before its COD, NAM and QTY elements are
				// bound.
				sup = (DS_Sup) sds.at(idxs[j]);
				currFld1[j] = null;
				currFld2[j] = null;
				if (idxs[j] == 2) {
					currFld1[j] = Fcx_Vit_Su1_Cod[i];
					currFld2[j] = Fcx_Vit_Su1_Nam[i];
				} else if (idxs[j] == 3) {
					currFld1[j] = Fcx_Vit_Su2_Cod[i];
					currFld2[j] = Fcx_Vit_Su2_Nam[i];
				}
				// The code field uses column 0 of the unit-of-measure table and the name field
				// uses column 1. Both are bound to the same entry, so choosing one fills the
				// other.
				addFacetHistorize(currFld1[j], sup.de("COD"),DHMMapManager.getModel(sad,"UN_UOM_TAB",0),restricted2);
				addFacetHistorize(currFld2[j], sup.de("NAM"),DHMMapManager.getModel(sad,"UN_UOM_TAB",1),restricted3);
				// The quantity goes to the Su1 or Su2 quantity field according to the entry
				// number, using the "SUP" format.
				if (idxs[j] == 2)
					addFacetNumeric(Fld_Vit_Su1_Qty[i], sup.de("QTY"), "SUP");
				else if (idxs[j] == 3)
					addFacetNumeric(Fld_Vit_Su2_Qty[i], sup.de("QTY"), "SUP");
			}
			
			// Quantita supplementari
			
			if (calculateSupQty) {
				// The invoice-unit and unit-volume lookups use fixed column specs with no language
				// suffix. They bind under the item's TAR/IVU segment.
				String fcxWithLookup = "UNT_COD [X10] * 35; UNT_DSC [X35] 100;";
				String restricted4 = "UVL_COD [X10] * 35; UVL_VLQ [X35] 100;";
				DataSet tarIvu = tar.ds("IVU");
				addFacetNumeric(Fld_Ivu_Unt_Qty[i], tarIvu.ds("UNT").de("QTY"), "NMU");
				addFacetHistorize(Fcx_Ivu_Unt_Cod[i], tarIvu.ds("UNT").de("COD"),DHMMapManager.getModel(sad,"UN_UNT_TAB",0), fcxWithLookup);
				addFacetNumeric(Fld_Ivu_Unt_Nbr[i], tarIvu.ds("UNT").de("NBR"), "NMU");
				addFacetHistorize(Fcx_Ivu_Uvl_Cod[i], tarIvu.ds("UVL").de("COD"),DHMMapManager.getModel(sad,"UN_UVL_TAB",0), restricted4);				
				addFacetNumeric(Fld_Ivu_Uvl_Vlq[i], tarIvu.ds("UVL").de("VLQ"), "NMU");
				// The unit-count field is bound with the "INT" format, while the other quantities
				// here use "NMU".
				addFacetNumeric(Fld_Ivu_Sup_Nbr[i], tarIvu.ds("SUP").de("NBR"), "INT");
			}
			
			
			// Market Value
			DataSet market = segment.ds("MKT");
			addFacetNumeric(Fld_Vit_Mkt_Rat[i], market.de("RAT"), "OthCurVal");
			addFacetText(Fld_Vit_Mkt_Cur_Cod[i], market.de("CUR"), "X17");
			DataSet bse = market.ds("BSE");
			addFacetText(Fld_Vit_Mkt_Bas_Dsc[i], bse.de("DSC"), "X35");
			addFacetNumeric(Fld_Vit_Mkt_Bas_Amt[i], bse.de("AMT"), "NMU");
			addFacetNumeric(Fld_Vit_Mkt_Amt_Nmu[i], market.de("AMT"), "NMU");

		}
	}

	/**
	 * Disables the item fields users must not edit and then hides the VIN field and label. It
	 * loops over every slot, not just the bound ones; this works because init() created fields for
	 * all slots.
	 */
	public void initRules() {

		int nbrOfItems = isOneItemPage ? 1 : DS_Itm.getNbrOfItemsInPage();

		for (int i = 0; i < nbrOfItems; i++) {
			Fld_Vit_Itm_nbr[i].setEnabled(false);
			Fld_Vit_Tod_Cod[i].setEnabled(false);
			Fld_Vit_Tod_Plc[i].setEnabled(false);
			Fcx_Vit_Su1_Cod[i].setEnabled(false);
			Fcx_Vit_Su1_Nam[i].setEnabled(false);
			Fcx_Vit_Su2_Cod[i].setEnabled(false);
			Fcx_Vit_Su2_Nam[i].setEnabled(false);
			Fld_Srp_Vin[i].setEnabled(false);
			Fld_Ivu_Unt_Qty[i].setEnabled(false);
			Fld_Ivu_Uvl_Vlq[i].setEnabled(false);
		}

		// Sets the default state of the VIN field and label: hidden.
		setVisibleBlackBook(false);
	}

	/**
	 * Lays out the general segment at the top of page 1. Cost lines are 30 pixels apart from y=135
	 * (invoice) to y=285 (deductions). Columns run: amount at x=240, currency code at x=432, rate
	 * at x=530 and national amount at x=700.
	 */
	public void initVisualControlsG() {
        
		// The offset is 0 and is added to x coordinates, so it does not move anything.
		Integer y = 0;

		// The title stripe spans the full 890-pixel width at the top. The working-mode label and
		// field sit on the row below it.
		addTitleStripeAndFlag(0,0,890,25,lng("SAD")+" - "+lng("Valuation Note - General segment"));
        add(20+y,50,90, 18, lng("Working mode"));

        // The bordered box from y=80 to y=480 frames all general-segment content. It ends before
        // y=525, where the first item block begins on page 1.
        addTitledBorder(10, 80, 880, 400, "");
		add(240+y, 90, 100, 24, lng("Amount"));
		add(432+y, 90, 60, 24, lng("FCX code"));
		add(530+y, 90, 100, 24, lng("Exchange rate"));
		add(700+y, 90, 141, 24, lng("Amount in"));
		add(20+y, 135, 210, 24, lng("Invoice value ...................................................."));
		add(20+y, 165, 210, 24, lng("External Freight ..........(import)..............."));
		add(20+y, 195, 210, 24, lng("Internal Freight ................................................."));
		add(20+y, 225, 210, 24, lng("Insurance ....................(import)..................."));
		add(20+y, 255, 210, 24, lng("Other costs .................(import).................."));
		add(20+y, 285, 210, 24, lng("Deductions ......................................................"));
		add(390+y, 135, 20, 24, lng("in"));
		add(390+y, 160, 20, 24, lng("in"));
		add(390+y, 185, 20, 24, lng("in"));
		add(390+y, 210, 20, 24, lng("in"));
		add(390+y, 235, 20, 24, lng("in"));
		add(390+y, 260, 20, 24, lng("in"));
		add(390+y, 285, 20, 24, lng("in"));
		add(20+y, 345, 220, 24, lng("Total gross mass"));
		add(20+y, 375, 140, 24, lng("Delivery terms"));
		add(540+y, 345, 100, 24, lng("Total Costs"));
		add(540+y, 375, 100, 24, lng("CIF value"));

		add(115+y, 50, 230, 18, Fcx_Vgs_Wrk, lng("Calculation working mode"));
		add(240+y, 135, 135, 18, Fld_Vgs_Inv_Amt_Fcx, lng("Amount of the invoice in foreign currency"));
		add(240+y, 165, 135, 18, Fld_Vgs_Efr_Amt_Fcx, lng("Amount of the external freight in foreign currency"));
		add(240+y, 195, 135, 18, Fld_Vgs_Ifr_Amt_Fcx, lng("Amount of the internal freight in foreign currency"));
		add(240+y, 225, 135, 18, Fld_Vgs_Ins_Amt_Fcx, lng("Amount of the insurance in foreign currency"));
		add(240+y, 255, 135, 18, Fld_Vgs_Otc_Amt_Fcx, lng("Amount of the other costs in foreign currency"));
		add(240+y, 285, 135, 18, Fld_Vgs_Ded_Amt_Fcx, lng("Amount of the deductions in foreign currency"));
		add(432+y, 135, 45, 18, Fcx_Vgs_Inv_Cur_Cod, lng("Currency code for the invoice"));
		add(530+y, 135, 141, 18, Fld_Vgs_Inv_Cur_Rat, lng("Currency rate for the invoice"));
		add(432+y, 165, 45, 18, Fcx_Vgs_Efr_Cur_Cod, lng("Currency code for the external freight"));
		add(530+y, 165, 141, 18, Fld_Vgs_Efr_Cur_Rat, lng("Exchange rate for the external freight"));
		add(432+y, 195, 45, 18, Fcx_Vgs_Ifr_Cur_Cod, lng("Currency code for the internal freight"));
		add(530+y, 195, 141, 18, Fld_Vgs_Ifr_Cur_Rat, lng("Exchange rate for the internal freight"));
		add(432+y, 225, 45, 18, Fcx_Vgs_Ins_Cur_Cod, lng("Currency code for the insurance"));
		add(530+y, 225, 141, 18, Fld_Vgs_Ins_Cur_Rat, lng("Exchange rate for the insurance"));
		add(432+y, 255, 45, 18, Fcx_Vgs_Otc_Cur_Cod, lng("Currency code for the other costs"));
		add(530+y, 255, 141, 18, Fld_Vgs_Otc_Cur_Rat, lng("Exchange rate for the other costs"));
		add(432+y, 285, 45, 18, Fcx_Vgs_Ded_Cur_Cod, lng("Currency code for the deductions"));
		add(530+y, 285, 141, 18, Fld_Vgs_Ded_Cur_Rat, lng("Exchange rate for the deductions"));

		// The national currency code sits right of the "Amount in" heading and labels the
		// national-amount column.
		add(832+y, 90, 40, 24, Fld_Nat_Cur_CodG, lng("National currency"));
		add(700+y, 135, 177, 18, Fld_Vgs_Inv_Amt_Nmu, lng("Amount of the invoice in national monetary units"));
		add(700+y, 165, 177, 18, Fld_Vgs_Efr_Amt_Nmu, lng("Amount of the external freight in national monetary units"));
		add(700+y, 195, 177, 18, Fld_Vgs_Ifr_Amt_Nmu, lng("Amount of the internal freight in national monetary units"));
		add(700+y, 225, 177, 18, Fld_Vgs_Ins_Amt_Nmu, lng("Amount of the insurance in national monetary units"));
		add(700+y, 255, 177, 18, Fld_Vgs_Otc_Amt_Nmu, lng("Amount of the other costs in national monetary units"));
		add(700+y, 285, 177, 18, Fld_Vgs_Ded_Amt_Nmu, lng("Amount of the deductions in national monetary units"));
		// The delivery-terms code and place share the y=375 row with the CIF value. Gross mass and
		// total costs share the y=345 row above.
		add(160+y, 375, 45, 18, Fld_Vgs_Tod_Cod, lng("Incoterms, code"));
		add(220+y, 375, 252, 18, Fld_Vgs_Tod_Plc, lng("Incoterms, place"));
		add(160+y, 345, 174, 18, Fld_Vgs_Wgt_Grs, lng("Gross mass"));
		add(680+y, 345, 177, 18, Fld_Vgs_Cst, lng("Total amount of added costs in national monetary units"));
		add(680+y, 375, 177, 18, Fld_Vgs_Cif, lng("Total CIF amount in national monetary units"));
	}
	
	/**
	 * Lays out the whole page. Page 1 draws the general segment first and moves the item title
	 * stripe down to y=525; every page then draws one block per item slot.
	 */
	public void initVisualControls() {

    	int g = 0;
        if(pageNumber == 1) {
        	g = 525;
        	initVisualControlsG();
        }
		addTitleStripeAndFlag(0,g,890,25,lng("SAD")+" - "+lng("Valuation Note - Item"));
		// Unlike initFacets, this is not capped by the attached item count, so every slot gets its
		// labels and fields placed even if no item fills it.
		int nbrOfItems = (isOneItemPage ? 1 : DS_Itm.getNbrOfItemsInPage());
		for(int i = 0; i < nbrOfItems; i++)
			initVisualControls(i);
	}

	/**
	 * Rebuilds only the translated labels, leaving field bindings untouched.
	 */
	public void intermediateReinit() {
		initVisualControlsI18n();
	}
	
	/**
	 * On a language change, the new language is stored on the visual document so initFacets and
	 * initFacetsG pick it up. All facets are then dropped and the page is reinitialised. If either
	 * the document or the visual document is missing, nothing happens.
	 */
	@Override
	public void languageChanged(Locale l) {
		D_asysad doc = (D_asysad)getDocument();
		VD_asysad vd = (VD_asysad)getVisualDocument();
		if(vd==null || doc==null)
			return;
		super.languageChanged(l);
		vd.locale=l.getLanguage();
		// Facets must be removed before reinit so they can be bound again with lookup specs built
		// for the new language suffix.
		removeAllFacets();
		reinit();
	}

	/**
	 * Restores the page in the same order saveDesktop wrote it: the one-item flag, then the item
	 * list, then the page number. init() runs before the base class loads its state, so the field
	 * arrays exist by then.
	 */
	@Override
	public void loadDesktop(DesktopInputStream sis) throws IOException, ClassNotFoundException {
		isOneItemPage = sis.readBoolean();
		// The item list is read back as an ArrayList and replaces any list the constructor built.
		subDocuments = (ArrayList) sis.readObject();
		pageNumber = sis.readInt();
		// init() re-reads the 3-items-per-page setting and recreates the comparator, since neither
		// is saved.
		init();
		super.loadDesktop(sis);
	}

	/**
	 * Writes the page shape and item list before the base state. The order must match loadDesktop,
	 * or reading back will misread the stream.
	 */
	@Override
	public void saveDesktop(DesktopOutputStream sos) throws IOException {
		sos.writeBoolean(isOneItemPage);
		sos.writeObject(subDocuments);
		sos.writeInt(pageNumber);
		super.saveDesktop(sos);
	}

	/**
	 * Shows or hides the VIN field and its label together, for every item slot.
	 */
	public void setVisibleBlackBook(boolean visible) {
        int nbrOfItems = isOneItemPage ? 1 : DS_Itm.getNbrOfItemsInPage();
        for (int i = 0; i < nbrOfItems; i++) {
            Fld_Srp_Vin[i].setVisible(visible);
            Lab_vin[i].setVisible(visible);
        }
	}

	/**
	 * Allocates every per-item array to the slot count and fills them through initFields. It then
	 * builds the translated labels. The 3-items-per-page setting is matched without regard to
	 * case.
	 */
	private void init() {
		is3ItemsPage = "Y".equalsIgnoreCase(GlobalConfigUtilities
				.getProperty(".AW.DecStd.3ItemsPerPage"));

		// For example, a one-item page gives length 1 for every array. A multi-item page uses
		// DS_Itm.getNbrOfItemsInPage() for all of them.
		int nbrOfItems = isOneItemPage ? 1 : DS_Itm.getNbrOfItemsInPage();
		Fld_Vit_Itm_nbr = new ElfField[nbrOfItems];

		Fld_Vit_Inv_Amt_Fcx = new ElfField[nbrOfItems];
		Fcx_Vit_Inv_Cur_Cod = new ElfField[nbrOfItems];
		Fld_Vit_Inv_Cur_Rat = new ElfField[nbrOfItems];
		Fld_Vit_Inv_Amt_Nmu = new ElfField[nbrOfItems];
		Fld_Vit_Efr_Amt_Fcx = new ElfField[nbrOfItems];
		Fcx_Vit_Efr_Cur_Cod = new ElfField[nbrOfItems];
		Fld_Vit_Efr_Cur_Rat = new ElfField[nbrOfItems];
		Fld_Vit_Efr_Amt_Nmu = new ElfField[nbrOfItems];
		Fld_Vit_Ifr_Amt_Fcx = new ElfField[nbrOfItems];
		Fcx_Vit_Ifr_Cur_Cod = new ElfField[nbrOfItems];
		Fld_Vit_Ifr_Cur_Rat = new ElfField[nbrOfItems];
		Fld_Vit_Ifr_Amt_Nmu = new ElfField[nbrOfItems];
		Fld_Vit_Ins_Amt_Fcx = new ElfField[nbrOfItems];
		Fcx_Vit_Ins_Cur_Cod = new ElfField[nbrOfItems];
		Fld_Vit_Ins_Cur_Rat = new ElfField[nbrOfItems];
		Fld_Vit_Ins_Amt_Nmu = new ElfField[nbrOfItems];
		Fld_Vit_Otc_Amt_Fcx = new ElfField[nbrOfItems];
		Fcx_Vit_Otc_Cur_Cod = new ElfField[nbrOfItems];
		Fld_Vit_Otc_Cur_Rat = new ElfField[nbrOfItems];
		Fld_Vit_Otc_Amt_Nmu = new ElfField[nbrOfItems];
		Fld_Vit_Ded_Amt_Fcx = new ElfField[nbrOfItems];
		Fcx_Vit_Ded_Cur_Cod = new ElfField[nbrOfItems];
		Fld_Vit_Ded_Cur_Rat = new ElfField[nbrOfItems];
		Fld_Vit_Ded_Amt_Nmu = new ElfField[nbrOfItems];
		Fld_Vit_Cst = new ElfField[nbrOfItems];
		Fld_Vit_Tod_Cod = new ElfField[nbrOfItems];
		Fld_Vit_Tod_Plc = new ElfField[nbrOfItems];
		Fld_Vit_Cif = new ElfField[nbrOfItems];
		Fld_Vit_Stv = new ElfField[nbrOfItems];
		Fcx_Vit_Su1_Cod = new ElfField[nbrOfItems];
		Fcx_Vit_Su1_Nam = new ElfField[nbrOfItems];
		Fld_Vit_Su1_Qty = new ElfField[nbrOfItems];
		Fcx_Vit_Su2_Cod = new ElfField[nbrOfItems];
		Fcx_Vit_Su2_Nam = new ElfField[nbrOfItems];
		Fld_Vit_Su2_Qty = new ElfField[nbrOfItems];
		Fld_Vit_Mkt_Rat = new ElfField[nbrOfItems];
		Fld_Vit_Mkt_Cur_Cod = new ElfField[nbrOfItems];
		Fld_Vit_Mkt_Bas_Dsc = new ElfField[nbrOfItems];
		Fld_Vit_Mkt_Bas_Amt = new ElfField[nbrOfItems];
		Fld_Vit_Mkt_Amt_Nmu = new ElfField[nbrOfItems];
		Fld_Srp_Vin = new ElfField[nbrOfItems];
		Lab_vin = new JLabel[nbrOfItems];
		Fld_Ivu_Unt_Qty = new ElfField[nbrOfItems];
		Fcx_Ivu_Unt_Cod = new ElfField[nbrOfItems];
		Fld_Ivu_Unt_Nbr = new ElfField[nbrOfItems];
		Fcx_Ivu_Uvl_Cod = new ElfField[nbrOfItems];
		Fld_Ivu_Uvl_Vlq = new ElfField[nbrOfItems];
		Fld_Ivu_Sup_Nbr = new ElfField[nbrOfItems];
		Fld_Nat_Cur_Cod = new ElfField[nbrOfItems];
		value = new String[3];
		// The comparator is created here, so connectNewDocument can sort only after init() has
		// run.
		itemComparator = new ItemComparator();
		initFields();
		initVisualControlsI18n();

	}

	/**
	 * Takes a fresh pool field for each slot of each per-item array and a new label for the VIN
	 * amount. Until this runs, the arrays hold only nulls.
	 */
	private void initFields() {

		int nbrOfItems = isOneItemPage ? 1 : DS_Itm.getNbrOfItemsInPage();

		for (int i = 0; i < nbrOfItems; i++) {
			Fld_Vit_Itm_nbr[i] = elfFieldPool.getElfField();
			Fld_Vit_Inv_Amt_Fcx[i] = elfFieldPool.getElfField();
			Fcx_Vit_Inv_Cur_Cod[i] = elfFieldPool.getElfField();
			Fld_Vit_Inv_Cur_Rat[i] = elfFieldPool.getElfField();
			Fld_Vit_Inv_Amt_Nmu[i] = elfFieldPool.getElfField();
			Fld_Vit_Efr_Amt_Fcx[i] = elfFieldPool.getElfField();
			Fcx_Vit_Efr_Cur_Cod[i] = elfFieldPool.getElfField();
			Fld_Vit_Efr_Cur_Rat[i] = elfFieldPool.getElfField();
			Fld_Vit_Efr_Amt_Nmu[i] = elfFieldPool.getElfField();
			Fld_Vit_Ifr_Amt_Fcx[i] = elfFieldPool.getElfField();
			Fcx_Vit_Ifr_Cur_Cod[i] = elfFieldPool.getElfField();
			Fld_Vit_Ifr_Cur_Rat[i] = elfFieldPool.getElfField();
			Fld_Vit_Ifr_Amt_Nmu[i] = elfFieldPool.getElfField();
			Fld_Vit_Ins_Amt_Fcx[i] = elfFieldPool.getElfField();
			Fcx_Vit_Ins_Cur_Cod[i] = elfFieldPool.getElfField();
			Fld_Vit_Ins_Cur_Rat[i] = elfFieldPool.getElfField();
			Fld_Vit_Ins_Amt_Nmu[i] = elfFieldPool.getElfField();
			Fld_Vit_Otc_Amt_Fcx[i] = elfFieldPool.getElfField();
			Fcx_Vit_Otc_Cur_Cod[i] = elfFieldPool.getElfField();
			Fld_Vit_Otc_Cur_Rat[i] = elfFieldPool.getElfField();
			Fld_Vit_Otc_Amt_Nmu[i] = elfFieldPool.getElfField();
			Fld_Vit_Ded_Amt_Fcx[i] = elfFieldPool.getElfField();
			Fcx_Vit_Ded_Cur_Cod[i] = elfFieldPool.getElfField();
			Fld_Vit_Ded_Cur_Rat[i] = elfFieldPool.getElfField();
			Fld_Vit_Ded_Amt_Nmu[i] = elfFieldPool.getElfField();
			Fld_Vit_Cst[i] = elfFieldPool.getElfField();
			Fld_Vit_Tod_Cod[i] = elfFieldPool.getElfField();
			Fld_Vit_Tod_Plc[i] = elfFieldPool.getElfField();
			Fld_Vit_Cif[i] = elfFieldPool.getElfField();
			Fld_Vit_Stv[i] = elfFieldPool.getElfField();
			Fcx_Vit_Su1_Cod[i] = elfFieldPool.getElfField();
			Fcx_Vit_Su1_Nam[i] = elfFieldPool.getElfField();
			Fld_Vit_Su1_Qty[i] = elfFieldPool.getElfField();
			Fcx_Vit_Su2_Cod[i] = elfFieldPool.getElfField();
			Fcx_Vit_Su2_Nam[i] = elfFieldPool.getElfField();
			Fld_Vit_Su2_Qty[i] = elfFieldPool.getElfField();
			Fld_Vit_Mkt_Rat[i] = elfFieldPool.getElfField();
			Fld_Vit_Mkt_Cur_Cod[i] = elfFieldPool.getElfField();
			Fld_Vit_Mkt_Bas_Dsc[i] = elfFieldPool.getElfField();
			Fld_Vit_Mkt_Bas_Amt[i] = elfFieldPool.getElfField();
			Fld_Vit_Mkt_Amt_Nmu[i] = elfFieldPool.getElfField();
			Fld_Srp_Vin[i] = elfFieldPool.getElfField();
			Fld_Ivu_Unt_Qty[i] = elfFieldPool.getElfField();
			Fcx_Ivu_Unt_Cod[i] = elfFieldPool.getElfField();
			Fld_Ivu_Unt_Nbr[i] = elfFieldPool.getElfField();
			Fcx_Ivu_Uvl_Cod[i] = elfFieldPool.getElfField();
			Fld_Ivu_Uvl_Vlq[i] = elfFieldPool.getElfField();
			Fld_Ivu_Sup_Nbr[i] = elfFieldPool.getElfField();
			
			// The VIN label is a plain Swing label rather than a pool field, because
			// setVisibleBlackBook has to hide it along with the field.
			Lab_vin[i] = new javax.swing.JLabel();
			Fld_Nat_Cur_Cod[i] = elfFieldPool.getElfField();
			value[i] = "";
		}

	}

	/**
	 * Lays out one item block. The argument is the slot index; it is turned into a vertical offset
	 * of slot*525, plus 525 on page 1. The original index is kept to pick this slot's fields from
	 * the arrays.
	 */
	private void initVisualControls(int y) {

		int oldY = y;
	
		// For example, slot 0 on page 2 starts at y=0. Slot 1 on page 2 starts at y=525. Slot 0 on
		// page 1 also starts at y=525, below the general segment.
		y = y * 525;
    	if(pageNumber == 1) 
    		y += 525;
		
		// The item's main box covers y+30 to y+345. The "Additional information" box covers y+345
		// to y+525, so consecutive blocks tile at exactly 525 pixels.
		addTitledBorder(10, 30 + y, 880, 315, "");
		add(20, 40 + y, 100, 18, lng("Item number"));
		add(240, 40 + y, 100, 24, lng("Amount"));
		add(432, 40 + y, 60, 24, lng("FCX code"));
		add(530, 40 + y, 100, 24, lng("Exchange rate"));
		add(700, 40 + y, 141, 24, lng("Amount in"));
		add(20, 60 + y, 210, 24, lng("Invoice value ...................................................."));
		add(20, 90 + y, 210, 24, lng("External Freight ..........(import)..............."));
		add(20, 120 + y, 210, 24, lng("Internal Freight ................................................."));
		add(20, 150 + y, 210, 24, lng("Insurance ....................(import)..................."));
		add(20, 180 + y, 210, 24, lng("Other costs .................(import).................."));
		add(20, 210 + y, 210, 24, lng("Deductions ......................................................"));
		add(20, 280 + y, 140, 24, lng("Delivery terms"));
		add(390, 60 + y, 20, 24, lng("in"));
		add(390, 90 + y, 20, 24, lng("in"));
		add(390, 120 + y, 20, 24, lng("in"));
		add(390, 150 + y, 20, 24, lng("in"));
		add(390, 180 + y, 20, 24, lng("in"));
		add(390, 210 + y, 20, 24, lng("in"));
		Lab_vin[oldY].setText(lng("VIN amount"));
		add(200, 240 + y, 100, 24, Lab_vin[oldY], lng("VIN amount"));
		add(560, 250 + y, 100, 24, lng("Total Costs"));
		add(560, 280 + y, 100, 24, lng("CIF value"));
		add(560, 310 + y, 100, 24, lng("Statistical value"));

		addTitledBorder(8, 345 + y, 884, 180, lng("Additional information"));
		// The vertical shift for the supplementary rows. It is 0 normally and -20 when the
		// invoice-unit row is shown.
		int kx = 0;

		if (calculateSupQty){
			// With the shift, the supplementary rows move from y+385 and y+415 up to y+365 and
			// y+395. The invoice-unit row sits at y+425, and the market-value rows at y+455 and
			// y+485 stay where they are.
			kx = -20;
			add(20, 445 + y + kx, 130, 24, lng("Invoice unit quantity"));
			add(280, 445 + y + kx, 65, 24, lng("Unit type"));
			add(450, 445 + y + kx, 70, 24, lng("Unit type Qty"));
			add(670, 445 + y + kx, 70, 24, lng("Unit volume"));
		}
		
		// The supplementary-value and code/name/quantity labels use the shift; the market-value
		// labels do not.
		add(20, 385 + y + kx, 160, 24, lng("Supplementary value 1"));
		add(20, 415 + y + kx, 160, 24, lng("Supplementary value 2"));
		add(20, 465 + y, 160, 24, lng("Market value"));
		add(200, 385 + y + kx, 35, 24, lng("Code"));
		add(200, 415 + y + kx, 35, 24, lng("Code"));
		add(200, 455 + y, 50, 24, lng("Rate"));
		add(200, 485 + y, 50, 24, lng("Basis"));
		add(320, 385 + y + kx, 56, 24, lng("Name"));
		add(320, 415 + y + kx, 56, 24, lng("Name"));
		add(460, 455 + y, 70, 24, lng("Per"));
		add(460, 485 + y, 50, 24, lng("Amount"));
		add(670, 385 + y + kx, 55, 24, lng("Quantity"));
		add(670, 415 + y + kx, 55, 24, lng("Quantity"));

		// The input fields follow. Each sits on the row of its label, and its tooltip comes from
		// the same message lookup.
		add(120, 40 + y, 45, 18, Fld_Vit_Itm_nbr[oldY], lng("Item number"));
		add(240, 60 + y, 135, 18, Fld_Vit_Inv_Amt_Fcx[oldY], lng("Amount of the invoice in foreign currency"));
		add(240, 90 + y, 135, 18, Fld_Vit_Efr_Amt_Fcx[oldY], lng("Amount of the external freight in foreign currency"));
		add(240, 120 + y, 135, 18, Fld_Vit_Ifr_Amt_Fcx[oldY], lng("Amount of the internal freight in foreign currency"));
		add(240, 150 + y, 135, 18, Fld_Vit_Ins_Amt_Fcx[oldY], lng("Amount of the insurance in foreign currency"));
		add(240, 180 + y, 135, 18, Fld_Vit_Otc_Amt_Fcx[oldY], lng("Amount of the other costs in foreign currency"));
		add(240, 210 + y, 135, 18, Fld_Vit_Ded_Amt_Fcx[oldY], lng("Amount of the deductions in foreign currency"));
		add(432, 60 + y, 45, 18, Fcx_Vit_Inv_Cur_Cod[oldY], lng("Currency code for the invoice"));
		add(530, 60 + y, 141, 18, Fld_Vit_Inv_Cur_Rat[oldY], lng("Currency rate for the invoice"));
		add(432, 90 + y, 45, 18, Fcx_Vit_Efr_Cur_Cod[oldY], lng("Currency code for the external freight"));
		add(530, 90 + y, 141, 18, Fld_Vit_Efr_Cur_Rat[oldY], lng("Exchange rate for the external freight"));
		add(432, 120 + y, 45, 18, Fcx_Vit_Ifr_Cur_Cod[oldY], lng("Currency code for the internal freight"));
		add(530, 120 + y, 141, 18, Fld_Vit_Ifr_Cur_Rat[oldY], lng("Exchange rate for the internal freight"));
		add(432, 150 + y, 45, 18, Fcx_Vit_Ins_Cur_Cod[oldY], lng("Currency code for the insurance"));
		add(530, 150 + y, 141, 18, Fld_Vit_Ins_Cur_Rat[oldY], lng("Exchange rate for the insurance"));
		add(432, 180 + y, 45, 18, Fcx_Vit_Otc_Cur_Cod[oldY], lng("Currency code for the other costs"));
		add(530, 180 + y, 141, 18, Fld_Vit_Otc_Cur_Rat[oldY], lng("Exchange rate for the other costs"));
		add(432, 210 + y, 45, 18, Fcx_Vit_Ded_Cur_Cod[oldY], lng("Currency code for the deductions"));
		add(530, 210 + y, 141, 18, Fld_Vit_Ded_Cur_Rat[oldY], lng("Exchange rate for the deductions"));
		// The item's national currency code sits at the right of the "Amount in" heading row, as
		// in the general segment.
		add(832, 40 + y, 141, 24, Fld_Nat_Cur_Cod[oldY], lng("Default national currency code"));
		add(700, 60 + y, 177, 18, Fld_Vit_Inv_Amt_Nmu[oldY], lng("Amount of the invoice in national monetary units"));
		add(700, 90 + y, 177, 18, Fld_Vit_Efr_Amt_Nmu[oldY], lng("Amount of the external freight in national monetary units"));
		add(700, 120 + y, 177, 18, Fld_Vit_Ifr_Amt_Nmu[oldY], lng("Amount of the internal freight in national monetary units"));
		add(700, 150 + y, 177, 18, Fld_Vit_Ins_Amt_Nmu[oldY], lng("Amount of the insurance in national monetary units"));
		add(700, 180 + y, 177, 18, Fld_Vit_Otc_Amt_Nmu[oldY], lng("Amount of the other costs in national monetary units"));
		add(700, 210 + y, 177, 18, Fld_Vit_Ded_Amt_Nmu[oldY], lng("Amount of the deductions in national monetary units"));
		// The VIN field sits beside its label on the y+240 row. Both start hidden because of
		// initRules.
		add(350, 240 + y, 177, 18, Fld_Srp_Vin[oldY], lng("Suggested retail price"));
		add(160, 280 + y, 45, 18, Fld_Vit_Tod_Cod[oldY], lng("Incoterms, code"));
		add(220, 280 + y, 252, 18, Fld_Vit_Tod_Plc[oldY], lng("Incoterms, place"));
		add(700, 250 + y, 177, 18, Fld_Vit_Cst[oldY], lng("Amount of added costs in national monetary units"));
		add(700, 280 + y, 177, 18, Fld_Vit_Cif[oldY], lng("CIF amount in national monetary units"));
		add(700, 310 + y, 177, 18, Fld_Vit_Stv[oldY], lng("Statistical value"));

		// Supplementary code, name and quantity fields take the same shift as their labels, so
		// they stay aligned with them.
		add(250, 385 + y + kx, 45, 18, Fcx_Vit_Su1_Cod[oldY], lng("Supplementary unit (#1)"));
		add(250, 415 + y + kx, 45, 18, Fcx_Vit_Su2_Cod[oldY], lng("Supplementary unit (#2)"));
		add(380, 385 + y + kx, 270, 18, Fcx_Vit_Su1_Nam[oldY], lng("Supplementary value 1 description"));
		add(380, 415 + y + kx, 270, 18, Fcx_Vit_Su2_Nam[oldY], lng("Supplementary value 2 description"));
		add(740, 385 + y + kx, 137, 18, Fld_Vit_Su1_Qty[oldY], lng("Supplementary value 1 amount"));
		add(740, 415 + y + kx, 137, 18, Fld_Vit_Su2_Qty[oldY], lng("Supplementary value 2 amount"));
		
		// The invoice-unit fields are placed only when calculateSupQty is set. This matches the
		// condition under which initFacets binds them.
		if (calculateSupQty){
			add(200, 445 + y + kx, 55, 18, Fld_Ivu_Unt_Qty[oldY],lng("Invoice Unit Quantity (Box 41)"));
			add(350, 445 + y + kx, 75, 18, Fcx_Ivu_Unt_Cod[oldY],lng("Unit Type Code"));
			add(540, 445 + y + kx, 80, 18, Fld_Ivu_Unt_Nbr[oldY],lng("Unit Type Quantity"));
			add(740, 445 + y + kx, 55, 18, Fcx_Ivu_Uvl_Cod[oldY],lng("Unit Volume Code"));
			add(810, 445 + y + kx, 67, 18, Fld_Ivu_Uvl_Vlq[oldY],lng("Unit Volume Quantity"));
		}
		
		//	Market Value
		add(250, 455 + y, 126, 18, Fld_Vit_Mkt_Rat[oldY], lng("Market value rate"));
		// The market-value currency code sits between the rate and the basis description on the
		// y+455 row.
		add(390, 455 + y, 45, 18, Fld_Vit_Mkt_Cur_Cod[oldY], lng("National currency code"));
		add(540, 455 + y, 261, 18, Fld_Vit_Mkt_Bas_Dsc[oldY], lng("Market value basis description"));
		add(250, 485 + y, 126, 18, Fld_Vit_Mkt_Bas_Amt[oldY], lng("Market value basis amount"));
		add(540, 485 + y, 153, 18, Fld_Vit_Mkt_Amt_Nmu[oldY], lng("Market value amount"));
		
	}

	/**
	 * On one-item pages after visible page 1, the general segment is locked and focus may move to
	 * the item. After the base focus handling, the declaration delivery terms are pushed into the
	 * attached items.
	 */
	@Override
	protected void pageFocused() {
		// On a one-item page shown past visible page 1, the general segment is read-only. Focus
		// goes to the first item's invoice amount unless no operation is started or it is View.
		if (isOneItemPage && getVisiblePageNumber() > 1) {
			Fcx_Vgs_Wrk.setEnabled(false);
			Fld_Vgs_Inv_Amt_Fcx.setEnabled(false);
			Fld_Vgs_Efr_Amt_Fcx.setEnabled(false);
			Fld_Vgs_Ifr_Amt_Fcx.setEnabled(false);
			Fld_Vgs_Ins_Amt_Fcx.setEnabled(false);
			Fld_Vgs_Otc_Amt_Fcx.setEnabled(false);
			Fld_Vgs_Ded_Amt_Fcx.setEnabled(false);
			Fcx_Vgs_Inv_Cur_Cod.setEnabled(false);
			Fcx_Vgs_Efr_Cur_Cod.setEnabled(false);
			Fcx_Vgs_Ifr_Cur_Cod.setEnabled(false);
			Fcx_Vgs_Ins_Cur_Cod.setEnabled(false);
			Fcx_Vgs_Otc_Cur_Cod.setEnabled(false);
			Fcx_Vgs_Ded_Cur_Cod.setEnabled(false);
			Fld_Vgs_Inv_Cur_Rat.setEnabled(false);
			Fld_Vgs_Efr_Cur_Rat.setEnabled(false);
			Fld_Vgs_Ifr_Cur_Rat.setEnabled(false);
			Fld_Vgs_Ins_Cur_Rat.setEnabled(false);
			Fld_Vgs_Otc_Cur_Rat.setEnabled(false);
			Fld_Vgs_Ded_Cur_Rat.setEnabled(false);
			Fld_Vgs_Inv_Amt_Nmu.setEnabled(false);
			Fld_Vgs_Efr_Amt_Nmu.setEnabled(false);
			Fld_Vgs_Ifr_Amt_Nmu.setEnabled(false);
			Fld_Vgs_Ins_Amt_Nmu.setEnabled(false);
			Fld_Vgs_Otc_Amt_Nmu.setEnabled(false);
			Fld_Vgs_Ded_Amt_Nmu.setEnabled(false);
			Fld_Vgs_Cst.setEnabled(false);
			Fld_Vgs_Cif.setEnabled(false);
			Fld_Vgs_Wgt_Grs.setEnabled(false);
			Fld_Vgs_Tod_Cod.setEnabled(false);
			Fld_Vgs_Tod_Plc.setEnabled(false);
			Fld_Nat_Cur_CodG.setEnabled(false);
			// Focus moves only when an operation has been started and it is not "View".
			if (getDocument().getStartedOperation() != null && !getDocument().getStartedOperation().equals("View"))
				elfFocusRequest(Fld_Vit_Inv_Amt_Fcx[0]);
		}
		super.pageFocused();

		// The slot count is capped by the attached items, as in initFacets, so get(i) stays within
		// the list.
		int nbrOfItems = isOneItemPage ? 1 : DS_Itm.getNbrOfItemsInPage();

		if (nbrOfItems > subDocuments.size())
			nbrOfItems = subDocuments.size();

		// Copy the declaration delivery terms into every non-empty item
		for (int i = 0; i < nbrOfItems; i++) {
			// Each attached sub-document is treated as an item, with its own TPT/TOD segment as
			// the copy target.
			SubDocument it = subDocuments.get(i);
			DataSet deliveryTerms = it.ds("TPT").ds("TOD");
			// Empty items are skipped, so they get no delivery-term values.
			if (!((DS_Itm)it).isEmpty()) {
				// Code and place are read from the declaration's TPT/TOD at the time of focus.
				// Edits made on page 1 therefore reach the items when this page is next focused.
				deliveryTerms.de("COD").tryToSetContent(getDocument().ds("TPT").ds("TOD").de("COD").getContent());
				deliveryTerms.de("PLC").tryToSetContent(getDocument().ds("TPT").ds("TOD").de("PLC").getContent());
			}
		}

	}
	
	/**
	 * Chooses the first focused field. On one-item pages after visible page 1, it is the item's
	 * foreign invoice amount. Elsewhere the base class decides.
	 */
	@Override
	public void focusFirstComponent() {
		if (isOneItemPage && getVisiblePageNumber() > 1) {
			// With no started operation, or in "View", no field is focused on such pages, and the
			// base class is not asked either.
			if (getDocument().getStartedOperation() != null)
				if (!getDocument().getStartedOperation().equals("View")){
					elfFocusRequest(Fld_Vit_Inv_Amt_Fcx[0]);
				}
		} else
			super.focusFirstComponent();
	}

}
