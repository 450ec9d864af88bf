/* Stand-in for the host framework's data model: a row of a sub data set. */
package so.kernel.core;

import so.kernel.core.interfaces.DocumentInterface;

public class SubDocument extends DataSet implements DocumentInterface {

  public SubDocument() {
  }

  /** The rank of this row in its set, from 1. */
  public int getRankOfDocument() {
    return parent instanceof SubDataSet ? ((SubDataSet) parent).rows.indexOf(this) + 1 : 0;
  }
}
