package un.broker.asysad.client.wimUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import un.globalConfig.util.GlobalConfigUtilities;

/**
 * Builds a warehouse's settings from global client properties named
 * "Client.un.asywim.warehouse.<code>.<name>".
 */
public class WarehouseConfigLoader {
	
    // Load, parse and return the configuration for a specific warehouse
    public static WarehouseConfig loadWarehouseConfig(String warehouseCode) {
        // Retrieve warehouse-specific properties from the global configuration
        String enabledProperty = GlobalConfigUtilities.getProperty("Client.un.asywim.warehouse." + warehouseCode + ".enabled");
        String proceduresProperty = GlobalConfigUtilities.getProperty("Client.un.asywim.warehouse." + warehouseCode + ".procedures");
        String startDateProperty = GlobalConfigUtilities.getProperty("Client.un.asywim.warehouse." + warehouseCode + ".start_date");
		String oldStockGenProperty = GlobalConfigUtilities.getProperty("Client.un.asywim.warehouse." + warehouseCode + ".oldStockGenerationEnabled");

		// Only "Y", in any case, turns a flag on. A missing property or any other value means off.
		boolean enabled = "Y".equalsIgnoreCase(enabledProperty);
        boolean oldStockGenerationEnabled = "Y".equalsIgnoreCase(oldStockGenProperty);

        String moduleStartDate = GlobalConfigUtilities.getProperty("Client.un.asywim.module.start_date");
        
        // If onboarding mode is off, enable all warehouses
        if (!isOnboardingMode()) {
            enabled = true;
            startDateProperty = (startDateProperty != null && !startDateProperty.trim().equals("")) ? startDateProperty : moduleStartDate;
            // If onboarding is off, load global enabled procedures
            proceduresProperty = GlobalConfigUtilities.getProperty("Client.un.asywim.module.procedures"); // Load global procedures
        }

        // Split comma-separated procedures into a list
        List<String> procedures = proceduresProperty != null ? Arrays.asList(proceduresProperty.split(",")) : new ArrayList<>();
        
        // Parse the start date
        Date startDate = parseStartDate(startDateProperty);

        // Return the populated WarehouseConfig object
        WarehouseConfig config = new WarehouseConfig(warehouseCode, enabled, procedures, startDate);
        
        config.setOldStockGenerationEnabled(oldStockGenerationEnabled);
        return config;
    }

    // Check if onboarding mode is enabled at the module level
    public static boolean isOnboardingMode() {
        String onboardingProperty = GlobalConfigUtilities.getProperty("Client.un.asywim.module.onboardingMode");
        return "Y".equalsIgnoreCase(onboardingProperty);
    }

    // Parse start date string for warehouse
    private static Date parseStartDate(String startDateStr) {
        if (startDateStr == null || startDateStr.trim().equals("")) {
            return null; // If start date is missing, return null
        }

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            return sdf.parse(startDateStr);
        } catch (ParseException e) {
            // Handle invalid date format
            System.out.println("Invalid start date format: " + startDateStr);
            return null;
        }
    }

}
