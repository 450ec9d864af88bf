/* Stand-in for the host: writes the desktop's state (its windows and pages) to be read back later. */
package so.kernel.core.persistence;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class DesktopOutputStream extends ObjectOutputStream {
  public DesktopOutputStream(OutputStream out) throws IOException {
    super(out);
  }
}
