package un.broker.asysad;

import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEventConstants;
import un.globalConfig.util.GlobalConfigUtilities;

/** An item of the declaration, with its supplementary units, attached documents and tax lines. */
public class DS_Itm extends KNumberedSubDocument {

	private boolean areConfigFieldsChecked;

	public DS_Itm() {
		D_asysad.row(this, "GDS: DSC DS3 ORG.CTY ORG.CRG CTN.CT1 CTN.CT2 CTN.CT3 CTN.CT4 PCK: NBR TYP.COD TYP.NAM MRK.MK1 MRK.MK2"
				+ " TAR: HSC.NB1 HSC.NB2 HSC.NB3 HSC.NB4 HSC.NB5 PRC.EXT PRC.NAT PRF PRI QUO VTM"
				+ " IVU.UNT.QTY IVU.UNT.COD IVU.UNT.NBR IVU.UVL.COD IVU.UVL.VLQ IVU.SUP.NBR LNK: TPT SLN PRV.WHS"
				+ " VIT: WGT.GRS WGT.NET ADJ DCU CST CIF STV MKT.RAT MKT.CUR MKT.AMT MKT.BSE.DSC MKT.BSE.AMT"
				+ " TXT: FRE RSV LIC: COD AMT.QTY AMT.VAL LBL: PRI VTM VMC ADJ TAX: AMT BLK: SRP TPT: TOD.COD TOD.PLC");
		DataSet n = ds("normal");
		D_asysad.valLines(n.ds("VIT"));
		KNumberedSubDataSet sup = new KNumberedSubDataSet("SUP", n.ds("TAR"), DS_Sup::new);
		for (int i = 0; i < 3; i++) sup.addDocument();
		new KNumberedSubDataSet("DOC", n.seg("ATD"), DS_Att::new);
		new KNumberedSubDataSet("LIN", n.ds("TAX"), D_asysad.rows("COD BSE RAT AMT MOP"));
		// The totals and the apportioning (R_VAL_Amt comes with the lines), on the events that R_Import_WIM_Excel binds them to again.
		DataSet inv = n.ds("VIT").ds("INV").ds("AMT");
		for (String f : new String[] { "NMU", "FCX" }) {
			inv.de(f).addRule(R_VAL_ComputeTotal.sharedInstance(), 16);
			inv.de(f).addRule(R_VAL_ComputeTotal.sharedInstance(), KernelEventConstants.DATA_CHANGED);
		}
		inv.de("FCX").addRule(R_VAL_RedoFcx.sharedInstance(), KernelEventConstants.DATA_CHANGED);
		n.ds("TAR").de("PRI").addRule(R_CopyItemPrice.sharedInstance(), KernelEventConstants.DATA_VERIFY);
	}

	/** Items shown on one page: 3 when the settings ask for three items per page, else 1. */
	public static int getNbrOfItemsInPage() {
		return "Y".equalsIgnoreCase(GlobalConfigUtilities.getProperty(".AW.DecStd.3ItemsPerPage")) ? 3 : 1;
	}

	/** Whether the item's fields were already set up from the settings. */
	public boolean areConfigFieldsChecked() {
		return areConfigFieldsChecked;
	}

	public void setAreConfigFieldsChecked(boolean checked) {
		areConfigFieldsChecked = checked;
	}
}
