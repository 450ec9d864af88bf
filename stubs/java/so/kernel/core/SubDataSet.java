/* Stand-in for the host framework's data model: a list of rows (sub documents) of one kind. */
package so.kernel.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import so.kernel.core.interfaces.DocumentInterface;

public class SubDataSet extends DataSet {

  protected List<KNumberedSubDocument> rows = new ArrayList<>();
  protected Supplier<? extends KNumberedSubDocument> rowFactory;

  public SubDataSet(String name, DataSet parent, Supplier<? extends KNumberedSubDocument> rowFactory) {
    super(name, parent);
    this.rowFactory = rowFactory;
  }

  /** A new row of this set's kind, not yet added. */
  public KNumberedSubDocument createDocument() {
    KNumberedSubDocument row = rowFactory.get();
    row.parent = this;
    return row;
  }

  public KNumberedSubDocument createSubDocument() { return createDocument(); }

  public void addDocument(DocumentInterface row) {
    KNumberedSubDocument r = (KNumberedSubDocument) row;
    r.parent = this;
    rows.add(r);
    renumber();
    notifyListeners();
  }

  public KNumberedSubDocument addDocument() {
    KNumberedSubDocument row = createDocument();
    addDocument(row);
    return row;
  }

  public void deleteDocument(DocumentInterface row) {
    rows.remove(row);
    renumber();
    notifyListeners();
  }

  public void delete(DataSet row) { deleteDocument((DocumentInterface) row); }

  /** Deletes the row of that rank (from 1). */
  public void deleteDocument(int rank) {
    if (rank >= 1 && rank <= rows.size()) deleteDocument(rows.get(rank - 1));
  }

  protected void renumber() {
    for (int i = 0; i < rows.size(); i++) rows.get(i).name = String.valueOf(i + 1);
  }

  /** The row of that rank (from 1), or null. */
  public KNumberedSubDocument at(int rank) {
    return rank >= 1 && rank <= rows.size() ? rows.get(rank - 1) : null;
  }

  public KNumberedSubDocument getDocument(int rank) { return at(rank); }

  /** The row at a 0-based position. */
  public Object getAllAt(int pos) { return pos >= 0 && pos < rows.size() ? rows.get(pos) : null; }

  public int countDocuments() { return rows.size(); }

  public int countAll() { return rows.size(); }

  public Data getData(String name) {
    if ("all".equals(name)) return this;
    try {
      int rank = Integer.parseInt(name);
      return rank >= 1 && rank <= rows.size() ? rows.get(rank - 1) : null;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public List<Data> getChildren() { return new ArrayList<>(rows); }

  /** Removes the rows that hold no value. */
  public void trim() {
    rows.removeIf(KNumberedSubDocument::isEmpty);
    renumber();
    notifyListeners();
  }

  public void clearAll() {
    rows.clear();
    notifyListeners();
  }

  public void copyRowsFrom(SubDataSet other) {
    rows.clear();
    for (KNumberedSubDocument o : other.rows) {
      KNumberedSubDocument r = createDocument();
      r.copyContentFrom(o);
      rows.add(r);
    }
    renumber();
    notifyListeners();
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
    for (Data d : rows) d.setEnabled(enabled);
    notifyListeners();
  }

  public boolean isChanged() {
    if (rows.size() != (originalContent == null ? 0 : (Integer) originalContent)) return true;
    return super.isChanged();
  }

  public void changeOriginalContent() {
    originalContent = rows.size();
    for (Data d : rows) d.changeOriginalContent();
  }

  public void clearContent() { clearAll(); }

  public Object clone() {
    SubDataSet c = (SubDataSet) super.clone();
    c.rows = new ArrayList<>();
    for (KNumberedSubDocument r : rows) {
      KNumberedSubDocument rc = (KNumberedSubDocument) r.clone();
      rc.parent = c;
      c.rows.add(rc);
    }
    return c;
  }
}
