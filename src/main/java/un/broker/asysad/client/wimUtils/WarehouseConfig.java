package un.broker.asysad.client.wimUtils;

import java.util.Date;
import java.util.List;

/**
 * All fields are fixed after construction except the old stock flag. The procedure list is kept as
 * passed, not copied.
 */
public class WarehouseConfig {

    private String warehouseCode;
    private boolean enabled;
    private List<String> enabledProcedures;
    private Date startDate; // Warehouse start date

    private boolean oldStockGenerationEnabled = false; // Flag for generating old records
    
    // Constructor
    public WarehouseConfig(String warehouseCode, boolean enabled, List<String> enabledProcedures, Date startDate) {
        this.warehouseCode = warehouseCode;
        this.enabled = enabled;
        this.enabledProcedures = enabledProcedures;
        this.startDate = startDate;
    }

    // Methods to access warehouse configuration

    public String getWarehouseCode() {
        return warehouseCode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<String> getEnabledProcedures() {
        return enabledProcedures;
    }

    public Date getStartDate() {
        return startDate;
    }

    // Check if a specific procedure is enabled for this warehouse
    public boolean isProcedureEnabled(String procedureCode) {
        // Exact, case-sensitive match, including any spaces around list entries.
        return enabledProcedures.contains(procedureCode);
    }

    // Helper method to check if the warehouse is valid for a declaration based on its registration date
    public boolean isStartDateValid(Date registrationDate) {
        // A null start date always fails. The start day itself passes, since only an earlier date
        // is rejected. registrationDate must not be null.
        return startDate != null && !registrationDate.before(startDate);
    }
    
    // Set whether old stock generation is enabled
    public void setOldStockGenerationEnabled(boolean oldStockGenerationEnabled) {
        this.oldStockGenerationEnabled = oldStockGenerationEnabled;
    }

    // Get whether old stock generation is enabled
    public boolean isOldStockGenerationEnabled() {
        return oldStockGenerationEnabled;
    }
}
