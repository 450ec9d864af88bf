/* Stand-in for the host: a small window with a running bar and a message, while the server works. */
package un.adtcommons.visual;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

public class ProgressBar {
  private JWindow window;
  private JLabel label;

  public void show(String message) {
    if (GraphicsEnvironment.isHeadless()) {
      System.out.println(message);
      return;
    }
    if (window == null) {
      window = new JWindow();
      label = new JLabel();
      JProgressBar bar = new JProgressBar();
      bar.setIndeterminate(true);
      JPanel p = new JPanel(new BorderLayout(4, 4));
      p.setBorder(BorderFactory.createEtchedBorder());
      p.add(label, BorderLayout.NORTH);
      p.add(bar, BorderLayout.CENTER);
      window.add(p);
      window.setSize(280, 60);
      window.setLocationRelativeTo(null);
    }
    label.setText(message);
    window.setVisible(true);
  }

  public void hide() {
    if (window != null) window.dispose();
  }
}
