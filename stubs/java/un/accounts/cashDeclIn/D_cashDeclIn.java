/* Stand-in for the accounting application's cash declaration, opened by its instance id. */
package un.accounts.cashDeclIn;

import so.kernel.core.DataField;
import so.kernel.core.Document;

public class D_cashDeclIn extends Document {
  public D_cashDeclIn() {
    super("un.accounts B_cashDeclIn");
    new DataField("INSTANCE_ID", getKeys());
  }
}
