/*
 * Stand-in for the host framework: binds a component to a data, both ways. Setting the data
 * shows in the component (and its enabled state follows the data); the component's edits set
 * the data.
 */
package so.kernel.core;

import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import so.kernel.client.elf.ElfField;

public abstract class VisualFacet<C extends JComponent> {
  /** The component last bound to each data, for the desktop's focus requests. */
  public static final Map<Data, JComponent> BOUND = new WeakHashMap<>();

  protected final Data data;
  protected final C component;
  private final Runnable listener = this::refresh;
  protected boolean showing;

  public VisualFacet(Data data, C component) {
    this.data = data;
    this.component = component;
  }

  public Data getData() { return data; }

  public C getComponent() { return component; }

  public void bind() {
    data.addContentListener(listener);
    BOUND.put(data, component);
    install();
    refresh();
  }

  public void unbind() {
    data.removeContentListener(listener);
    uninstall();
  }

  protected void install() {
  }

  protected void uninstall() {
  }

  /** Shows the data in the component, on the Swing thread. */
  public void refresh() {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(this::refresh);
      return;
    }
    showing = true;
    try {
      show();
      ElfField elf = (ElfField) SwingUtilities.getAncestorOfClass(ElfField.class, component);
      if (elf != null) elf.setDataEnabled(data.isEnabled());
      else component.setEnabled(data.isEnabled());
    } finally {
      showing = false;
    }
  }

  protected abstract void show();

  /** The text a value shows as. */
  public String toText(Object value) { return value == null ? "" : value.toString(); }
}
