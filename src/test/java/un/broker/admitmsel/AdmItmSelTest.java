/*
 * Drives the item selection document through its desktop window against the test Server, which is
 * reset before each test so that declaration R-0001 is known (instance 1) and R-9999 and R-9876
 * are not. Each test opens a new document with the New operation, sets the declaration keys, fires
 * an event or runs operation 1, and checks what follows: documents started, window state, printed
 * PDF text or dialog text. Dialogs are answered from a second thread, because the thread that
 * fires the event waits while the dialog is open.
 */
package un.broker.admitmsel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import so.kernel.client.DesktopMain;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.events.DoCloseEvent;
import so.kernel.core.events.StartOperationEvent;
import standin.Server;
import un.broker.Dialogs;
import un.broker.admitmsel.client.VD_AdmItmSel;
import un.broker.admitmsel.client.VP_AdmItmSel;

class AdmItmSelTest {

  private VD_AdmItmSel vd;
  private D_AdmItmSel doc;
  private final List<StartOperationEvent> started = new ArrayList<>();

  @BeforeEach
  void open() {
    // The reset has to come before opening, so the document sees the store in its starting state.
    Server.reset();
    vd = (VD_AdmItmSel) DesktopMain.sharedInstance().openDocument("un.broker.admitmsel.D_AdmItmSel", "New", null);
    doc = (D_AdmItmSel) vd.getDocument();
  }

  @AfterEach
  void close() {
    vd.dispose();
  }

  /**
   * Fills the four SAD keys; a null number clears only NBR.
   */
  private void keys(String nbr) {
    DataSet sad = doc.ds("SAD");
    sad.de("CUO").tryToSetContent("CUO01");
    sad.de("DEC").tryToSetContent("DEC01");
    sad.de("YEA").tryToSetContent("2026");
    sad.de("NBR").tryToSetContent(nbr);
  }

  /** Records (and keeps from the desktop) the documents that the rules start. */
  private void recordStarts() {
    // Consuming the event keeps the desktop from opening the started document, and the event is
    // kept for the assertions.
    doc.addRule(e -> {
      started.add((StartOperationEvent) e);
      e.consume();
    }, KernelEventConstants.START_OPERATION);
  }

  @Test
  void openingSetsTheViewsLanguageAsOriginalContent() {
    assertEquals(vd.getLocale().getLanguage(), doc.de("LNG").getString(""));
    // Not marked changed, so the language is set as original content rather than as an edit.
    assertFalse(doc.de("LNG").isChanged());
  }

  @Test
  void eachLaneColoursTheDeclarationLabel() {
    VP_AdmItmSel vp = (VP_AdmItmSel) vd.getSelectedForm().getSelectedPage();
    // Lane 0 to 4 maps to these colours in order; lane 5 has no colour and leaves the label
    // transparent.
    Color[] colours = {Color.green, Color.blue, Color.yellow, Color.red, Color.magenta};
    for (int lane = 0; lane < colours.length; lane++) {
      doc.ds("SAD").de("LAN").tryToSetContent(String.valueOf(lane));
      assertEquals(colours[lane], vp.decLabel.getBackground());
      assertTrue(vp.decLabel.isOpaque());
    }
    doc.ds("SAD").de("LAN").tryToSetContent("5");
    assertFalse(vp.decLabel.isOpaque());
  }

  @Test
  void viewStartsTheStoredDeclarationAndUnknownKeysStartNothing() {
    recordStarts();
    keys("R-0001");
    doc.fire(new KernelEvent(doc, C_AdmItmSel.EVT_VIEW_SAD));
    assertEquals(1, started.size());
    assertEquals("un.asybrk B_asysad", started.get(0).getTarget());
    assertEquals("View", started.get(0).getOperation());
    assertEquals("1", started.get(0).getKeys().de("instanceId").getString(""));
    // An unknown number starts nothing, so the count stays 1.
    keys("R-9999");
    doc.fire(new KernelEvent(doc, C_AdmItmSel.EVT_VIEW_SAD));
    assertEquals(1, started.size());
    // With NBR, DEC and YEA empty and only CUO left, nothing is started either.
    keys(null);
    doc.ds("SAD").de("DEC").tryToSetContent(null);
    doc.ds("SAD").de("YEA").tryToSetContent(null);
    doc.fire(new KernelEvent(doc, C_AdmItmSel.EVT_VIEW_SAD));
    assertEquals(1, started.size());
  }

