package un.broker.asysad;

/** Constants of the declaration. */
public interface C_asysad {

	/** The valuation lines of VGS and of each item's VIT: invoice, freights, insurance, other costs, deductions. */
	String[] VAL_LINES = { "INV", "EFR", "IFR", "INS", "OTC", "DED" };

	/** End-of-transaction print choices; each is enabled by its setting, "{0}" being the operation name. */
	enum PRINT_OPTIONS {
		CUSTOMIZED, ATTACH_DOCS, HARDCOPY, WHOLESAD, INFOPAGE, FIRSTPAGE, ASSESSMENTNOTICE, RELEASEORDER;

		public String getProperty() {
			return "Client.AW.DecStd.Print." + name() + ".{0}";
		}
	}

	/**
	 * B/L write-off errors by the code the server gives: message, the item fields that show it,
	 * and "1" when it is checked already at registration (partial check).
	 */
	String[][] errorManifestWO2 = {
			{ "", "LNK.TPT", "0" },
			{ "B/L not found in the manifest", "LNK.TPT", "1" },
			{ "B/L already written off", "LNK.TPT", "1" },
			{ "B/L reserved by another declaration", "LNK.TPT", "1" },
			{ "Number of packages greater than the B/L balance", "PCK.NBR", "0" },
			{ "Gross weight greater than the B/L balance", "VIT.WGT.GRS", "0" },
			{ "B/L is not an import B/L", "LNK.TPT", "1" },
			{ "B/L is not an export B/L", "LNK.TPT", "1" },
			{ "Manifest not registered", "LNK.TPT", "1" },
			{ "Package type not found on the B/L", "PCK.TYP.COD", "0" },
			{ "Number of packages of this type greater than the B/L balance", "PCK.NBR,PCK.TYP.COD", "0" },
			{ "B/L belongs to another office", "LNK.TPT", "1" },
			{ "Master B/L: declare its house B/Ls", "LNK.TPT", "1" },
			{ "B/L blocked", "LNK.TPT", "1" },
			{ "Consignee differs from the B/L", "LNK.TPT", "0" },
			{ "Packages and weight differ from the B/L", "PCK.NBR,VIT.WGT.GRS", "0" },
			{ "Packages of the B/L not fully written off", "PCK.NBR", "0" },
			{ "Weight of the B/L not fully written off", "VIT.WGT.GRS", "0" },
			{ "B/L date after the declaration date", "LNK.TPT", "1" },
			{ "Containers differ from the B/L", "LNK.TPT", "0" },
			{ "B/L in transit", "LNK.TPT", "1" },
			{ "B/L written off by a previous declaration", "LNK.TPT", "1" },
			{ "Customs procedure not allowed for this B/L", "LNK.TPT", "1" },
			{ "B/L amended after the manifest registration", "LNK.TPT", "0" },
			{ "Manifest not yet arrived", "LNK.TPT", "1" },
			{ "B/L line reference missing", "LNK.TPT,LNK.SLN", "1" },
			{ "B/L line not found", "LNK.TPT,LNK.SLN", "1" },
			{ "B/L line already written off", "LNK.TPT,LNK.SLN", "1" },
			{ "Packages greater than the B/L line balance", "LNK.SLN,PCK.NBR", "0" } };
}
