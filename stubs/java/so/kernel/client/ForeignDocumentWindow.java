/*
 * Stand-in for the host framework: the plain window for a document of another application
 * (B/L, payment order, scan, cash declaration, PCA). Its document takes any field asked for;
 * the window lists the fields it holds (the keys it was given and what rules set).
 */
package so.kernel.client;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;

public class ForeignDocumentWindow extends VisualDocument {
  private final JTextArea fields = new JTextArea();

  /** A data set that makes the parts and fields asked for. */
  static class OpenSet extends DataSet {
    OpenSet(String name, DataSet parent) {
      super(name, parent);
    }

    public DataSet ds(String n) {
      DataSet d = super.ds(n);
      return d != null ? d : new OpenSet(n, this);
    }

    public DataField de(String n) {
      DataField d = super.de(n);
      return d != null ? d : new DataField(n, this);
    }
  }

  public ForeignDocumentWindow(String target) {
    Document doc = new Document(target) {
      public DataSet ds(String n) {
        DataSet d = super.ds(n);
        return d != null ? d : normalPart().ds(n);
      }

      public DataField de(String n) {
        DataField d = super.de(n);
        return d != null ? d : normalPart().de(n);
      }

      private DataSet normalPart() { return super.ds("normal"); }

      public void fire(KernelEvent e) {
        super.fire(e);
        SwingUtilities.invokeLater(ForeignDocumentWindow.this::listFields);
      }
    };
    doc.removeData("keys");
    doc.removeData("normal");
    new OpenSet("keys", doc);
    new OpenSet("normal", doc);
    setDocument(doc);
    fields.setEditable(false);
    fields.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    getContentPane().remove(formTabs);
    getContentPane().add(new JScrollPane(fields), BorderLayout.CENTER);
    setSize(600, 400);
    addInternalFrameListener(new javax.swing.event.InternalFrameAdapter() {
      public void internalFrameActivated(javax.swing.event.InternalFrameEvent e) { listFields(); }
    });
  }

  /** Starts the document with the fields given; nothing is read from the server. */
  public void start(String operation, DataSet keys) {
    document.startOperation(operation, null);
    if (keys != null) document.getKeys().copyContentFrom(keys);
    started = true;
    setTitle(document.getBinderName() + " - " + operation);
    listFields();
  }

  public String getFieldList() { return fields.getText(); }

  private void listFields() {
    StringBuilder sb = new StringBuilder();
    document.doDownwards(new DataSet.RunnableOnData() {
      public boolean check(Data d) { return d instanceof DataField; }

      public void applyBeforeTree(Data d) { sb.append(d.getPath()).append(" = ").append(d.getContent() == null ? "" : d.getContent()).append('\n'); }

      public void applyAfterTree(Data d) {
      }
    });
    fields.setText(sb.toString());
  }
}
