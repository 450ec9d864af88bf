/* Stand-in for the scan application's service interface: does a document hold a scanned attachment of a code. */
package un.asytax.services.spi;

import java.util.ServiceLoader;

import so.kernel.core.DataSet;

public interface ScanVerifier {
  /** True or false; null when it cannot be checked. An item number of 0 or less checks every item. */
  Boolean exists(DataSet doc, String code, Number itemNumber);

  Boolean exists(DataSet doc, String code);

  /** The implementation that the client registers (META-INF/services), or null. */
  static ScanVerifier get() { return ServiceLoader.load(ScanVerifier.class).findFirst().orElse(null); }
}
