/* Stand-in for the host framework: hands out page fields and combo boxes. */
package so.kernel.client.elf;

import so.swing.KComboBox;

public class ElfFieldPool {
  public ElfField getElfField() { return new ElfField(); }

  public ElfField getKTextField() { return new ElfField(); }

  /** A field for a date (typed as text). */
  public ElfField getKPopupBox() { return new ElfField(); }

  public KComboBox getKComboBox() { return new KComboBox(); }
}
