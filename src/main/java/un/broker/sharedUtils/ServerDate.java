package un.broker.sharedUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;

/**
 * The date and time of the customs server, read with middle event 8678 (DAT). Until it is read,
 * and when the server gives none, it holds the client's clock.
 */
public class ServerDate extends Date {
    private static final long serialVersionUID = 1L;

    public void initServerDate(Document doc, KernelEvent e) {
        DataSet result = doc.applyMiddleEvent(8678, new DataSet()).getResult();
        DataField dat = result == null ? null : result.de("DAT");
        if (dat == null || dat.getContent() == null) return;
        try {
            setTime(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(dat.getString("")).getTime());
        } catch (ParseException ex) {
            // keeps the client's clock
        }
    }
}
