/* Stand-in for the host framework's data model: a leaf field holding one value. */
package so.kernel.core;

import java.math.BigDecimal;

public class DataField extends Data {

  public DataField() {
  }

  public DataField(String name, DataSet parent) {
    super(name, parent);
  }

  public boolean setString(String value) { return tryToSetContent(value); }

  public boolean setInteger(int value) { return tryToSetContent(Integer.valueOf(value)); }

  public boolean setDouble(double value) { return tryToSetContent(Double.valueOf(value)); }

  public int getInt() { return getInt(0); }

  public int getInt(int def) {
    Double d = getContentDouble();
    return d == null ? def : d.intValue();
  }

  public long getLong(long def) {
    Double d = getContentDouble();
    return d == null ? def : d.longValue();
  }

  public double getDouble() { return getDouble(0d); }

  public double getDouble(double def) {
    Double d = getContentDouble();
    return d == null ? def : d.doubleValue();
  }

  /** The content as a number, zero when empty (as getDouble()). */
  public BigDecimal getBigDecimal() { return getBigDecimal(BigDecimal.ZERO); }

  public BigDecimal getBigDecimal(BigDecimal def) {
    if (content instanceof BigDecimal) return (BigDecimal) content;
    Double d = getContentDouble();
    return d == null ? def : new BigDecimal(content.toString().trim());
  }

  /** The value as a flag; false when empty. */
  public boolean getBoolean() { return getBoolean(false); }

  public boolean getBoolean(boolean def) {
    Boolean b = getContentBoolean();
    return b == null ? def : b.booleanValue();
  }

}
