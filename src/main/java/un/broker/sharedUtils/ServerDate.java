package un.broker.sharedUtils;

import java.util.Date;

import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.TransactionEvent;

/**
 * The date and time of the customs server, read with middle event 8678 (DAT). Until it is read,
 * and when the server gives none, it holds the client's clock.
 */
public class ServerDate extends Date {
    private static final long serialVersionUID = 1L;

    public void initServerDate(Document doc, KernelEvent e) {
        TransactionEvent te = doc.applyMiddleEvent(8678, new DataSet());
        if (te.getException() == null && te.getResult() != null && te.getResult().de("DAT") != null
                && te.getResult().de("DAT").getContent() instanceof Date) {
            setTime(((Date) te.getResult().de("DAT").getContent()).getTime());
        } else {
            System.out.println("ServerDate: no server date for event " + (e == null ? "" : e.getID()) + ", the client's clock is used");
        }
    }
}
