/*
 * Lets the user pick several files on the attachment form and keeps only those that start with
 * "%PDF" and fit the configured size limit. The kept files are packed into one in-memory zip
 * archive. The archive bytes, and the accepted names joined by "; ", go into the FLE data set of
 * the selected page. createJFileChooser builds the chooser once and keeps it in a field, which
 * apply reads after the dialog closes. Each rejected file or read failure shows a localized
 * warning through showMessage and lng.
 */
package un.broker.asysad.client.rules;

import java.awt.ComponentOrientation;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.client.KVisualPage;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.swing.KOptionPane;

import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VD_asysad;
import un.broker.asysad.client.VF_Atchdoc;
import un.globalConfig.util.GlobalConfigUtilities;

public class R_AddFile extends Rule {
    
    D_asysad doc;
    VD_asysad vd;
    private JFileChooser chooser;    
    private static DecimalFormat df = new DecimalFormat("#,##0");
    
    /** Creates a new instance of R_AddFile */
    public R_AddFile(D_asysad doc, VD_asysad vd) {
        this.doc = doc; this.vd = vd;
    }
    
    /**
     * Zips the PDF files picked in the chooser into the supplier's FLE/FIL and names them in
     * FLE/NAM; a file that is not a PDF or is larger than Client.AW.MaxPdfSize (KB) is left out
     * with a warning.
     */
    public void apply(KernelEvent e) {
        if (!(vd.getSelectedForm() instanceof VF_Atchdoc)) return;
        DataSet supplier = ((KVisualPage) vd.getSelectedForm().getSelectedPage()).getAttachedDataSet();
        if (supplier == null || createJFileChooser().showOpenDialog(DesktopMain.sharedInstance()) != JFileChooser.APPROVE_OPTION) return;
        // The limit is in KB, so the default 2048 allows 2,097,152 bytes; a non-numeric value
        // makes parseLong throw here.
        long max = Long.parseLong(GlobalConfigUtilities.getProperty("Client.AW.MaxPdfSize", "2048").trim());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StringBuilder names = new StringBuilder();
        try {
            ZipOutputStream zip = new ZipOutputStream(bytes);
            for (File f : chooser.getSelectedFiles()) {
                // A directory or missing path becomes an empty array, which fails the length test
                // below and is reported as not a PDF.
                byte[] pdf = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
                // ISO-8859-1 maps each byte to exactly one char, so the first four bytes compare
                // directly with the PDF magic string.
                if (pdf.length < 4 || !new String(pdf, 0, 4, "ISO-8859-1").equals("%PDF")) {
                    showMessage(f.getName() + ": " + lng("The file is not a PDF file"));
                } else if (pdf.length > max * 1024) {
                    // The shown size is truncated to whole KB, e.g. 3,000,000 bytes shows as
                    // "2,929 KB > 2,048 KB".
                    showMessage(f.getName() + ": " + lng("The file is too large") + " (" + df.format(pdf.length / 1024) + " KB > " + df.format(max) + " KB)");
                } else {
                    zip.putNextEntry(new ZipEntry(f.getName()));
                    zip.write(pdf);
                    zip.closeEntry();
                    // Two accepted files a.pdf and b.pdf give "a.pdf; b.pdf".
                    names.append(names.length() > 0 ? "; " : "").append(f.getName());
                }
            }
            // When nothing was accepted the method returns here, so FIL and NAM keep their
            // previous content.
            if (names.length() == 0) return;
            // Closing writes the zip's central directory, so the buffer holds a complete archive
            // only after this call.
            zip.close();
        } catch (IOException io) {
            showMessage(lng("The file cannot be read") + ": " + io.getMessage());
            return;
        }
        // Replaces any earlier attachment rather than adding to it.
        supplier.ds("FLE").de("FIL").tryToSetContent(bytes.toByteArray());
        supplier.ds("FLE").de("NAM").tryToSetContent(names.toString());
    }
    
    public JFileChooser createJFileChooser(){
        // The chooser is reused across calls, so it keeps its last directory and selection.
        if(chooser==null)chooser = new JFileChooser();
        chooser.setDialogType(JFileChooser.OPEN_DIALOG);
        chooser.setMultiSelectionEnabled(true);
        chooser.setVisible(true);
        chooser.applyComponentOrientation(ComponentOrientation.getOrientation(JComponent.getDefaultLocale()));
        chooser.setSize(400, 400);
        return chooser;
    }
    
    private void showMessage(String msg){
        KOptionPane.showMessageDialog(DesktopMain.sharedInstance(),
                msg, 
                lng("Warning"),
                KOptionPane.INFORMATION_MESSAGE);
    }
    
    static public String lng(String property){
        return IntlObj.createMessage("un.asybrk", property);
    }
}
