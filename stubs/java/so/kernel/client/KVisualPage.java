/*
 * Stand-in for the host framework: a page with facets (component-data bindings), focus handling
 * and the rows of a numbered sub data set it shows.
 */
package so.kernel.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import so.kernel.core.VisualFacet;
import so.kernel.core.interfaces.DocumentInterface;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopOutputStream;

public class KVisualPage extends VisualPage {
  protected final transient List<VisualFacet<?>> facets = new ArrayList<>();
  protected final transient List<DocumentInterface> connected = new ArrayList<>();

  public void addVisualFacet(VisualFacet<?> facet) {
    facets.add(facet);
    facet.bind();
  }

  public List<VisualFacet<?>> getFacets() { return facets; }

  public void removeAllFacets() {
    for (VisualFacet<?> f : facets) f.unbind();
    facets.clear();
  }

  /** Binds the facets again (after removeAllFacets or a change of rows). */
  public void reinit() {
    initFacets();
    initRules();
  }

  /** The first row connected stays the attached one. */
  public void connectNewDocument(DocumentInterface newDocument) {
    connected.add(newDocument);
    if (attachedDataSet == null) super.connectNewDocument(newDocument);
  }

  public void disconnectSubDocument(DocumentInterface attachedSubDocument) {
    connected.remove(attachedSubDocument);
    super.disconnectSubDocument(attachedSubDocument);
    if (attachedDataSet == null && !connected.isEmpty()) super.connectNewDocument(connected.get(0));
  }

  /** The rows connected to this page, in the order connected. */
  public List<DocumentInterface> getConnectedDocuments() { return connected; }

  protected void pageFocused() {
    focusFirstComponent();
  }

  public void focusFirstComponent() {
    for (VisualFacet<?> f : facets)
      if (f.getComponent().isShowing() && f.getComponent().isEnabled()) {
        f.getComponent().requestFocusInWindow();
        return;
      }
  }

  /** The page's number in its form, from 1. */
  public int getVisiblePageNumber() {
    VisualForm f = getVisualForm();
    if (f != null) for (int i = 0; i < f.countPagesAtTabbedPane(); i++) if (f.getVisualPageAt(i) == this) return i + 1;
    return 1;
  }

  public void destroy() {
    removeAllFacets();
  }

  public void languageChanged(Locale l) {
    setLocale(l);
  }

  public void loadDesktop(DesktopInputStream in) throws IOException, ClassNotFoundException {
  }

  public void saveDesktop(DesktopOutputStream out) throws IOException {
  }
}
