/* Stand-in for the customs server: the events that the item-selection document sends. */
package standin;

final class ItemSelectionHandlers {
  private ItemSelectionHandlers() {
  }

  static void register(Server s) {
  }
}
