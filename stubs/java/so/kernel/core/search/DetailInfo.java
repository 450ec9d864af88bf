/*
 * Stand-in for the host's search details: the version history of a stored document, per version
 * "date", "status", "transaction", "owner", "user_name" and "singantures" (Signatures).
 */
package so.kernel.core.search;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import so.kernel.core.notary.Signatures;

public class DetailInfo implements Serializable {
  private final Map<String, Map<String, Object>> versions = new LinkedHashMap<>();

  public void addVersion(String ver, Date date, String status, String transaction, String owner, String user, Signatures signatures) {
    Map<String, Object> m = new HashMap<>();
    m.put("date", date);
    m.put("status", status);
    m.put("transaction", transaction);
    m.put("owner", owner);
    m.put("user_name", user);
    m.put("singantures", signatures);
    versions.put(ver, m);
  }

  /** One item of a version's details, or null. */
  public Object getVersionInfo(String key, String ver) {
    Map<String, Object> m = versions.get(ver);
    return m == null ? null : m.get(key);
  }
}
