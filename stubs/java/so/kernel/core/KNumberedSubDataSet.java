/* Stand-in for the host framework's data model: rows numbered from 1. */
package so.kernel.core;

import java.util.function.Supplier;

public class KNumberedSubDataSet extends SubDataSet {

  public KNumberedSubDataSet(String name, DataSet parent, Supplier<? extends KNumberedSubDocument> rowFactory) {
    super(name, parent, rowFactory);
  }
}
