/* Stand-in for the host framework: shows a URL (a file's too); prints it, and opens it where the desktop can. */
package so.kernel.client;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.URI;

public class OSBrowser {
  public static void displayURL(String url) {
    System.out.println("OSBrowser: " + url);
    if (GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported()) return;
    new Thread(() -> {
      try {
        URI u = new URI(url);
        if ("file".equals(u.getScheme()) && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) Desktop.getDesktop().open(new File(u));
        else if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) Desktop.getDesktop().browse(u);
      } catch (Exception e) {
        System.out.println("OSBrowser: cannot open " + url + ": " + e);
      }
    }, "OSBrowser").start();
  }
}
