/* Stand-in for the host framework: a message put on a data by a rule. */
package so.kernel.core;

public class Message {
  private final Object message;
  private final Data source;
  private final int kind;

  public Message(Object message, Data source, int kind) {
    this.message = message;
    this.source = source;
    this.kind = kind;
  }

  public Object getMessage() { return message; }

  public Data getSource() { return source; }

  public int getKind() { return kind; }

  public String toString() { return String.valueOf(message); }
}
