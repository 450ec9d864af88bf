/* Stand-in for the host framework: the server's answer to an operation that it committed. */
package so.kernel.core.events;

import so.kernel.core.DataSet;

public class CommitedServerEvent extends ServerEvent {
  public CommitedServerEvent(DataSet dataSet, int id) {
    super(dataSet, id);
  }
}
