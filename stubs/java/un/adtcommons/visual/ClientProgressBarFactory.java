/* Stand-in for the host: shows (running, with a message) and hides a progress bar. */
package un.adtcommons.visual;

import javax.swing.SwingUtilities;

public class ClientProgressBarFactory {
  public static void displayProgressBar(ProgressBar bar, String message) {
    if (bar != null) SwingUtilities.invokeLater(() -> {
      bar.setString(message);
      bar.setIndeterminate(true);
      bar.setVisible(true);
    });
  }

  public static void hideProgressBar(ProgressBar bar) {
    if (bar != null) SwingUtilities.invokeLater(() -> {
      bar.setIndeterminate(false);
      bar.setVisible(false);
    });
  }
}
