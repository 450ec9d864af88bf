/* Stand-in for the host's print client: a "printing" notice while the server prints, then the PDFs shown. */
package un.kernel.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import so.i18n.IntlObj;
import so.kernel.client.OSBrowser;
import un.adtcommons.visual.ProgressBar;

public class JasperPrintingToolClient {
  private static final AtomicInteger IDS = new AtomicInteger();
  private static final Map<Integer, ProgressBar> DIALOGS = new ConcurrentHashMap<>();

  /** Shows the notice that a print is being made; returns its id for endPrintDialog. */
  public static int startPrintDialog() {
    int id = IDS.incrementAndGet();
    ProgressBar bar = new ProgressBar();
    bar.show(IntlObj.createMessage("so.kernel", "Printing, please wait..."));
    DIALOGS.put(id, bar);
    return id;
  }

  /** Closes the notice; a second call for the same id does nothing. */
  public static void endPrintDialog(int id) {
    ProgressBar bar = DIALOGS.remove(id);
    if (bar != null) bar.hide();
  }

  /** Unzips the PDFs of the package into temporary files and shows each one. */
  public static void showZippedPDFPrint(byte[] zipped) {
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zipped))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        if (e.isDirectory()) continue;
        File f = File.createTempFile("PDF", ".pdf");
        f.deleteOnExit();
        Files.write(f.toPath(), in.readAllBytes());
        OSBrowser.displayURL(f.toURI().toURL().toString());
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }
}
