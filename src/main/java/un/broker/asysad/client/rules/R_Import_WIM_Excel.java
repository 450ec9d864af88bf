/*
 * Imports a declaration from a workbook the user picks into the open document. Before anything is
 * written, the "Products" sheet is checked for product codes that appear under more than one
 * commodity code, and the user may cancel at that point. If the import goes ahead, the "General
 * Segment" sheet fills the header and global cost fields. Product rows that share a commodity code
 * and origin are then merged, and each group becomes one numbered item. afterXLSImport runs last:
 * it sets the form count, strips empty attachments, resets the value rules on empty items and
 * fires verification on the global totals.
 */
package un.broker.asysad.client.rules;

import java.awt.ComponentOrientation;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.HTVerifier;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.Rule;
import so.kernel.core.RuleInterface;
import so.kernel.core.events.DocumentImportedEvent;
import so.swing.KOptionPane;

import un.broker.asysad.DS_Att;
import un.broker.asysad.DS_Itm;
import un.broker.asysad.D_asysad;
import un.broker.asysad.R_CopyItemPrice;
import un.broker.asysad.R_VAL_Amt;
import un.broker.asysad.R_VAL_ComputeTotal;
import un.broker.asysad.R_VAL_RedoFcx;
import un.broker.asysad.client.VD_asysad;
import un.broker.asysad.client.wimUtils.Product;
import un.globalConfig.util.GlobalConfigUtilities;
import un.kernel.core.ArefHTCompatible;
import un.kernel.core.VerifierDelegator;

/**
 * Rule whose apply drives the whole import; doc is the declaration every step reads and writes,
 * and vd is used only as the parent of the result dialogs.
 */
public class R_Import_WIM_Excel extends Rule {
	private transient D_asysad doc;
	private transient VD_asysad vd;
	/**
	 * Built on first use by getFileChooser and then reused, so its two extension filters are added
	 * only once.
	 */
	private JFileChooser fileChooser = null;
	/**
	 * Parent folder of the last existing file picked; while empty, the chooser keeps whatever
	 * folder it last showed.
	 */
	private String lastDir = "";
	/**
	 * Invoice currency from row 13, column C of "General Segment", overwritten on each import by
	 * processGeneralSegment.
	 */
	private String totInvCur = null;

	/**
	 * With this constructor vd stays null, so the dialogs in apply get a null parent.
	 */
	public R_Import_WIM_Excel(D_asysad doc) {
		this.doc = doc;
	}

	public R_Import_WIM_Excel(D_asysad doc, VD_asysad vd) {
		this.doc = doc;
		this.vd = vd;
	}

