/*
 * Stand-in for the host's desktop and the program's entry point: a frame with a desktop pane, a
 * "Documents" menu (binders.properties: binder or document class -> visual document class, and
 * menu.N = document class|operation|label) that opens each document under its operation or
 * under its other opening operations, a stored one by its keys, and an "Operations" menu for
 * the selected document. It is the documents' host: it opens, closes and mails documents and
 * shows their errors.
 */
package so.kernel.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.nio.file.Files;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import so.i18n.IntlObj;
import so.kernel.core.AbstractOperation;
import so.kernel.core.Operation;
import so.kernel.core.BinderShortcut;
import so.kernel.core.Data;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.DocumentHost;
import so.kernel.core.KernelEvent;
import so.kernel.core.TransactionEvent;
import so.kernel.core.VisualFacet;
import so.kernel.core.events.SendMailEvent;
import so.kernel.core.events.StartOperationEvent;
import so.swing.KOptionPane;
import so.swing.i18n.format.DateFormatProxy;
import standin.Server;
import un.globalConfig.util.GlobalConfigUtilities;

public class DesktopMain extends JFrame implements DocumentHost {
  private static final Properties BINDERS = new Properties();
  private static volatile DesktopMain instance;
  private final JDesktopPane desktop = new JDesktopPane();
  private final JMenu operations = new JMenu(lng("Operations"));

