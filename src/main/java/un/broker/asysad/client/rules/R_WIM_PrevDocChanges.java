package un.broker.asysad.client.rules;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;

import un.broker.asysad.D_asysad;
import un.broker.sharedUtils.PreviousDocItem;
import un.globalConfig.util.GlobalConfigUtilities;

/**
 * Rule run on a WIM declaration. On a Retrieve it asks the server, through middle event 2064, for
 * the changed items of the previous documents and prints each item's request, SAD, remaining and
 * recomputed figures. If any customs value differs, it asks the user and writes the recomputed
 * values into INT and ITM.
 */
public class R_WIM_PrevDocChanges extends Rule {
	
	private D_asysad sad;
    
    /** Creates a new rule */
    public R_WIM_PrevDocChanges( D_asysad sad) {
        this.sad = sad;
    }
    
    /** Checks the previous document items for changes and offers to apply them to the declaration. */
    @Override
    public void apply( KernelEvent e) {
        
    	if (sad == null) return;

	    // check wim modules flag
	    String wimModuleEnabled = GlobalConfigUtilities.getProperty("Client.un.asywim.module.enabled");	    
	    // A missing property counts as disabled, because only "Y" in any case passes.
	    if (!"Y".equalsIgnoreCase(wimModuleEnabled)) {
	        System.out.println("WIM module is not enabled. Skipping processing.");
	        return;
	    }

	    // get warehouse
    	Date wde = (Date) sad.ds("PTY").de("WDE").getContent();
	    sad.ds("WHS").de("COD").getString("");
	    
	    String currentColor = sad.ds("PTY").ds("COL").de("DSC").getString("");
	    // Only the Query and Response lanes go on; a missing colour description reads as "" and
	    // exits.
	    if (!"Query".equals(currentColor) && !"Response".equals(currentColor)) {
	        System.out.println("WIM Document is not in Query lane");
	        return;
	    }
	    
	    // Check the operation
		if (sad.getOperationClassName().equals("Retrieve")) {

			System.out.println("Starting retrieval of previous document items...");
			
			// request the changed items of the previous documents
			TransactionEvent te = sad.applyMiddleEvent( 2064 , new DataSet());
	        	
			// A server exception and a null result both end in an error on the warehouse code
			// field.
			if (te.getException() == null && te.getResult() != null) {

			    // Handle no results case
			    if (te.getResult().de("CHG_ITEMS") == null) { 
			        // This is only printed; the user sees no dialog or error.
			        String message = lng("No SAD items were found for the selected search criteria.");
			        System.out.println(message);
			    }
			    else {
			        System.out.println("Previous document items retrieved successfully.");

			        Object content = te.getResult().de("CHG_ITEMS").getContent();
			        
			        // The cast is unchecked, so a list holding something other than
			        // PreviousDocItem fails only when the loop below reads it.
			        if (content instanceof Map) {
                        Map<String, List<PreviousDocItem>> groupedItems = (Map<String, List<PreviousDocItem>>) content;
                        System.out.println("Number of declarations retrieved: " + groupedItems.size());
                        
                        // One flag covers all declarations, so a single changed item anywhere
                        // raises one prompt for the whole map.
                        boolean changesDetected = false;
                        
                        // Iterate over each declaration using entrySet()
                        for (Map.Entry<String, List<PreviousDocItem>> entry : groupedItems.entrySet()) {
                            String declarationKey = entry.getKey();
                            System.out.println("Declaration Key: " + declarationKey);
                            
                            List<PreviousDocItem> docItems = entry.getValue();
                            
                            System.out.println("Number of items in declaration: " + docItems.size());
                    
				    	    //print header
				    	    System.out.printf("%-15s %-20s %-10s %-15s %-15s %-15s%n", "Item Number", "HS Code", "Origin", "Request Qty", "Request Val", "Request Wgt");
				    	    System.out.printf("%-15s %-20s %-10s %-15s %-15s %-15s%n", "", "", "", "SAD Qty", "SAD Val", "SAD Wgt");
				    	    System.out.printf("%-15s %-20s %-10s %-15s %-15s %-15s%n", "", "", "", "Rem Qty", "Rem Val", "Rem Wgt");
				    	    System.out.printf("%-15s %-20s %-10s %-15s %-15s %-15s%n", "", "", "", "Request Qty", "New Val", "New Wgt");
				    	    System.out.println("-------------------------------------------------------------------------------------------------");
				    	    
                            for (PreviousDocItem item : docItems) 
                            {
				    			// Calculate values using centralized methods
				    			BigDecimal newValue = getNewAmount(
				    				item.getRemainingQuantity(), item.getDeclaredQuantity(), item.getDeclaredCustomsValue(),
				    				item.getRemainingCustomsValue(), item.getQuantity(), item.getCustomsValue(), "NMU");

				    			BigDecimal newWeight = getNewAmount(
				    				item.getRemainingQuantity(), item.getDeclaredQuantity(), item.getDeclaredWeight(),
				    				item.getRemainingWeight(), item.getQuantity(), item.getWeight(),"NETMASS");
				    		
				    			// Use printf for formatted output
				    			System.out.printf("%-15d %-20s %-10s %-15.2f %-15.2f %-15.3f%n",
				    				item.getItemNumber(), item.getHsCode(), item.getOrigin(),
				    				item.getQuantity(), item.getCustomsValue(), item.getWeight());
				    			System.out.printf("%-15s %-20s %-10s %-15.2f %-15.2f %-15.3f%n",
				    				"", "", "", item.getDeclaredQuantity(), item.getDeclaredCustomsValue(), item.getDeclaredWeight());
				    			System.out.printf("%-15s %-20s %-10s %-15.2f %-15.2f %-15.3f%n",
				    				"", "", "", item.getRemainingQuantity(), item.getRemainingCustomsValue(), item.getRemainingWeight());
				    			System.out.printf("%-15s %-20s %-10s %-15.2f %-15.2f %-15.3f%n",
				    				"", "", "", item.getQuantity(), newValue, newWeight);
				    			System.out.println("-------------------------------------------------------------------------------------------------");
				    		
				    			// Check for value changes
				    			if (newValue.compareTo(item.getCustomsValue()) != 0) {
				    				// Only the customs value sets the flag, so a weight-only
				    				// change never prompts. compareTo ignores scale, so 10.0 and
				    				// 10.00 count as equal.
				    				changesDetected = true;
				    			}
				    		}
            			}
                        
                        if (changesDetected) {
                            // Prompt user for confirmation
                        	String message = lng("Changes have been detected on the previous declaration. \nWould you like to apply it?");
                            // Blocks until the user answers. Closing the dialog counts as No.
                            boolean shouldUpdate = promptUserForUpdate(message);

                            if (shouldUpdate) {
                                // Update the declaration
                                updateDeclaration(groupedItems);
                            }
                        }
			        } else {
			            System.out.println("Unexpected content type for CHG_ITEMS.");
			        }
			    }

			} else
				setError(sad.ds("WHS").de("COD"), "System error: Server exception in rule R_WIM_PrevDocChanges", e);
			
				
		}
    }
    
