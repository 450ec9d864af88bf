/*
 * Stand-in for the host framework's data model: a numbered row with its "keys" and "normal"
 * parts; a field is reached both through ds("normal") and directly.
 */
package so.kernel.core;

public class KNumberedSubDocument extends SubDocument {

  public KNumberedSubDocument() {
    new DataSet("keys", this);
    new DataSet("normal", this);
  }

  /** The part that the row's own fields are declared in. */
  protected DataSet normal() { return super.ds("normal"); }
}
