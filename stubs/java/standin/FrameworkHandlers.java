/* Stand-in for the customs server: the events that framework helpers send (8678 server date -> DAT). */
package standin;

import java.util.Date;

import so.kernel.core.DataSet;

final class FrameworkHandlers {
  private FrameworkHandlers() {
  }

  static void register(Server s) {
    s.register(8678, (doc, in) -> {
      DataSet out = new DataSet();
      out.add("DAT").tryToSetContent(new Date());
      return out;
    });
  }
}
