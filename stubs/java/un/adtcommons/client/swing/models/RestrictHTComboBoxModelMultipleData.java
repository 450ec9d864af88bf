/*
 * Stand-in for the host's restricted lookup model: the reference-table rows whose code (or the
 * model's column) is one of the values the data holds (an array, a collection or a comma list).
 */
package un.adtcommons.client.swing.models;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import so.kernel.client.KLookupModel;
import so.kernel.client.swing.model.HistorizeComboBoxTableViewModel;
import so.kernel.core.Data;
import so.kernel.core.ht.DefaultHistorizeModel;

public class RestrictHTComboBoxModelMultipleData extends HistorizeComboBoxTableViewModel {
  public RestrictHTComboBoxModelMultipleData(Data data, DefaultHistorizeModel historize, KLookupModel lookup, String column) {
    super(historize, lookup, keep(data, historize.getColumn()));
  }

  private static java.util.function.Predicate<String[]> keep(Data data, int column) {
    Object c = data == null ? null : data.getContent();
    Set<String> allowed = new HashSet<>();
    Collection<?> values = c instanceof Object[] ? Arrays.asList((Object[]) c) : c instanceof Collection ? (Collection<?>) c
        : c == null ? java.util.List.of() : Arrays.asList(c.toString().split(","));
    for (Object v : values) if (v != null) allowed.add(v.toString().trim());
    return r -> r.length > 0 && allowed.contains(r[0].trim()) || column < r.length && allowed.contains(r[column].trim());
  }
}
