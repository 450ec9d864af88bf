/*
 * Stand-in for the host's option pane: real dialogs; on a headless JVM it prints the title and
 * message and answers from ANSWERS (a test may fill it), else with the first option (0).
 */
package so.swing;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class KOptionPane extends JOptionPane {
  public static final Queue<Integer> ANSWERS = new ConcurrentLinkedQueue<>();

  private static int headless(Object message, String title, boolean answer) {
    System.out.println("[" + (title == null ? "Message" : title) + "] " + message);
    if (!answer) return -1;
    Integer a = ANSWERS.poll();
    return a == null ? 0 : a;
  }

  public static void showMessageDialog(Component parent, Object message) {
    showMessageDialog(parent, message, "Message", INFORMATION_MESSAGE);
  }

  public static void showMessageDialog(Component parent, Object message, String title, int type) {
    showMessageDialog(parent, message, title, type, null);
  }

  public static void showMessageDialog(Component parent, Object message, String title, int type, Icon icon) {
    // JOptionPane throws HeadlessException here on a headless JVM; this stub prints the message
    // instead and takes nothing from ANSWERS.
    if (GraphicsEnvironment.isHeadless()) headless(message, title, false);
    else JOptionPane.showMessageDialog(parent, message, title, type, icon);
  }

  public static int showConfirmDialog(Component parent, Object message) {
    return showConfirmDialog(parent, message, "Select an Option", YES_NO_CANCEL_OPTION);
  }

  public static int showConfirmDialog(Component parent, Object message, String title, int optionType) {
    return showConfirmDialog(parent, message, title, optionType, QUESTION_MESSAGE);
  }

  public static int showConfirmDialog(Component parent, Object message, String title, int optionType, int type) {
    return showConfirmDialog(parent, message, title, optionType, type, null);
  }

  public static int showConfirmDialog(Component parent, Object message, String title, int optionType, int type, Icon icon) {
    // Where JOptionPane throws HeadlessException, an empty ANSWERS gives 0, which is YES_OPTION
    // and OK_OPTION.
    if (GraphicsEnvironment.isHeadless()) return headless(message, title, true);
    return JOptionPane.showConfirmDialog(parent, message, title, optionType, type, icon);
  }
}
