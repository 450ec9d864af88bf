/*
 * Holds one goods line: classification, origin, descriptions, references, procedure and package
 * codes, plus five double amounts. Each amount can be replaced through a setter or grown through
 * an addTo method, so a caller can fold several lines into one Product by adding each line's
 * figures. toString gives a one-line summary of the constructor fields.
 */
package un.broker.asysad.client.wimUtils;

public class Product {
    
    private String commodityCode;
    private String countryOfOrigin;
    private String productDescription;
    private String productId;
    private double supplementaryUnitsQty;
    private double invoiceValue;
    private double netWeight;
    private double supplementaryUnitsValue;
    private String marksAndNumbers;
    private String commercialDescription;
    private String transportDocumentReference;
    private String extendedProcedureCode;
    private String nationalProcedureCode;
    /**
     * The constructor does not set this, so it starts at 0.0 and changes only through
     * setPackageQuantity or addToPackageQuantity.
     */
    private double packageQuantity; 
    private String packageCode;

    // Constructor
    public Product(String commodityCode, String countryOfOrigin, String productDescription, 
                   String productId, double supplementaryUnitsQty, double invoiceValue, double netWeight, 
                   double supplementaryUnitsValue) {
        // marksAndNumbers, commercialDescription, transportDocumentReference, both procedure codes
        // and packageCode are left null here and need their setters.
        this.commodityCode = commodityCode;
        this.countryOfOrigin = countryOfOrigin;
        this.productDescription = productDescription;
        this.productId = productId;        
        this.supplementaryUnitsQty = supplementaryUnitsQty;
        this.invoiceValue = invoiceValue;
        this.netWeight = netWeight;
        this.supplementaryUnitsValue = supplementaryUnitsValue;
    }

    // Getters and Setters
    public String getCommodityCode() {
        return commodityCode;
    }

    public void setCommodityCode(String commodityCode) {
        this.commodityCode = commodityCode;
    }

    public String getCountryOfOrigin() {
        return countryOfOrigin;
    }

    public void setCountryOfOrigin(String countryOfOrigin) {
        this.countryOfOrigin = countryOfOrigin;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * Setters overwrite an amount, while the matching addTo method adds to it, so calling
     * setSupplementaryUnitsQty after accumulating discards the running sum.
     */
    public void setSupplementaryUnitsQty(double supplementaryUnitsQty) {
        this.supplementaryUnitsQty = supplementaryUnitsQty;
    }

    public void setInvoiceValue(double invoiceValue) {
        this.invoiceValue = invoiceValue;
    }

    public void setNetWeight(double netWeight) {
        this.netWeight = netWeight;
    }

    public void setSupplementaryUnitsValue(double supplementaryUnitsValue) {
        this.supplementaryUnitsValue = supplementaryUnitsValue;
    }
 
    /**
     * Each addTo method adds in double arithmetic: invoiceValue 100.0 followed by
     * addToInvoiceValue(25.5) and addToInvoiceValue(4.5) leaves 130.0. A negative argument lowers
     * the total.
     */
    public void addToPackageQuantity(double qty) {
		this.packageQuantity += qty;
	}
    
    /**
     * Adds to the same field the constructor and setSupplementaryUnitsQty set, so the constructor
     * value is the starting point of the sum.
     */
    public void addToSupplementaryQty(double qty) {
		this.supplementaryUnitsQty += qty;
	}
	
	public void addToInvoiceValue(double value) {
		this.invoiceValue += value;
	}
	
	public void addToNetWeight(double weight) {
		this.netWeight += weight;
	}
	
	/**
	 * supplementaryUnitsValue accumulates separately from supplementaryUnitsQty, and neither is
	 * derived from the other.
	 */
	public void addToSupplementaryUnitsValue(double value) {
		this.supplementaryUnitsValue += value;
	}

	public double getSupplementaryUnitsQty() {
		return supplementaryUnitsQty;
	}

	public double getInvoiceValue() {
		return invoiceValue;
	}

	public double getNetWeight() {
		return netWeight;
	}

	public double getSupplementaryUnitsValue() {
		return supplementaryUnitsValue;
	}

	public String getMarksAndNumbers() {
		return marksAndNumbers;
	}

	public void setMarksAndNumbers(String marksAndNumbers) {
		this.marksAndNumbers = marksAndNumbers;
	}

	public String getCommercialDescription() {
		return commercialDescription;
	}

	public void setCommercialDescription(String commercialDescription) {
		this.commercialDescription = commercialDescription;
	}

	public String getTransportDocumentReference() {
		return transportDocumentReference;
	}

	public void setTransportDocumentReference(String transportDocumentReference) {
		this.transportDocumentReference = transportDocumentReference;
	}

	public String getExtendedProcedureCode() {
		return extendedProcedureCode;
	}

	public void setExtendedProcedureCode(String extendedProcedureCode) {
		this.extendedProcedureCode = extendedProcedureCode;
	}

	public String getNationalProcedureCode() {
		return nationalProcedureCode;
	}

	public void setNationalProcedureCode(String nationalProcedureCode) {
		this.nationalProcedureCode = nationalProcedureCode;
	}

    /**
     * Returns the running total of addToPackageQuantity calls, or 0.0 if none were made and no
     * setter was called.
     */
    public double getPackageQuantity() {
        return packageQuantity;
    }

    public void setPackageQuantity(double packageQuantity) {
        this.packageQuantity = packageQuantity;
    }

    public String getPackageCode() {
        return packageCode;
    }

    public void setPackageCode(String packageCode) {
        this.packageCode = packageCode;
    }
    
    // For debugging or display purposes
    @Override
    public String toString() {
        // Shows only the eight constructor fields and leaves out package, marks, references and
        // procedure codes. Null Strings print as null, and each amount is rounded to two decimals,
        // so a netWeight of 2.0/3 prints as 0.67.
        return String.format(
            "Commodity Code: %s, Origin: %s, Product: %s, ID: %s, Qty: %.2f, " +
            "Value: %.2f, Weight: %.2f, SupVal: %.2f",
            commodityCode, countryOfOrigin, productDescription, productId, supplementaryUnitsQty,
             invoiceValue, netWeight, supplementaryUnitsValue
        );
    }
}
