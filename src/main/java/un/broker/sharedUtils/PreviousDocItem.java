/*
 * A serializable bean that carries one written-off item. The getters and setters store and return
 * their values unchanged, so nothing here derives the remaining figures from the requested and
 * declared ones. Whoever fills the item keeps those figures consistent.
 */
package un.broker.sharedUtils;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One item of a previous (warehouse) declaration written off by this declaration: the quantity,
 * value and weight requested here, as first declared, and still remaining, with the number of
 * the declaration item that takes it.
 */
public class PreviousDocItem implements Serializable {
    /**
     * A fixed version number for serialized items.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The item numbers are int, so they read 0 until set, while every BigDecimal figure reads
     * null.
     */
    private int itemNumber;
    private int sadItemNumber;
    private String hsCode;
    private String origin;
    /**
     * Requested figures of this declaration; the declared and remaining groups below repeat the
     * same three measures.
     */
    private BigDecimal quantity;
    private BigDecimal customsValue;
    private BigDecimal weight;
    private BigDecimal declaredQuantity;
    private BigDecimal declaredCustomsValue;
    private BigDecimal declaredWeight;
    /**
     * Stored as given: setting quantity or declared quantity does not update these.
     */
    private BigDecimal remainingQuantity;
    private BigDecimal remainingCustomsValue;
    private BigDecimal remainingWeight;

    /**
     * Plain accessors with no checks; negative or zero values are accepted.
     */
    public int getItemNumber() { return itemNumber; }
    public void setItemNumber(int itemNumber) { this.itemNumber = itemNumber; }
    public int getSadItemNumber() { return sadItemNumber; }
    public void setSadItemNumber(int sadItemNumber) { this.sadItemNumber = sadItemNumber; }
    public String getHsCode() { return hsCode; }
    public void setHsCode(String hsCode) { this.hsCode = hsCode; }
    public String getOrigin() { return origin; }
    public void setOrigin(String origin) { this.origin = origin; }
    public BigDecimal getQuantity() { return quantity; }
    public void setQuantity(BigDecimal quantity) { this.quantity = quantity; }
    public BigDecimal getCustomsValue() { return customsValue; }
    public void setCustomsValue(BigDecimal customsValue) { this.customsValue = customsValue; }
    public BigDecimal getWeight() { return weight; }
    public void setWeight(BigDecimal weight) { this.weight = weight; }
    public BigDecimal getDeclaredQuantity() { return declaredQuantity; }
    public void setDeclaredQuantity(BigDecimal declaredQuantity) { this.declaredQuantity = declaredQuantity; }
    public BigDecimal getDeclaredCustomsValue() { return declaredCustomsValue; }
    public void setDeclaredCustomsValue(BigDecimal declaredCustomsValue) { this.declaredCustomsValue = declaredCustomsValue; }
    public BigDecimal getDeclaredWeight() { return declaredWeight; }
    public void setDeclaredWeight(BigDecimal declaredWeight) { this.declaredWeight = declaredWeight; }
    public BigDecimal getRemainingQuantity() { return remainingQuantity; }
    public void setRemainingQuantity(BigDecimal remainingQuantity) { this.remainingQuantity = remainingQuantity; }
    public BigDecimal getRemainingCustomsValue() { return remainingCustomsValue; }
    public void setRemainingCustomsValue(BigDecimal remainingCustomsValue) { this.remainingCustomsValue = remainingCustomsValue; }
    public BigDecimal getRemainingWeight() { return remainingWeight; }
    public void setRemainingWeight(BigDecimal remainingWeight) { this.remainingWeight = remainingWeight; }
}
