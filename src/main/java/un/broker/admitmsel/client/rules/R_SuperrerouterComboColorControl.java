/*
 * Colours the decLabel of the selected page on the view's selected form according to the string
 * value of the field that raised the event.
 */
package un.broker.admitmsel.client.rules;

import so.i18n.IntlObj;
import so.kernel.client.VisualForm;
import so.kernel.core.DataField;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;

import un.broker.admitmsel.C_AdmItmSel;
import un.broker.admitmsel.D_AdmItmSel;
import un.broker.admitmsel.client.VD_AdmItmSel;
import un.broker.admitmsel.client.VP_AdmItmSel;

public class R_SuperrerouterComboColorControl extends Rule implements C_AdmItmSel{
   

  private transient VD_AdmItmSel vd;
  private transient D_AdmItmSel doc = null;
 
  
  public R_SuperrerouterComboColorControl(Document doc, VD_AdmItmSel vd) {
    this.doc = (D_AdmItmSel)doc;
    this.vd = vd;
  }

  public void apply(KernelEvent e){		 
	DataField pc = e.getDataField();
	VisualForm vf=vd.getSelectedForm();
	// The selected page must be a VP_AdmItmSel, or this cast throws ClassCastException.
	VP_AdmItmSel vp=(VP_AdmItmSel)vf.getSelectedPage();		
	
	// Values 0 to 4 give green, blue, yellow, red and query colouring, and 5 clears the colour;
	// any other string leaves the label as it was.
	if ("5".equals(pc.getString(""))) {	  
	   vd.initColorNone(vp.decLabel);
	} else if ("0".equals(pc.getString(""))) {
	   vd.initColorGreen(vp.decLabel);
	} else if ("1".equals(pc.getString(""))) {
	   vd.initColorBlue(vp.decLabel);
	} else if ("2".equals(pc.getString(""))) {
	   vd.initColorYellow(vp.decLabel);
	} else if ("3".equals(pc.getString(""))) {
	   vd.initColorRed(vp.decLabel);
	} else if ("4".equals(pc.getString(""))) {
	   vd.initColorQuery(vp.decLabel);
	}
  }

  private static String lng(String property) {
	return IntlObj.createMessage("un.asybrk", property);
  }

}
