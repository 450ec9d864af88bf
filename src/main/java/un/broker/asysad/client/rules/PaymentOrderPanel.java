/*
 * A Swing form laid out as three label-and-control rows: a check box asking for a new payment
 * order, then a year field and a reference-number field. Ticking the box clears and disables both
 * fields. Unticking re-enables them and calls addNotify, which queues a focus request for the year
 * field. Callers read the entered values through the three getters. Two private helpers build
 * masked fields that accept only four or six digits.
 */
package un.broker.asysad.client.rules;

import java.awt.GridLayout;
import java.text.ParseException;
import java.time.Year;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.MaskFormatter;

public class PaymentOrderPanel extends JPanel {
	private JTextField yearTextField;
	private JTextField referenceNumberTextField;
	private JCheckBox checkBox;
	
	public PaymentOrderPanel() {
        setLayout(new GridLayout(3, 2, 10, 10)); // GridLayout(rows, columns, hgap, vgap)

        // Question for the check box
        add(new JLabel("I want to generate a New Payment Order:"));
        checkBox = new JCheckBox();
        add(checkBox);

        // Year label and text field
        add(new JLabel("Year:"));
        yearTextField = new JTextField();
        add(yearTextField);

        // Reference number label and text field
        add(new JLabel("Reference Number:"));
        referenceNumberTextField =new JTextField();
        add(referenceNumberTextField);
        
        // Add action listener to checkBox
        checkBox.addActionListener(e -> {
            // Fields are emptied before being disabled, so a ticked box never leaves a stale year
            // or reference behind for a caller to read.
            if (checkBox.isSelected()) {
            	yearTextField.setText("");
            	referenceNumberTextField.setText("");
            	
                yearTextField.setEnabled(false);
                referenceNumberTextField.setEnabled(false);
            } else {
                yearTextField.setEnabled(true);
                referenceNumberTextField.setEnabled(true);
                // Calling addNotify here reuses its queued focus request, so the cursor returns to
                // the year field once it is enabled again.
                addNotify();
            }
        });
    }
	
	private JFormattedTextField createYearFormattedTextField() {
        MaskFormatter maskFormatter;
        try {
            // A malformed mask makes the constructor throw ParseException; the fallback is a plain
            // formatted field with no mask.
            maskFormatter = new MaskFormatter("####");
        } catch (ParseException e) {
            e.printStackTrace();
            return new JFormattedTextField(); // return empty on parse error
        }
        maskFormatter.setValidCharacters("0123456789");
        // With invalid edits disallowed, keystrokes that break the "####" mask are rejected as
        // they are typed, so "20a" can never be entered.
        maskFormatter.setAllowsInvalid(false);

        // Format the current year with the mask (the result is not used)
        Year currentYear = Year.now();
        String defaultYear = String.valueOf(currentYear.getValue());
        try {
            maskFormatter.setValueContainsLiteralCharacters(false);
            maskFormatter.valueToString(defaultYear);
            maskFormatter.setValueContainsLiteralCharacters(true);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        JFormattedTextField formattedTextField = new JFormattedTextField(maskFormatter);
        
        return formattedTextField;
    }

    private JFormattedTextField createReferenceNumberFormattedTextField() {
        MaskFormatter maskFormatter;
        try {
            // Six digit slots, so a reference such as "001234" fits exactly and a seventh digit is
            // refused.
            maskFormatter = new MaskFormatter("######");
        } catch (ParseException e) {
            e.printStackTrace();
            return new JFormattedTextField(); // return empty on parse error
        }
        maskFormatter.setValidCharacters("0123456789");
        maskFormatter.setAllowsInvalid(false);

        JFormattedTextField formattedTextField = new JFormattedTextField(maskFormatter);
        
        return formattedTextField;
    }
	
	@Override
	public void addNotify() {
	    super.addNotify();

	    // requestFocusInWindow only succeeds on a component that is displayable and showing, so
	    // the request is queued on the event thread to run after the current event finishes.
	    SwingUtilities.invokeLater(() -> {
	        yearTextField.requestFocusInWindow();
	    });
	}
	
    public JTextField getYearTextField() {
        return yearTextField;
    }

    public JTextField getReferenceNumberTextField() {
        return referenceNumberTextField;
    }

    public JCheckBox getCheckBox() {
        return checkBox;
    }

    }
