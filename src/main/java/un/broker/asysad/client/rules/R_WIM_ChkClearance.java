/*
 * Stops a declaration event when the declaration no longer matches the clearance document it was
 * built from, in a WIM-enabled warehouse. apply first checks the WIM module property. It then
 * checks each item's previous procedure against the warehouse through WarehouseService and goes on
 * only if no item is rejected and the warehouse is enabled. For the Retrieve operation it fetches
 * the clearance items from the server and rebuilds comparable ClearanceItem objects from the
 * declaration with getClearanceItemsFromSad. hasChanged then compares the two lists, showing one
 * warning dialog and consuming the event on the first difference.
 */
package un.broker.asysad.client.rules;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.swing.KOptionPane;

import un.broker.asysad.D_asysad;
import un.broker.asysad.client.wimUtils.WarehouseService;
import un.broker.sharedUtils.ClearanceItem;
import un.globalConfig.util.GlobalConfigUtilities;

public class R_WIM_ChkClearance extends Rule {

	/**
	 * Declaration the rule reads; when it is null, apply does nothing at all.
	 */
	private D_asysad sad;
	
	public R_WIM_ChkClearance(D_asysad sad){
		this.sad = sad;
	}
	
	
	@Override
	public void apply(KernelEvent e) {

		if(sad == null) return;
		System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX  in R_WIM_ChkClearance 1");
		String wimModuleEnabled = GlobalConfigUtilities.getProperty("Client.un.asywim.module.enabled");
	    if (!"Y".equalsIgnoreCase(wimModuleEnabled)) {
	        System.out.println("WIM module is not enabled. Skipping processing.");
	        return;
	    }
		System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX  in R_WIM_ChkClearance 2");

		// Header values are read once before the item loop: WDE is passed unchanged to every
		// procedure check, and the declarant reference is formatted once for the dialogs.
		Date wde = (Date) sad.ds("PTY").de("WDE").getContent();
	 	String warehouseCode  = sad.ds("WHS").de("COD").getString("");
	 	String entryPort = sad.ds("PTY").ds("COL").de("DSC").getString("");
	 	String declarantReferenceNumber = sad.ds("DEC").ds("REF").de("NBR").getString("");
	 	String clearanceRefFormatted = getFormattedClearanceReference(declarantReferenceNumber);
	 	
	 	
	 	DataSet items = sad.ds("ITM").getDataSet("all");
		int totalItems = items.sizePos();
		boolean isExit = true;
		for (int i = 0; i < totalItems; i++) {
	        DataSet item = ((DataSet)items.getDataPos(i)).ds("normal");
	        // In the general suspense regime, the warehouse comes from this item's
	        // previous-warehouse link and replaces the header code.
	        if(isGenSuspense(sad))
            {
	        	warehouseCode = item.ds("LNK").ds("PRV").de("WHS").getString("");
            	
            }
	        
            
     // the previous procedure is taken from the last 2 characters of the extended procedure code
	        if(item.ds("TAR").ds("PRC").de("EXT").getContent() != null && item.ds("TAR").ds("PRC").de("EXT").getString("").trim().length() >= 2) {            
	            // The check above ensures a code of two characters at least, so the "----" default
	            // is never used here.
	            String previousProcedure = item.ds("TAR").ds("PRC").de("EXT").getString("----").trim();
	            previousProcedure = previousProcedure.substring(previousProcedure.length() - 2);
	            
	           	System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX  in R_WIM_ChkClearance item " + (i+1) + " previousProcedure: " + previousProcedure);
		        //check if the procedure is allowed for the warehouse
	            if(!isWIMRequestedProcedure(warehouseCode, previousProcedure, wde)) {
	            	// Items with a blank (or one-character) extended procedure code are never checked
	            	// against the warehouse.
	            	isExit = false;
	            }
	        }
	        
	        // The first item whose previous procedure the warehouse rejects ends the rule
	        // silently, without consuming the event.
	        if(!isExit)return;
		}
		
		// After the loop, in the general suspense regime warehouseCode holds the previous
		// warehouse of the last item, otherwise the header code; that value alone decides whether
		// the warehouse is WIM enabled.
		System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX  in R_WIM_ChkClearance 3");
		//check if warehouse is wim enabled
		if(!isWIMWarehouseEnabled(warehouseCode)) return;  
				
        // Comparison runs only for the Retrieve operation; middle event 2066 is sent with an empty
        // DataSet and its result must carry the list under CLEARANCE_ITEMS.
        if(sad.getOperationClassName().equals("Retrieve")) {
             System.out.println("Starting retrieval of Clearance document items...");
             TransactionEvent te = sad.applyMiddleEvent(2066, new DataSet());

            if (te.getException() == null && te.getResult() != null) {
                    // A missing list only logs a message; the event is not consumed, so the
                    // operation goes on.
                    if (te.getResult().de("CLEARANCE_ITEMS") == null) {
                        System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX  in R_WIM_ChkClearance 4");
                        String message = lng("No Clearance items were found for the selected search criteria.");
                        System.out.println(message);
                    } else {
                        System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX  in R_WIM_ChkClearance 5");
                        System.out.println("Clearance document items retrieved successfully.");
                        List<ClearanceItem> clearanceItems = (List<ClearanceItem>) te.getResult().de("CLEARANCE_ITEMS").getContent();
                        List<ClearanceItem> sadItems = getClearanceItemsFromSad(sad);
                        // hasChanged has already shown the dialog and consumed the event when it
                        // returns true; the caller only stops here.
                        if (hasChanged(clearanceItems, sadItems, e, clearanceRefFormatted)) {
                            e.consume(); 
                            return;
                        }
                    }
            } else {
                // A server exception or a null result puts an error on the header warehouse code
                // instead of comparing.
                setError(sad.ds("WHS").de("COD"), "System error: Server exception in rule R_WIM_ChkCompliance", e);
            }
        }
        
}
	
	
	
	
	
