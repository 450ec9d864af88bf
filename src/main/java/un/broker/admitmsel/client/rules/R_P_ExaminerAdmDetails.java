/*
 * Asks the server for a PDF report built from the source document and opens it in the system
 * browser, with a non-modal wait dialog shown meanwhile. perform trims numbered sub-sets in a
 * clone of the normal data set, sends it with a clone of the keys data set as middle event 2024,
 * then checks the result. If the result has a PDF element, perform either warns that the
 * declaration is not registered, or writes the bytes to a temporary file and displays it.
 * StartPrint and EndPrint share the dlg field, so EndPrint closes the dialog the latest StartPrint
 * opened.
 */
package un.broker.admitmsel.client.rules;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.client.KEndOfTransactionDialog;
import so.kernel.client.OSBrowser;
import so.kernel.core.AsynchronousRule;
import so.kernel.core.Data;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.TransactionEvent;
import so.swing.KOptionPane;

import un.broker.admitmsel.C_AdmItmSel;
import un.broker.admitmsel.D_AdmItmSel;
import un.broker.admitmsel.client.VD_AdmItmSel;

public class R_P_ExaminerAdmDetails extends AsynchronousRule implements C_AdmItmSel {
	
  private VD_AdmItmSel vd;
  private boolean bPreview;
  private D_AdmItmSel doc;
  /**
   * Wait dialog opened by StartPrint and hidden by EndPrint; it stays null until the first print.
   */
  private KEndOfTransactionDialog dlg = null;
  
  public R_P_ExaminerAdmDetails(VD_AdmItmSel vd,Document doc){
    this.vd = vd;
	this.doc = (D_AdmItmSel)doc;
    supportMultiThread(true);
	addWaitEvent(doc, KernelEventConstants.DO_CLOSE_DOCUMENT);
  }
  
  public R_P_ExaminerAdmDetails(boolean bPreview,VD_AdmItmSel vd,D_AdmItmSel doc){
    this.vd = vd;
	this.doc = doc;
	this.bPreview = bPreview;
    supportMultiThread(true);
	addWaitEvent(doc, KernelEventConstants.DO_CLOSE_DOCUMENT);
  }
  
  public void perform(KernelEvent e){
	D_AdmItmSel adm = (D_AdmItmSel)e.getSource();
    DataSet admNormal = (DataSet)adm.ds("normal").clone();
    // Only the cloned normal set is trimmed; the keys clone is sent as it is.
    tryToTrim(admNormal);
    DataSet admAll = new DataSet();
    admAll.addData(admNormal);
    DataSet sadKeys = (DataSet)adm.ds("keys").clone();
    admAll.addData(sadKeys);
	TransactionEvent te = doc.applyMiddleEvent(2024,admAll);
	// A failed transaction or an empty result ends the rule before any dialog is opened.
	if ( (te.getException() != null) || (te.getResult() == null) )
	  return;
    if ( te.getResult().de("PDF") != null ) {
      // An ERR value of NOT_REGISTERED means there is no report: the user is warned and no wait
      // dialog or file is created.
      if ( "NOT_REGISTERED".equals(te.getResult().de("ERR").getContentString()) ) {
        KOptionPane.showMessageDialog(DesktopMain.sharedInstance(),
                                      lng("Declaration not registered"),
                                      lng("Empty report"),
                                      KOptionPane.WARNING_MESSAGE);
        return;
      }
      StartPrint();
      File temp = null;
      // onePdf turns true only once a temp file exists, so a null or zero-length PDF, for example
      // an empty byte array, skips both the write and the display.
      boolean onePdf=false;
      try{
        byte[] result = (byte[])te.getResult().de("PDF").getContent();
        if ( (result != null) && (result.length > 0) ) {
          temp = File.createTempFile("PDF",".pdf");
          onePdf=true;
          // try-with-resources closes the stream even when write fails, so the catch below can
          // delete the file.
          try (OutputStream out = new FileOutputStream(temp)) {
            out.write(result);
          }
        }
        }
        catch (IOException io_exp){
          // Remove the partly written file if the write fails, and say so.
          if (temp != null){
            temp.delete();
            temp=null;
          }
          onePdf=false;
          KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), io_exp.toString(), lng("Print"), KOptionPane.ERROR_MESSAGE);
        }
        try {
          if (onePdf){
        	// onePdf is true only after createTempFile succeeded, so temp is not null here.
        	OSBrowser.displayURL(temp.toURL().toString());
          }
        }
        catch (Exception ex){
          EndPrint();
          KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), ex.toString(), lng("Print"), KOptionPane.ERROR_MESSAGE);
        }
      }
    EndPrint();
    return;
  }
  
  private void tryToTrim(DataSet set) {
	// Walks the whole tree under set and calls trim on each KNumberedSubDataSet in the before-tree
	// step; any other data is left alone.
	set.doDownwards(
      new DataSet.RunnableOnData(){
        public boolean check(Data data){
          return data instanceof KNumberedSubDataSet;
        }
        public void applyBeforeTree(Data data){
          ((KNumberedSubDataSet)data).trim();
        }
        public void applyAfterTree(Data data){
        }
      }
    );
  }
  
  protected void StartPrint(){
	dlg = new KEndOfTransactionDialog(DesktopMain.sharedInstance(), lng("Printing ..."),0,null);
	dlg.setTitle(lng("Please wait"));
    dlg.setModal(false);
	dlg.setVisible(true);
  }
  
  protected void EndPrint(){
    if (dlg != null){
      dlg.setVisible(false);
      dlg.dispose();
    }
  }
  
  /**
   * Returns true only if Integer.parseInt accepts the text; null, empty, decimal or out-of-range
   * input such as "2147483648" gives false.
   */
  public static boolean isValidInteger(String nbr){
    boolean isValid=true;
    try{
      Integer.parseInt(nbr);
    }
    catch (Exception ex){
      isValid=false;
    }
    return isValid;
  }

  /**
   * Returns the localized text for property from the un.asybrk message set through IntlObj.
   */
  private static String lng(String property) {
	return IntlObj.createMessage("un.asybrk", property);
  }

}
