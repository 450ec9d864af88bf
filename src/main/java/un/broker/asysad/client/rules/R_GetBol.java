package un.broker.asysad.client.rules;

import java.awt.Dimension;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

import so.kernel.client.KLookupModel;
import so.kernel.client.swing.model.HistorizeComboBoxTableViewModel;
import so.kernel.core.DataField;
import so.kernel.core.ht.DefaultHistorizeModel;
import so.swing.KComboBox;

/**
 * Helpers of the B/L retrieval shared with the other declaration rules: the combo boxes that
 * offer a reference table's codes.
 */
public class R_GetBol {

	/**
	 * Gives the combo box the values of the reference table, with a table popup holding the
	 * lookup's columns when it has more than one. Without a table the combo offers only the
	 * field's value ("n/a" when empty). maxLen is the longest code the lookup holds.
	 */
	public static void setComboBoxModel(KComboBox comboBox, DataField data, DefaultHistorizeModel historize, KLookupModel lookupModel, int maxLen) {
		if (historize == null) {
			Object value = data == null ? null : data.getContent();
			ComboBoxModel model = new DefaultComboBoxModel(new String[] { value != null ? value.toString() : "n/a" });
			comboBox.setModel(model);
			return;
		}
		comboBox.setModel(new HistorizeComboBoxTableViewModel(historize, lookupModel));
		if (lookupModel.size() > 1) {
			comboBox.setPreferredPopupSize(new Dimension(lookupModel.getWidth(), 100));
			for (int i = 0; i < lookupModel.size(); i++) {
				comboBox.setRangeAt(i, lookupModel.getColWidth(i), lookupModel.getColWidth(i));
			}
			comboBox.setTableViewInPopup(true);
		}
	}
}
