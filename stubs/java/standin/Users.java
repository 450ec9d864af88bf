/* Stand-in data store: the users (stubs/data/users.txt: id|name|role|offices). */
package standin;

import un.globalConfig.util.GlobalConfigUtilities;

public final class Users {
  private Users() {
  }

  /** The signed-in user's row (from the setting Client.user.id); an unknown id gets an empty row. */
  public static String[] current() {
    String id = GlobalConfigUtilities.getProperty("Client.user.id", "");
    for (String[] r : Tables.read("users.txt")) if (r[0].equals(id)) return r;
    return new String[] {id, GlobalConfigUtilities.getProperty("Client.user.name", id), "", ""};
  }
}
