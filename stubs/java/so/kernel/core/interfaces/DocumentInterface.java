/* Stand-in for the host framework: what a document or a sub document offers. */
package so.kernel.core.interfaces;

import so.kernel.core.DataField;
import so.kernel.core.DataSet;

public interface DocumentInterface {
  DataSet ds(String name);

  DataField de(String name);
}
