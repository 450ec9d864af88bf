/* Stand-in for the host framework: an event with an id and a source. */
package so.kernel.core;

import java.util.EventObject;

public class KernelEvent extends EventObject implements KernelEventConstants {

  private static final Object NO_SOURCE = new Object();
  protected int id;
  private boolean consumed;

  public KernelEvent(Object source, int id) {
    super(source == null ? NO_SOURCE : source);
    this.id = id;
  }

  public KernelEvent(int id) {
    this(null, id);
  }

  /** An event of the kind of a kernel event (KernelEventConstants). */
  public KernelEvent(Object source, KernelEvent kind) {
    this(source, kind.getID());
  }

  public int getID() { return id; }

  public Object getSource() { return source == NO_SOURCE ? null : source; }

  public Data getData() { return source instanceof Data ? (Data) source : null; }

  public DataField getDataField() { return source instanceof DataField ? (DataField) source : null; }

  public Document getDocument() {
    return source instanceof Data ? ((Data) source).getDocument() : null;
  }

  public void consume() { consumed = true; }

  public boolean isConsumed() { return consumed; }

  public String toString() { return getClass().getSimpleName() + "[" + id + "]"; }
}
