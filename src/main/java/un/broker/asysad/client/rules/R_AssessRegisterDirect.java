package un.broker.asysad.client.rules;

import javax.swing.JLabel;

/**
 * Helpers of the direct assessment shared with the end of transaction: the comment that the
 * server returns with the result (PTY.OAS, the other administrations' selection).
 */
public class R_AssessRegisterDirect {

	/**
	 * Adds the comment to the result label after the lane text it already shows, e.g.
	 * "STANDBY, GREEN LANE - Agriculture: red lane". A blank comment leaves the label as it is.
	 */
	public static void updateComment(String comment, JLabel labelInfo) {
		if (comment == null || comment.trim().isEmpty()) {
			return;
		}
		String lane = labelInfo.getText() == null ? "" : labelInfo.getText().trim();
		labelInfo.setText("  " + (lane.isEmpty() ? "" : lane + " - ") + comment.trim() + "  ");
		labelInfo.setOpaque(true);
	}
}
