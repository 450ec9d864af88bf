/* Stand-in for the host framework: a text facet holding a number (Double, or BigDecimal). */
package so.kernel.core.client.facets;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import javax.swing.text.JTextComponent;

import so.kernel.core.Data;

public class VisualFacetJDouble extends VisualFacetJTextField {
  private boolean bigDecimal;
  private boolean positive;

  public VisualFacetJDouble(Data data, JTextComponent component) {
    this(data, component, new DecimalFormat("0.###"), false, false);
  }

  public VisualFacetJDouble(Data data, JTextComponent component, DecimalFormat format, boolean bigDecimal, boolean positive) {
    super(data, component, (DecimalFormat) format.clone());
    ((DecimalFormat) this.format).setParseBigDecimal(true);
    this.bigDecimal = bigDecimal;
    this.positive = positive;
  }

  public String toText(Object value) {
    if (value instanceof String) {
      try {
        value = new BigDecimal(((String) value).trim());
      } catch (NumberFormatException e) {
        return (String) value;
      }
    }
    return super.toText(value);
  }

  protected Object convert(Object parsed) {
    BigDecimal v = (BigDecimal) parsed;
    if (positive && v.signum() < 0) throw new IllegalArgumentException("negative");
    if (bigDecimal) return v;
    return ((DecimalFormat) format).getMaximumFractionDigits() == 0 ? (Object) v.intValue() : (Object) v.doubleValue();
  }
}
