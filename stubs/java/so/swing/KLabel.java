/* Stand-in for the host's label. */
package so.swing;

import javax.swing.JLabel;

public class KLabel extends JLabel {
  public KLabel() {
  }

  public KLabel(String text) {
    super(text);
  }
}
