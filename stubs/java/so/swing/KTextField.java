/* Stand-in for the host's text field. */
package so.swing;

import javax.swing.JTextField;

public class KTextField extends JTextField {
  public KTextField() {
  }

  public KTextField(int columns) {
    super(columns);
  }
}