    /**
     * Repeats the display calculation for every item and writes the results into the INT and ITM
     * entries at getSadItemNumber(). The invoice total is recomputed once, after all items.
     */
    private void updateDeclaration(Map<String, List<PreviousDocItem>> groupedItems) {
    
        KNumberedSubDataSet sds_int = (KNumberedSubDataSet) sad.ds("INT");
        KNumberedSubDataSet sds_itm = (KNumberedSubDataSet) sad.ds("ITM");
        
        // Iterate over the grouped items
        for (Map.Entry<String, List<PreviousDocItem>> entry : groupedItems.entrySet()) {
            
            List<PreviousDocItem> docItems = entry.getValue();

            for (PreviousDocItem item : docItems) {
                // Calculate the new amount and weight using the provided method
                BigDecimal newValue = getNewAmount(
                    item.getRemainingQuantity(), item.getDeclaredQuantity(), item.getDeclaredCustomsValue(),
                    item.getRemainingCustomsValue(), item.getQuantity(), item.getCustomsValue(), "NMU");

                BigDecimal newWeight = getNewAmount(
                    item.getRemainingQuantity(), item.getDeclaredQuantity(), item.getDeclaredWeight(),
                    item.getRemainingWeight(), item.getQuantity(), item.getWeight(), "NETMASS");

                // Get the product exit amount (reference value)
                BigDecimal refValue = getProductExitAmount(item.getDeclaredQuantity(), item.getDeclaredCustomsValue(), BigDecimal.ONE,"NMU");

                // Get the SAD item number
                int sadItemNumber = item.getSadItemNumber();
                
                // Access the item in the INT dataset
                DataSet sub_doc = sds_int.at(sadItemNumber);

                // Update INT DataSet
                // Update net weight
                sub_doc.ds("VIT").ds("WGT").de("NET").tryToSetContent(newWeight);

                // Update reference value
                sub_doc.ds("VAL").de("PRC").tryToSetContent(refValue);

                // Update current customs value
                sub_doc.ds("VAL").de("CUR").tryToSetContent(newValue);

                // Update previous net weight
                sub_doc.ds("VIP").ds("WGT").de("NET").tryToSetContent(item.getRemainingWeight());

                // Update quantity
                sub_doc.ds("SPP").de("QTY").tryToSetContent(item.getRemainingQuantity());

                // --- Update ITM DataSet ---

                // Update invoice amount
                sds_itm.at(sadItemNumber)
                        .ds("VIT").ds("INV").ds("AMT").de("FCX")
                        .tryToSetContent(newValue);
                // changeOriginalContent runs after tryToSetContent on the same field, so it acts
                // on the new content. Only the ITM fields get this call; the INT fields are only
                // set.
                sds_itm.at(sadItemNumber)
                        .ds("VIT").ds("INV").ds("AMT").de("FCX")
                        .changeOriginalContent();
                // Update gross weight
                sds_itm.at(sadItemNumber)
                        .ds("VIT").ds("WGT").de("GRS")
                        .tryToSetContent(newWeight);
                sds_itm.at(sadItemNumber)
                        .ds("VIT").ds("WGT").de("GRS")
                        .changeOriginalContent();
                // Update Net weight
                sds_itm.at(sadItemNumber)
                        .ds("VIT").ds("WGT").de("NET")
                        .tryToSetContent(newWeight);
                sds_itm.at(sadItemNumber)
                        .ds("VIT").ds("WGT").de("NET")
                        .changeOriginalContent();   
            }
        }
        // Run last so the total includes every item updated above.
        sumDeclaration(sad);
    }
    
