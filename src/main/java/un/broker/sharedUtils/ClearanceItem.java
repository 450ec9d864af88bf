/*
 * A plain mutable bean: each private field has a getter and setter that store and return the value
 * as given, with no validation, so any field may be null. It is Serializable, so it can travel
 * between client and server.
 */
package un.broker.sharedUtils;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One product line of a warehouse clearance document, or of the declaration built from it:
 * tariff, product and origin form its key; weight, value and supplementary figures are compared.
 */
public class ClearanceItem implements Serializable {
    /**
     * A fixed version number, so serialized items stay readable while the field list stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String warehouseCode;
    private String declarantCode;
    private String productCode;
    private String tariffCode;
    private String originCode;
    /**
     * The figures are null until they are set; when comparing them, BigDecimal.compareTo treats
     * 2.0 and 2.00 as equal while equals does not.
     */
    private BigDecimal weight;
    private BigDecimal value;
    private BigDecimal supplementaryQuantity;
    private BigDecimal supplementaryValue;
    private BigDecimal supplementaryValue2;

    /**
     * Accessors only: nothing is derived, rounded or copied on the way in or out.
     */
    public String getWarehouseCode() { return warehouseCode; }
    public void setWarehouseCode(String warehouseCode) { this.warehouseCode = warehouseCode; }
    public String getDeclarantCode() { return declarantCode; }
    public void setDeclarantCode(String declarantCode) { this.declarantCode = declarantCode; }
    public String getProductCode() { return productCode; }
    public void setProductCode(String productCode) { this.productCode = productCode; }
    public String getTariffCode() { return tariffCode; }
    public void setTariffCode(String tariffCode) { this.tariffCode = tariffCode; }
    public String getOriginCode() { return originCode; }
    public void setOriginCode(String originCode) { this.originCode = originCode; }
    public BigDecimal getWeight() { return weight; }
    public void setWeight(BigDecimal weight) { this.weight = weight; }
    public BigDecimal getValue() { return value; }
    public void setValue(BigDecimal value) { this.value = value; }
    public BigDecimal getSupplementaryQuantity() { return supplementaryQuantity; }
    public void setSupplementaryQuantity(BigDecimal supplementaryQuantity) { this.supplementaryQuantity = supplementaryQuantity; }
    public BigDecimal getSupplementaryValue() { return supplementaryValue; }
    public void setSupplementaryValue(BigDecimal supplementaryValue) { this.supplementaryValue = supplementaryValue; }
    public BigDecimal getSupplementaryValue2() { return supplementaryValue2; }
    public void setSupplementaryValue2(BigDecimal supplementaryValue2) { this.supplementaryValue2 = supplementaryValue2; }
}
