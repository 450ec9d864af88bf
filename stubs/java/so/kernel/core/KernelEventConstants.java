/* Stand-in for the host framework: the kernel's events, each an event of its id (getID()). */
package so.kernel.core;

public interface KernelEventConstants {
  KernelEvent IMPOSSIBLE_EVENT = new KernelEvent(-1);
  KernelEvent DATA_CHANGED = new KernelEvent(17);
  KernelEvent DATA_VERIFY = new KernelEvent(19);
  KernelEvent DOCUMENT_VERIFY = new KernelEvent(49);
  KernelEvent DOCUMENT_ALWAYS_VERIFY = new KernelEvent(50);
  KernelEvent DOCUMENT_OPENED = new KernelEvent(60);
  KernelEvent START_OPERATION = new KernelEvent(70);
  KernelEvent PREPARE_DOCUMENT_TO_SEND = new KernelEvent(71);
  KernelEvent OPERATION_DONE = new KernelEvent(72);
  KernelEvent DO_CLOSE_DOCUMENT = new KernelEvent(80);
  KernelEvent DOCUMENT_IMPORTED = new KernelEvent(81);
  KernelEvent SEND_MAIL = new KernelEvent(82);
  KernelEvent GUI_FORM_GAIN_FOCUS = new KernelEvent(90);
  KernelEvent GUI_PAGE_GAIN_FOCUS = new KernelEvent(91);
}
