/* Stand-in for the host framework: a document's messages. */
package so.kernel.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class MessageContainer {
  private final List<Message> messages = new ArrayList<>();

  public synchronized void add(Message m) { messages.add(m); }

  /** Removes the messages of that data, of one kind or (kind null) all. */
  public synchronized void remove(Data source, Integer kind) {
    messages.removeIf(m -> m.getSource() == source && (kind == null || m.getKind() == kind));
  }

  /** Removes the messages of one kind. */
  public synchronized void remove(int kind) { messages.removeIf(m -> m.getKind() == kind); }

  public synchronized Enumeration getMessages() { return Collections.enumeration(new ArrayList<>(messages)); }

  public synchronized int getMessageSize() { return messages.size(); }

  public synchronized MessageDestination getMessageDestinationAt(int i) { return messages.get(i).getSource(); }

  public synchronized void clear() { messages.clear(); }

  public synchronized String asText() {
    StringBuilder sb = new StringBuilder();
    for (Message m : messages) sb.append("- ").append(m.getMessage()).append('\n');
    return sb.toString();
  }
}
