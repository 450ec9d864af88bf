/* Stand-in for the host: makes restricted lookup models. */
package un.adtcommons.client.swing.models;

import so.kernel.client.KLookupModel;
import so.kernel.core.Data;
import so.kernel.core.ht.DefaultHistorizeModel;

public class RestrictComboBoxModelMultipleDataFactory {
  public static RestrictHTComboBoxModelMultipleData getComponent(Data data, DefaultHistorizeModel historize, KLookupModel lookup, String column) {
    return new RestrictHTComboBoxModelMultipleData(data, historize, lookup, column);
  }
}
