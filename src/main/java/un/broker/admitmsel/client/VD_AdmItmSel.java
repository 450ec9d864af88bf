/*
 * Builds the item-selection window. It sets a new D_AdmItmSel as the document and adds one form
 * holding the VP_AdmItmSel page. It then binds rules to the document's events: opening, the lane's
 * data change, the three button ids from C_AdmItmSel, and the end of an operation. The initColor
 * methods paint a component in its lane's colour, so that a rule can mark the chosen lane.
 */
package un.broker.admitmsel.client;

import java.awt.Color;
import java.util.Locale;

import javax.swing.JComponent;

import so.i18n.IntlObj;
import so.kernel.client.VisualDocument;
import so.kernel.client.VisualForm;
import so.kernel.core.KernelEventConstants;

import un.broker.admitmsel.C_AdmItmSel;
import un.broker.admitmsel.D_AdmItmSel;
import un.broker.admitmsel.client.rules.R_ChkLanguage;
import un.broker.admitmsel.client.rules.R_EndOfTransaction;
import un.broker.admitmsel.client.rules.R_P_ExaminerAdmDetails;
import un.broker.admitmsel.client.rules.R_RetrieveDoc;
import un.broker.admitmsel.client.rules.R_SuperrerouterComboColorControl;
import un.broker.admitmsel.client.rules.R_ViewSAD;

/**
 * The item-selection window: one form with its page, and the document's rules.
 */
public class VD_AdmItmSel extends VisualDocument implements C_AdmItmSel {

  public VD_AdmItmSel() {
    D_AdmItmSel doc = new D_AdmItmSel();
    setDocument(doc);
    VisualForm vf = new VisualForm(lng("Item selection"));
    vf.addPage(new VP_AdmItmSel(), lng("Declaration"));
    addForm(vf);
    // The rules are bound only after setDocument, so each addRule call targets the document that
    // this window shows.
    doc.addRule(new R_ChkLanguage(this, doc), KernelEventConstants.DOCUMENT_OPENED);
    // Only a change of SAD.LAN runs the colour rule, and it sees the lane codes "0" to "5" from
    // LANES.
    doc.ds("SAD").de("LAN").addRule(new R_SuperrerouterComboColorControl(doc, this), KernelEventConstants.DATA_CHANGED);
    doc.addRule(new R_ViewSAD(doc, this), EVT_VIEW_SAD);
    doc.addRule(new R_RetrieveDoc(this, doc), EVT_RETRIEVE_SAD);
    doc.addRule(new R_P_ExaminerAdmDetails(this, doc), EVT_PRINT_EXAMINER);
    doc.addRule(new R_EndOfTransaction(this), KernelEventConstants.OPERATION_DONE);
  }

  /** Puts the window title back to the document's own after an operation. */
  public void reinitTitle(int operationId) {
    setTitle(lng("Item selection"));
  }

  /** The view's language: the window's locale once it is shown, else the default one. */
  public Locale getLocale() {
    return getParent() != null ? super.getLocale() : Locale.getDefault();
  }

  public void initColorGreen(JComponent c) { initColor(c, Color.green); }

  public void initColorBlue(JComponent c) { initColor(c, Color.blue); }

  public void initColorYellow(JComponent c) { initColor(c, Color.yellow); }

  public void initColorRed(JComponent c) { initColor(c, Color.red); }

  public void initColorQuery(JComponent c) { initColor(c, Color.magenta); }

  public void initColorNone(JComponent c) { initColor(c, null); }

  private void initColor(JComponent c, Color color) {
    // A JLabel is not opaque by default and then paints no background, so it is made opaque for a
    // colour. With null (None) it goes back to transparent, so its parent shows through.
    c.setOpaque(color != null);
    c.setBackground(color);
    c.repaint();
  }

  /**
   * Each text is looked up in the un.asybrk message bundle by its English wording.
   */
  private static String lng(String property) {
    return IntlObj.createMessage("un.asybrk", property);
  }

}