	/**
	 * Works in two passes and stops at the first difference, so at most one dialog is shown. Pass
	 * one takes each declaration item and finds the first clearance item with the same tariff,
	 * origin and product codes. It compares warehouse, net weight, customs value and the three
	 * supplementary figures in that order, and a declaration item with no match is reported as
	 * absent from the clearance document. Pass two reports any clearance item whose key matches no
	 * declaration item. Returns false only when both passes find nothing.
	 */
	private boolean hasChanged(List<ClearanceItem> clearanceItems, List<ClearanceItem> sadItems, KernelEvent e, String clearanceRefFormatted) {

		
	    for (ClearanceItem sadItem : sadItems) {
	        boolean found = false;
	        for (ClearanceItem cItem : clearanceItems) {
	            if(!matchesByKey(cItem, sadItem))continue;

	            found = true;

	            String itemRef = String.format("%s – %s – %s",
	            	sadItem.getTariffCode(),
	                sadItem.getProductCode(),
	                sadItem.getOriginCode()
	            );
	            
	         // Warehouse code comparison
	     		if (!safeEquals(cItem.getWarehouseCode(), sadItem.getWarehouseCode())) {
	     			System.out.println("<><><><><><><><> clearance whs: " + cItem.getWarehouseCode() + " --  sad item whs: " + sadItem.getWarehouseCode());
	     			String changesMessage = "Change detected: Warehouse code mismatch.";
	     	        showMessage(changesMessage, clearanceRefFormatted);
	     	        e.consume();
	     			return true;
	     		}

	            if (differs(cItem.getWeight(), sadItem.getWeight())) {
	                String changesMessage = "Change detected in product [" + itemRef + "]: Net weight has changed.";
	                showMessage(changesMessage, clearanceRefFormatted);
	                e.consume();
	                return true;
	            }

	            if (differs(cItem.getValue(), sadItem.getValue())) {
	            	String changesMessage = "Change detected in product [" + itemRef + "]: Customs value has changed.";
	            	showMessage(changesMessage, clearanceRefFormatted);
	                e.consume();
	                return true;
	            }

	            if (differs(cItem.getSupplementaryQuantity(), sadItem.getSupplementaryQuantity())) {
	            	String changesMessage = "Change detected in product [" + itemRef + "]: Supplementary quantity has changed.";
	            	showMessage(changesMessage, clearanceRefFormatted);
	            	e.consume();
	                return true;
	            }

	            if (differs(cItem.getSupplementaryValue(), sadItem.getSupplementaryValue())) {
	            	String changesMessage = "Change detected in product [" + itemRef + "]: Supplementary value 1 has changed.";
	            	showMessage(changesMessage, clearanceRefFormatted);
	                e.consume();
	                return true;
	            }

	            if (differs(cItem.getSupplementaryValue2(), sadItem.getSupplementaryValue2())) {
	            	String changesMessage = "Change detected in product [" + itemRef + "]: Supplementary value 2 has changed.";
	            	showMessage(changesMessage, clearanceRefFormatted);
	                e.consume();
	                return true;
	            }	            
	            // Only the first clearance item with a matching key is compared; a later clearance
	            // item with the same key is never checked against this declaration item.
	            break;
	        }
	        if (!found) {
	        	String itemRef = String.format("%s – %s – %s",
	        		sadItem.getTariffCode(),
	                sadItem.getProductCode(),
	                sadItem.getOriginCode()
	            );
	        	String changesMessage = "Change detected in product [" + itemRef + "]: Product does not exist on Clearance Document.";
	            showMessage(changesMessage, clearanceRefFormatted);
	        	e.consume();
	            return true;
	        }
	    }

	    for (ClearanceItem cItem : clearanceItems) {
	        boolean stillExists = false;
	        for (ClearanceItem sadItem : sadItems) {
	            if (matchesByKey(cItem, sadItem)) {
	            	stillExists = true;
	                break;
	            }
	        }

	        if (!stillExists) {
	        	String itemRef = String.format("%s – %s – %s",
	                cItem.getTariffCode(),
	                cItem.getProductCode(),
	                cItem.getOriginCode()
	            );
	        	String changesMessage = "Change detected in product [" + itemRef + "]: Product was removed from the declaration.";
	            showMessage(changesMessage, clearanceRefFormatted);
	            e.consume();
	            return true;
	        }
	    }

	    return false;
	}

    
	/**
	 * Appends the clearance reference note to the specific change text and shows it as a warning
	 * dialog over the desktop window; only the title goes through lng.
	 */
	private void showMessage(String specificChangeMessage, String clearanceRefFormatted) {
	    String generalNote =
	            "\n\nThis declaration was generated from Clearance Document [" + clearanceRefFormatted + "].\n" +
	                    "All changes must be made through the Clearance Document to ensure consistency.";

	    KOptionPane.showMessageDialog(
	            so.kernel.client.DesktopMain.sharedInstance(),
	            specificChangeMessage + generalNote,
	            lng("Change Detected"),
	            KOptionPane.WARNING_MESSAGE
	    );
	}
	