  @Test
  void retrieveFindsTheDeclarationByItsRegistrationDate() throws Exception {
    recordStarts();
    keys("R-0001");
    // The registration date is set on top of the keys, and the retrieve must still find instance
    // 1.
    doc.ds("SAD").de("DAT").tryToSetContent(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2026-03-02"));
    doc.fire(new KernelEvent(doc, C_AdmItmSel.EVT_RETRIEVE_SAD));
    assertEquals("1", started.get(0).getKeys().de("instanceId").getString(""));
  }

  @Test
  void printOpensTheExaminerDetailsOfARegisteredDeclaration() throws Exception {
    keys("R-0001");
    doc.ds("SAD").de("LAN").tryToSetContent("3");
    // System.out is swapped to catch the printed "OSBrowser: file:…pdf" line and is restored in
    // finally even if the events throw.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      doc.fire(new KernelEvent(doc, C_AdmItmSel.EVT_PRINT_EXAMINER));
      doc.fire(new DoCloseEvent(doc));
    } finally {
      System.setOut(out);
    }
    // (?s) lets .* run across lines, so only the PDF's file URL is left.
    String url = printed.toString().replaceAll("(?s).*OSBrowser: (file:\\S+\\.pdf).*", "$1");
    String text = new PDFTextStripper().getText(Loader.loadPDF(new File(new URI(url))));
    assertTrue(text.contains("Lane: 3"), text);
    assertTrue(text.contains("R-0001"), text);
  }

  @Test
  void printOfAnUnregisteredDeclarationSaysSo() throws Exception {
    keys("R-0002");
    // Answered off the test thread, since fire does not return while the dialog is open.
    CompletableFuture<String> dialog = CompletableFuture.supplyAsync(() -> {
      try {
        return Dialogs.answer("OK");
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    doc.fire(new KernelEvent(doc, C_AdmItmSel.EVT_PRINT_EXAMINER));
    assertTrue(dialog.get().contains("Declaration not registered"));
  }

  @Test
  void endOfTransactionResetsTheTitleAndClosesTheDocument() {
    keys("R-0001");
    doc.ds("SAD").de("LAN").tryToSetContent("1");
    // Lane 1 is committed as colour index "1" with the description "Blue", matching colours[1]
    // above.
    assertTrue(doc.runOperation(1) instanceof so.kernel.core.events.CommitedServerEvent);
    assertEquals("Item selection", vd.getTitle());
    assertFalse(vd.isDisplayable());
    assertEquals("1", Server.getInstance().getStore().find("un.asybrk B_asysad", reference()).get("PTY.COL.IND"));
    assertEquals("Blue", Server.getInstance().getStore().find("un.asybrk B_asysad", reference()).get("PTY.COL.DSC"));
    assertNull(vd.getDesktopPane());
  }

  @Test
  void selectOfAnUnknownDeclarationIsRefusedAndKeepsTheWindow() throws Exception {
    keys("R-9876");
    doc.ds("SAD").de("LAN").tryToSetContent("3");
    // Run on another thread so this thread can press OK; a refused select returns null and leaves
    // the window open.
    CompletableFuture<Object> run = CompletableFuture.supplyAsync(() -> doc.runOperation(1));
    assertTrue(Dialogs.answer("OK").contains("Declaration not found"));
    assertNull(run.get());
    assertFalse(doc.isDocumentCommited());
    assertTrue(vd.isDisplayable());
  }

  /**
   * Finds the stored declaration by DEC.REF.NBR alone.
   */
  private static DataSet reference() {
    DataSet keys = new DataSet();
    keys.seg("DEC").seg("REF").add("NBR").tryToSetContent("R-0001");
    return keys;
  }
}
