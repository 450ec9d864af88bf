/* Stand-in for the host framework: event ids. */
package so.kernel.core;

public interface KernelEventConstants {
  int IMPOSSIBLE_EVENT = -1;
  int DATA_CHANGED = 10;
  int DATA_VERIFY = 19;
  int DOCUMENT_VERIFY = 49;
  int DOCUMENT_ALWAYS_VERIFY = 50;
  int DOCUMENT_OPENED = 60;
  int START_OPERATION = 70;
  int PREPARE_DOCUMENT_TO_SEND = 71;
  int OPERATION_DONE = 72;
  int DO_CLOSE_DOCUMENT = 80;
  int DOCUMENT_IMPORTED = 81;
  int SEND_MAIL = 82;
  int GUI_FORM_GAIN_FOCUS = 90;
  int GUI_PAGE_GAIN_FOCUS = 91;
}
