/* Stand-in for the host framework's data model: rows numbered from 1. */
package so.kernel.core;

import java.util.function.Supplier;

public class KNumberedSubDataSet extends SubDataSet {

  public KNumberedSubDataSet(String name, DataSet parent, Supplier<? extends KNumberedSubDocument> rowFactory) {
    super(name, parent, rowFactory);
  }

  /** The row of that rank (from 1); as in the host, the rank just past the last adds that row. */
  public KNumberedSubDocument at(int rank) {
    if (rank >= 1 && rank == countDocuments() + 1) addDocument();
    return super.at(rank);
  }
}
