/* Stand-in for the host framework's data model: a named group of data (segment). */
package so.kernel.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet extends Data {

  /** Visitor used by doDownwards. */
  public interface RunnableOnData {
    boolean check(Data data);

    void applyBeforeTree(Data data);

    void applyAfterTree(Data data);
  }

  protected Map<String, Data> children = new LinkedHashMap<>();

  public DataSet() {
  }

  public DataSet(String name) {
    this.name = name;
  }

  /** Copies the values of another set; from a field, its value. */
  public void copyFrom(Data other) {
    if (other instanceof DataSet) copyContentFrom((DataSet) other);
    else super.copyFrom(other);
  }

  public DataSet(String name, DataSet parent) {
    super(name, parent);
  }

  /** Adds a child; the child takes this set as its parent. */
  public void addData(Data d) {
    d.parent = this;
    children.put(d.name, d);
  }

  public void removeData(String name) { children.remove(name); }

  /**
   * Finds a child of this set, or, in a set with "normal"/"keys" parts, of those parts; a dotted
   * name that no child has is followed as a path.
   */
  public Data getData(String name) {
    Data d = children.get(name);
    if (d == null) {
      for (String part : new String[] {"normal", "keys"}) {
        Data p = children.get(part);
        if (p instanceof DataSet && !(p instanceof SubDataSet)) {
          d = ((DataSet) p).getData(name);
          if (d != null) break;
        }
      }
    }
    return d == null && name.indexOf('.') > 0 ? findData(name) : d;
  }

  public DataSet ds(String name) {
    Data d = getData(name);
    return d instanceof DataSet ? (DataSet) d : null;
  }

  public DataField de(String name) {
    Data d = getData(name);
    return d instanceof DataField ? (DataField) d : null;
  }

  /** The segment of that name, created when missing. */
  public DataSet seg(String name) {
    DataSet d = ds(name);
    return d != null ? d : new DataSet(name, this);
  }

  /** The field of that name, created when missing. */
  public DataField add(String name) {
    DataField d = de(name);
    return d != null ? d : new DataField(name, this);
  }

  /** Finds data by a dotted path below this set. */
  public Data findData(String path) {
    Data d = this;
    for (String p : path.split("\\.")) {
      if (!(d instanceof DataSet)) return null;
      d = ((DataSet) d).getData(p);
      if (d == null) return null;
    }
    return d;
  }

  public DataSet getDataSet(String name) {
    return "all".equals(name) ? this : ds(name);
  }

  public List<Data> getChildren() { return new ArrayList<>(children.values()); }

  public int sizePos() { return getChildren().size(); }

  /** The child at a 0-based position. */
  public Data getDataPos(int pos) { return getChildren().get(pos); }

  public Enumeration getAllElements() { return Collections.enumeration(getChildren()); }

  public Object getContent() { return content; }

  /** Runs the visitor on this set and every data below it. */
  public void doDownwards(RunnableOnData r) {
    boolean hit = r.check(this);
    if (hit) r.applyBeforeTree(this);
    for (Data d : getChildren()) {
      if (d instanceof DataSet) ((DataSet) d).doDownwards(r);
      else if (r.check(d)) {
        r.applyBeforeTree(d);
        r.applyAfterTree(d);
      }
    }
    if (hit) r.applyAfterTree(this);
  }

  public boolean isEmpty() {
    for (Data d : getChildren()) if (!d.isEmpty()) return false;
    return true;
  }

  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    for (Data d : getChildren()) d.setEnabled(enabled);
  }

  public void changeOriginalContent() {
    super.changeOriginalContent();
    for (Data d : getChildren()) d.changeOriginalContent();
  }

  public boolean isChanged() {
    for (Data d : getChildren()) if (d.isChanged()) return true;
    return false;
  }

  /** Clears every field below this set. */
  public void clearContent() {
    for (Data d : getChildren()) {
      if (d instanceof SubDataSet) ((SubDataSet) d).clearAll();
      else if (d instanceof DataSet) ((DataSet) d).clearContent();
      else d.tryToSetContentNull();
    }
  }

  /** Copies the values of same-named data from another set, creating what is missing. */
  public void copyContentFrom(DataSet other) {
    for (Data o : other.getChildren()) {
      if (o instanceof SubDataSet) {
        DataSet mine = ds(o.name);
        if (mine instanceof SubDataSet) ((SubDataSet) mine).copyRowsFrom((SubDataSet) o);
      } else if (o instanceof DataSet) {
        seg(o.name).copyContentFrom((DataSet) o);
      } else {
        add(o.name).tryToSetContent(o.content);
      }
    }
  }

  public int getErrorStatus() {
    if (super.getErrorStatus() == ERROR) return ERROR;
    for (Data d : getChildren()) if (d.getErrorStatus() == ERROR) return ERROR;
    return OK;
  }

  public Object clone() {
    DataSet c = (DataSet) super.clone();
    c.children = new LinkedHashMap<>();
    for (Data d : getChildren()) c.addData((Data) d.clone());
    return c;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder(name == null ? "" : name).append("{");
    for (Data d : getChildren()) sb.append(d instanceof DataSet ? d.toString() : d.name + "=" + d.content).append(" ");
    return sb.append("}").toString();
  }
}
