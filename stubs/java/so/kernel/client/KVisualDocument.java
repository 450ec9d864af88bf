/*
 * Stand-in for the host framework: a document window whose numbered forms keep their pages
 * linked to the rows of their sub data set.
 */
package so.kernel.client;


import javax.swing.SwingUtilities;

import so.kernel.core.interfaces.DocumentInterface;
import un.adtcommons.visual.ProgressBar;

public class KVisualDocument extends VisualDocument {
  private ProgressBar progressBar;

  public static String fmt_ANY35() { return "X35"; }

  /** The window's progress bar, hidden until displayed. */
  public ProgressBar getProgressBar() {
    if (progressBar == null) progressBar = new ProgressBar();
    return progressBar;
  }

  /** Connects (link) or disconnects a row to or from a page. */
  public void doLinkSubDocToPage(DocumentInterface row, VisualPage vp, int pageNumber, KVisualFormWithNumberedPages vf, boolean link) {
    KVisualPage p = (KVisualPage) (vp != null ? vp : vf.getVisualPageAt(pageNumber));
    boolean linked = p.getConnectedDocuments().contains(row);
    if (link && !linked && row != null) p.connectNewDocument(row);
    else if (!link && linked) p.disconnectSubDocument(row);
  }

  /** Binds again the page of that number in every numbered form on the same rows. */
  public void reinitPageAndSisterPagesInOtherForms(VisualPage vp, int pageNumber) {
    String sds = vp.getVisualForm() instanceof KVisualFormWithNumberedPages ? ((KVisualFormWithNumberedPages) vp.getVisualForm()).subDataSetName : null;
    for (VisualForm f : forms) {
      if (f != vp.getVisualForm() && !(f instanceof KVisualFormWithNumberedPages && ((KVisualFormWithNumberedPages) f).subDataSetName.equals(sds))) continue;
      VisualPage p = f == vp.getVisualForm() ? vp : f.getVisualPageAt(pageNumber);
      if (p instanceof KVisualPage && p.isBuilt()) {
        ((KVisualPage) p).removeAllFacets();
        if (p.getAttachedDataSet() != null) ((KVisualPage) p).reinit();
      }
    }
  }

  /** Relinks the rows of every numbered form on the same rows as vf (pages from fromPage move). */
  public void refreshSubsequentPages(int fromPage, KVisualFormWithNumberedPages vf) {
    SwingUtilities.invokeLater(() -> {
      for (VisualForm f : forms)
        if (f instanceof KVisualFormWithNumberedPages && ((KVisualFormWithNumberedPages) f).subDataSetName.equals(vf.subDataSetName))
          ((KVisualFormWithNumberedPages) f).linkRows();
    });
  }

  /** Whether new rows get pages in the numbered forms. */
  public void setAddPageNecessary(boolean b) {
    for (VisualForm f : forms) if (f instanceof KVisualFormWithNumberedPages) ((KVisualFormWithNumberedPages) f).setAddPageNecessary(b);
  }
}
