/* Stand-in for the host framework: where a message goes (a data, or a list of data). */
package so.kernel.core;

import java.util.List;

public interface MessageDestination {
  /** The data that the message is shown on. */
  Data getShadowSource();

  /** Every data that the message goes to. */
  default List<Data> getTargets() { return List.of(getShadowSource()); }
}
