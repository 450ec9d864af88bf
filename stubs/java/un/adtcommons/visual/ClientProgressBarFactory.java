/* Stand-in for the host: shows and hides a document's progress bar. */
package un.adtcommons.visual;

public class ClientProgressBarFactory {
  public static void displayProgressBar(ProgressBar bar, String message) {
    if (bar != null) bar.show(message);
  }

  public static void hideProgressBar(ProgressBar bar) {
    if (bar != null) bar.hide();
  }
}
