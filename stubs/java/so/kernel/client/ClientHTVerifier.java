/* Stand-in for the host's client side reference-table verifier (see so.kernel.core.HTVerifier). */
package so.kernel.client;

import so.kernel.core.Document;
import so.kernel.core.HTVerifier;

public class ClientHTVerifier extends HTVerifier {
  private static final ClientHTVerifier INSTANCE = new ClientHTVerifier();

  /** The verifier of the reference tables that the document's client reads. */
  public static HTVerifier getHTVerifier(Document doc) { return INSTANCE; }
}