	/**
	 * Splits the reference after the fourth and fifth characters, e.g. 12345678 becomes 1234 5 678
	 * and 123456 becomes 1234 5 6. Shorter references are returned unchanged, and null gives
	 * Unknown Ref.
	 */
	private String getFormattedClearanceReference(String rawRef) {
	    if (rawRef == null || rawRef.length() < 6) return rawRef != null ? rawRef : "Unknown Ref";
	    String year = rawRef.substring(0, 4);
	    String serial = rawRef.substring(4, 5);
	    String number = rawRef.substring(5);
	    return year + " " + serial + " " + number;
	}

	/**
	 * Items are identified by tariff, origin and product code together; warehouse and the numeric
	 * fields are compared only after a key match.
	 */
	private boolean matchesByKey(ClearanceItem a, ClearanceItem b) {
	    return safeEquals(a.getTariffCode(), b.getTariffCode())
	        && safeEquals(a.getOriginCode(), b.getOriginCode())
	        && safeEquals(a.getProductCode(), b.getProductCode());
	}

	/**
	 * Two nulls count as equal and a single null as a difference; compareTo ignores scale, so 1.0
	 * and 1.00 are not a change.
	 */
	private boolean differs(java.math.BigDecimal a, java.math.BigDecimal b) {
	    if (a == null && b == null) return false;
	    if (a == null || b == null) return true;
	    return a.compareTo(b) != 0;
	}

	/**
	 * Null equals only null, so an empty string and null count as different codes.
	 */
	private boolean safeEquals(String a, String b) {
	    return (a == null && b == null) || (a != null && a.equals(b));
	}
	
