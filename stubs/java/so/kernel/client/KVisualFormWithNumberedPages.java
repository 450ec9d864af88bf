/*
 * Stand-in for the host framework: a form showing the rows of a numbered sub data set, one page
 * per group of rows (the first page may hold fewer); pages are made by a factory from their
 * index (from 0). New rows get their page while adding pages is allowed.
 */
package so.kernel.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import javax.swing.SwingUtilities;

import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.SubDataSet;

public class KVisualFormWithNumberedPages extends VisualForm {
  protected final String subDataSetName;
  protected final int firstPageRows;
  protected final int rowsPerPage;
  protected final IntFunction<? extends KVisualPage> pageFactory;
  private boolean addPageNecessary = true;
  private SubDataSet rows;
  private final Runnable rowsChanged = () -> {
    if (addPageNecessary) SwingUtilities.invokeLater(this::linkRows);
  };

  public KVisualFormWithNumberedPages(String title, String subDataSetName, IntFunction<? extends KVisualPage> pageFactory) {
    this(title, subDataSetName, 1, 1, pageFactory);
  }

  public KVisualFormWithNumberedPages(String title, String subDataSetName, int firstPageRows, int rowsPerPage, IntFunction<? extends KVisualPage> pageFactory) {
    super(title);
    this.subDataSetName = subDataSetName;
    this.firstPageRows = firstPageRows;
    this.rowsPerPage = rowsPerPage;
    this.pageFactory = pageFactory;
  }

  /** The numbered sub data set this form shows. */
  public SubDataSet getSubDataSet() {
    if (rows == null && visualDocument != null && visualDocument.getDocument() != null) {
      DataSet d = visualDocument.getDocument();
      for (String p : subDataSetName.split("\\.")) d = d == null ? null : d.ds(p);
      rows = (SubDataSet) d;
      if (rows != null) rows.addContentListener(rowsChanged);
    }
    return rows;
  }

  /** The page (from 0) that shows the row of that rank (from 1). */
  public int getPageOfRow(int rank) {
    return rank <= firstPageRows ? 0 : 1 + (rank - firstPageRows - 1) / rowsPerPage;
  }

  public boolean isAddPageNecessary() { return addPageNecessary; }

  public void setAddPageNecessary(boolean b) { addPageNecessary = b; }

  public KVisualPage addNumberedPage() {
    KVisualPage p = pageFactory.apply(countPagesAtTabbedPane());
    addPage(p, title + " " + (countPagesAtTabbedPane() + 1));
    return p;
  }

  protected boolean buildOnAdd() { return false; }

  void buildPages() {
    SubDataSet sds = getSubDataSet();
    if (sds != null && sds.countDocuments() == 0) sds.addDocument();
    linkRows();
  }

  /** Connects every row to its page (adding pages as needed) and rebinds the pages that changed. */
  public void linkRows() {
    SubDataSet sds = getSubDataSet();
    if (sds == null) return;
    int pages = Math.max(1, getPageOfRow(Math.max(1, sds.countDocuments())) + 1);
    while (countPagesAtTabbedPane() < pages) addNumberedPage();
    for (int i = 0; i < countPagesAtTabbedPane(); i++) {
      KVisualPage p = (KVisualPage) getVisualPageAt(i);
      List<Object> want = new ArrayList<>();
      for (int r = 1; r <= sds.countDocuments(); r++) if (getPageOfRow(r) == i) want.add(sds.at(r));
      if (want.equals(new ArrayList<Object>(p.getConnectedDocuments()))) {
        if (!p.isBuilt() && visualDocument.isStarted() && !want.isEmpty()) p.build();
        continue;
      }
      for (Object o : new ArrayList<>(p.getConnectedDocuments())) p.disconnectSubDocument((KNumberedSubDocument) o);
      for (Object o : want) p.connectNewDocument((KNumberedSubDocument) o);
      if (p.isBuilt()) {
        p.removeAllFacets();
        if (!want.isEmpty()) p.reinit();
      } else if (visualDocument.isStarted() && !want.isEmpty()) p.build();
    }
  }
}
