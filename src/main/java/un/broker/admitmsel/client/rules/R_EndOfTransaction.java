/*
 * Reacts to a finished operation by resetting the view's title from the ID of the operation's
 * final action, then fires a DoCloseEvent for the event's document through the view's document.
 */
package un.broker.admitmsel.client.rules;

import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.events.DoCloseEvent;
import so.kernel.core.events.OperationDoneEvent;

import un.broker.admitmsel.client.VD_AdmItmSel;

public class R_EndOfTransaction extends Rule {

  private VD_AdmItmSel vd;
  
  public R_EndOfTransaction(VD_AdmItmSel vd){
    this.vd = vd;
  }
  
  public void apply(KernelEvent e){
    // The rule must only be bound to operation-done events, or this cast throws
    // ClassCastException.
    OperationDoneEvent ev = (OperationDoneEvent)e;
    vd.reinitTitle(ev.getFinalAction().getID() );
    vd.getDocument().fire(new DoCloseEvent(ev.getDocument() ) );
  }
  
}
