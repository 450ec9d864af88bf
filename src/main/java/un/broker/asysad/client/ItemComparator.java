package un.broker.asysad.client;

import java.io.Serializable;
import java.util.Comparator;

import so.kernel.core.KNumberedSubDocument;

/**
 * Orders the items shown on a page by their rank in the declaration (keys.RNK), so that slot i of
 * a page shows the i-th of its items.
 */
public class ItemComparator implements Comparator<KNumberedSubDocument>, Serializable {

	private static final long serialVersionUID = 1L;

	public int compare(KNumberedSubDocument a, KNumberedSubDocument b) {
		return Integer.compare(a.ds("keys").de("RNK").getInt(0), b.ds("keys").de("RNK").getInt(0));
	}
}