    /**
     * Totals the item invoice amounts into the declaration's VGS invoice amount. The count comes
     * from INT but the amounts come from ITM, so both must hold the same number of entries.
     * Positions start at 1, hence at(i+1).
     */
    private void sumDeclaration(D_asysad sad)
    {
        // Sum all item amounts
        KNumberedSubDataSet sds_int = (KNumberedSubDataSet) sad.ds("INT");
        KNumberedSubDataSet sds_itm = (KNumberedSubDataSet) sad.ds("ITM");

        BigDecimal sumAmtFcx = BigDecimal.ZERO;

        int nbrItm = sds_int.countDocuments();

        for (int i = 0; i < nbrItm; i++) {
        	sumAmtFcx = sumAmtFcx.add( GlobalConfigUtilities.getBigDecimal(sds_itm.at(i+1).ds("VIT").ds("INV").ds("AMT").de("FCX"), "NMU" , BigDecimal.ZERO));
        }
        sad.ds("VGS").ds("INV").ds("AMT").de("FCX").tryToSetContent(sumAmtFcx);
        sad.ds("VGS").ds("INV").ds("AMT").de("FCX").changeOriginalContent();
    }
    
    /**
     * Apportions totAmt by quantity: 4 units declared at 500 with reqQty 1 gives 125. A zero
     * totQty returns zero instead of dividing.
     */
    private BigDecimal getProductExitAmount(BigDecimal totQty, BigDecimal totAmt, BigDecimal reqQty, String context)
    {
        BigDecimal apAmt = BigDecimal.ZERO;
        MathContext mathContext = GlobalConfigUtilities.getMathContext(context);

        // Multiplying before dividing keeps precision, for example 3 × 100 / 7.
        if (totQty.compareTo(BigDecimal.ZERO) != 0) {
            // Whole quantity keeps the total amount
            if (totQty.compareTo(reqQty) == 0)
                apAmt = totAmt;
            else
                apAmt = reqQty.multiply(totAmt, mathContext).divide(totQty, mathContext);

            // The whole-quantity branch is also rounded here.
            apAmt = GlobalConfigUtilities.getBigDecimal(apAmt, context);
            System.out.println("RefValue Apportionment amount: " + apAmt);
        }
        return apAmt;
    }

