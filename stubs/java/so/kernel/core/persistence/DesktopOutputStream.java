/* Stand-in for the host framework: writes a saved desktop. */
package so.kernel.core.persistence;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class DesktopOutputStream extends ObjectOutputStream {
  public DesktopOutputStream(OutputStream out) throws IOException {
    super(out);
  }
}
