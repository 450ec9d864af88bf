/* Stand-in for the host: the framework's dialog panel, under this package name too. */
package un.kernel.client;

import so.kernel.client.VisualDocument;

public class KOuterPage extends so.kernel.client.KOuterPage {
  public KOuterPage(VisualDocument vd) {
    super(vd);
  }
}
