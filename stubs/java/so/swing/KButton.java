/*
 * Stand-in for the host's button: named after its icon (img/Btn_NAME_Normal.gif, else the name
 * as text); a click calls its own actionPerformed, which subclasses override.
 */
package so.swing;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

public class KButton extends JButton implements ActionListener {
  public KButton(String name) {
    this(name, null);
  }

  public KButton(String name, String tooltip) {
    setName(name);
    Icon icon = IconResourcer.find("img/Btn_" + name + "_Normal.gif");
    if (icon != null) setIcon(icon);
    else setText(name);
    setToolTipText(tooltip);
    setMargin(new Insets(0, 0, 0, 0));
    addActionListener(this);
  }

  public void actionPerformed(ActionEvent e) {
  }
}
