package un.broker.asysad.client.rules;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Pattern;

import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.SubDocument;

import un.broker.asysad.DS_LoadingList;
import un.globalConfig.util.GlobalConfigUtilities;
import un.kernel.core.ArefHTCompatible;
import un.kernel.core.VerifierDelegator;
import un.kernel.util.AWUtil;

/**
 * Validates loading list lines against the document's items and adds them to the repeating
 * dataset. An instance reads the BIC setting once, when it is created.
 */
public class LoadingListManager {

	/** Result of the business check */
	public enum BusinessCheckResult {
		EMPTY_FIELD,
		SUCCESS,
		NO_ITEM,
		KEY_COMBINATION_USED,
		NO_PACKAGE_OR_WEIGHT_MATCH,
		CONTAINER_SYNTAX_INCORRECT,
		BIC_CHECK_ERROR;
	}

	/** List of fields to check */
	private static String[] fieldsToCheck = null;

	/** List of fields to copy to master item */
	private static String[] fieldsToCopy = null;

	/** Container verification pattern */
	private Pattern containerVerifier = null;

	/** Maintain BIC checks if necessary */
	private boolean bicCheckEnabled = "Y".equals(GlobalConfigUtilities.getProperty("Client.AW.DecStd.BICCheck"));

	/** Error message returned when a BIC Check error occurs */
	private String bicCheckErrorMsg = null;

