package un.broker.asysad.client.rules;

import java.text.MessageFormat;
import java.util.Date;

import so.i18n.IntlObj;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.Rule;

import un.broker.asysad.D_asysad;
import un.broker.asysad.client.wimUtils.WarehouseService;
import un.globalConfig.util.GlobalConfigUtilities;

/**
 * Verification rule for non-Query declarations at a WIM-enabled warehouse. It flags extended
 * procedures that the WIM module manages for the warehouse and, when configured, requires a
 * product specification code.
 */
public class R_WIM_VerifyWhsProcedure extends Rule {

	/** The associated declaration */
	private D_asysad sad;

	/** Creates a new rule */
	public R_WIM_VerifyWhsProcedure(D_asysad sad) {
		this.sad = sad;
	}

	public void apply(KernelEvent e) {

		// This shadows the field; the checks use the event source, which must be a D_asysad.
		D_asysad sad = (D_asysad) e.getSource();

		if (sad == null) return;
	    
	   
	    // check wim modules flag
	    String wimModuleEnabled = GlobalConfigUtilities.getProperty("Client.un.asywim.module.enabled");
	    if (!"Y".equalsIgnoreCase(wimModuleEnabled)) {
	        System.out.println("WIM module is not enabled. Skipping processing.");
	        return;
	    }

	    // get warehouse
    	Date wde = (Date) sad.ds("PTY").de("WDE").getContent();
	    String whsCode = sad.ds("WHS").de("COD").getString("");
	    
	   
	    // get document color
	    String currentColor = sad.ds("PTY").ds("COL").de("DSC").getString("");
	    System.out.println("***********************************************printing currentColor from R_WIM_VerifyWhsProcedure: " + currentColor);
	    // The reverse of the lane check in R_WIM_PrevDocChanges: Query and Response lanes skip
	    // every check.
	    if ("Query".equals(currentColor) || "Response".equals(currentColor)) {
	        System.out.println("WIM Verify Color is Query, allow Post-Entry");
	        return;
	    }
	    
	    // check if warehouse is enabled on WIM module
	    if (!isWIMWarehouseEnabled(whsCode))
	        return;

	    // -------------------------------------------------------------------
	    // Check requested procedure code
	    // -------------------------------------------------------------------

	    // For each item
	    DataSet items = sad.ds("ITM").getDataSet("all");
	    int totalItems = items.sizePos();

	    // change for each item
	    for (int i = 0; i < totalItems; i++) {
	        // Under general suspense, whsCode becomes this item's previous-document warehouse, as it
	        // does in the product check below.
	        DataSet item = ((DataSet) items.getDataPos(i)).ds("normal");
	        // change warehouse if general suspense
	        if (isGenSuspense(sad))
	            whsCode = item.ds("LNK").ds("PRV").de("WHS").getString("");

	        // if there is no previous extended procedure (two characters at least) then skip the check.
	        if (item.ds("TAR").ds("PRC").de("EXT").getContent() == null
	                || item.ds("TAR").ds("PRC").de("EXT").getString("").trim().length() < 2) {
	            continue;
	        }
	        String extendedProcedure = item.ds("TAR").ds("PRC").de("EXT").getString("----").trim();
			// The last two characters give the previous procedure, so "4071" gives "71".
			String previousProcedure = extendedProcedure.substring(extendedProcedure.length() - 2);
			
			if (isWIMRequestedProcedure(whsCode, previousProcedure,wde)) {
				String message = lng("Procedure code {0} is managed by the WIM module for warehouse {1}. It must be processed using the inventory movement document.");
				// The error sits on the extended procedure field and is raised at every
				// verification.
				setError(item.ds("TAR").ds("PRC").de("EXT"), MessageFormat.format(message, extendedProcedure, whsCode), KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);
			}
	    }
		
		String manageBySad = GlobalConfigUtilities.getProperty("Client.un.asywim.productId.manageBySad.enabled");
		if ("Y".equalsIgnoreCase(manageBySad)) {
			// Unlike the first loop, this one does not skip items that have no extended procedure
			// (read as "----"); a blank or one-character code has no requested procedure.
			for (int i = 0; i < totalItems; i++) {
				DataSet item = ((DataSet) items.getDataPos(i)).ds("normal");
				if (isGenSuspense(sad))
					whsCode = item.ds("LNK").ds("PRV").de("WHS").getString("");

				DataField df = item.ds("TAR").ds("PRC").de("EXT");

				DataField df_nb5 = item.ds("TAR").ds("HSC").de("NB5");
				String itemProduct = df_nb5.getString("");

				// check only enabled procedures
				String extendedProcedure = df.getString("----").trim();
				if (extendedProcedure.length() < 2)
					continue;
				// The first two characters give the requested procedure, so "4071" gives "40".
				String requestedProcedure = extendedProcedure.substring(0, 2);
				
			// Fires only when WIM manages the procedure and the NB5 code is empty.
			if (isWIMRequestedProcedure(whsCode, requestedProcedure, wde) && "".equals(itemProduct)) {
					String message = lng(
							"Product specification code is required for warehouse {0} with this extended procedure {1} ");
					setError(df_nb5,
							MessageFormat.format(message, whsCode, extendedProcedure),
							KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);
				}
			}
		}	   	    	    
	}
	

    private boolean isWIMWarehouseEnabled(String warehouseCode) {
        WarehouseService service = new WarehouseService();
        return service.isWarehouseEnabled(warehouseCode);
    }

    /**
     * Creates a new service on every call, so each item may query it twice.
     */
    private boolean isWIMRequestedProcedure(String warehouseCode, String requestedProcedure, Date wde) {
        WarehouseService service = new WarehouseService();
      
        return service.checkWarehouseProcedure(warehouseCode, requestedProcedure,wde);
    }
    
    private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}

	/**
	 * Check if this declaration is for general suspense.
	 * 
	 * @param root the declaration to check
	 * @return true if this is a general suspense, else false
	 */
	public static boolean isGenSuspense(D_asysad root) {
	    String genProc = GlobalConfigUtilities.getProperty("Client.un.asywim.module.general.suspense.regime");

	    // A missing or empty property falls back to "7". The declaration's procedure is compared
	    // after trimming.
	    if (genProc == null || "".equals(genProc)) genProc = "7";

	    if (!root.ds("IDE").ds("TYP").de("PRC").getString("").trim().equals(genProc))
	        return false;
	    else
	        return true;
	}

}
