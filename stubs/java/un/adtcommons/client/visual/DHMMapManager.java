/* Stand-in for the host's reference-table models: one column of a document's reference table. */
package un.adtcommons.client.visual;

import so.kernel.core.Document;
import so.kernel.core.ht.DefaultHistorizeModel;

public class DHMMapManager {
  public static DefaultHistorizeModel getModel(Document doc, String table, int column) {
    return doc.htModel(table, column);
  }
}
