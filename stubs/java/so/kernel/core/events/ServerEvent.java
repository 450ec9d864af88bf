/* Stand-in for the host framework: an event sent to, or answered by, the server. */
package so.kernel.core.events;

import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;

public class ServerEvent extends KernelEvent {
  private final DataSet dataSet;

  public ServerEvent(DataSet dataSet, int id) {
    super(dataSet, id);
    this.dataSet = dataSet;
  }

  public DataSet getDataSet() { return dataSet; }

  /** Where the answer went: its data set, or null when the server gave none. */
  public DataSet getDestination() { return dataSet; }
}
