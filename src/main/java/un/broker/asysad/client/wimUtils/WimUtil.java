package un.broker.asysad.client.wimUtils;

import java.util.Date;

import un.broker.asysad.D_asysad;
import un.globalConfig.util.GlobalConfigUtilities;

/**
 * Static checks deciding whether WIM processing applies to a declaration. Every check rereads the
 * global configuration, and only "Y", in any case, enables the module.
 */
public class WimUtil {

    // Checks if the WIM module is enabled globally
    public static boolean isWimEnabledGlobally(D_asysad doc) {

        String wimEnabled = GlobalConfigUtilities.getProperty("Client.un.asywim.module.enabled"); // Retrieve global config value for WIM

        // If the WIM module is not enabled globally, return false
        if (!"Y".equalsIgnoreCase(wimEnabled)) {
            System.out.println("WIM module is not globally enabled.");
            return false;
        }

        return true;
    }

    // Checks if the WIM module is enabled for the specific warehouse
    public static boolean isWimEnabledForWarehouse(D_asysad doc) {

        // Retrieve the global WIM module configuration
        String wimEnabled = GlobalConfigUtilities.getProperty("Client.un.asywim.module.enabled"); // Retrieve global config value for WIM

        // If the WIM module is not enabled globally, return false
        if (!"Y".equalsIgnoreCase(wimEnabled)) {
            System.out.println("WIM module is not globally enabled.");
            return false;
        }

        // Check if the warehouse is enabled for WIM
        if (!isWarehouseEnabled(doc)) { // Check if the warehouse is enabled for processing
            System.out.println("Warehouse is not enabled for WIM.");
            return false;
        }

        return true;
    }

    // Checks if the declaration's procedure matches the general suspense regime
    private static boolean isGenSuspense(D_asysad doc) {
        // Retrieve general suspense
        String genProc = GlobalConfigUtilities.getProperty("Client.un.asywim.module.general.suspense.regime");
        // A missing or empty setting falls back to regime "7".
        if (genProc == null || "".equals(genProc)) {
            genProc = "7"; // Default general suspense code
        }

        // Check if the procedure code under IDE/TYP/PRC matches the suspense procedure
        if (!doc.ds("IDE").ds("TYP").de("PRC").getString("").trim().equals(genProc)) {
            return false;
        }
        return true;
    }

    // Checks if WIM is enabled, the declaration is under suspense and the warehouse is enabled
    public static boolean checkForOldStockGeneration(D_asysad doc) {
        // A missing code reads as "".
        String warehouseCode = doc.ds("WHS").de("COD").getString("").trim();

        WarehouseService service = new WarehouseService(); // Initialize WarehouseService to check warehouse-related info

        String wimEnabled = GlobalConfigUtilities.getProperty("Client.un.asywim.module.enabled"); // Retrieve global config value for WIM

        // If the WIM module is not enabled globally, return false
        if (!"Y".equalsIgnoreCase(wimEnabled)) {
            System.out.println("WIM module is not enabled.");
            return false;
        }

        // Ensure the declaration is under suspense
        if (!isGenSuspense(doc)) {
            return false;
        }

        // If the warehouse is not enabled for processing, skip further checks
        if (!service.isWarehouseEnabled(warehouseCode)) {
            System.out.println("Warehouse is not enabled. Skipping processing.");
            return false;
        }

        return true;
    }

    // Checks if the declaration meets the criteria for inward processing before release
    public static boolean checkInwardBeforeRelease(D_asysad doc) {
        // Ensure the declaration is of the suspense type (PRC == "7")
        if (!doc.ds("IDE").ds("TYP").de("PRC").getString("").trim().equals("7")) {
            return false;
        }

        String warehouseCode = doc.ds("WHS").de("COD").getString("").trim();
        // The DAT content must be a Date or null, or the cast throws ClassCastException.
        Date registrationDate = (Date) doc.ds("IDE").ds("REG").de("DAT").getContent();

        WarehouseService service = new WarehouseService(); // Initialize WarehouseService to check warehouse-related info

        String wimEnabled = GlobalConfigUtilities.getProperty("Client.un.asywim.module.enabled"); // Retrieve global config value for WIM

        // If the WIM module is not enabled globally, return false
        if (!"Y".equalsIgnoreCase(wimEnabled)) {
            System.out.println("WIM module is not enabled.");
            return false;
        }

        // If the warehouse is not enabled for processing, skip further checks
        if (!service.isWarehouseEnabled(warehouseCode)) {
            System.out.println("Warehouse is not enabled. Skipping processing.");
            return false;
        }

        // If the declaration registration date is before the warehouse start date, skip processing
        if (isOlderDeclaration(doc)) {
            System.out.println("Declaration is not older than the warehouse start date. Skipping processing.");
            return false;
        }

        return true;
    }

    // Checks if the warehouse is enabled based on the warehouse code from the declaration document
    private static boolean isWarehouseEnabled(D_asysad doc) {
        String warehouseCode = doc.ds("WHS").de("COD").getContentString(); // Extract warehouse code from declaration
        // Covers an absent code as well as a blank one.
        if (warehouseCode == null || warehouseCode.trim().isEmpty()) {
            System.out.println("Warehouse code is empty. Skipping processing.");
            return false;
        }

        // Check if the warehouse is enabled for processing
        if (!isWarehouseEnabled(warehouseCode)) {
            System.out.println("Warehouse is not enabled. Skipping processing.");
            return false;
        }

        // Check if the warehouse has a valid start date configured
        Date warehouseStartDate = getWarehouseStartDate(warehouseCode);
        if (warehouseStartDate == null) {
            return false;
        }

        return true;
    }

    // Checks if the declaration's registration date is older than the warehouse's start date
    private static boolean isOlderDeclaration(D_asysad doc) {
        Date declarationDate = (Date) doc.ds("IDE").ds("REG").de("DAT").getContent(); // Retrieve declaration date
        String warehouseCode = doc.ds("WHS").de("COD").getContentString(); // Extract warehouse code
        Date warehouseStartDate = getWarehouseStartDate(warehouseCode); // Get the warehouse's start date

        // Return true if the declaration date is older than the warehouse start date
        return declarationDate != null && warehouseStartDate != null && declarationDate.before(warehouseStartDate);
    }

    // Fetches the start date configured for the given warehouse
    private static Date getWarehouseStartDate(String warehouseCode) {
        // A new service per call; nothing is cached between checks.
        WarehouseService service = new WarehouseService(); // Initialize WarehouseService to fetch start date
        return service.getWarehouseStartDate(warehouseCode); // Get the warehouse start date
    }

    // Checks if a warehouse is enabled based on the warehouse code
    private static boolean isWarehouseEnabled(String warehouseCode) {
        WarehouseService service = new WarehouseService(); // Initialize WarehouseService to check if the warehouse is enabled
        return service.isWarehouseEnabled(warehouseCode); // Return whether the warehouse is enabled
    }
}