  static {
    try (InputStream in = DesktopMain.class.getResourceAsStream("/binders.properties")) {
      if (in != null) BINDERS.load(in);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private DesktopMain() {
    super(lng("Customs declarations") + " - " + getUserName());
    getContentPane().add(desktop, BorderLayout.CENTER);
    JMenuBar bar = new JMenuBar();
    JMenu docs = new JMenu(lng("Documents"));
    for (String k : new TreeSet<>(BINDERS.stringPropertyNames())) {
      if (!k.startsWith("menu.")) continue;
      String[] m = BINDERS.getProperty(k).split("\\|");
      JMenu d = new JMenu(lng(m[2]));
      Document doc = newDocument(m[0]);
      for (AbstractOperation op : doc.getOperations()) {
        if (op instanceof Operation) continue;
        JMenuItem i = new JMenuItem(lng(op.getName()));
        i.addActionListener(e -> {
          try {
            DataSet keys = op.getName().equals(m[1]) ? null : askKeys(m[0], doc.getBinderName(), op.getName());
            if (keys != null || op.getName().equals(m[1])) openDocument(m[0], op.getName(), keys);
          } catch (RuntimeException ex) {
            KOptionPane.showMessageDialog(this, String.valueOf(ex.getCause() != null ? ex.getCause() : ex), lng("Error"), JOptionPane.ERROR_MESSAGE);
          }
        });
        d.add(i);
      }
      docs.add(d);
    }
    bar.add(docs);
    operations.addMenuListener(new MenuListener() {
      public void menuSelected(MenuEvent e) { fillOperations(); }

      public void menuDeselected(MenuEvent e) {
      }

      public void menuCanceled(MenuEvent e) {
      }
    });
    bar.add(operations);
    setJMenuBar(bar);
    setSize(1280, 900);
    Document.host = this;
  }

  public static void main(String[] args) {
    SwingUtilities.invokeLater(() -> {
      DesktopMain d = sharedInstance();
      d.setDefaultCloseOperation(EXIT_ON_CLOSE);
      d.setVisible(true);
    });
  }

  /** The desktop frame, made on first use (not shown); null on a headless JVM. */
  public static DesktopMain sharedInstance() {
    if (instance == null && !GraphicsEnvironment.isHeadless()) onSwing(() -> {
      if (instance == null) instance = new DesktopMain();
      return instance;
    });
    return instance;
  }

  private static <T> T onSwing(java.util.function.Supplier<T> s) {
    if (SwingUtilities.isEventDispatchThread()) return s.get();
    AtomicReference<T> r = new AtomicReference<>();
    try {
      SwingUtilities.invokeAndWait(() -> r.set(s.get()));
    } catch (Exception e) {
      throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
    }
    return r.get();
  }

  public static String getUserName() { return getString("Client.user.name"); }

  public static String getUserId() { return getString("Client.user.id"); }

  public static String getString(String key) { return GlobalConfigUtilities.getProperty(key); }

  public static String lng(String key) { return IntlObj.createMessage("so.kernel.client", key); }

  public static BinderShortcut getBinderShortcut(String name) { return new BinderShortcut(name, BINDERS.getProperty(name, name)); }

  public static JInternalFrame[] getAllInternalFrame() {
    return instance == null ? new JInternalFrame[0] : instance.desktop.getAllFrames();
  }

  /**
   * Opens a document (a binder name or document class) under an operation, with the keys of a
   * stored one: in its visual document, or in the plain window for other applications' documents.
   */
  public VisualDocument openDocument(String target, String operation, DataSet keys) {
    return onSwing(() -> {
      String cls = BINDERS.getProperty(target);
      VisualDocument vd;
      try {
        vd = cls != null ? (VisualDocument) Class.forName(cls).getDeclaredConstructor().newInstance() : new ForeignDocumentWindow(target);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
      desktop.add(vd);
      vd.addInternalFrameListener(new InternalFrameAdapter() {
        public void internalFrameClosed(InternalFrameEvent e) { desktop.remove(vd); }
      });
      vd.start(operation, keys);
      vd.setVisible(true);
      try {
        vd.setSelected(true);
      } catch (java.beans.PropertyVetoException ignore) {
      }
      return vd;
    });
  }

  private static Document newDocument(String documentClass) {
    try {
      return (Document) Class.forName(documentClass).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Asks for the keys of a stored document (binders.properties: CLASS.keys = path label|...; a
   * date typed in the date format); null when cancelled or when no such document is stored.
   */
  private DataSet askKeys(String documentClass, String binder, String operation) {
    String[] paths = BINDERS.getProperty(documentClass + ".keys").split("\\|");
    JPanel p = new JPanel(new GridLayout(0, 2, 4, 4));
    JTextField[] fields = new JTextField[paths.length];
    for (int i = 0; i < paths.length; i++) {
      p.add(new JLabel(lng(paths[i].substring(paths[i].indexOf(' ') + 1))));
      p.add(fields[i] = new JTextField(12));
    }
    if (KOptionPane.showConfirmDialog(this, p, lng(operation), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return null;
    DataSet keys = new DataSet("keys", null);
    for (int i = 0; i < paths.length; i++) {
      DataSet set = keys;
      String[] path = paths[i].substring(0, paths[i].indexOf(' ')).split("\\.");
      for (int j = 0; j < path.length - 1; j++) set = set.seg(path[j]);
      Object value = fields[i].getText().trim();
      try {
        value = new DateFormatProxy().parse((String) value);
      } catch (ParseException notADate) {
      }
      set.add(path[path.length - 1]).tryToSetContent(value);
    }
    if (Server.getInstance().getStore().find(binder, keys) != null) return keys;
    KOptionPane.showMessageDialog(this, lng("No stored document has these keys."), lng(operation), JOptionPane.ERROR_MESSAGE);
    return null;
  }

  private void fillOperations() {
    operations.removeAll();
    JInternalFrame f = desktop.getSelectedFrame();
    if (!(f instanceof VisualDocument) || ((VisualDocument) f).getDocument() == null) return;
    Document doc = ((VisualDocument) f).getDocument();
    for (AbstractOperation op : doc.getOperations()) {
      if (!(op instanceof Operation)) continue;
      JMenuItem i = new JMenuItem(op.getHumanName());
      i.setEnabled(doc.isEnabledOperationEvent(op.getID()));
      i.addActionListener(e -> doc.runOperation(op.getID()));
      operations.add(i);
    }
  }

  public Object open(StartOperationEvent e) { return openDocument(e.getTarget(), e.getOperation(), e.getKeys()); }

  public void close(Document doc) {
    onSwing(() -> {
      for (JInternalFrame f : desktop.getAllFrames()) if (f instanceof VisualDocument && ((VisualDocument) f).getDocument() == doc) f.dispose();
      return null;
    });
  }

  public void sendMail(SendMailEvent e) {
    System.out.println("MAIL to " + e.getTo() + "\nSubject: " + e.getSubject() + "\n" + e.getContent() + "\nAttachments: " + e.getAttachments());
  }

  /**
   * A print event of the document (binders.properties: BINDER.prints = ids): the server prints it
   * for the keys that the event carries (a single-valued key set) or the document's keys, and
   * the PDF is shown.
   */
  public void print(Document doc, KernelEvent e) {
    if (!("," + BINDERS.getProperty(doc.getBinderName() + ".prints", "") + ",").contains("," + e.getID() + ",")) return;
    DataSet keys = (DataSet) doc.getKeys().clone();
    if (e.getSource() instanceof DataSet && e.getSource() != doc && ((DataSet) e.getSource()).getContent() != null) {
      keys = new DataSet();
      keys.add(((DataSet) e.getSource()).getName()).tryToSetContent(((DataSet) e.getSource()).getContent());
    }
    TransactionEvent te = doc.applyMiddleEvent(e.getID(), keys);
    Object pdf = te.getResult() == null || te.getResult().de("PDF") == null ? null : te.getResult().de("PDF").getContent();
    try {
      if (!(pdf instanceof byte[])) throw new IOException(String.valueOf(te.getException() != null ? te.getException() : lng("Nothing to print")));
      File f = File.createTempFile("PDF", ".pdf");
      f.deleteOnExit();
      Files.write(f.toPath(), (byte[]) pdf);
      OSBrowser.displayURL(f.toURI().toURL().toString());
    } catch (IOException ex) {
      showErrors(doc, ex.getMessage());
    }
  }

  public void showErrors(Document doc, String text) {
    KOptionPane.showMessageDialog(this, text, doc.getBinderName(), JOptionPane.ERROR_MESSAGE);
  }

  /** Selects the tabs that hold the data's component, then focuses it. */
  public void focus(Data data) {
    JComponent c = VisualFacet.BOUND.get(data);
    if (c == null) return;
    onSwing(() -> {
      Component child = c;
      for (Component p = c.getParent(); p != null; child = p, p = p.getParent())
        if (p instanceof JTabbedPane && ((JTabbedPane) p).indexOfComponent(child) >= 0) ((JTabbedPane) p).setSelectedComponent(child);
      return c.requestFocusInWindow();
    });
  }
}
