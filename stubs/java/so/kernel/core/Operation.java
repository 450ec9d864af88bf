/* Stand-in for the host framework: an operation that sends the document to the server. */
package so.kernel.core;

public class Operation extends AbstractOperation {
  public Operation(int id, String name) {
    super(id, name);
  }
}
