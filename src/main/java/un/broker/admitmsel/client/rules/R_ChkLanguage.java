/*
 * Copies the language code of the view's locale into the document's LNG element, then calls
 * changeOriginalContent on that same element, so the recorded original content is the language
 * just written.
 */
package un.broker.admitmsel.client.rules;

import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;

import un.broker.admitmsel.C_AdmItmSel;
import un.broker.admitmsel.D_AdmItmSel;
import un.broker.admitmsel.client.VD_AdmItmSel;

public class R_ChkLanguage extends Rule implements C_AdmItmSel {
	
  private VD_AdmItmSel vd;	
  private D_AdmItmSel doc;
  
  public R_ChkLanguage(VD_AdmItmSel vd,Document doc) {
    this.vd = vd;	
	this.doc = (D_AdmItmSel)doc;
  }
  
  public void apply(KernelEvent e) {
	doc.de("LNG").tryToSetContent(vd.getLocale().getLanguage() );
    doc.de("LNG").changeOriginalContent();
  }
	
}
