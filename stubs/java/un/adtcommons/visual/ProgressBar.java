/* Stand-in for the host's progress bar of a document window. */
package un.adtcommons.visual;

import javax.swing.JProgressBar;

public class ProgressBar extends JProgressBar {
  public ProgressBar() {
    setStringPainted(true);
    setVisible(false);
  }
}
