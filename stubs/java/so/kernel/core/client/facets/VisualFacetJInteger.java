/* Stand-in for the host framework: a text facet holding an Integer. */
package so.kernel.core.client.facets;

import java.text.DecimalFormat;

import javax.swing.text.JTextComponent;

import so.kernel.core.Data;

public class VisualFacetJInteger extends VisualFacetJTextField {
  public VisualFacetJInteger(Data data, JTextComponent component) {
    super(data, component, new DecimalFormat("0"));
  }

  protected Object convert(Object parsed) { return ((Number) parsed).intValue(); }
}
