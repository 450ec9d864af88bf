package un.broker.asysad.client.wimUtils;

import java.util.Date;

/**
 * Holds no state. Every call reloads the global configuration, so property changes apply on the
 * next call.
 */
public class WarehouseService {

    // Check if the warehouse is enabled based on the onboarding mode
    public boolean isWarehouseEnabled(String warehouseCode) {
        // Checked before any load: outside onboarding mode every code, even an empty one, counts
        // as enabled.
        if (!WarehouseConfigLoader.isOnboardingMode()) {
            return true; // If onboarding mode is off, all warehouses are considered enabled
        }

        // Load warehouse-specific configuration from global config
        WarehouseConfig config = WarehouseConfigLoader.loadWarehouseConfig(warehouseCode);
        return config.isEnabled(); // Return whether the warehouse is enabled for processing
    }

    public boolean isOldStockGenerationEnabled(String warehouseCode) {
        // This will return the old stock generation setting from the warehouse-specific config
        WarehouseConfig config = WarehouseConfigLoader.loadWarehouseConfig(warehouseCode);
        return config.isOldStockGenerationEnabled();
    }

    // Check if the procedure is enabled for the specific warehouse and start date
    public boolean checkWarehouseProcedure(String warehouseCode, String procedureCode, Date wde) {
        // Returns true only when the warehouse is enabled, a start date is configured, wde is on
        // or after it and procedureCode is listed. Each check logs its outcome.
        WarehouseConfig config = WarehouseConfigLoader.loadWarehouseConfig(warehouseCode);

        if (!isWarehouseEnabled(warehouseCode)) {
            System.out.println("Warehouse " + warehouseCode + " is not enabled.");
            return false;
        }

        // Ensure start date is not null and declaration is on or after the start date
        if (config.getStartDate() == null) {
            System.out.println("Warehouse " + warehouseCode + " does not have a valid start date configured. WIM is disabled for this warehouse.");
            return false;
        }

        // wde must not be null once a start date exists.
        if (!config.isStartDateValid(wde)) {
            System.out.println("Warehouse " + warehouseCode + " is not enabled for declarations before " + config.getStartDate());
            return false;
        }

        // Check if the procedure is enabled for this warehouse
        if (config.isProcedureEnabled(procedureCode)) {
            System.out.println("Warehouse " + warehouseCode + " is enabled for procedure " + procedureCode);
            return true;
        } else {
            System.out.println("Procedure " + procedureCode + " is not enabled for warehouse " + warehouseCode);
            return false;
        }
    }

    // Retrieve the start date of a warehouse
    public Date getWarehouseStartDate(String warehouseCode) {
        // Load the configuration for the given warehouse
        WarehouseConfig config = WarehouseConfigLoader.loadWarehouseConfig(warehouseCode);

        if (config == null) {
            System.out.println("No configuration found for warehouse " + warehouseCode);
            return null;
        }

        // Null when no start date is configured. The result is logged either way.
        Date startDate = config.getStartDate(); // Fetch the start date from the config
        if (startDate == null) {
            System.out.println("No start date configured for warehouse " + warehouseCode);
        } else {
            System.out.println("Start date for warehouse " + warehouseCode + " is " + startDate);
        }

        return startDate;
    }

}