    /**
     * Prompts the user for confirmation to apply updates to the declaration.
     * @param message The message to display to the user.
     * @return true if the user confirmed, false otherwise.
     */
    private boolean promptUserForUpdate(String message) {
      
		// Modal dialog owned by the desktop main window.
		int response = JOptionPane.showConfirmDialog(
		DesktopMain.sharedInstance(),
		message,
		"Quantity Changes Detected",
		JOptionPane.YES_NO_OPTION
		);
		return response == JOptionPane.YES_OPTION;
    }

    
    /**
	 * Calculates the amount aportionated in a exit of the requested amount.
	 * 
	 * @param remainingQty   Remaining quantity to compare by
	 * @param declaredQty    Declared quantity to compare by
	 * @param declaredAmt    Declared value amounts
	 * @param remainingAmt   Remaining amount
	 * @param itemReqQty     Requested  quantity
	 * @param itemPrvAmt     Previous amount
	 * @param context        	Mathematical context
	 * @return apportionatedAmt The apportionated amount of the request over total amount.
	 
	 */
    private BigDecimal getNewAmount(BigDecimal remainingQty, BigDecimal declaredQty, 
    		BigDecimal declaredAmt,BigDecimal remainingAmt,BigDecimal itemReqQty, BigDecimal itemPrvAmt, String context)
	{	
		// declaredQty must be non-zero, or BigDecimal.divide throws ArithmeticException.
		// DECIMAL128 lets non-terminating quotients such as 100 / 3 complete. Example: 300
		// declared for 3 units with 2 requested gives 100 × 2 = 200. A whole-quantity request then
		// replaces this with declaredAmt, unrounded.
		BigDecimal newAmt = GlobalConfigUtilities.getBigDecimal( declaredAmt.divide(declaredQty,MathContext.DECIMAL128).multiply(itemReqQty), context);
	
		// If whole quantity exit..
		if (itemReqQty.compareTo(declaredQty)==0)
			newAmt = declaredAmt;
	
		// amount shown to the customer corresponds to previous total amount
		if (remainingAmt.compareTo(BigDecimal.ZERO) == 0)
		{
			// With nothing remaining, the result is pulled toward the previous amount. With
			// previous 190 and new 200, it becomes 190.
			BigDecimal diffAmt = itemPrvAmt.subtract(newAmt);

			if (diffAmt.compareTo(BigDecimal.ZERO) < 0)
				newAmt = newAmt.add(diffAmt);
			// Raised only when the remaining quantity is also zero. With previous 210 and new 200
			// it gives 210; with 5 units still remaining it stays at 200.
			if (diffAmt.compareTo(BigDecimal.ZERO) > 0 && remainingQty.compareTo(BigDecimal.ZERO) == 0)
				newAmt = newAmt.add(diffAmt);
		}
	
		return newAmt;
	}
	
	/**
	 * Message looked up in the "un.asybrk" bundle.
	 */
	private static String lng(String property) 
    {
       return IntlObj.createMessage("un.asybrk", property);
    }
    
}
