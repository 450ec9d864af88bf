package un.broker.admitmsel;

/**
 * Event ids of the item-selection page's buttons and the lane values of its colour combo.
 */
public interface C_AdmItmSel {

  int EVT_VIEW_SAD = 2031;
  int EVT_RETRIEVE_SAD = 2033;
  int EVT_PRINT_EXAMINER = 2024;

  /** Lane values "0" to "5" as the colour control reads them. */
  String[][] LANES = { {"0", "Green"}, {"1", "Blue"}, {"2", "Yellow"}, {"3", "Red"}, {"4", "Query"}, {"5", "None"} };

}
