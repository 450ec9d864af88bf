/* Stand-in for the host framework: a rule applied to the events it is bound to. */
package so.kernel.core;

import java.util.ArrayList;
import java.util.List;

public abstract class Rule implements RuleInterface {

  private transient KernelEvent current;

  protected void apply(KernelEvent e) {
  }

  public void applyRule(KernelEvent e) {
    current = e;
    apply(e);
  }

  /** A destination that reaches every data of the list; the first shows the message. */
  protected MessageDestination getList(MessageDestination[] list) {
    List<Data> all = new ArrayList<>();
    for (MessageDestination m : list) if (m != null) all.addAll(m.getTargets());
    return new MessageDestination() {
      public Data getShadowSource() { return all.isEmpty() ? null : all.get(0); }

      public List<Data> getTargets() { return all; }
    };
  }

  /** Puts the message on the destination, of the kind of the event this rule runs for. */
  protected void setError(MessageDestination md, Object message) {
    setError(md, message, current == null ? KernelEventConstants.DOCUMENT_VERIFY.getID() : current.getID());
  }

  protected void setError(MessageDestination md, Object message, int kind) {
    if (md == null) return;
    for (Data d : md.getTargets()) if (d != null) d.setError(message, kind);
  }

  protected void setError(MessageDestination md, Object message, KernelEvent e) { setError(md, message, e.getID()); }

  /** A server failure: the message with the exception's own. */
  protected void setError(MessageDestination md, Object message, Throwable t) {
    setError(md, t == null ? message : message + " (" + t + ")");
  }

  protected void setError(MessageDestination md, Object message, MessageDestination shadow, int kind) {
    setError(md, message, kind);
  }

  protected void setError(MessageDestination md, Object message, MessageDestination shadow, KernelEvent kind) {
    setError(md, message, kind.getID());
  }
}
