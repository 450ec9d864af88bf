/* Stand-in for the host framework: a page whose fields come from the field pool. */
package so.kernel.client.elf;

import so.kernel.client.KVisualPage;

public class ElfVisualPage extends KVisualPage {
  public static final ElfFieldPool elfFieldPool = new ElfFieldPool();

  public void elfFocusRequest(ElfField field) {
    if (field != null) field.requestFocusInWindow();
  }
}
