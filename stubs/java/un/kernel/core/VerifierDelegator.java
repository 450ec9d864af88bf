/* Stand-in for the host: hands a document the reference-table verifier of its client. */
package un.kernel.core;

import so.kernel.core.Document;
import so.kernel.core.HTVerifier;

public class VerifierDelegator {
  private static final class Verifier extends HTVerifier implements ArefHTCompatible {
  }

  private static final Verifier INSTANCE = new Verifier();

  public static ArefHTCompatible getVerifier(Document doc) { return INSTANCE; }
}
