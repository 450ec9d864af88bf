/* Stand-in for the host framework: one document found by a server read (its type and data). */
package so.kernel.core.rules;

import so.kernel.core.DataSet;

public class DocumentRead_Item {
  private final int type;
  private final DataSet dataSet;

  public DocumentRead_Item(int type, DataSet dataSet) {
    this.type = type;
    this.dataSet = dataSet;
  }

  /** The document's status type; 3 means the server refuses it. */
  public int getType() { return type; }

  public DataSet getDataSet() { return dataSet; }
}
