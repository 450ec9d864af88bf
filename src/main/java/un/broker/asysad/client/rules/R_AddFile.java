package un.broker.asysad.client.rules;

import java.awt.ComponentOrientation;
import java.text.DecimalFormat;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.swing.KOptionPane;

import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VD_asysad;

public class R_AddFile extends Rule {
    
    D_asysad doc;
    VD_asysad vd;
    private JFileChooser chooser;    
    private static DecimalFormat df = new DecimalFormat("#,##0");
    
    /** Creates a new instance of R_AddFile */
    public R_AddFile(D_asysad doc, VD_asysad vd) {
        this.doc = doc; this.vd = vd;
    }
    
    public void apply(KernelEvent e) {
        
    }
    
    public JFileChooser createJFileChooser(){
        // The chooser is built once and reused, so later calls keep its current directory and
        // state; the settings below are reapplied on every call.
        if(chooser==null)chooser = new JFileChooser();
        chooser.setDialogType(JFileChooser.OPEN_DIALOG);
        // Lets one dialog return several files.
        chooser.setMultiSelectionEnabled(true);
        chooser.setVisible(true);
        // Takes its layout direction from the default locale, so right-to-left locales get a
        // mirrored dialog.
        chooser.applyComponentOrientation(ComponentOrientation.getOrientation(JComponent.getDefaultLocale()));
        chooser.setSize(400, 400);
        return chooser;
    }
    
    private void showMessage(String msg){
        KOptionPane.showMessageDialog(DesktopMain.sharedInstance(),
                msg, 
                lng("Warning"),
                1);
    }
    
    static public String lng(String property){
        return IntlObj.createMessage("un.asybrk", property);
    }
}
