/*
 * Lays out the declaration's keys, its lane and three action buttons on a 700 by 300 template.
 * initVisualControls places the labels, the six pooled ElfFields and the buttons. initFacets binds
 * each field to its SAD data field with a format, and fills the lane choice from LANES. Each
 * EventButton fires its own event id on the page's document, where the rules that VD_AdmItmSel
 * registers handle it.
 */
package un.broker.admitmsel.client;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;

import so.i18n.IntlObj;
import so.kernel.client.elf.ElfField;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.swing.KButton;

import un.adtcommons.client.visual.AWVisualTemplate;
import un.broker.admitmsel.C_AdmItmSel;

/**
 * The declaration to select items for, its lane and the buttons that view or retrieve it and print
 * the examiner details.
 */
public class VP_AdmItmSel extends AWVisualTemplate implements C_AdmItmSel {

  /**
   * The fields come from the template's pool and are transient, so serializing the page does not
   * write them out.
   */
  private transient ElfField Fcx_CuoCod = elfFieldPool.getElfField();
  private transient ElfField Fld_DecCod = elfFieldPool.getElfField();
  private transient ElfField Fld_RefNbr = elfFieldPool.getElfField();
  private transient ElfField Fld_RefYea = elfFieldPool.getElfField();
  private transient ElfField Fdt_RegDat = elfFieldPool.getElfField();
  private transient ElfField Fcx_Lane = elfFieldPool.getElfField();

  /** Coloured after the chosen lane. */
  public JLabel decLabel;

  public VP_AdmItmSel() {
    super("asybrk", 700, 300);
    initVisualControlsI18n();
  }

  public void initVisualControls() {
    addTitleStripe(0, 0, 690, 25, lng("Item selection"));
    add(20, 50, 300, 20, decLabel = new JLabel(lng("Declaration")), lng("Declaration"));
    // Labels sit at x 20 and fields at x 150, one row every 30 pixels from y 80 to y 200. The
    // buttons stand at x 400 on the first three rows.
    add(20, 80, 120, 20, lng("Customs Office"));
    add(150, 80, 80, 20, Fcx_CuoCod, lng("Customs Office Code"));
    add(20, 110, 120, 20, lng("Declarant Code"));
    add(150, 110, 120, 20, Fld_DecCod, lng("Declarant Code"));
    add(20, 140, 120, 20, lng("Reference"));
    // The year comes before the number on the Reference row, at x 150 and x 210.
    add(150, 140, 50, 20, Fld_RefYea, lng("Reference year"));
    add(210, 140, 150, 20, Fld_RefNbr, lng("Reference number"));
    add(20, 170, 120, 20, lng("Registration Date"));
    add(150, 170, 100, 20, Fdt_RegDat, lng("Registration Date"));
    add(20, 200, 120, 20, lng("Lane"));
    add(150, 200, 80, 20, Fcx_Lane, lng("Lane"));
    add(400, 80, 200, 24, new EventButton(lng("View declaration"), EVT_VIEW_SAD), lng("View declaration"));
    add(400, 110, 200, 24, new EventButton(lng("Retrieve declaration"), EVT_RETRIEVE_SAD), lng("Retrieve declaration"));
    add(400, 140, 200, 24, new EventButton(lng("Print examiner details"), EVT_PRINT_EXAMINER), lng("Print examiner details"));
  }

  public void initFacets() {
    // Each field is bound to its SAD data field together with the format string its facet applies.
    addFacetText(Fcx_CuoCod, ds("SAD").de("CUO"), "X5");
    addFacetText(Fld_DecCod, ds("SAD").de("DEC"), "X17");
    addFacetText(Fld_RefNbr, ds("SAD").de("NBR"), "AN17[-/]");
    addFacetText(Fld_RefYea, ds("SAD").de("YEA"), "N4");
    addFacetDate(Fdt_RegDat, ds("SAD").de("DAT"), "Date");
    // The choice offers only column 0 of LANES, the codes "0" to "5". The names in column 1 are
    // not shown here.
    String[] lanes = new String[LANES.length];
    for (int i = 0; i < lanes.length; i++) {
      lanes[i] = LANES[i][0];
    }
    addFacetChoice(Fcx_Lane, ds("SAD").de("LAN"), lanes);
  }

  /** A button that fires its event on the document. */
  private class EventButton extends KButton {
    /**
     * The id fired on a click, for example EVT_VIEW_SAD, 2031.
     */
    private final int event;

    EventButton(String text, int event) {
      super(text, text);
      this.event = event;
    }

    public void actionPerformed(ActionEvent e) {
      // The document is fetched on each click, so the button always fires on the document the page
      // holds at that moment.
      Document doc = VP_AdmItmSel.this.getDocument();
      // The document is the event's source. VD_AdmItmSel binds R_ViewSAD, R_RetrieveDoc and
      // R_P_ExaminerAdmDetails to these ids.
      doc.fire(new KernelEvent(doc, event));
    }
  }

  private static String lng(String property) {
    return IntlObj.createMessage("un.asybrk", property);
  }

}
