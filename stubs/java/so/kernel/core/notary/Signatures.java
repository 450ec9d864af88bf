/* Stand-in for the host's notary: the signatures put on one version of a stored document. */
package so.kernel.core.notary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Signatures implements Serializable {
  private final List<String> signers;

  public Signatures(List<String> signers) { this.signers = new ArrayList<>(signers); }

  /** The names of those who signed. */
  public Iterator<String> getSignatures() { return signers.iterator(); }
}
