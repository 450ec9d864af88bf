/* Stand-in for the host: makes and shows the end-of-transaction dialog (OK, back, new document). */
package un.kernel.client;

import java.awt.Frame;

import javax.swing.JLabel;

import so.kernel.client.KEndOfTransactionDialog;

public class KEndOfTransactionDialogDisplayer {
  public static KEndOfTransactionDialog createKEndOfTransactionDialog(Frame owner, String msg, JLabel labelInfo) {
    return new KEndOfTransactionDialog(owner, msg, 1 | 2 | 4, labelInfo);
  }

  @SuppressWarnings("deprecation")
  public static void showKEndOfTransaction(KEndOfTransactionDialog dlg) {
    dlg.show();
  }
}
