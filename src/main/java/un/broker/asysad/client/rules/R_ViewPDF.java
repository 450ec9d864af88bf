/*
 * Shows the file stored on the selected attachment page of the declaration view. apply writes the
 * attachment's bytes to a temporary zip file and unpacks each non-folder entry into the system
 * temporary directory. It then opens the last file written through the operating system browser.
 * It acts only when the event carries the same document the view shows. An empty attachment, an
 * unpack error or an entry path outside the temporary directory each end the rule with a message,
 * and resolveEntry enforces that path rule.
 */
package un.broker.asysad.client.rules;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.client.KVisualFormWithNumberedPages;
import so.kernel.client.KVisualPage;
import so.kernel.client.OSBrowser;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.swing.KOptionPane;
import so.util.DebugOutput;

import un.broker.asysad.C_asysad;
import un.broker.asysad.DS_Atchdoc;
import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VD_asysad;

public class R_ViewPDF extends Rule implements C_asysad{

    private VD_asysad vd;

    public R_ViewPDF( VD_asysad vd){
        this.vd = vd;
    }

    public void apply(KernelEvent e) {
        if (e.getData() instanceof D_asysad) {
            D_asysad sad = (D_asysad) e.getData();
            // A rule attached to another document only logs an error, so it never shows a
            // different document's attachment.
            if (sad != vd.getDocument()) {
                DebugOutput.error("The rule has been added to a doc that is not attached to given skin");
                return;
            }
            // The casts expect a form with numbered pages whose selected page holds a DS_Atchdoc;
            // a page with no attached data ends the rule without a message.
            KVisualFormWithNumberedPages vf = (KVisualFormWithNumberedPages) vd.getSelectedForm();
            KVisualPage vp = (KVisualPage) vf.getSelectedPage();
            DS_Atchdoc supplier = (DS_Atchdoc) vp.getAttachedDataSet();
            if (supplier == null) {
                return;
            }
            File tempZip = null;
            try {
                byte[] result = (byte[]) supplier.ds("FLE").de("FIL").getContent();
                // A null or zero-length FIL leaves tempZip null, and so does a write failure,
                // which also deletes the partial file; both lead to the no-file message below.
                if (result != null && result.length > 0) {
                    tempZip = File.createTempFile("ZIP", ".zip");
                    OutputStream out = new FileOutputStream(tempZip);
                    out.write(result);
                    out.close();
                }
            } catch (IOException io_exp) {

                if (tempZip != null) {
                    tempZip.delete();
                    tempZip = null;
                }
            }


            String targetfile = null;
            File extracted = null;
            OutputStream outPdf = null;
            // Missing or empty content ends the rule with a message before any unzip is tried.
            if (tempZip == null)  {
                String message = lng("There is no file, file must be loaded before viewing");
                KOptionPane.showMessageDialog(DesktopMain.sharedInstance(),message);
                return;
            }

            String filename = tempZip.getPath();
            // Two readers run over the same zip: the ZipFile gives the entry names in order, and
            // the ZipInputStream, advanced once per name, gives the data, so the two must stay in
            // step.
            try (ZipInputStream inZip = new ZipInputStream(new FileInputStream(filename));
                 ZipFile zf = new ZipFile(tempZip)) {
                int count = 0;
                Enumeration em = zf.entries();
                while (em.hasMoreElements()) {
                    targetfile = em.nextElement().toString();
                    inZip.getNextEntry();
                    // A folder entry has no data; the folders of a file are made.
                    if (targetfile.endsWith("/"))
                        continue;
                    // Entries keep their folder paths under java.io.tmpdir, so report/a.pdf
                    // becomes tmpdir/report/a.pdf; a name that resolves outside that directory
                    // throws and ends in the unzip-failed message.
                    File entryFile = resolveEntry(new File(System.getProperty("java.io.tmpdir")), targetfile);
                    entryFile.getParentFile().mkdirs();
                    outPdf = new FileOutputStream(entryFile);
                    // Each entry overwrites extracted, so with several files only the last one
                    // written is opened.
                    extracted = entryFile;
                    byte[] buf = new byte[1024];
                    int len;
                    try {
                        while ((len = inZip.read(buf)) > 0) {
                            outPdf.write(buf, 0, len);
                        }
                    } finally {
                        outPdf.close();
                    }
                    count++;

                }
                if (count > 0) {
                    System.out.println("Files unzipped.");
                }
            } catch (IOException ex) {
                System.out.println("Error: UNZIP Operation failed!");
                KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Error: UNZIP Operation failed!") + " " + ex.getMessage());
                return;
            }

            try {
                if (extracted != null) {
                    OSBrowser.displayURL(extracted.toURI().toURL().toString());
                }
            } catch (IOException e1) {
                KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), e1.getMessage());
            }
        }
    }
    public static String lng(String property){
        return IntlObj.createMessage("un.asybrk",property);
    }

    /**
     * Compares canonical paths, so .. segments are resolved before the check. With base /tmp, the
     * name a.pdf gives /tmp/a.pdf and passes, while ../x.pdf becomes /x.pdf and fails. The
     * separator is appended so that a sibling such as /tmpx/y does not count as inside /tmp.
     */
    private static File resolveEntry(File baseDir, String name) throws IOException {
        File target = new File(baseDir, name);
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new IOException("Entry is outside of the target directory: " + name);
        }
        return target;
    }


}
