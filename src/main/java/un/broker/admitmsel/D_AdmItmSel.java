package un.broker.admitmsel;

import so.kernel.core.AbstractOperation;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.Document;

/**
 * Administration's item selection for a declaration: the declaration's keys in SAD, the chosen lane
 * and the view's language.
 */
public class D_AdmItmSel extends Document implements C_AdmItmSel {

  public D_AdmItmSel() {
    super("un.asybrk B_AdmItmSel");
    DataSet normal = ds("normal");
    new DataField("LNG", normal);
    DataSet sad = new DataSet("SAD", normal);
    for (String f : new String[] {"CUO", "DEC", "NBR", "YEA", "DAT", "LAN"}) {
      new DataField(f, sad);
    }
    new DataField("ID", ds("keys"));
    operations.add(new AbstractOperation(0, "New"));
    addOperation(1, "Select");
  }

}
