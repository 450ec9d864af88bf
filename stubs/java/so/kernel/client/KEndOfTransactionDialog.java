/*
 * Stand-in for the host framework: the modal dialog after an operation. The message (and an
 * information label) on top, the selection components the caller adds, and a button per bit of
 * the box type: 1 OK, 2 back to the document, 4 new document, 8 cancel; getOption() is the bit
 * pressed (closing the window: 8 when offered, else 0).
 */
package so.kernel.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import so.i18n.IntlObj;

public class KEndOfTransactionDialog extends JDialog {
  private static final String[] BUTTONS = {"OK", "Back to document", "New document", "Cancel"};
  private final int typeBox;
  private final JTextArea message = new JTextArea();
  private final JPanel selection = new JPanel();
  private int option;

  public KEndOfTransactionDialog(Frame owner, String msg, int typeBox) {
    this(owner, msg, typeBox, null);
  }

  public KEndOfTransactionDialog(Frame owner, String msg, int typeBox, JLabel labelInfo) {
    super(owner, IntlObj.createMessage("so.kernel.client", "End of transaction"), true);
    this.typeBox = typeBox;
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    message.setEditable(false);
    message.setOpaque(false);
    message.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    setMessage(msg);
    JPanel top = new JPanel(new BorderLayout());
    if (labelInfo != null) top.add(labelInfo, BorderLayout.NORTH);
    top.add(message, BorderLayout.CENTER);
    selection.setLayout(new BoxLayout(selection, BoxLayout.Y_AXIS));
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    for (int i = 0; i < BUTTONS.length; i++) {
      int bit = 1 << i;
      if ((typeBox & bit) == 0) continue;
      JButton b = new JButton(IntlObj.createMessage("so.kernel.client", BUTTONS[i]));
      b.addActionListener(e -> {
        option = bit;
        dispose();
      });
      buttons.add(b);
    }
    getContentPane().add(top, BorderLayout.NORTH);
    getContentPane().add(selection, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) { option = typeBox & 8; }
    });
    setSize(500, 300);
    setLocationRelativeTo(owner);
  }

  public void addSelectionComponent(Component c) {
    if (c instanceof javax.swing.JComponent) ((javax.swing.JComponent) c).setAlignmentX(LEFT_ALIGNMENT);
    selection.add(c);
    selection.revalidate();
  }

  public void setMessage(String msg) { message.setText(msg == null ? "" : msg); }

  public String getMessage() { return message.getText(); }

  public int getTypeBox() { return typeBox; }

  /** The button pressed at the last showing. */
  public int getOption() { return option; }

  @Deprecated
  public void show() {
    option = 0;
    super.show();
  }
}
