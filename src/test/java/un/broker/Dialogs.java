package un.broker;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Finds the dialog that the code under test shows, reads it and presses its buttons. */
public final class Dialogs {

  private Dialogs() {
  }

  /**
   * Waits for a showing dialog, returns its text and presses the button with that label. The
   * dialog must have been seen on the previous look too: an option pane resets its value once it
   * is shown, which would undo a press made before.
   */
  public static String answer(String button) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    Window seen = null;
    while (System.currentTimeMillis() < end) {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing()) {
          String text = String.join("\n", texts(w, new ArrayList<>()));
          AbstractButton b = find(w, button);
          if (b != null && w == seen) {
            SwingUtilities.invokeAndWait(b::doClick);
            return text;
          }
          if (b != null) seen = w;
        }
      }
      SwingUtilities.invokeAndWait(() -> { });
      Thread.sleep(50);
    }
    throw new AssertionError("No dialog with a button " + button);
  }

  /** Waits for a showing file chooser and returns it. */
  public static JFileChooser chooser() throws Exception {
    for (int i = 0; i < 200; i++) {
      for (Window w : Window.getWindows()) {
        JFileChooser c = w.isShowing() ? chooserIn(w) : null;
        if (c != null) return c;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("No file chooser");
  }

  private static JFileChooser chooserIn(Container c) {
    for (Component k : c.getComponents()) {
      if (k instanceof JFileChooser) return (JFileChooser) k;
      JFileChooser f = k instanceof Container ? chooserIn((Container) k) : null;
      if (f != null) return f;
    }
    return null;
  }

  private static AbstractButton find(Container c, String label) {
    for (Component k : c.getComponents()) {
      if (k instanceof AbstractButton && label.equals(((AbstractButton) k).getText())) return (AbstractButton) k;
      if (k instanceof Container) {
        AbstractButton b = find((Container) k, label);
        if (b != null) return b;
      }
    }
    return null;
  }

  private static List<String> texts(Container c, List<String> out) {
    if (c instanceof JDialog) out.add(((JDialog) c).getTitle());
    for (Component k : c.getComponents()) {
      if (k instanceof JLabel) out.add(((JLabel) k).getText());
      if (k instanceof JTextComponent) out.add(((JTextComponent) k).getText());
      if (k instanceof JOptionPane) out.add(String.valueOf(((JOptionPane) k).getMessage()));
      if (k instanceof Container) texts((Container) k, out);
    }
    return out;
  }
}