	/**
	 * Check that no mandatory field of a :DS_LoadingList line is empty
	 * @param ds the :DS_LoadingList line to check
	 * @return true if none of the checked fields is empty
	 */
	private boolean checkLoadingListLineNotEmpty(DataSet ds) {

		// Stops at the first empty field. CTN.NBR is not in this list, so a line without a
		// container passes.
		for (String s : getFieldsToCheck()) {
			if(isFieldEmpty((DataField) ds.getData(s))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Check whether a field is empty or not
	 * @param fieldToCheck field to check
	 * @return a boolean indicating if the field is empty
	 */
	public boolean isFieldEmpty(DataField fieldToCheck) {
		// The assert runs only with -ea. Without it, a null field fails on the next line with a
		// NullPointerException.
		assert fieldToCheck != null;

		Object content = fieldToCheck.getContent();
		if(content == null) {
			return true;
		}

		// Whitespace-only strings count as empty. Non-string content counts as filled whenever it
		// is not null.
		if(content instanceof String && ((String) content).trim().length() == 0) {
			return true;
		}

		return false;
	}

	/**
	 * Add a loading list line after checks
	 * @param ds :DS_LoadingList to add
	 * @param sds :DS_LoadingListRepeating
	 * @return the result of the check
	 */
	public BusinessCheckResult addLoadingListLine(DataSet ds, KNumberedSubDataSet sds) {
		Document sad = sds.getDocument();
		// -1 matches no row, so every existing line takes part in the uniqueness check.
		BusinessCheckResult result = checkLoadingList(ds, sds, -1);

		if(result != BusinessCheckResult.SUCCESS) {
			return result;
		}

		int itmNbr = ds.ds("ITM").de("NBR").getInt();
		KNumberedSubDataSet items = (KNumberedSubDataSet) sad.ds("ITM");

		// Create new SubDoc to add
		SubDocument newSubDoc = new DS_LoadingList();
		// The new line's values come from sds itself, not from ds. ds is only used for the checks.
		copyFields(sds, newSubDoc.ds("normal"));
		// Package type code and name always come from the referenced item, never from the entry.
		DataSet itemPck = items.getDocument(itmNbr).ds("normal");
		newSubDoc.ds("PCK").de("TYP").copyFrom(itemPck.ds("PCK").ds("TYP").de("COD"));
		newSubDoc.ds("PCK").de("NAM").copyFrom(itemPck.ds("PCK").ds("TYP").de("NAM"));

		// Final part, add the line in the SDS
		for(String str: getFieldsToCopy()) {
			sds.getData(str).tryToSetContent(null);
		}
		sds.addDocument(newSubDoc);

		return BusinessCheckResult.SUCCESS;
	}

	/**
	 * Check a :DS_LoadingList
	 * @param ds :DS_LoadingList to add
	 * @param sds :DS_LoadingListRepeating
	 * @param updateRow row being updated, skipped by the uniqueness check (-1 for none)
	 * @return Whether the check succeeded or not
	 */
	public BusinessCheckResult checkLoadingList(DataSet ds, KNumberedSubDataSet sds, int updateRow) {

		// First check if the new line to add is not empty
		if(!checkLoadingListLineNotEmpty(ds)) {
			return BusinessCheckResult.EMPTY_FIELD;
		}

		// Second check if the item number is at least 1 and not higher than the real number of items
		int itmNbr = ds.ds("ITM").de("NBR").getInt();
		Document sad = sds.getDocument();
		KNumberedSubDataSet items = (KNumberedSubDataSet) sad.ds("ITM");

		// Item numbers are 1-based. With no items, every line fails with NO_ITEM.
		if(itmNbr < 1 || itmNbr > items.countDocuments()) {
			return BusinessCheckResult.NO_ITEM;
		}

		// Check container number syntax
		String newContainerRef = ds.ds("CTN").de("NBR").getString("");
		BusinessCheckResult containerCheck = checkContainerSyntax(newContainerRef);
		if(containerCheck != BusinessCheckResult.SUCCESS) {
			return containerCheck;
		}

		String newVehiculeRef = ds.ds("TPT").de("NBR").getContentString();

		int totPkgUsed = 0;
		int totWgtUsed = 0;

		// Then check that the key combination (item + container + vehicule) is unique
		boolean containerVehiculeItemUsed = false;
		// Rows are 1-based. updateRow is skipped so a line being edited never collides with
		// itself.
		for(int row = 1; row <= sds.countDocuments(); row++){
			if(updateRow != row) {
				SubDocument subDoc = sds.at(row);

				int itmUsed = subDoc.ds("ITM").de("NBR").getInt();
				if(itmUsed == itmNbr) {
					String containerRef = subDoc.ds("CTN").de("NBR").getString("").trim();
					String vehiculeRef = subDoc.ds("TPT").de("NBR").getContentString();

					totPkgUsed += subDoc.ds("PCK").de("NBR").getInt();
					totWgtUsed += subDoc.ds("GDS").de("WGT").getInt();

					// The key is item, container and vehicle together. The same container is
					// allowed on another item or vehicle.
					if(containerRef.equals(newContainerRef.trim()) && vehiculeRef.equals(newVehiculeRef)) {
						containerVehiculeItemUsed = true;
						break;
					}
				}
			}
		}

		if(containerVehiculeItemUsed) {
			return BusinessCheckResult.KEY_COMBINATION_USED;
		}

		return BusinessCheckResult.SUCCESS;
	}

	/*
	 * Returns the bulk information whether the type of package has the attribute PKG_BLK = 1
	 */
	private boolean isPkgTypeBulk(Document doc, String pkgTypCode) {
		ArefHTCompatible verifier = VerifierDelegator.getVerifier(doc);
		// Looks up PKG_BLK for this package code as of the date in PTY.WDE. Only the first row
		// returned is used.
		Iterator<?> it = verifier.find("UN_PKG_TAB", (Date) doc.ds("PTY").de("WDE").getContent(), "PKG_BLK", "PKG_COD", pkgTypCode);

		boolean isBulk = false;
		if(it.hasNext()) {
			String isBlk = (String) it.next();
			// No matching row, or any value other than "1", means not bulk.
			isBulk = "1".equals(isBlk);
		}
		if(it!=null) {
			verifier.closeIterator(it);
		}

		return isBulk;
	}

	/**
	 * Check the syntax of a container number
	 * @param ctn the container number to check
	 * @return the result of the check
	 */
	private BusinessCheckResult checkContainerSyntax(String ctn) {

		// No check on empty string
		if(ctn == null || ctn.trim().length() == 0) {
			// A blank container number is accepted whether or not the BIC check is on.
			return BusinessCheckResult.SUCCESS;
		}

		if(bicCheckEnabled) {

			AWUtil.CTN_RESULT checkCtnBIC = AWUtil.checkCtnBIC(ctn);
			// A bad check digit gets its own result. Every other non-OK outcome is reported as a
			// syntax error.
			if(AWUtil.CTN_RESULT.ERROR_CHECK_DIGIT.equals(checkCtnBIC)) {
				return BusinessCheckResult.BIC_CHECK_ERROR;
			} else if(!AWUtil.CTN_RESULT.OK.equals(checkCtnBIC)) {
				return BusinessCheckResult.CONTAINER_SYNTAX_INCORRECT;
			}

		}

		return BusinessCheckResult.SUCCESS;
	}

	public String getBicCheckErrorMsg() {
		return bicCheckErrorMsg;
	}

	/**
	 * Copy fields to a loadinglist repeating line
	 */
	private void copyFields(DataSet source, DataSet destination) {
		// Copies by field name, so both datasets need every name in getFieldsToCopy.
		for(String name: getFieldsToCopy()) {
			Data src = source.getData(name);
			Data dst = destination.getData(name);
			dst.tryToSetContent(src.getContent());
		}
	}

	/**
	 * Check packages and weight for each row of loading list
	 * @param sds the repetitive SDS to check
	 * @param sad Sadd document
	 * @return SUCCESS if totals match the items, NO_PACKAGE_OR_WEIGHT_MATCH otherwise
	 */
	public BusinessCheckResult crossCheckLoadingListInfo(KNumberedSubDataSet sds, Document sad) {

		int totPkg = 0;
		double totWgt = 0.0;

		double totSadWgt = 0.0;
		int totSadPkg = 0;

		// Loop on sadd items
		KNumberedSubDataSet sadItems = (KNumberedSubDataSet) sad.ds("ITM");
		boolean isOneOfTheItemsNotBulk=false;
		for(int itm = 1; itm <= sadItems.countDocuments(); itm++) {
			SubDocument sadItem = sadItems.getDocument(itm);
			totSadWgt += sadItem.ds("VIT").ds("WGT").de("GRS").getDouble(0.0);
			String pckCode = sadItem.ds("PCK").ds("TYP").de("COD").getContentString();
			if (!isPkgTypeBulk(sad,pckCode)) {
				// The compound assignment casts the running sum back to int, so fractions are
				// dropped. For example, 3 + 2.5 stores 5.
				totSadPkg += sadItem.ds("PCK").de("NBR").getDouble(0.0);
				isOneOfTheItemsNotBulk=true;
			}
				
		}

		// Here it checks and deletes all the items from loading list which do not exist on the item list
		ArrayList<Integer> toDelete = new ArrayList<>();
		// Rows are collected from last to first. Deletions therefore run from the highest row
		// down, so a row number still to be deleted is never shifted by an earlier deletion.
		for(int row = sds.countDocuments(); row >= 1; row--) {
			SubDocument subDoc = sds.getDocument(row);

			int referencedSadItmNbr = subDoc.ds("ITM").de("NBR").getInt();
			if(referencedSadItmNbr > sadItems.countDocuments()) {
				toDelete.add(row);
			} else {

				DataSet sadItemPck = sadItems.getDocument(referencedSadItmNbr).ds("PCK").ds("TYP");
				// This overwrites the line's package type and name with its item's values.
				subDoc.ds("PCK").de("TYP").copyFrom(sadItemPck.de("COD"));
				subDoc.ds("PCK").de("NAM").copyFrom(sadItemPck.de("NAM"));
				String pckCode = subDoc.ds("PCK").de("TYP").getContentString();
				// Bulk lines add no packages, matching the item-side total.
				if (!isPkgTypeBulk(sad,pckCode))
					totPkg += subDoc.ds("PCK").de("NBR").getInt();
				totWgt += subDoc.ds("GDS").de("WGT").getDouble();
			}
		}
		for(int row: toDelete) {
			sds.deleteDocument(row);
		}

		// Weights must be equal, to within the rounding of their sums. Package totals are compared
		// only when at least one item is not bulk, so with all items bulk only the weights are checked.
		if(Math.abs(totSadWgt - totWgt) < 0.001 && (!isOneOfTheItemsNotBulk || totSadPkg == totPkg)) {
			return BusinessCheckResult.SUCCESS;
		}
				
		return BusinessCheckResult.NO_PACKAGE_OR_WEIGHT_MATCH;
	}

	/**
	 * Get fields to check
	 */
	public static String[] getFieldsToCheck() {

		// Built once and shared. A caller that modifies the returned array changes it for every
		// later call.
		if(fieldsToCheck == null) {
			fieldsToCheck = new String[]{
					"ITM.NBR",                                 //NbrRel
					"TPT.NBR",
					"PCK.NBR",
					"GDS.WGT",
					"GDS.DSC"
			};
		}

		return fieldsToCheck;
	}

	/**
	 * Get fields to copy
	 */
	public static String[] getFieldsToCopy() {

		// Unlike the check list, this one includes CTN.NBR, so the container number is copied when
		// present.
		if(fieldsToCopy == null) {
			fieldsToCopy =  new String[]{
					"ITM.NBR",                                //NbrRel
					"TPT.NBR",
					"CTN.NBR",
					"PCK.NBR",
					"GDS.WGT",
					"GDS.DSC"
			};
		}

		return fieldsToCopy;
	}

}
