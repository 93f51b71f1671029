/*
 * Builds a PIN-entry popup around a PinCodePanel. A digital keyboard feeds a TextFieldModel, and
 * the model's listeners enable the activate button once the text validates, show the text through
 * a dashed mask and show errors. Activate reports the entered value to the PanelListener, and
 * close reports null. Both buttons disable themselves when pressed, and init clears the value and
 * re-enables close before each showing.
 */
package ru.torteza.gui.screen.popup.cbc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JPanel;

import ru.torteza.gui.screen.popup.dialog.custom.CustomPanel;
import ru.torteza.gui.screen.popup.dialog.custom.PanelListener;
import ru.torteza.gui2.keyboard.listener.SimpleKeyboardListener;
import ru.torteza.gui2.screen.textfield.TextFieldModel;
import ru.torteza.gui2.screen.textfield.ValidateUpdaterListener;
import ru.torteza.gui2.screen.textfield.ViewUpdaterListener;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.RegexFormatter;
import ru.torteza.input.model.field.text.VoidFilter;

public class BasePinCodeScreen implements CustomPanel {

	protected PinCodePanel panel;

	protected TextFieldModel model;

	protected PanelListener listener;

	/**
	 * Leaves panel and model null, so init and getPanel throw NullPointerException until those
	 * fields are assigned.
	 */
	public BasePinCodeScreen() {
	}

	public BasePinCodeScreen(PinCodePanel panel) {
		if (panel == null) {
			throw new IllegalArgumentException("Нуждаюсь в PinCodePanel");
		}
		this.panel = panel;

		panel.getActivateButton().addActionListener(new LocalActivateListener());

		panel.getCloseButton().addActionListener(new LocalCloseListener());

		// 16 matches the sixteen placeholder positions in the mask below.
		model = new TextFieldModel(16, null, null, false, new VoidFilter());
		model.addListener(new ValidateUpdaterListener(panel.getActivateButton(),
				new PinCodeValidator()));

		RegexFormatter formatter = new RegexFormatter();
		formatter.setDefaultMask("****-****-****-****");
		formatter.setByStep(true);
		model.addListener(new ViewUpdaterListener(panel.getViewLabel(),
				formatter));

		model.addListener(new ErrorShower(panel.getFailLabel(),
				new PinCodeValidator()));

		panel.getKeyboard().init(new Keyboard(KeyboardType.Digital));
		panel.getKeyboard().addKeyboardListener(
				new SimpleKeyboardListener(model));
	}

	public void init(Locale locale) {
		model.setValue("");
		// Close is re-enabled because LocalCloseListener disabled it on the last press; the
		// activate button is left alone here.
		panel.getCloseButton().setEnabled(true);
		panel.init(locale);
	}

	@Override
	public JPanel getPanel() {
		return panel.getPanel();
	}

	@Override
	public void setListener(PanelListener listener) {
		this.listener = listener;
	}

	public class LocalActivateListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			((JButton) e.getSource()).setEnabled(false);
			// The button is disabled before notifying, so repeated presses report only once until
			// something enables it again.
			if (listener != null) {
				listener.onUserAction(model.getValue());
			}
		}
	}

	public class LocalCloseListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			((JButton) e.getSource()).setEnabled(false);
			if (listener != null) {
				// Null tells the listener that the user closed the popup without entering a PIN.
				listener.onUserAction(null);
			}
		}
	}

}
