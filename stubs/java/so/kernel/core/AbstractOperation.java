/* Stand-in for the host framework: an operation of a document (id and name). */
package so.kernel.core;

public class AbstractOperation {
  private final int id;
  private final String name;

  public AbstractOperation(int id, String name) {
    this.id = id;
    this.name = name;
  }

  public int getID() { return id; }

  public String getName() { return name; }

  public String getHumanName() { return name; }

  /** Equal to another operation of the same id, and to its own name. */
  public boolean equals(Object o) {
    if (o instanceof String) return name.equals(o);
    return o instanceof AbstractOperation && ((AbstractOperation) o).id == id;
  }

  public int hashCode() { return id; }

  public String toString() { return name; }
}