	/**
	 * Builds one ClearanceItem per declaration item that has a non-blank NB1 and an FCX amount
	 * above zero. Other items are left out, so they are neither compared nor reported as missing.
	 * Every entry takes the trimmed header warehouse code, not the per-item previous warehouse
	 * used in apply.
	 */
	private List<ClearanceItem> getClearanceItemsFromSad(D_asysad sad) {
	    List<ClearanceItem> sadItems = new ArrayList<>();

	    DataSet items = sad.ds("ITM").getDataSet("all");
	    int totalItems = items.sizePos();
	    String warehouseCode = sad.ds("WHS").de("COD").getString("").trim();
	    String declarantCode = sad.ds("DEC").de("COD").getString("");

	    for (int i = 0; i < totalItems; i++) {

	        // 1. Navigate and unwrap normal element
	        DataSet item = ((DataSet) items.getDataPos(i)).ds("normal");

	        // 2. Only include if tariff code is filled and invoice amount > 0
	         if (item.ds("TAR").ds("HSC").de("NB1").getString("").trim().length() > 0
	                && item.ds("VIT").ds("INV").ds("AMT").de("FCX").getDouble(0.0) > 0) {
	            
	            // 3. Build ClearanceItem
	        	 ClearanceItem entry = new ClearanceItem();
	            entry.setWarehouseCode(warehouseCode);
	            entry.setDeclarantCode(declarantCode);
	            entry.setProductCode(item.ds("TAR").ds("HSC").de("NB5").getString(""));
	            // The tariff code is NB1 followed directly by NB2, e.g. 123456 and 78 give
	            // 12345678, and matchesByKey compares this joined string with the clearance item's
	            // code.
	            entry.setTariffCode(item.ds("TAR").ds("HSC").de("NB1").getString("") + item.ds("TAR").ds("HSC").de("NB2").getString(""));
	            entry.setOriginCode(item.ds("GDS").ds("ORG").de("CTY").getString(""));
	            
	            
	           
	            // The first three supplementary unit rows fill quantity, value and value 2 by
	            // position. A missing row or a blank QTY leaves zero, so a declaration with one
	            // row has zeros in the other two.
	            BigDecimal suplQuantity =  BigDecimal.ZERO;
	            BigDecimal suplValue = BigDecimal.ZERO;
	            BigDecimal suplValue2 = BigDecimal.ZERO;
	            if(item.ds("TAR") != null && item.ds("TAR").ds("SUP") != null) {
	            	DataSet sups = item.ds("TAR").ds("SUP").ds("all");
	            	int totalSups = sups.sizePos();
	            	
	            	if(totalSups > 0) {
	            		DataSet sup_doc = (DataSet) sups.getDataPos(0);
	            		if(sup_doc.ds("normal").de("QTY") != null && !"".equals(sup_doc.ds("normal").de("QTY").getString(""))) {
		            		suplQuantity = GlobalConfigUtilities.getBigDecimal(sup_doc.ds("normal").de("QTY"), "SUP", BigDecimal.ZERO);
		            	}
	            	}
	            	if(totalSups > 1) {
	            		DataSet sup_doc = (DataSet) sups.getDataPos(1);
	            		if(sup_doc.ds("normal").de("QTY") != null && !"".equals(sup_doc.ds("normal").de("QTY").getString(""))) {
		            		suplValue = GlobalConfigUtilities.getBigDecimal(sup_doc.ds("normal").de("QTY"), "SUP", BigDecimal.ZERO);
		            	}
	            	}
	            	if(totalSups > 2) {
	            		DataSet sup_doc = (DataSet) sups.getDataPos(2);
	            		if(sup_doc.ds("normal").de("QTY") != null && !"".equals(sup_doc.ds("normal").de("QTY").getString(""))) {
	            			suplValue2 = GlobalConfigUtilities.getBigDecimal(sup_doc.ds("normal").de("QTY"), "SUP", BigDecimal.ZERO);
	            		}
	            	}
	            }
	            entry.setSupplementaryQuantity(suplQuantity);
	            entry.setSupplementaryValue(suplValue);
	            entry.setSupplementaryValue2(suplValue2);
	            
	            // Weight and customs value default to null rather than zero, and differs treats
	            // null against a clearance number as a change.
	            entry.setWeight(GlobalConfigUtilities.getBigDecimal(item.ds("VIT").ds("WGT").de("NET"), "NETMASS", null));
	            entry.setValue(GlobalConfigUtilities.getBigDecimal(item.ds("VIT").ds("INV").ds("AMT").de("FCX"), "NMU", null));

	            sadItems.add(entry);
	            }
	        }
	    
	    return sadItems;
	}
	
	   
	/**
	 * A new WarehouseService is created on every call; a false result ends apply without any
	 * message.
	 */
	private boolean isWIMWarehouseEnabled(String warehouseCode) {
		// check if warehouse is wim warehouse
		WarehouseService service = new WarehouseService();
		return service.isWarehouseEnabled(warehouseCode);
	}
	
	/**
	 * Asks WarehouseService whether the warehouse accepts the two-character previous procedure on
	 * the given WDE value.
	 */
	private boolean isWIMRequestedProcedure(String warehouseCode, String requestedProcedure, Date wde) {
		WarehouseService service = new WarehouseService();
		return service.checkWarehouseProcedure(warehouseCode, requestedProcedure, wde);
	}
	
	/**
	 * Looks up the localized text for the given key in the un.asybrk message set through IntlObj.
	 */
	private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}

	/**
	 * Compares the trimmed IDE.TYP.PRC value with the configured general suspense procedure, using
	 * 7 when the property is null or empty. For example, with no property set, a value of " 7 "
	 * gives true and 71 gives false.
	 */
	public static boolean isGenSuspense(D_asysad root) {

        String genProc = GlobalConfigUtilities.getProperty(
                "Client.un.asywim.module.general.suspense.regime");

        if (genProc == null || "".equals(genProc)) {
            genProc = "7";
        }

        if (!root.ds("IDE").ds("TYP").de("PRC").getString("").trim().equals(genProc)) {
            return false;
        }

        return true;
    }
 
	
}
