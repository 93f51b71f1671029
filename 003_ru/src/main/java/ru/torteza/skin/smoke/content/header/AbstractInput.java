package ru.torteza.skin.smoke.content.header;

import javax.swing.JLabel;

import org.syvovio.gui.widgets.Button;
import org.syvovio.gui.widgets.Label;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.gui2.screen.input.InputComponent;

/**
 * Поле ввода на панели экрана. Виджеты берутся из панели по именам: "inputPanel" (рамка фокуса;
 * без неё рамкой служит сама панель), "viewLabel" (введённое значение), "titleLabel" (название
 * поля), "infoButton" (кнопка подсказки); любого из них может не быть.
 */
public abstract class AbstractInput {

	protected final Panel panel;
	protected Panel inputPanel;
	protected Label viewLabel;
	protected Label titleLabel;
	protected Button infoButton;
	private String helpText;

	public AbstractInput(Panel panel) {
		this.panel = panel;
		inputPanel = Panel.findOptionWidgetInParent("inputPanel", panel);
		if (inputPanel == null) {
			inputPanel = panel;
		}
		viewLabel = Label.findOptionWidgetInParent("viewLabel", panel);
		titleLabel = Label.findOptionWidgetInParent("titleLabel", panel);
		infoButton = Button.findOptionWidgetInParent("infoButton", panel);
	}

	public abstract InputComponent getInputComponent();

	public Panel getInputPanel() {
		return inputPanel;
	}

	public Label getViewLabel() {
		return viewLabel;
	}

	public JLabel getViewLabelWidget() {
		return viewLabel == null ? null : (JLabel) viewLabel.getWidget();
	}

	public JLabel getTitleWidget() {
		return titleLabel == null ? null : (JLabel) titleLabel.getWidget();
	}

	public void setTitle(String title) {
		if (titleLabel != null) {
			((JLabel) titleLabel.getWidget()).setText(title);
		}
	}

	public void setInfoButtonVisible(boolean visible) {
		if (infoButton != null) {
			infoButton.getWidget().setVisible(visible);
		}
	}

	public String getHelpText() {
		return helpText;
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}
}
