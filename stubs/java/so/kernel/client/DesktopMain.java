/*
 * Stand-in for the host's desktop and the program's entry point: a frame with a desktop pane, a
 * "Documents" menu (binders.properties: binder or document class -> visual document class, and
 * menu.N = target|operation|label) and an "Operations" menu for the selected document. It is the
 * documents' host: it opens, closes and mails documents and shows their errors.
 */
package so.kernel.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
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
import so.kernel.core.VisualFacet;
import so.kernel.core.events.SendMailEvent;
import so.kernel.core.events.StartOperationEvent;
import so.swing.KOptionPane;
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
      JMenuItem i = new JMenuItem(lng(m[2]));
      i.addActionListener(e -> {
        try {
          openDocument(m[0], m[1], null);
        } catch (RuntimeException ex) {
          KOptionPane.showMessageDialog(this, String.valueOf(ex.getCause() != null ? ex.getCause() : ex), lng("Error"), JOptionPane.ERROR_MESSAGE);
        }
      });
      docs.add(i);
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