	/**
	 * Needs the "Client.un.asywim.module.enabled" property to equal "Y" in any case; when it does
	 * not, it returns after a console line and shows no dialog. Otherwise it asks for a file,
	 * imports it and shows one dialog: success, a warning for cancellation or no file, or an error
	 * with the exception text.
	 */
	public void apply(KernelEvent e) {
		String wimEnabled = GlobalConfigUtilities
				.getProperty("Client.un.asywim.module.enabled");
		// The constant goes first, so a missing property (null) simply counts as disabled.
		if (!"Y".equalsIgnoreCase(wimEnabled)) {
			System.out.println("WIM module is not enabled.");
			return;
		}

		File file = chooseFile();
		if (file != null) {
			try {
				boolean processedOk = processExcelFile(file);
				String message;
				if (processedOk) {
					// The imported event goes out first, then DATA_VERIFY on the delivery-terms
					// code, so rules attached to that field see the value just read from row 12.
					doc.fire(new DocumentImportedEvent(doc));
					doc.ds("TPT")
							.ds("TOD")
							.de("COD")
							.fire(new KernelEvent(doc.ds("TPT").ds("TOD")
									.de("COD"), KernelEventConstants.DATA_VERIFY));
					message = "WIM Excel file import was successful.";
				} else {
					message = "Import WIM Excel file was cancelled";
				}
				KOptionPane.showMessageDialog(vd,
						DesktopMain.lng(message), DesktopMain.lng(processedOk ? "Success" : "Warning"),
						processedOk ? KOptionPane.INFORMATION_MESSAGE : KOptionPane.WARNING_MESSAGE);

			} catch (Exception ex) {
				// Any exception lands here, including runtime ones such as a missing row or a text
				// cell of the wrong type. Fields already written by processGeneralSegment or by
				// earlier items stay in the document.
				String message = "Error importing WIM Excel file";
				KOptionPane.showMessageDialog(vd,
						DesktopMain.lng(message) + ": " + ex.getMessage(),
						DesktopMain.lng("Error"), KOptionPane.ERROR_MESSAGE);
				ex.printStackTrace();
			}
		} else {
			// chooseFile also returns null when the dialog is approved for a name that does not
			// exist, so that case shows this same message.
			String message = "No file selected.";
			KOptionPane.showMessageDialog(vd,
					DesktopMain.lng(message),
					DesktopMain.lng("Warning"), KOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Returns false only when the user declines the inconsistent-products dialog. A missing sheet
	 * or a read failure becomes an IOException whose message gets the prefix "Failed to read Excel
	 * file: ". That includes the two sheet-not-found messages, because they are thrown inside the
	 * same try. Runtime exceptions pass through unwrapped.
	 */
	public boolean processExcelFile(File file) throws IOException {
		try (FileInputStream fis = new FileInputStream(file)) {
			// The .xlsx filter's workbooks are read by the OOXML reader, the others by the binary one.
			Workbook workbook = file.getName().toLowerCase().endsWith(".xlsx") ? new XSSFWorkbook(fis) : new HSSFWorkbook(fis);

			// Sheet names are matched exactly; "products" would not be found.
			Sheet productSheet = workbook.getSheet("Products");
			if (productSheet == null) {
				throw new IOException("Products sheet not found.");
			}

			// The check only reads the sheet, so a cancel here leaves the document untouched.
			boolean processProduct = verifyInconsistentProducts(productSheet);
			if (!processProduct) {
				// Cancel operation
				return false;
			}

			// The header must be written before the items, because setItemDefaults copies each
			// global currency block into every new item.
			Sheet generalSheet = workbook.getSheet("General Segment");
			if (generalSheet == null) {
				throw new IOException("General Segment sheet not found.");
			}
			processGeneralSegment(generalSheet);

			Map<String, Product> groupedProducts = groupProductsByCommodityCode(productSheet);

			processGroupedProducts(groupedProducts);
		} catch (IOException e) {
			throw new IOException("Failed to read Excel file: " + e.getMessage());
		}

		// Runs only after the try-with-resources has closed the stream, and only on the success
		// path.
		afterXLSImport();
		return true;
	}

	/**
	 * The key joins product code (column D) and origin (column B). A message is added each time a
	 * row brings a tariff code (column A) not yet seen for that key. For example, three rows for
	 * product P1 from FR with codes 1111, 2222 and 3333 give two messages. Repeating 1111 adds
	 * none. Returns true when there is no conflict or the user answers Yes.
	 */
	private boolean verifyInconsistentProducts(Sheet productSheet) {
		List<String> inconsistentProducts = new ArrayList<>();
		Map<String, Set<String>> productTariffCodeMap = new HashMap<>();

		// Row 0 is taken as the header; every row from 1 to getLastRowNum is read, so each of them
		// must exist in the sheet.
		for (int rowIndex = 1; rowIndex <= productSheet.getLastRowNum(); rowIndex++) {
			String tariffCode = getStringValue(productSheet.getRow(rowIndex).getCell(0));
			String countryOfOrigin = getStringValue(productSheet.getRow(rowIndex).getCell(1));
			String productDescription = getStringValue(productSheet.getRow(rowIndex).getCell(2));
			String productCode = getStringValue(productSheet.getRow(rowIndex).getCell(3));

			// Empty cells read as "", so a row with no product code and origin FR gets the key
			// "_FR" and is compared like any other.
			String productKey = productCode + "_" + countryOfOrigin;

			if (productTariffCodeMap.containsKey(productKey)) {
				Set<String> tariffCodes = productTariffCodeMap.get(productKey);
				if (!tariffCodes.contains(tariffCode)) {
					inconsistentProducts.add(
						"Product: " + productCode + " (Origin: " + countryOfOrigin +
							" Description: " + productDescription + " )");
				}
				// The set keeps every code seen for the key, so a fourth distinct code is also
				// reported, while a code already seen is not.
				tariffCodes.add(tariffCode);
			} else {
				Set<String> tariffCodes = new HashSet<>();
				tariffCodes.add(tariffCode);
				productTariffCodeMap.put(productKey, tariffCodes);
			}
		}

		if (!inconsistentProducts.isEmpty()) {
			StringBuilder message = new StringBuilder();
			message.append(
				"The following product codes appear under multiple commodity codes:\n\n");

			// With 13 conflicts, the first 10 are listed and then "...and 3 more products." is
			// appended.
			int displayLimit = 10;
			int productCount = inconsistentProducts.size();

			for (int i = 0; i < Math.min(displayLimit, productCount); i++) {
				message.append(inconsistentProducts.get(i)).append("\n");
			}

			if (productCount > displayLimit) {
				message.append("\n...and ").append(productCount - displayLimit)
					.append(" more products.");
			}

			message.append("\nDo you want to continue with the import?");

			// Parented to the desktop main window rather than vd.
			int userChoice = KOptionPane.showConfirmDialog(
				DesktopMain.sharedInstance(), message.toString(),
				"Inconsistent Products",
				KOptionPane.YES_NO_OPTION, KOptionPane.WARNING_MESSAGE);

			// Any choice other than Yes cancels the import.
			if (userChoice != KOptionPane.YES_OPTION) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Reads a fixed layout: labels are in column A, the first value in column B and a second value
	 * in column C, on rows 1 to 23, with row 8 never read. Cells read with getStringCellValue must
	 * exist and hold text, otherwise the library throws. Rows 11 and 13 to 23 go through the
	 * tolerant helpers, which turn a missing or odd cell into "" or 0. Every field is then set
	 * with tryToSetContent and committed with changeOriginalContent.
	 */
	private void processGeneralSegment(Sheet generalSheet) {
		String officeCode = generalSheet.getRow(1).getCell(1).getStringCellValue();
		String manReference = generalSheet.getRow(2).getCell(1).getStringCellValue();
		String officeEntryExit = generalSheet.getRow(3).getCell(1).getStringCellValue();
		String sadTypeCode = generalSheet.getRow(4).getCell(1).getStringCellValue();
		String sadGenProc = generalSheet.getRow(4).getCell(2).getStringCellValue();
		String exporterCode = generalSheet.getRow(5).getCell(1).getStringCellValue();
		String exporterName = generalSheet.getRow(5).getCell(2).getStringCellValue();
		String consigneeCode = generalSheet.getRow(6).getCell(1).getStringCellValue();
		String consigneeName = generalSheet.getRow(6).getCell(2).getStringCellValue();
		String declarantCode = generalSheet.getRow(7).getCell(1).getStringCellValue();
		String declarantRefNber = generalSheet.getRow(7).getCell(2).getStringCellValue();
		String financialCode = generalSheet.getRow(9).getCell(1).getStringCellValue();
		String countryExportCode = generalSheet.getRow(10).getCell(1).getStringCellValue();
		String identMeansTrasport = getStringValue(generalSheet.getRow(11).getCell(1));
		String natMeansTrasport = getStringValue(generalSheet.getRow(11).getCell(2));
		String deliveryTerms = generalSheet.getRow(12).getCell(1).getStringCellValue();
		String deliveryTermsDsc = generalSheet.getRow(12).getCell(2).getStringCellValue();
		// Amounts arrive as doubles; an empty or unparsable amount cell gives 0.0.
		double totInvAmt = getNumericValue(generalSheet.getRow(13).getCell(1));
		totInvCur = getStringValue(generalSheet.getRow(13).getCell(2));
		double totIntFrtAmt = getNumericValue(generalSheet.getRow(14).getCell(1));
		String totIntFrtCur = getStringValue(generalSheet.getRow(14).getCell(2));
		double totExtFrtAmt = getNumericValue(generalSheet.getRow(15).getCell(1));
		String totExtFrtCur = getStringValue(generalSheet.getRow(15).getCell(2));
		double totInsAmt = getNumericValue(generalSheet.getRow(16).getCell(1));
		String totInsCur = getStringValue(generalSheet.getRow(16).getCell(2));
		double totOthAmt = getNumericValue(generalSheet.getRow(17).getCell(1));
		String totOthCur = getStringValue(generalSheet.getRow(17).getCell(2));
		double totDedAmt = getNumericValue(generalSheet.getRow(18).getCell(1));
		String totDedCur = getStringValue(generalSheet.getRow(18).getCell(2));
		String locationCode = getStringValue(generalSheet.getRow(19).getCell(1));
		// Integer cells are truncated, so 2.9 becomes 2, and a text cell such as "2.0" becomes 0
		// because Integer.parseInt rejects it.
		int workingMode = getIntNumericValue(generalSheet.getRow(20).getCell(1));
		String deferredPay = getStringValue(generalSheet.getRow(21).getCell(1));
		String warehouseCode = getStringValue(generalSheet.getRow(22).getCell(1));
		int warehouseDelay = getIntNumericValue(generalSheet.getRow(22).getCell(2));
		int motCode = getIntNumericValue(generalSheet.getRow(23).getCell(1));

		doc.ds("IDE").ds("CUO").de("COD").tryToSetContent(officeCode);
		doc.ds("IDE").ds("CUO").de("COD").changeOriginalContent();

		doc.ds("IDE").de("MAN").tryToSetContent(manReference);
		doc.ds("IDE").de("MAN").changeOriginalContent();

		doc.ds("IDE").ds("TYP").de("SAD").tryToSetContent(sadTypeCode);
		doc.ds("IDE").ds("TYP").de("SAD").changeOriginalContent();

		doc.ds("IDE").ds("TYP").de("PRC").tryToSetContent(sadGenProc);
		doc.ds("IDE").ds("TYP").de("PRC").changeOriginalContent();

		doc.ds("CMP").ds("EXP").de("COD").tryToSetContent(exporterCode);
		doc.ds("CMP").ds("EXP").de("COD").changeOriginalContent();

		doc.ds("CMP").ds("EXP").de("NAM").tryToSetContent(exporterName);
		doc.ds("CMP").ds("EXP").de("NAM").changeOriginalContent();

		doc.ds("CMP").ds("CON").de("COD").tryToSetContent(consigneeCode);
		doc.ds("CMP").ds("CON").de("COD").changeOriginalContent();

		doc.ds("CMP").ds("FIS").de("COD").tryToSetContent(financialCode);
		doc.ds("CMP").ds("FIS").de("COD").changeOriginalContent();

		doc.ds("DEC").de("COD").tryToSetContent(declarantCode);
		doc.ds("DEC").de("COD").changeOriginalContent();

		doc.ds("DEC").ds("REF").de("NBR").tryToSetContent(declarantRefNber);
		doc.ds("DEC").ds("REF").de("NBR").changeOriginalContent();

		// The same country value fills both the FLT field and the EPT code.
		doc.ds("GEN").ds("CTY").de("FLT").tryToSetContent(countryExportCode);
		doc.ds("GEN").ds("CTY").de("FLT").changeOriginalContent();

		doc.ds("GEN").ds("CTY").ds("EPT").de("COD").tryToSetContent(countryExportCode);
		doc.ds("GEN").ds("CTY").ds("EPT").de("COD").changeOriginalContent();

		doc.ds("TPT").ds("MOT").ds("DPA").de("NAM")
				.tryToSetContent(identMeansTrasport);
		doc.ds("TPT").ds("MOT").ds("DPA").de("NAM").changeOriginalContent();

		doc.ds("TPT").ds("MOT").ds("DPA").de("CTY").tryToSetContent(natMeansTrasport);
		doc.ds("TPT").ds("MOT").ds("DPA").de("CTY").changeOriginalContent();

		doc.ds("TPT").ds("TOD").de("COD").tryToSetContent(deliveryTerms);
		doc.ds("TPT").ds("TOD").de("COD").changeOriginalContent();

		doc.ds("TPT").ds("TOD").de("PLC").tryToSetContent(deliveryTermsDsc);
		doc.ds("TPT").ds("TOD").de("PLC").changeOriginalContent();

		// These six amount and currency pairs are the global values that copyFromGs later copies
		// into each item's matching block.
		doc.ds("VGS").ds("INV").ds("AMT").de("FCX").tryToSetContent(totInvAmt);
		doc.ds("VGS").ds("INV").ds("AMT").de("FCX").changeOriginalContent();

		doc.ds("VGS").ds("INV").ds("CUR").de("COD").tryToSetContent(totInvCur);
		doc.ds("VGS").ds("INV").ds("CUR").de("COD").changeOriginalContent();

		doc.ds("VGS").ds("IFR").ds("AMT").de("FCX").tryToSetContent(totIntFrtAmt);
		doc.ds("VGS").ds("IFR").ds("AMT").de("FCX").changeOriginalContent();

		doc.ds("VGS").ds("IFR").ds("CUR").de("COD").tryToSetContent(totIntFrtCur);
		doc.ds("VGS").ds("IFR").ds("CUR").de("COD").changeOriginalContent();

		doc.ds("VGS").ds("EFR").ds("AMT").de("FCX").tryToSetContent(totExtFrtAmt);
		doc.ds("VGS").ds("EFR").ds("AMT").de("FCX").changeOriginalContent();

		doc.ds("VGS").ds("EFR").ds("CUR").de("COD").tryToSetContent(totExtFrtCur);
		doc.ds("VGS").ds("EFR").ds("CUR").de("COD").changeOriginalContent();

		doc.ds("VGS").ds("INS").ds("AMT").de("FCX").tryToSetContent(totInsAmt);
		doc.ds("VGS").ds("INS").ds("AMT").de("FCX").changeOriginalContent();

		doc.ds("VGS").ds("INS").ds("CUR").de("COD").tryToSetContent(totInsCur);
		doc.ds("VGS").ds("INS").ds("CUR").de("COD").changeOriginalContent();

		doc.ds("VGS").ds("OTC").ds("AMT").de("FCX").tryToSetContent(totOthAmt);
		doc.ds("VGS").ds("OTC").ds("AMT").de("FCX").changeOriginalContent();

		doc.ds("VGS").ds("OTC").ds("CUR").de("COD").tryToSetContent(totOthCur);
		doc.ds("VGS").ds("OTC").ds("CUR").de("COD").changeOriginalContent();

		doc.ds("VGS").ds("DED").ds("AMT").de("FCX").tryToSetContent(totDedAmt);
		doc.ds("VGS").ds("DED").ds("AMT").de("FCX").changeOriginalContent();

		doc.ds("VGS").ds("DED").ds("CUR").de("COD").tryToSetContent(totDedCur);
		doc.ds("VGS").ds("DED").ds("CUR").de("COD").changeOriginalContent();

		doc.ds("TPT").de("LOC").tryToSetContent(locationCode);
		doc.ds("TPT").de("LOC").changeOriginalContent();

		doc.ds("VGS").de("WRK").tryToSetContent(workingMode);
		doc.ds("VGS").de("WRK").changeOriginalContent();

		doc.ds("FIN").de("ACC").tryToSetContent(deferredPay);
		doc.ds("FIN").de("ACC").changeOriginalContent();

		doc.ds("WHS").de("COD").tryToSetContent(warehouseCode);
		doc.ds("WHS").de("COD").changeOriginalContent();

		doc.ds("WHS").de("TIM").tryToSetContent(warehouseDelay);
		doc.ds("WHS").de("TIM").changeOriginalContent();

		doc.ds("TPT").ds("MOT").ds("BRD").de("COD").tryToSetContent(motCode);
		doc.ds("TPT").ds("MOT").ds("BRD").de("COD").changeOriginalContent();

		// The office of entry or exit from row 3 is written last, into the transport block rather
		// than the identification block.
		doc.ds("TPT").ds("CUO").de("COD").tryToSetContent(officeEntryExit);
		doc.ds("TPT").ds("CUO").de("COD").changeOriginalContent();
	}

	/**
	 * Groups on commodity code (column A) plus origin, not on the product code used by the
	 * consistency check. The first row of a group supplies the kept Product, so its texts, package
	 * code and procedure codes win, and later rows only add their five quantities. For example,
	 * two rows 8471300000_CN with invoice values 100 and 50 and net weights 2 and 3 become one
	 * product worth 150 weighing 5. A HashMap holds the groups, so items are not created in sheet
	 * order.
	 */
	private Map<String, Product> groupProductsByCommodityCode(Sheet productSheet) {
		Map<String, Product> groupedProducts = new HashMap<>();

		for (int rowIndex = 1; rowIndex <= productSheet.getLastRowNum(); rowIndex++) {
			String commodityCode = getStringValue(
					productSheet.getRow(rowIndex).getCell(0));
			String countryOfOrigin = getStringValue(
					productSheet.getRow(rowIndex).getCell(1));
			String productKey = commodityCode + "_" + countryOfOrigin;
			Product product = extractProductFromRow(productSheet.getRow(rowIndex));

			if (groupedProducts.containsKey(productKey)) {
				Product existingProduct = groupedProducts.get(productKey);
				existingProduct.addToPackageQuantity(product.getPackageQuantity());
				existingProduct.addToSupplementaryQty(
						product.getSupplementaryUnitsQty());
				existingProduct.addToInvoiceValue(product.getInvoiceValue());
				existingProduct.addToNetWeight(product.getNetWeight());
				existingProduct.addToSupplementaryUnitsValue(
						product.getSupplementaryUnitsValue());
			} else {
				groupedProducts.put(productKey, product);
			}
		}
		return groupedProducts;
	}

	/**
	 * Reads columns A to O of one row. A commodity code typed as a number comes back through
	 * getStringValue as digits with no leading zeros. For example, 0101210000 entered as a number
	 * becomes "101210000", only 9 characters.
	 */
	private Product extractProductFromRow(Row row) {
		String commodityCode = getStringValue(row.getCell(0));
		String countryOfOrigin = getStringValue(row.getCell(1));
		String productDescription = getStringValue(row.getCell(2));
		String productId = getStringValue(row.getCell(3));
		double supplementaryUnitsQty = getNumericValue(row.getCell(4));
		double invoiceValue = getNumericValue(row.getCell(5));
		double netWeight = getNumericValue(row.getCell(6));
		double supplementaryUnitsValue = getNumericValue(row.getCell(7));

		Product product = new Product(commodityCode, countryOfOrigin, productDescription,
				productId, supplementaryUnitsQty, invoiceValue, netWeight,
				supplementaryUnitsValue);

		String marks = getStringValue(row.getCell(8));
		String commercialDsc = getStringValue(row.getCell(9));
		String transportDoc = getStringValue(row.getCell(10));
		String extendedProc = getStringValue(row.getCell(11));
		String nationalProc = getStringValue(row.getCell(12));
		// Package quantity is read as a double but stored through a setter after construction;
		// grouping then adds later rows to it.
		double packageQty = getNumericValue(row.getCell(13));
		String packageType = getStringValue(row.getCell(14));

		product.setMarksAndNumbers(marks);
		product.setCommercialDescription(commercialDsc);
		product.setTransportDocumentReference(transportDoc);
		product.setExtendedProcedureCode(extendedProc);
		product.setNationalProcedureCode(nationalProc);
		product.setPackageQuantity(packageQty);
		product.setPackageCode(packageType);

		return product;
	}

	/**
	 * A first pass counts groups and sums package quantities, and a second pass writes one item
	 * per group. Compound assignment into an int truncates after each addition: quantities 1.5 and
	 * 1.5 give (int)(0+1.5)=1 and then (int)(1+1.5)=2, not 3.
	 */
	private void processGroupedProducts(Map<String, Product> groupedProducts) {
		int totPckNbr = 0;
		int totItm = 0;

		for (Map.Entry<String, Product> entry : groupedProducts.entrySet()) {
			Product product = entry.getValue();
			totPckNbr += product.getPackageQuantity();
			totItm++;
		}

		System.out.println("printing number of items " + totItm);
		// The declaration date is the validity date for the tariff lookup, so it must already hold
		// a Date or be null.
		Date wde = (Date) doc.ds("PTY").de("WDE").getContent();
		KNumberedSubDataSet sds_dec = (KNumberedSubDataSet) doc.ds("ITM");
		// The form total written at the end of this method is replaced by afterXLSImport, which
		// recomputes it from the item count.
		int nbrFrms = 1;
		int i = 0;
		for (Map.Entry<String, Product> entry : groupedProducts.entrySet()) {
			String groupKey = entry.getKey();
			Product product = entry.getValue();

			System.out.println("Processing Group: " + groupKey);
			System.out.println(product);

			// Items are numbered from 1 in the HashMap's iteration order.
			int itm_nber = i + 1;
			if (addNewPage(itm_nber)) {
				// Fires event code 1025 on the document whenever addNewPage says this item opens a
				// new page, before the item is fetched.
				doc.fire(new KernelEvent(doc, 1025));
				nbrFrms++;
			}
			DataSet itm_dec = sds_dec.at(itm_nber);
			// Copies the global currencies into the item and zeroes its amounts; the invoice
			// amount is overwritten below with the product's value.
			setItemDefaults(doc, itm_nber);

			String hsCode = product.getCommodityCode();
			// nb1 is the first 8 characters and nb2 the last 2. "1234567890" gives "12345678" and
			// "90". A code under 10 characters has no national precision: "12345678" gives
			// "12345678" and "00".
			String nb1 = hsCode.length() >= 8 ? hsCode.substring(0, 8) : hsCode;
			// getTariffUOM takes characters 6 to 8 of nb1, so a commodity code shorter than 8
			// characters ends the import with an exception.
			String nb2 = hsCode.length() >= 10 ? hsCode.substring(hsCode.length() - 2) :
					"00";

			itm_dec.ds("PCK").ds("TYP").de("COD")
					.tryToSetContent(product.getPackageCode());
			itm_dec.ds("PCK").ds("TYP").de("COD").changeOriginalContent();

			itm_dec.ds("PCK").de("NBR").tryToSetContent(product.getPackageQuantity());
			itm_dec.ds("PCK").de("NBR").changeOriginalContent();

			itm_dec.ds("PCK").ds("MRK").de("MK1")
					.tryToSetContent(product.getMarksAndNumbers());
			itm_dec.ds("PCK").ds("MRK").de("MK1").changeOriginalContent();

			// Gross weight gets the same net-weight value as the net field, since the sheet has no
			// gross column.
			itm_dec.ds("VIT").ds("WGT").de("GRS")
					.tryToSetContent(product.getNetWeight());
			itm_dec.ds("VIT").ds("WGT").de("GRS").changeOriginalContent();

			itm_dec.ds("VIT").ds("WGT").de("NET")
					.tryToSetContent(product.getNetWeight());
			itm_dec.ds("VIT").ds("WGT").de("NET").changeOriginalContent();

			itm_dec.ds("GDS").ds("ORG").de("CTY")
					.tryToSetContent(product.getCountryOfOrigin());
			itm_dec.ds("GDS").ds("ORG").de("CTY").changeOriginalContent();

			itm_dec.ds("TAR").ds("HSC").de("NB1").tryToSetContent(nb1);
			itm_dec.ds("TAR").ds("HSC").de("NB1").changeOriginalContent();
			itm_dec.ds("TAR").ds("HSC").de("NB2").tryToSetContent(nb2);
			itm_dec.ds("TAR").ds("HSC").de("NB2").changeOriginalContent();

			itm_dec.ds("GDS").de("DS3")
					.tryToSetContent(product.getCommercialDescription());
			itm_dec.ds("GDS").de("DS3").changeOriginalContent();

			itm_dec.ds("VIT").ds("INV").ds("AMT").de("FCX")
					.tryToSetContent(product.getInvoiceValue());
			itm_dec.ds("VIT").ds("INV").ds("AMT").de("FCX").changeOriginalContent();

			itm_dec.ds("TAR").ds("PRC").de("EXT")
					.tryToSetContent(product.getExtendedProcedureCode());
			itm_dec.ds("TAR").ds("PRC").de("EXT").changeOriginalContent();

			itm_dec.ds("TAR").ds("PRC").de("NAT")
					.tryToSetContent(product.getNationalProcedureCode());
			itm_dec.ds("TAR").ds("PRC").de("NAT").changeOriginalContent();

			// Handle supplementary units
			DataSet uomData = getTariffUOM(nb1, nb2, wde);
			// Both codes are "" when no tariff row matched, and then no supplementary record is
			// filled.
			String cod1 = uomData.de("COD1").getString("");
			String cod2 = uomData.de("COD2").getString("");

			KNumberedSubDataSet sds_usp_dec = (KNumberedSubDataSet) itm_dec
					.ds("TAR")
					.ds("SUP");
			// Record 1 takes the first unit's code and the quantity from column E, but only when
			// the tariff gives a first unit.
			DataSet itm_sds_usp_dec = sds_usp_dec.at(1);

			if (!"".equals(cod1)) {
				itm_sds_usp_dec.de("COD").tryToSetContent(cod1);
				itm_sds_usp_dec.de("COD").changeOriginalContent();

				itm_sds_usp_dec.de("QTY").tryToSetContent(
						product.getSupplementaryUnitsQty());
				itm_sds_usp_dec.de("QTY").changeOriginalContent();
			}

			// Record 2 is used only when the summed value from column H is above 0 and the tariff
			// defines a second unit; a value of 0 leaves it untouched.
			if (product.getSupplementaryUnitsValue() > 0) {
				itm_sds_usp_dec = sds_usp_dec.at(2); // second record stores value
				if (!"".equals(cod2)) {
					itm_sds_usp_dec.de("COD").tryToSetContent(cod2);
					itm_sds_usp_dec.de("COD").changeOriginalContent();

					itm_sds_usp_dec.de("QTY").tryToSetContent(
							product.getSupplementaryUnitsValue());
					itm_sds_usp_dec.de("QTY").changeOriginalContent();
				}
			}

			itm_dec.ds("LNK").de("TPT").tryToSetContent(product.getTransportDocumentReference());
			itm_dec.ds("LNK").de("TPT").changeOriginalContent();

			i = i + 1;
		}

		// Package and item totals come from the first pass; for example, 3 groups give an item
		// total of 3.
		doc.ds("PTY").ds("NBR").de("PCK").tryToSetContent(totPckNbr);
		doc.ds("PTY").ds("NBR").de("PCK").changeOriginalContent();
		doc.ds("PTY").ds("NBR").de("ITM").tryToSetContent(totItm);
		doc.ds("PTY").ds("NBR").de("ITM").changeOriginalContent();
		doc.ds("PTY").ds("FRM").de("TOT").tryToSetContent(nbrFrms);
		doc.ds("PTY").ds("FRM").de("TOT").changeOriginalContent();
	}

	/**
	 * Returns true only when the "3 items per page" property is "Y". Then item 2 gives 1%3==1 (new
	 * page), items 3 and 4 do not, and item 5 gives 4%3==1 again, so pages start at items 2, 5, 8
	 * and so on. Item 1 never opens a page.
	 */
	private boolean addNewPage(int newItemNumber) {
		boolean addPage = false;
		if (newItemNumber == 1) {
			return false;
		}
		boolean is3ItemPage = "Y".equalsIgnoreCase(GlobalConfigUtilities
				.getProperty(".AW.DecStd.3ItemsPerPage"));
		// remove first item
		int adjustedItemNumber = newItemNumber - 1;
		if (is3ItemPage) {
			if (adjustedItemNumber % 3 == 1) {
				addPage = true;
			}
		}
		return addPage;
	}

	/**
	 * Returns a small DataSet whose COD1 and COD2 hold the first and second units of measure from
	 * the first matching UN_TAR_TAB row valid at wde, or "" for each when nothing matches. For nb1
	 * "84713000" and nb2 "00", the criteria are HS6_COD "847130" and TAR_PR1 "00". TAR_PR2 "00" is
	 * added too unless the NP property is exactly "0"; a missing property also adds it.
	 */
	private DataSet getTariffUOM(String nb1, String nb2, Date wde) {
		DataSet data = new DataSet();
		data.add("COD1");
		data.add("COD2");
		String np = GlobalConfigUtilities.getProperty("Client.tar.config.NP");
		String cod1 = "";
		String cod2 = "";
		ArefHTCompatible verifier = VerifierDelegator
				.getVerifier(doc);
		String[] colName;
		Object[] colValue;
		System.out.println("printing args nb1: " + nb1 + " nb2: " + nb2);
		String hs6 = nb1.substring(0, 6);
		String pr1 = nb1.substring(6, 8);
		String pr2 = nb2;
		System.out.println("Printing tariff criteria hs6:" + hs6 + " pr1:" + pr1
				+ " pr2:" + pr2);
		if (!"0".equals(np)) {
			colName = new String[]{"HS6_COD", "TAR_PR1", "TAR_PR2"};
			colValue = new Object[]{hs6, pr1, pr2};
		} else {
			colName = new String[]{"HS6_COD", "TAR_PR1"};
			colValue = new Object[]{hs6, pr1};
		}
		// Only the first row the iterator yields is used; the iterator is closed whenever one was
		// returned, even if it was empty.
		Iterator it = verifier.find("UN_TAR_TAB", wde, colName, colValue);
		if (it != null && it.hasNext()) {
			HTVerifier.Row rw = (HTVerifier.Row) it.next();
			cod1 = (String) rw.get("UOM_COD1");
			cod2 = (String) rw.get("UOM_COD2");
		}

		if (it != null) {
			verifier.closeIterator(it);
		}
		data.de("COD1").tryToSetContent(cod1);
		data.de("COD2").tryToSetContent(cod2);
		return data;
	}

	/**
	 * Runs before any product value is written to the item, so those values overwrite the zeroed
	 * amounts.
	 */
	private void setItemDefaults(D_asysad sad, int itm_nber) {
		valSetWrkItm(sad, itm_nber);
	}

	/**
	 * Fetches the item's six cost blocks under VIT and hands them to setItemValue with the
	 * document.
	 */
	private void valSetWrkItm(D_asysad sad, int itm_nber) {
		/**copia dati da campo globale*/
		DataSet itm = ((KNumberedSubDataSet) sad.ds("ITM")).at(itm_nber);
		DataSet vit = itm.ds("VIT");
		DataSet inv = vit.ds("INV");
		DataSet efr = vit.ds("EFR");
		DataSet ifr = vit.ds("IFR");
		DataSet ins = vit.ds("INS");
		DataSet otc = vit.ds("OTC");
		DataSet ded = vit.ds("DED");
		setItemValue(sad, inv, efr, ifr, ins, otc, ded);
	}

	/**
	 * Pairs each global block in VGS with the item block of the same name, for six copies.
	 */
	private void setItemValue(D_asysad sad, DataSet inv, DataSet efr, DataSet ifr,
			DataSet ins, DataSet otc, DataSet ded) {
		DataSet vgs = sad.ds("VGS");
		copyFromGs(vgs.ds("INV"), inv);
		copyFromGs(vgs.ds("EFR"), efr);
		copyFromGs(vgs.ds("IFR"), ifr);
		copyFromGs(vgs.ds("INS"), ins);
		copyFromGs(vgs.ds("OTC"), otc);
		copyFromGs(vgs.ds("DED"), ded);
	}

	/**
	 * Currency code, rate and reference are copied only when the global code is non-null; with no
	 * global currency, the item keeps its own currency fields. The amount is set to zero in every
	 * case.
	 */
	private void copyFromGs(DataSet dsFrom, DataSet dsTo) {
		Object cod = dsFrom.ds("CUR").de("COD").getContent();
		if (cod != null) {
			dsTo.ds("CUR").de("COD").tryToSetContent(cod);
			dsTo.ds("CUR").de("COD").changeOriginalContent();

			dsTo.ds("CUR").de("RAT").tryToSetContent(dsFrom.ds("CUR").de("RAT").getContent());
			dsTo.ds("CUR").de("RAT").changeOriginalContent();

			dsTo.ds("CUR").de("REF").tryToSetContent(dsFrom.ds("CUR").de("REF").getContent());
			dsTo.ds("CUR").de("REF").changeOriginalContent();
		}
		dsTo.ds("AMT").de("FCX").tryToSetContent(BigDecimal.ZERO);
		dsTo.ds("AMT").de("FCX").changeOriginalContent();
	}

	/**
	 * Text cells are returned as is. Numeric cells are cast to long, so 12.7 gives "12" and large
	 * codes keep all their digits. Blank, boolean, error and formula cells give "", even when a
	 * formula has a cached text result.
	 */
	private String getStringValue(Cell cell) {
		if (cell == null) return "";
		if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
			return cell.getStringCellValue();
		} else if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
			return String.valueOf((long) cell.getNumericCellValue());
		} else {
			return "";
		}
	}

	/**
	 * Text is parsed with Double.parseDouble, so "2.5" gives 2.5 but "1,5" gives 0. Formula,
	 * boolean and blank cells also give 0.
	 */
	private double getNumericValue(Cell cell) {
		if (cell == null) return 0;
		if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
			return cell.getNumericCellValue();
		} else if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
			try {
				return Double.parseDouble(cell.getStringCellValue());
			} catch (NumberFormatException e) {
				return 0;
			}
		} else {
			return 0;
		}
	}

	/**
	 * A numeric cell is truncated toward zero; text must be a plain integer, so "3.0" or "" gives
	 * 0.
	 */
	private int getIntNumericValue(Cell cell) {
		if (cell == null) return 0;
		if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
			return (int) cell.getNumericCellValue();
		} else if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
			try {
				return Integer.parseInt(cell.getStringCellValue());
			} catch (NumberFormatException e) {
				return 0;
			}
		} else {
			return 0;
		}
	}

	/**
	 * The dialog is parented to the desktop main window. lastDir changes only when an existing
	 * file is picked, so a cancel keeps the previous folder.
	 */
	private File chooseFile() {
		File file = null;
		JFileChooser chooser = getFileChooser();
		int flag = chooser.showOpenDialog(DesktopMain.sharedInstance());
		if (flag == JFileChooser.APPROVE_OPTION) {
			file = chooser.getSelectedFile();
			if (!file.exists()) {
				file = null;
			} else {
				lastDir = file.getParent();
			}
		}
		return file;
	}

	/**
	 * The .xls filter becomes the selected filter and the .xlsx filter is added beside it. Folders
	 * always pass so the user can browse. The starting folder, orientation and size are applied
	 * again on every call, while the filters are added only when the chooser is first built.
	 */
	private JFileChooser getFileChooser() {
		if (fileChooser == null) {
			fileChooser = new JFileChooser();
			fileChooser.setFileFilter(new FileFilter() {
				public boolean accept(File file) {
					if (file.isDirectory()) {
						return true;
					} else {
						return file.getName().toLowerCase().endsWith(".xls");
					}
				}

				public String getDescription() {
					return "Excel Workbook (*.xls)";
				}
			});
			fileChooser.addChoosableFileFilter(new FileFilter() {
				public boolean accept(File file) {
					if (file.isDirectory()) {
						return true;
					} else {
						return file.getName().toLowerCase().endsWith(".xlsx");
					}
				}

				public String getDescription() {
					return "Excel Workbook (*.xlsx)";
				}
			});
		}
		if (lastDir != null && !lastDir.equals("")) {
			fileChooser.setCurrentDirectory(new File(lastDir));
		}
		fileChooser.setVisible(true);
		fileChooser
				.applyComponentOrientation(ComponentOrientation
						.getOrientation(JComponent.getDefaultLocale()));
		fileChooser.setSize(400, 400);
		return fileChooser;
	}

	/**
	 * Matches three items per page after a first page that holds one item: 1 item gives 1 form, 2
	 * to 4 give 2, and 5 to 7 give 3. With 0 items, ceil(-1/3.) is -0.0, so the result is still 1.
	 * It is applied whatever the 3-items property says.
	 */
	private int calculateNbrFromTot(int itmTot) {
		return (int) Math.ceil((itmTot - 1) / 3.) + 1;
	}

	/**
	 * Runs after every item is written. It sets the form total from the real item count, deletes
	 * empty attached documents in each item and handles each item in one of two ways. For an empty
	 * item, the value rules are removed, the fields are nulled and the rules are put back, so the
	 * nulling does not trigger them. Any other item gets events and labels. Verification then
	 * fires on each global amount.
	 */
	private void afterXLSImport() {
		KNumberedSubDataSet itm_sds = (KNumberedSubDataSet) doc.ds("ITM");
		int itmNbr = itm_sds.countDocuments();
		int realFormTotal = calculateNbrFromTot(itmNbr);
		// Set with setInteger and without changeOriginalContent, unlike the fields written during
		// the import.
		doc.ds("PTY").ds("FRM").de("TOT").setInteger(realFormTotal);

		// check if item is empty
		for (int i = 1; i <= itm_sds.countDocuments(); i++) {
			DataSet itm = itm_sds.getDocument(i);
			KNumberedSubDataSet att_sds = (KNumberedSubDataSet) itm.ds("ATD")
					.ds("DOC");
			// Counts down so that deleting attachment j does not shift the ones not yet checked.
			for (int j = att_sds.countDocuments(); j > 0; j--) {
				DS_Att att = (DS_Att) att_sds.at(j);
				if (att.isEmpty()) {
					att_sds.deleteDocument(j);
				}
			}
			if (((DS_Itm) itm).isEmpty()) {
				// rimuove la regola
				removeRule(itm.ds("VIT").ds("INV").ds("AMT").de("FCX"));
				removeRule(itm.ds("VIT").ds("INV").ds("CUR").de("COD"));
				removeRule(itm.ds("VIT").ds("INV").ds("CUR").de("RAT"));
				removeRule(itm.ds("VIT").ds("EFR").ds("AMT").de("FCX"));
				removeRule(itm.ds("VIT").ds("EFR").ds("CUR").de("COD"));
				removeRule(itm.ds("VIT").ds("EFR").ds("CUR").de("RAT"));
				removeRule(itm.ds("VIT").ds("IFR").ds("AMT").de("FCX"));
				removeRule(itm.ds("VIT").ds("IFR").ds("CUR").de("COD"));
				removeRule(itm.ds("VIT").ds("IFR").ds("CUR").de("RAT"));
				removeRule(itm.ds("VIT").ds("INS").ds("AMT").de("FCX"));
				removeRule(itm.ds("VIT").ds("INS").ds("CUR").de("COD"));
				removeRule(itm.ds("VIT").ds("INS").ds("CUR").de("RAT"));
				removeRule(itm.ds("VIT").ds("OTC").ds("AMT").de("FCX"));
				removeRule(itm.ds("VIT").ds("OTC").ds("CUR").de("COD"));
				removeRule(itm.ds("VIT").ds("OTC").ds("CUR").de("RAT"));
				removeRule(itm.ds("VIT").ds("DED").ds("AMT").de("FCX"));
				removeRule(itm.ds("VIT").ds("DED").ds("CUR").de("COD"));
				removeRule(itm.ds("VIT").ds("DED").ds("CUR").de("RAT"));
				// svuota i contenuti
				itm.ds("VIT").ds("INV").ds("AMT").de("FCX").tryToSetContentNull();
				itm.ds("VIT").ds("INV").ds("AMT").de("FCX").changeOriginalContent();
				itm.ds("VIT").ds("INV").ds("CUR").de("COD").tryToSetContentNull();
				itm.ds("VIT").ds("INV").ds("CUR").de("COD").changeOriginalContent();
				itm.ds("VIT").ds("INV").ds("CUR").de("RAT").tryToSetContentNull();
				itm.ds("VIT").ds("INV").ds("CUR").de("RAT").changeOriginalContent();
				itm.ds("VIT").ds("INV").ds("AMT").de("NMU").tryToSetContentNull();
				itm.ds("VIT").ds("INV").ds("AMT").de("NMU").changeOriginalContent();
				itm.ds("VIT").ds("EFR").ds("AMT").de("FCX").tryToSetContentNull();
				itm.ds("VIT").ds("EFR").ds("AMT").de("FCX").changeOriginalContent();
				itm.ds("VIT").ds("EFR").ds("CUR").de("COD").tryToSetContentNull();
				itm.ds("VIT").ds("EFR").ds("CUR").de("COD").changeOriginalContent();
				itm.ds("VIT").ds("EFR").ds("CUR").de("RAT").tryToSetContentNull();
				itm.ds("VIT").ds("EFR").ds("CUR").de("RAT").changeOriginalContent();
				itm.ds("VIT").ds("EFR").ds("AMT").de("NMU").tryToSetContentNull();
				itm.ds("VIT").ds("EFR").ds("AMT").de("NMU").changeOriginalContent();
				itm.ds("VIT").ds("IFR").ds("AMT").de("FCX").tryToSetContentNull();
				itm.ds("VIT").ds("IFR").ds("AMT").de("FCX").changeOriginalContent();
				itm.ds("VIT").ds("IFR").ds("CUR").de("COD").tryToSetContentNull();
				itm.ds("VIT").ds("IFR").ds("CUR").de("COD").changeOriginalContent();
				itm.ds("VIT").ds("IFR").ds("CUR").de("RAT").tryToSetContentNull();
				itm.ds("VIT").ds("IFR").ds("CUR").de("RAT").changeOriginalContent();
				itm.ds("VIT").ds("IFR").ds("AMT").de("NMU").tryToSetContentNull();
				itm.ds("VIT").ds("IFR").ds("AMT").de("NMU").changeOriginalContent();
				itm.ds("VIT").ds("INS").ds("AMT").de("FCX").tryToSetContentNull();
				itm.ds("VIT").ds("INS").ds("AMT").de("FCX").changeOriginalContent();
				itm.ds("VIT").ds("INS").ds("CUR").de("COD").tryToSetContentNull();
				itm.ds("VIT").ds("INS").ds("CUR").de("COD").changeOriginalContent();
				itm.ds("VIT").ds("INS").ds("CUR").de("RAT").tryToSetContentNull();
				itm.ds("VIT").ds("INS").ds("CUR").de("RAT").changeOriginalContent();
				itm.ds("VIT").ds("INS").ds("AMT").de("NMU").tryToSetContentNull();
				itm.ds("VIT").ds("INS").ds("AMT").de("NMU").changeOriginalContent();
				itm.ds("VIT").ds("OTC").ds("AMT").de("FCX").tryToSetContentNull();
				itm.ds("VIT").ds("OTC").ds("AMT").de("FCX").changeOriginalContent();
				itm.ds("VIT").ds("OTC").ds("CUR").de("COD").tryToSetContentNull();
				itm.ds("VIT").ds("OTC").ds("CUR").de("COD").changeOriginalContent();
				itm.ds("VIT").ds("OTC").ds("CUR").de("RAT").tryToSetContentNull();
				itm.ds("VIT").ds("OTC").ds("CUR").de("RAT").changeOriginalContent();
				itm.ds("VIT").ds("OTC").ds("AMT").de("NMU").tryToSetContentNull();
				itm.ds("VIT").ds("OTC").ds("AMT").de("NMU").changeOriginalContent();
				itm.ds("VIT").ds("DED").ds("AMT").de("FCX").tryToSetContentNull();
				itm.ds("VIT").ds("DED").ds("AMT").de("FCX").changeOriginalContent();
				itm.ds("VIT").ds("DED").ds("CUR").de("COD").tryToSetContentNull();
				itm.ds("VIT").ds("DED").ds("CUR").de("COD").changeOriginalContent();
				itm.ds("VIT").ds("DED").ds("CUR").de("RAT").tryToSetContentNull();
				itm.ds("VIT").ds("DED").ds("CUR").de("RAT").changeOriginalContent();
				itm.ds("VIT").ds("DED").ds("AMT").de("NMU").tryToSetContentNull();
				itm.ds("VIT").ds("DED").ds("AMT").de("NMU").changeOriginalContent();
				// ricarica la regola
				addRule(itm.ds("VIT").ds("INV").ds("AMT").de("FCX"));
				addRule(itm.ds("VIT").ds("INV").ds("CUR").de("RAT"));
				addRule(itm.ds("VIT").ds("EFR").ds("AMT").de("FCX"));
				addRule(itm.ds("VIT").ds("EFR").ds("CUR").de("RAT"));
				addRule(itm.ds("VIT").ds("IFR").ds("AMT").de("FCX"));
				addRule(itm.ds("VIT").ds("IFR").ds("CUR").de("RAT"));
				addRule(itm.ds("VIT").ds("INS").ds("AMT").de("FCX"));
				addRule(itm.ds("VIT").ds("INS").ds("CUR").de("RAT"));
				addRule(itm.ds("VIT").ds("OTC").ds("AMT").de("FCX"));
				addRule(itm.ds("VIT").ds("OTC").ds("CUR").de("RAT"));
				addRule(itm.ds("VIT").ds("DED").ds("AMT").de("FCX"));
				addRule(itm.ds("VIT").ds("DED").ds("CUR").de("RAT"));
				// sets ComputeTotal rule
				R_VAL_ComputeTotal total = R_VAL_ComputeTotal.sharedInstance();
				// ComputeTotal is bound to the invoice NMU and FCX fields for both event code 16
				// and DATA_CHANGED.
				itm.ds("VIT").ds("INV").ds("AMT").de("NMU").addRule(total,
						16);
				itm.ds("VIT").ds("INV").ds("AMT").de("NMU").addRule(total,
						KernelEventConstants.DATA_CHANGED);
				itm.ds("VIT").ds("INV").ds("AMT").de("FCX").addRule(total,
						16);
				itm.ds("VIT").ds("INV").ds("AMT").de("FCX").addRule(total,
						KernelEventConstants.DATA_CHANGED);
				// setta la regola su invoice e il conseguente rifacimento del
				// cambio
				itm.ds("VIT")
						.ds("INV")
						.ds("AMT")
						.de("FCX")
						.addRule(R_VAL_RedoFcx.sharedInstance(),
								KernelEventConstants.DATA_CHANGED);
				// regola che copia il prezzo
				R_CopyItemPrice price = R_CopyItemPrice.sharedInstance();
				itm.ds("TAR").de("PRI").addRule(price,
						KernelEventConstants.DATA_VERIFY);
			} else {
				// Items that are not empty get event codes 5039 and 5042 fired on them, then their
				// four price labels are set from the message bundle and committed.
				itm.fire(new KernelEvent(itm,
						5039));
				itm.fire(new KernelEvent(itm,
						5042));
				itm.ds("LBL").de("PRI").setString(lng("42 Item Price"));
				itm.ds("LBL").de("VTM").setString(lng("43 V.M."));
				itm.ds("LBL").de("VMC").setString(lng("code."));
				itm.ds("LBL").de("ADJ").setString(lng("45 Adjustment"));
				itm.ds("LBL").changeOriginalContent();
			}
		}
		// Shows the error window only when the document's message container holds at least one
		// message.
		int err = doc.getMessageContainer().getMessageSize();
		if (err > 0) {
			doc.setErrorWindowVisible(true);
		}
		//ricalcolo dei totali amount
		DataSet vgs = doc.ds("VGS");
		DataSet inv = vgs.ds("INV");
		DataSet efr = vgs.ds("EFR");
		DataSet ifr = vgs.ds("IFR");
		DataSet ins = vgs.ds("INS");
		DataSet otc = vgs.ds("OTC");
		DataSet ded = vgs.ds("DED");
		// Fired after all items are settled, so any rules on the six global amounts act on the
		// final item set.
		inv.ds("AMT").de("FCX").fire(
				new KernelEvent(inv.ds("AMT").de("FCX"),
						KernelEventConstants.DATA_VERIFY));
		efr.ds("AMT").de("FCX").fire(
				new KernelEvent(efr.ds("AMT").de("FCX"),
						KernelEventConstants.DATA_VERIFY));
		ifr.ds("AMT").de("FCX").fire(
				new KernelEvent(ifr.ds("AMT").de("FCX"),
						KernelEventConstants.DATA_VERIFY));
		ins.ds("AMT").de("FCX").fire(
				new KernelEvent(ins.ds("AMT").de("FCX"),
						KernelEventConstants.DATA_VERIFY));
		otc.ds("AMT").de("FCX").fire(
				new KernelEvent(otc.ds("AMT").de("FCX"),
						KernelEventConstants.DATA_VERIFY));
		ded.ds("AMT").de("FCX").fire(
				new KernelEvent(ded.ds("AMT").de("FCX"),
						KernelEventConstants.DATA_VERIFY));
	}

	/**
	 * Registers the shared R_VAL_Amt on DATA_CHANGED; afterXLSImport calls this only for FCX and
	 * RAT fields.
	 */
	private static void addRule(DataField d) {
		d.addRule(R_VAL_Amt.sharedInstance(),
				KernelEventConstants.DATA_CHANGED);
	}

	/**
	 * Matches rules by exact class name, so a subclass of the three rules is left in place; other
	 * rules on the field are kept.
	 */
	private static void removeRule(DataField d) {
		for (Enumeration rules = d.getRules(); rules.hasMoreElements(); ) {
			RuleInterface rule = (RuleInterface) rules.nextElement();
			boolean remove = "un.broker.asysad.R_VAL_Amt".equals(rule.getClass()
					.getName())
					|| "un.broker.asysad.R_VAL_ComputeTotal"
					.equals(rule.getClass().getName())
					|| "un.broker.asysad.R_VAL_RedoFcx".equals(rule.getClass()
					.getName());
			if (remove) {
				d.removeRule(rule);
			}
		}
	}

	/**
	 * Looks up the label text in the "un.asybrk" message bundle.
	 */
	private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}
}
