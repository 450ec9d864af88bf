/* Stand-in for the host framework's data model: a named node of a document's data tree. */
package so.kernel.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Data implements Serializable, Cloneable, MessageDestination {

  public static final int OK = 0;
  public static final int WARNING = 1;
  public static final int ERROR = 2;

  protected String name;
  protected DataSet parent;
  protected Object content;
  protected Object originalContent;
  protected boolean enabled = true;
  protected Map<Integer, List<String>> messages = new LinkedHashMap<>();
  protected Map<Integer, List<RuleInterface>> rules = new LinkedHashMap<>();
  protected transient List<Runnable> listeners = new ArrayList<>();

  public Data() {
  }

  public Data(String name, DataSet parent) {
    this.name = name;
    if (parent != null) {
      parent.addData(this);
    }
  }

  public String getName() { return name; }

  public DataSet getParent() { return parent; }

  /** The dotted path from the document down to this data. */
  public String getPath() {
    if (parent == null || parent instanceof Document) return name == null ? "" : name;
    String p = parent.getPath();
    return p.isEmpty() ? name : p + "." + name;
  }

  public Object getHumanName() { return name; }

  /** The nearest enclosing data of that class. */
  public DataSet getAncestor(Class<? extends DataSet> type) {
    Data d = parent;
    while (d != null && !type.isInstance(d)) d = d.parent;
    return (DataSet) d;
  }

  public Document getDocument() {
    Data d = this;
    while (d != null && !(d instanceof Document)) d = d.parent;
    return (Document) d;
  }

  // ---- content ----

  public Object getContent() { return content; }

  /** Sets the value; a changed value drops the data's messages, then its rules verify it again. */
  public boolean tryToSetContent(Object value) {
    if (value instanceof String && ((String) value).isEmpty()) value = null;
    boolean changed = value == null ? content != null : !value.equals(content);
    content = value;
    if (changed) {
      if (!messages.isEmpty()) clearAllMessages();
      notifyListeners();
      fire(new KernelEvent(this, KernelEventConstants.DATA_CHANGED));
      fire(new KernelEvent(this, KernelEventConstants.DATA_VERIFY));
    }
    return true;
  }

  public boolean tryToSetContentNull() { return tryToSetContent(null); }

  public void setContent(Object value) { tryToSetContent(value); }

  public void changeOriginalContent() { originalContent = content; }

  public boolean isChanged() {
    return content == null ? originalContent != null : !content.equals(originalContent);
  }

  public String getContentString() { return content == null ? null : content.toString(); }

  public String getString(String def) {
    String s = getContentString();
    return s == null ? def : s;
  }

  public Integer getContentInteger() {
    if (content == null) return null;
    if (content instanceof Number) return ((Number) content).intValue();
    try { return Integer.valueOf(content.toString().trim()); } catch (NumberFormatException e) { return null; }
  }

  public Double getContentDouble() {
    if (content == null) return null;
    if (content instanceof Number) return ((Number) content).doubleValue();
    try { return Double.valueOf(content.toString().trim()); } catch (NumberFormatException e) { return null; }
  }

  public Boolean getContentBoolean() {
    if (content == null) return null;
    if (content instanceof Boolean) return (Boolean) content;
    return Boolean.valueOf("true".equalsIgnoreCase(content.toString()) || "1".equals(content.toString()));
  }

  // ---- listeners (visual facets) ----

  public void addContentListener(Runnable r) {
    if (listeners == null) listeners = new ArrayList<>();
    listeners.add(r);
  }

  public void removeContentListener(Runnable r) { if (listeners != null) listeners.remove(r); }

  protected void notifyListeners() {
    if (listeners == null) return;
    for (Runnable r : new ArrayList<>(listeners)) r.run();
  }

  // ---- state ----

  public boolean isEnabled() { return enabled; }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
    notifyListeners();
  }

  public int getErrorStatus() {
    for (List<String> l : messages.values()) if (!l.isEmpty()) return ERROR;
    return OK;
  }

  public List<String> getMessages(int kind) { return messages.getOrDefault(kind, List.of()); }

  public List<String> getAllMessages() {
    List<String> all = new ArrayList<>();
    for (List<String> l : messages.values()) all.addAll(l);
    return all;
  }

  /** Puts a message of the given kind on this data and into its document's message container. */
  public void setError(Object message, int kind) {
    messages.computeIfAbsent(kind, k -> new ArrayList<>()).add(String.valueOf(message));
    Document doc = getDocument();
    if (doc != null) doc.getMessageContainer().add(new Message(message, this, kind));
    notifyListeners();
  }

  public List<String> getMessages(KernelEvent kind) { return getMessages(kind.getID()); }

  public void setError(Object message, KernelEvent kind) { setError(message, kind.getID()); }

  public void clearMessages(KernelEvent kind) { clearMessages(kind.getID()); }

  public void addRule(RuleInterface rule, KernelEvent kind) { addRule(rule, kind.getID()); }

  public void removeRule(RuleInterface rule, KernelEvent kind) { removeRule(rule, kind.getID()); }

  public void clearMessages(int kind) {
    messages.remove(kind);
    Document doc = getDocument();
    if (doc != null) doc.getMessageContainer().remove(this, kind);
    notifyListeners();
  }

  public void clearAllMessages() {
    messages.clear();
    Document doc = getDocument();
    if (doc != null) doc.getMessageContainer().remove(this, null);
    notifyListeners();
  }

  // ---- rules and events ----

  public void addRule(RuleInterface rule, int id) {
    rules.computeIfAbsent(id, k -> new ArrayList<>()).add(rule);
  }

  public void removeRule(RuleInterface rule, int id) {
    List<RuleInterface> l = rules.get(id);
    if (l != null) l.remove(rule);
  }

  public List<RuleInterface> getRules(int id) { return rules.getOrDefault(id, List.of()); }

  /** Every rule bound to this data, whatever its event. */
  public java.util.Enumeration getRules() {
    List<RuleInterface> all = new ArrayList<>();
    for (List<RuleInterface> l : rules.values()) for (RuleInterface r : l) if (!all.contains(r)) all.add(r);
    return java.util.Collections.enumeration(all);
  }

  /** Unbinds the rule from every event. */
  public void removeRule(RuleInterface rule) {
    for (List<RuleInterface> l : rules.values()) l.removeIf(r -> r == rule);
  }

  /** Delivers the event to the rules bound to its id, in the order added, until one consumes it. */
  public void fire(KernelEvent e) {
    for (RuleInterface r : new ArrayList<>(getRules(e.getID()))) {
      if (e.isConsumed()) break;
      r.applyRule(e);
    }
  }

  public void jumpHere() {
    Document doc = getDocument();
    if (doc != null) doc.focusRequested(this);
  }

  public Data getShadowSource() { return this; }

  public void copyFrom(Data other) { tryToSetContent(other == null ? null : other.getContent()); }

  /** The field of that name below this data; none below a field. */
  public DataField de(String name) { return null; }

  /** The window that shows this data's document, or null. */
  public so.kernel.client.VisualDocument getVisualDocument() { return so.kernel.client.VisualDocument.of(getDocument()); }

  public boolean isEmpty() { return content == null; }

  public Object clone() {
    try {
      Data d = (Data) super.clone();
      d.parent = null;
      d.messages = new LinkedHashMap<>();
      d.rules = new LinkedHashMap<>();
      d.listeners = new ArrayList<>();
      return d;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  public String toString() { return getPath() + "=" + content; }
}
