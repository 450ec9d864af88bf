/*
 * Looks up whether a given code appears in the attached-document table of the open desktop window
 * that shows a given DataSet. getVisualDocument finds that window among all internal frames by
 * object identity, and exists then fetches its form and scans the rows of one tabbed page or of
 * all of them. It returns null when the window, form or a page is missing, and otherwise TRUE or
 * FALSE.
 */
package un.broker.asysad.client.services;

import javax.swing.JInternalFrame;
import javax.swing.JTable;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.DataSet;

import un.asytax.services.spi.ScanVerifier;
import un.broker.asysad.client.VD_asysad;
import un.broker.asysad.client.VF_AttDoc;
import un.broker.asysad.client.VP_AttDoc;

public class ScanDocumentClientVerifier implements ScanVerifier {

    public ScanDocumentClientVerifier() {
    }

    @Override
    public Boolean exists(DataSet doc, String code, Number itemNumber) {

        VD_asysad vd = getVisualDocument(doc);
        if (vd == null) {
            return null;
        }
        VF_AttDoc vf = (VF_AttDoc)vd.getForm(lng("Att. Doc."));
        if (vf == null) {
            return null;
        }
        int count = vf.countPagesAtTabbedPane();
        int ind = 0;
        // A positive itemNumber narrows the scan to one page: itemNumber 3 gives ind 2 and count
        // 3, so only page index 2 is read. Zero or less scans every page.
        if (itemNumber.intValue() > 0) {
            count = itemNumber.intValue();
            ind = count -1;
        }
        for (; ind < count; ind++) {
            VP_AttDoc vp = (VP_AttDoc)vf.getPageAtTabbedPane(ind);
            if (vp == null) {
                return null;
            }
            JTable table = vp.getAttDocTable();
            for (int i = 0; i < table.getRowCount(); i++) {
                // Column 2 holds the compared value, and equals matches only a cell equal to the
                // String code, so cells of other types never match.
                Object value = table.getValueAt(i, 2);
                if (code.equals(value)) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    @Override
    public Boolean exists(DataSet doc, String code) {
        return exists(doc, code, 0);
    }

    public static VD_asysad getVisualDocument(DataSet doc) {

        JInternalFrame[] allInternalFrame = DesktopMain.getAllInternalFrame();
        for (JInternalFrame frame : allInternalFrame) {
            if (VD_asysad.class.isInstance(frame)) {
                VD_asysad vd = (VD_asysad)frame;
                if (vd.getDocument() == doc) {
                    return vd;
                }
            }
        }
        return null;
    }

    private static String lng(String property){
        return IntlObj.createMessage("un.asybrk", property);
    }
}
