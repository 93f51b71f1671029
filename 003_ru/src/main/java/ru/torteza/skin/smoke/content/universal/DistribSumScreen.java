/*
 * Screen for entering the part of a payment to distribute. init shows the entered payment and the
 * minimum sum from the screen data, builds a NumericInput for the first field, and connects its
 * model to the keyboard, the notifier and the PayPart header button. updateData is then called
 * with fresh values: it refreshes the remainder label and enables PayPart only when the caller
 * allows payment and the typed value passes the field validator.
 */
package ru.torteza.skin.smoke.content.universal;

import java.util.Map;

import javax.swing.JLabel;

import org.syvovio.gui.Widget;

import ru.torteza.cash.Sum;
import ru.torteza.gui.utils.ScreenUtil;
import ru.torteza.gui2.screen.CommonDynamicScreen;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.listener.ng.ButtonActionListener;
import ru.torteza.gui2.screen.listener.ng.NumericActionNotifier;
import ru.torteza.gui2.screen.textfield.RequestFieldListener;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.skin.smoke.content.header.NumericInput;
import ru.torteza.skin.smoke.locale.MessageBundles;
import ru.torteza.skin.smoke.utils.SkinUiUtils;
import ru.torteza.skin.smoke.utils.TextFormatter;

/**
 * <p>Экран ввода суммы частичной оплаты при распределении платежа.</p>
 */
public final class DistribSumScreen extends NumberInputScreen implements CommonDynamicScreen {
	private NumericField sumField;
    private JLabel inputValueLabel;
    private JLabel remainderValueLabel;
	
	/**
	 * Создает экран ввода суммы распределения
	 * 
	 * @throws Exception
	 */
	public DistribSumScreen() throws Exception{
		super("DistribSumScreen", Boolean.TRUE);
		// Optional labels, looked up by name; they may be null.
		inputValueLabel = (JLabel) Widget.findOptionComponentInParent("sumInputValueLabel", contentPanel);
		remainderValueLabel = (JLabel) Widget.findOptionComponentInParent("sumRemainderValueLabel", contentPanel);
	}
	
	@Override
	public final void init(ScreenDescription sd, ScreenInit si) throws InitException {
		super.init(sd, si);
		try {
			// This title goes to the panel created by the parent init; the NumericInput built
			// below replaces that panel and gets the field's own title.
			inputPanel.setTitle(MessageBundles.getMessage("Screen.distrib.sum.pay"));
	
	        // Загоняем в метки сумму введенного платежа и минимальную сумму
	        Object obj = si.getData().get("#distrib-input");
	        // Screen-data values that are not Sum objects are skipped, leaving the label
	        // unchanged.
	        if (obj instanceof Sum) {
		        TextFormatter.setLabelSum(inputValueLabel, (Sum) obj);
	        }
			obj = si.getData().get("#distrib-min");
			if (obj instanceof Sum) {
		        showMinSum((Sum) obj);
			}
			
			// Инициализируем поле суммы
	        sumField = (NumericField) sd.getSequence().initFields(
	        				ScreenUtil.toModel(si.getData())).get(0);
	        // Создаем панель ввода суммы
	        inputPanel = new NumericInput(contentPanel, sumField, si.getData().get(sumField.getId()),
	        		new InputChangeListener());        	
	        // inputModel is the new panel's widget, and field requests from it are relayed through
	        // RequestRelay.
	        inputModel = ((NumericInput) inputPanel).getPanelWidget();
	        inputModel.addListener(new RequestFieldListener(new RequestRelay()));
			inputPanel.setTitle(sumField.getTitle());
	        // Текст подсказки поля
	        if (helpLabel != null) {
	            helpLabel.setText(buildHelpText(sumField.getHelp(), si));
	        }
	        inputPanel.setInfoButtonVisible(false);
	        // Задаем проверку кнопки оплаты и ее действие
	        if (headerButton != null) {
	        	// PayPart starts enabled only if the current input is valid, and it then notifies
	        	// "PayPart" through the shared actionNotifier.
	        	headerButton.setEnabled(inputPanel.getInputComponent().isValid());
	    		SkinUiUtils.replaceActionListener(headerButton, 
	    				new ButtonActionListener("PayPart", actionNotifier));
	    		SkinUiUtils.updateButtonState(headerButton, sd, "PayPart");
	        }
	        keyboardListener.setModel(inputModel);
	        actionNotifier.init();
			((NumericActionNotifier) actionNotifier).setField(sumField);
			((NumericActionNotifier) actionNotifier).setModel(inputModel);
			// The field's value is loaded into the model after the keyboard and notifier have been
			// given that model.
			inputModel.setValue(sumField.getValue());
	
		} catch (Exception e) {
			// Any failure during setup, including a bad cast, is rethrown as InitException.
			throw new InitException(e);
		}
	}

	/**
	 * Обновляет остаток суммы и доступность кнопки оплаты части
	 */
	@Override
	public final void updateData(Map<String, Object> data) {
		if (data != null) {
			Object obj = null;
			// A missing key leaves the matching label or button state as it is.
			if (data.containsKey("#distrib-rest")) {
				obj = data.get("#distrib-rest");
				if (obj instanceof Sum) {
			        TextFormatter.setLabelSum(remainderValueLabel, (Sum) obj);
				}
			}
			if (data.containsKey("#distrib-can-pay") && headerButton != null) {
				obj = data.get("#distrib-can-pay");
				if (obj instanceof Boolean) {
					// Both conditions must hold: if "#distrib-can-pay" is TRUE but the typed value
					// fails the validator, the button is disabled.
					headerButton.setEnabled(((Boolean) obj).booleanValue()
							&& sumField.getValidator().validate(inputModel.getValue()));
				}
			}
		}
	}
}
