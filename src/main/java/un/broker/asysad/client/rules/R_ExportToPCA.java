/*
 * When a document is prepared for sending with operation 5822, copies the taxation result of one
 * declaration item into the PCA item held as hidden data by the parent binder shortcut. Nothing
 * happens when that hidden data is absent. If the user declines the confirmation, the event is
 * consumed and nothing is copied. Otherwise the item selected by the PCA item's SAD/ITM/NBR is
 * copied into the PCA item's NEW branch: tax lines, tax total, packages, tariff codes, preference,
 * procedure, origin, weights, descriptions, link tags and supplementary units.
 */
package un.broker.asysad.client.rules;

import java.util.ArrayList;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.BinderShortcut;
import so.kernel.core.Data;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.events.PrepareDocumentToSendEvent;
import so.swing.KOptionPane;

import un.broker.asysad.D_asysad;

/**
 * Class to extract results from SAD and export them into PCA Working paper
*/
public class R_ExportToPCA extends Rule {
	 
	private D_asysad doc;

	public R_ExportToPCA(D_asysad doc) {
		super(); 
		this.doc=doc;
	}
 
	public void apply(KernelEvent e) {
		PrepareDocumentToSendEvent ev = (PrepareDocumentToSendEvent) e;
		int op = ev.getOperation().getID();
		if (op != 5822) 
			return;

		D_asysad sad = (D_asysad) ev.getDocument();
		sad.ds("DEC").de("COD");
		//Catch hiddenData for PCA
		BinderShortcut sh = sad.getParentShortcut();
		// The hidden data is expected to be an ArrayList whose first element is the PCA item
		// dataset.
		Data hiddenPCAData = sh.getData("hiddenPCAData");
		// Do nothing if no PCA params
		if (hiddenPCAData != null) {
			ArrayList hidden = (ArrayList) hiddenPCAData.getContent();
			DataSet originalPCAitm = (DataSet) hidden.get(0);
			KNumberedSubDataSet saditm = (KNumberedSubDataSet) sad.ds("ITM");
			int answer = KOptionPane.showConfirmDialog(DesktopMain.sharedInstance(),
					lng("Would you like to export the item taxation result to the working paper?"),
					lng("Information Message"), KOptionPane.YES_NO_OPTION);
			if (answer != KOptionPane.YES_OPTION) {
				// Consuming the event marks it as handled; no values are written in that case.
				e.consume();
				return;
			}

			// Get the tax elements from sad
			Integer pca_itm_num = originalPCAitm.ds("SAD").ds("ITM").de("NBR")
					.getContentInteger();
			DataSet itm_sad = saditm.at(pca_itm_num);
			KNumberedSubDataSet pca_itm_tax_sds = (KNumberedSubDataSet) originalPCAitm.ds("NEW")
					.ds("TAX").ds("LIN");
			// Map the tax elements from sad to pca
			KNumberedSubDataSet sds_tax_itm_sad = (KNumberedSubDataSet) itm_sad.ds("TAX")
					.ds("LIN");
			// The declaration item's tax line count drives the loop, and PCA line k is fetched by
			// the same rank k as declaration line k. Each line copies code, base, rate, amount and
			// method of payment.
			for (int k = 1; k <= sds_tax_itm_sad.countDocuments(); k++) {
				DataSet itm_sds_tax_pca = pca_itm_tax_sds.at(k);
				DataSet itm_sds_tax_sad = sds_tax_itm_sad.at(k);
				itm_sds_tax_pca.de("COD").tryToSetContent(itm_sds_tax_sad.de("COD").getContent());
				itm_sds_tax_pca.de("BSE").tryToSetContent(itm_sds_tax_sad.de("BSE").getContent());
				itm_sds_tax_pca.de("RAT").tryToSetContent(itm_sds_tax_sad.de("RAT").getContent());
				itm_sds_tax_pca.de("AMT").tryToSetContent(itm_sds_tax_sad.de("AMT").getContent());
				itm_sds_tax_pca.de("MOP").tryToSetContent(itm_sds_tax_sad.de("MOP").getContent());
			}
			// Map the tax total buckets from sad to pca
			originalPCAitm.ds("NEW").ds("TAX").de("AMT").copyFrom(itm_sad.ds("TAX").de("AMT"));
			// Get package details from sad
			originalPCAitm.ds("NEW").ds("PCK").de("NBR")
					.tryToSetContent(itm_sad.ds("PCK").de("NBR").getContent());
			originalPCAitm.ds("NEW").ds("PCK").ds("TYP").de("COD")
					.tryToSetContent(itm_sad.ds("PCK").ds("TYP").de("COD").getContent());
			originalPCAitm.ds("NEW").ds("PCK").ds("TYP").de("NAM")
					.tryToSetContent(itm_sad.ds("PCK").ds("TYP").de("NAM").getContent());
			// Get taric info from sad
			originalPCAitm.ds("NEW").ds("TAR").ds("HSC").de("NB1")
					.tryToSetContent(itm_sad.ds("TAR").ds("HSC").de("NB1").getContent());
			originalPCAitm.ds("NEW").ds("TAR").ds("HSC").de("NB2")
					.tryToSetContent(itm_sad.ds("TAR").ds("HSC").de("NB2").getContent());
			originalPCAitm.ds("NEW").ds("TAR").ds("HSC").de("NB3")
					.tryToSetContent(itm_sad.ds("TAR").ds("HSC").de("NB3").getContent());
			originalPCAitm.ds("NEW").ds("TAR").ds("HSC").de("NB4")
					.tryToSetContent(itm_sad.ds("TAR").ds("HSC").de("NB4").getContent());
			originalPCAitm.ds("NEW").ds("TAR").ds("HSC").de("NB5")
					.tryToSetContent(itm_sad.ds("TAR").ds("HSC").de("NB5").getContent());
			// Get taric info from sad (preferential code)
			originalPCAitm.ds("NEW").ds("TAR").de("PRF")
					.tryToSetContent(itm_sad.ds("TAR").de("PRF").getContent());
			originalPCAitm.ds("NEW").ds("TAR").ds("PRC").de("EXT")
					.tryToSetContent(itm_sad.ds("TAR").ds("PRC").de("EXT").getContent());
			originalPCAitm.ds("NEW").ds("TAR").ds("PRC").de("NAT")
					.tryToSetContent(itm_sad.ds("TAR").ds("PRC").de("NAT").getContent());
			// Get ITEM Details from sad (origin)
			originalPCAitm.ds("NEW").ds("GDS").ds("ORG").de("CTY")
					.tryToSetContent(itm_sad.ds("GDS").ds("ORG").de("CTY").getContent());
			// Get ITEM Details from sad (weight)
			originalPCAitm.ds("NEW").ds("VIT").ds("WGT").de("GRS")
					.tryToSetContent(itm_sad.ds("VIT").ds("WGT").de("GRS").getContent());
			originalPCAitm.ds("NEW").ds("VIT").ds("WGT").de("NET")
					.tryToSetContent(itm_sad.ds("VIT").ds("WGT").de("NET").getContent());
			// Get ITEM Details from sad (Description)
			originalPCAitm.ds("NEW").ds("GDS").de("DSC")
					.tryToSetContent(itm_sad.ds("GDS").de("DSC").getContent());
			originalPCAitm.ds("NEW").ds("GDS").de("DS3")
					.tryToSetContent(itm_sad.ds("GDS").de("DS3").getContent());
			// Get ITEM Details from sad (Link tag)
			originalPCAitm.ds("NEW").ds("LNK").de("TPT")
					.tryToSetContent(itm_sad.ds("LNK").de("TPT").getContent());
			originalPCAitm.ds("NEW").ds("LNK").de("SLN")
					.tryToSetContent(itm_sad.ds("LNK").de("SLN").getContent());
			// Get Supplementary tax for the trade item
			KNumberedSubDataSet pca_sup_itm_tax = (KNumberedSubDataSet) originalPCAitm.ds("NEW")
					.ds("TAR").ds("SUP");
			KNumberedSubDataSet sad_sup_itm_tax = (KNumberedSubDataSet) itm_sad.ds("TAR")
					.ds("SUP");
			// Map the supl. units from sad to pca
			for (int k = 1; k <= sad_sup_itm_tax.countDocuments(); k++) {
				DataSet sup_sds_tax_pca = pca_sup_itm_tax.at(k);
				DataSet SUP_sds_tax_sad = sad_sup_itm_tax.at(k);
				sup_sds_tax_pca.de("COD").tryToSetContent(SUP_sds_tax_sad.de("COD").getContent());
				sup_sds_tax_pca.de("QTY").tryToSetContent(SUP_sds_tax_sad.de("QTY").getContent());
			}

		}
	}
	
	private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk",property);
	}
	 
}
