/* Stand-in for the host: a reference-table look-up (the methods of so.kernel.core.HTVerifier). */
package un.kernel.core;

import java.util.Date;
import java.util.Iterator;

public interface ArefHTCompatible {
  Iterator find(String table, Date date, String[] columns, Object[] values);

  Iterator find(String table, Date date, String resultColumn, String column, Object value);

  boolean contains(String table, Date date, String[] columns, Object[] values);

  void closeIterator(Iterator it);
}
